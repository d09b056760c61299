/*
 * Three-page tutorial for the video scenes: createPage builds page 0, 1 or 2 from an icon, a
 * title, an illustration and a body text placed on the given frame. When the tutorial completes,
 * it stores true under tutorialKey, which is how the list scene's tutorial_video flag gets set.
 */
package in.bravebex.video.scenes;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TutorialScene;
import in.bravebex.video.R;

public class VideoTutorialScene extends TutorialScene {
    /**
     * Preference key written on completion; null or empty means nothing is stored.
     */
    protected String tutorialKey = null;

    public VideoTutorialScene(final SceneManager sceneManager,
                              final ResourcesManager resourceManager,
                              final SoundManager soundManager) {
        super(sceneManager, resourceManager, soundManager);
    }

    /**
     * Places everything on the frame's centre x: the icon at y 2, the title at y 4, a 5 by 5 image
     * at centerY + 0.5 and the body text at centerY + 3.5. For example a frame 12 high gives
     * centerY 6, the image at 6.5 and the text at 9.5.
     */
    private void addInformPanel(final FrameLayout parentControl) {
        final float centerX = parentControl.getWidth() / 2;
        final float centerY = parentControl.getHeight() / 2;

        final ImageControl tutorialIcon = new ImageControl();
        tutorialIcon.setPivot(0.5f, 0.5f);
        tutorialIcon.setSize(1, 1);
        tutorialIcon.setPosition(centerX, 2, 0);
        tutorialIcon.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        parentControl.addChild(tutorialIcon);

        addText(parentControl,
                getString(R.string.tutorial_activity_panel_title),
                1.3f, centerX, 2 + 2,
                1f, 1f, 1f);

        final ImageControl tutorialImage = new ImageControl();
        tutorialImage.setPivot(0.5f, 0.5f);
        tutorialImage.setSize(5, 5);
        tutorialImage.setPosition(centerX, centerY + 0.5f, 0f);
        tutorialImage.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_activity_panel));
        parentControl.addChild(tutorialImage);

        addText(parentControl,
                getString(R.string.tutorial_activity_panel_text),
                0.9f, centerX, centerY + 3.5f,
                0.8f, 0.8f, 0.8f);
    }

    /**
     * Same layout as addInformPanel, with the freeze title, illustration and text.
     */
    private void addFreezeTutorial(final FrameLayout parentControl) {
        final float centerX = parentControl.getWidth() / 2;
        final float centerY = parentControl.getHeight() / 2;

        final ImageControl tutorialIcon = new ImageControl();
        tutorialIcon.setPivot(0.5f, 0.5f);
        tutorialIcon.setSize(1, 1);
        tutorialIcon.setPosition(centerX, 2, 0);
        tutorialIcon.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        parentControl.addChild(tutorialIcon);

        addText(parentControl,
                getString(R.string.tutorial_freeze_title),
                1.3f, centerX, 2 + 2,
                1f, 1f, 1f);

        final ImageControl tutorialImage = new ImageControl();
        tutorialImage.setPivot(0.5f, 0.5f);
        tutorialImage.setSize(5, 5);
        tutorialImage.setPosition(centerX, centerY + 0.5f, 0f);
        tutorialImage.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_freeze_display));
        parentControl.addChild(tutorialImage);

        addText(parentControl,
                getString(R.string.tutorial_freeze_display),
                0.9f, centerX, centerY + 3.5f,
                0.8f, 0.8f, 0.8f);
    }

    /**
     * Same layout as addInformPanel, with the player control title, illustration and text.
     */
    private void addPlayerControlTutorial(final FrameLayout parentControl) {
        final float centerX = parentControl.getWidth() / 2;
        final float centerY = parentControl.getHeight() / 2;

        final ImageControl tutorialIcon = new ImageControl();
        tutorialIcon.setPivot(0.5f, 0.5f);
        tutorialIcon.setSize(1, 1);
        tutorialIcon.setPosition(centerX, 2, 0);
        tutorialIcon.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_inform_icon));
        parentControl.addChild(tutorialIcon);

        addText(parentControl,
                getString(R.string.tutorial_player_control_title),
                1.3f, centerX, 2 + 2,
                1f, 1f, 1f);

        final ImageControl tutorialImage = new ImageControl();
        tutorialImage.setPivot(0.5f, 0.5f);
        tutorialImage.setSize(5, 5);
        tutorialImage.setPosition(centerX, centerY + 0.5f, 0f);
        tutorialImage.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_player_control));
        parentControl.addChild(tutorialImage);

        addText(parentControl,
                getString(R.string.tutorial_player_control),
                0.9f, centerX, centerY + 3.5f,
                0.8f, 0.8f, 0.8f);
    }

    @Override
    public void createPage(final FrameLayout parentControl, final int index) {
        // Indexes 0 to 2 match getPagesCount; any other index leaves the page empty.
        switch (index) {
            case 0:
                addInformPanel(parentControl);
                break;
            case 1:
                addFreezeTutorial(parentControl);
                break;
            case 2:
                addPlayerControlTutorial(parentControl);
                break;
        }
    }

    @Override
    public int getPagesCount() {
        return 3;
    }

    @Override
    protected void onComplete() {
        // The flag is stored before the base class completes, so it is set whenever completion
        // runs with a key.
        if (!TextUtils.isEmpty(tutorialKey)) {
            getResourcesManager().setBoolean(tutorialKey, true);
        }
        super.onComplete();
    }

    /**
     * Set by the list scene's createTutorialScene to tutorial_video before the tutorial is shown.
     */
    @Override
    public void setTutorialKey(final String key) {
        tutorialKey = key;
    }
}
