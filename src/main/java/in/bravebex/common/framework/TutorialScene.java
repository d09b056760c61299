/*
 * Shows a paged tutorial one page at a time. onCreate adds a single button and then calls
 * showPage(0). Each showPage swaps in a fresh 20 by 15 frame that the subclass fills through
 * createPage, and sets the button label. A click either advances pageIndex or, on the last page,
 * calls onComplete, which dismisses the scene. The button must exist before the first showPage,
 * because showPage writes its label.
 */
package in.bravebex.common.framework;

import android.graphics.Color;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.TextboxControl;

/**
 * Pages built by createPage, one at a time, with a button that moves to the next page and, on the
 * last, finishes: onComplete, which dismisses the tutorial.
 */
public abstract class TutorialScene extends Scene {
    /**
     * Frame of the shown page: null until the first showPage, then removed and replaced by a new
     * frame for every page.
     */
    private FrameLayout page = null;
    private TextboxControl nextButton = null;
    private int pageIndex = 0;

    public TutorialScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public abstract void createPage(FrameLayout parentControl, int index);

    public abstract int getPagesCount();

    /**
     * The settings key under which a subclass records that the tutorial was completed.
     */
    public void setTutorialKey(String key) {
    }

    protected void onComplete() {
        dismiss();
    }

    public void addText(FrameLayout parent, String text, float size, float x, float y, float r, float g, float b) {
        TextboxControl textbox = new TextboxControl();
        // The box spans the parent's full width and is 1.5 times the text size tall. The 0.5 pivot
        // puts (x, y) at its centre.
        textbox.setSize(parent.getWidth(), size * 1.5f);
        textbox.setPivot(0.5f, 0.5f);
        textbox.setPosition(x, y, 0f);
        textbox.alignCenter();
        // r, g and b run from 0 to 1 and are scaled to 0..255 with truncation, so 0.5 becomes 127.
        textbox.setTextColor(Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255)));
        textbox.setBackgroundColor(Color.TRANSPARENT);
        textbox.setText(text);
        parent.addChild(textbox);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nextButton = new TextboxControl();
        nextButton.setSize(6f, 1.5f);
        nextButton.setPivot(0.5f, 0.5f);
        nextButton.setPosition(0f, 9f, 0f);
        nextButton.alignCenter();
        nextButton.setBackgroundColor(Color.rgb(40, 90, 160));
        nextButton.setFocusScale(1.1f);
        nextButton.setOnClickListener(new OnControlClick() {
            @Override
            public void onClick(Control control) {
                // With 3 pages, clicks on pages 0 and 1 advance. On page 2, 2 + 1 is not below 3,
                // so onComplete runs. If getPagesCount returns 0, the first click completes.
                if (pageIndex + 1 < getPagesCount()) {
                    showPage(pageIndex + 1);
                } else {
                    onComplete();
                }
            }
        });
        addControl(nextButton);
        showPage(0);
    }

    private void showPage(int index) {
        if (page != null) {
            removeControl(page);
        }
        pageIndex = index;
        page = new FrameLayout(getResourcesManager());
        page.setSize(20f, 15f);
        page.setPivot(0.5f, 0.5f);
        page.setPosition(0f, 0f, 0f);
        addControl(page);
        createPage(page, index);
        // Uses the same test as the click handler, so the label reads Finish exactly when the next
        // click will complete.
        nextButton.setText(index + 1 < getPagesCount() ? "Next" : "Finish");
    }
}
