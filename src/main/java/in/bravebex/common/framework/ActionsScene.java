/*
 * Builds an optional row of icon buttons with captions and adds it to the scene as one control. A
 * subclass switches it on through isActionBarEnabled, supplies the items through getActionItems
 * and gets each click back in onActionClick. The bar is built once, during onCreate, so the item
 * list is read only then.
 */
package in.bravebex.common.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.TextboxControl;

import java.util.ArrayList;

/**
 * A scene with an action bar below its content: one button per action item, which calls
 * onActionClick with the item's id.
 */
public class ActionsScene extends Scene {
    /**
     * In scene units each button is 2.5 wide and tall, and each item takes a 4-unit-wide slot,
     * which leaves 1.5 units between neighbouring buttons.
     */
    private static final float BUTTON_SIZE = 2.5f;
    private static final float BUTTON_STEP = 4f;

    /**
     * Null until onCreate builds the bar, which is why setActionsVisible checks it first.
     */
    private FrameLayout actionBar = null;

    public ActionsScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public static class ActionItem {
        public final int id;
        public final int normalDrawable;
        public final int pressedDrawable;
        public final String label;

        public ActionItem(int id, int normalDrawable, int pressedDrawable, String label) {
            this.id = id;
            this.normalDrawable = normalDrawable;
            this.pressedDrawable = pressedDrawable;
            this.label = label;
        }
    }

    /**
     * Whether the scene builds its action bar.
     */
    public boolean isActionBarEnabled() {
        return false;
    }

    protected ArrayList<ActionItem> getActionItems() {
        return new ArrayList<>();
    }

    public void onActionClick(int id) {
    }

    public void setActionsVisible(boolean visible) {
        if (actionBar != null) {
            actionBar.setVisible(visible);
        }
    }

    @Override
    public void onCreate() {
        // The base call marks the scene created, so the addControl at the end creates the bar
        // straight away.
        super.onCreate();
        if (isActionBarEnabled()) {
            ArrayList<ActionItem> items = getActionItems();
            actionBar = new FrameLayout(getResourcesManager());
            // With three items the bar is 12 by 5 units and the slot centres fall at 2, 6 and 10;
            // with no items it has zero width but is still added.
            actionBar.setSize(items.size() * BUTTON_STEP, BUTTON_STEP + 1);
            // Pivot at the top centre, placed at y 12: the bar hangs centred below the content,
            // since y grows downward.
            actionBar.setPivot(0.5f, 0f);
            actionBar.setPosition(0f, 12f, 0f);
            for (int i = 0; i < items.size(); ++i) {
                final ActionItem item = items.get(i);
                float center = (i + 0.5f) * BUTTON_STEP;

                ButtonControl button = new ButtonControl();
                Bitmap normal = BitmapFactory.decodeResource(getResources(), item.normalDrawable);
                Bitmap pressed = BitmapFactory.decodeResource(getResources(), item.pressedDrawable);
                button.setBitmaps(normal, pressed);
                // Freed right after setBitmaps; nothing here touches them again.
                normal.recycle();
                pressed.recycle();
                button.setSize(BUTTON_SIZE, BUTTON_SIZE);
                button.setPivot(0.5f, 0.5f);
                button.setPosition(center, BUTTON_SIZE / 2, 0f);
                button.setFocusScale(1.1f);
                OnControlClick click = new OnControlClick() {
                    @Override
                    public void onClick(Control control) {
                        onActionClick(item.id);
                    }
                };
                button.setOnClickListener(click);
                actionBar.addChild(button);

                TextboxControl label = new TextboxControl();
                label.setSize(BUTTON_STEP, 1f);
                label.setPivot(0.5f, 0f);
                // The caption's top sits 0.2 below the button's bottom edge at 2.5, so at 2.7.
                label.setPosition(center, BUTTON_SIZE + 0.2f, 0f);
                label.alignCenter();
                label.setTextColor(Color.WHITE);
                label.setBackgroundColor(Color.TRANSPARENT);
                // Sharing the button's listener makes a click on the caption report the same item
                // id.
                label.setOnClickListener(click);
                label.setText(item.label);
                actionBar.addChild(label);
            }
            addControl(actionBar);
        }
    }
}
