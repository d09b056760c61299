/*
 * Robolectric tests of the video scenes through AppDriver. start writes 250000-byte files onto
 * external storage, marks the tutorial as seen so it does not cover the first scene, and launches
 * at the given root. Helpers find shown controls by type, menu items by uid group and buttons by
 * position. The tests drive the list's scrolling and the thumbnail placeholder. They also cover
 * the player's menu of play, mute, spherical mode and lock, the folder list, and the HUD's corner
 * and size panel. tearDown closes the app after each test, so every test must call start.
 */
package in.bravebex.video.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import in.bravebex.common.controls.ButtonControl;
import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.CurvedProgressControl;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.controls.ProgressControl;
import in.bravebex.common.controls.menus.GroupMenu;
import in.bravebex.launcher.AppDriver;
import in.bravebex.launcher.VideoLauncherActivity;
import in.bravebex.media.controls.PlayerVLCControl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoScenesTest {
    private AppDriver app;

    /** Places the files (with 250 kB, 2 s of play each) on the storage and starts at the root. */
    private AppDriver start(String root, String... files) throws IOException {
        for (String name : files) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[250000]);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("tutorial_video", true).commit();
        Bundle extras = new Bundle();
        extras.putString("root", root);
        // The app goes into the field before it is returned, so tearDown can close it.
        app = new AppDriver().launch(VideoLauncherActivity.class, extras).run(2000);
        return app;
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * Returns the first shown control of the type or a subclass, in app.shown() order, and fails
     * the test when none is shown.
     */
    private <T extends Control> T shown(Class<T> type) {
        for (AppDriver.Shown shown : app.shown()) {
            if (type.isInstance(shown.control)) {
                return type.cast(shown.control);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The shown item of the menu group. */
    private Control item(int group) {
        for (Control item : shown(GroupMenu.class).getChildren()) {
            // Integer division by 100 gives the group, so uid 101 belongs to group 1; the first
            // item of the group whose isShown is true is returned.
            if (item.isShown() && item.getUid() / 100 == group) {
                return item;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private void select(int group) {
        app.tap(item(group));
    }

    /** Whether a control of exactly this class is shown. */
    private boolean isShown(Class<? extends Control> type) {
        for (AppDriver.Shown shown : app.shown()) {
            // The class is compared exactly, so a control of a subclass does not count as its
            // superclass.
            if (shown.control.getClass() == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listShowsTitlesScrollsAndOpensAVideo() throws IOException {
        start("videos", "Movies/a1.mp4", "Movies/a2.mkv", "Movies/a3.avi", "Movies/a4.mp4", "Movies/a5.mp4",
                "Movies/a6.mp4", "Movies/a7.mp4", "Movies/notes.txt");
        assertTrue(app.texts().contains("a1.mp4"));
        assertFalse(app.texts().contains("notes.txt"));
        VideoListScene list = (VideoListScene) app.scene();
        // A tap far to the right, at x 14, moves the column menu to scroll index 1.
        app.tap(14f, 1f).run(1000);
        assertEquals(1, list.columnsMenu.getScrollIndex());
        // A drag of -14 along x moves the menu back to index 0.
        app.drag(0f, -2f, -14f, 0f, 500).run(1000);
        assertEquals(0, list.columnsMenu.getScrollIndex());

        app.tap("a1.mp4");
        assertTrue(app.scene() instanceof VideoScene);
    }

    @Test
    public void aVideoWithoutAThumbnailKeepsThePlaceholderWithoutLoadingItAgain() throws IOException {
        File empty = new File(Environment.getExternalStorageDirectory(), "Empty/empty.mp4");
        empty.getParentFile().mkdirs();
        // An empty file in a folder of its own, standing for a video without a thumbnail.
        empty.createNewFile();
        start("folders", "Clips/clip.mp4");
        // Fewer than 3 new threads in a further second show the placeholder is not loaded over and
        // over.
        int before = threadNumber();
        app.run(1000);
        assertTrue(threadNumber() - before < 3);

        app.tap("Empty").run(1000);
        assertTrue(app.texts().contains("empty.mp4"));
        before = threadNumber();
        app.run(1000);
        assertTrue(threadNumber() - before < 3);
    }

    /** The number of the next unnamed thread, which counts those started so far. */
    private static int threadNumber() {
        // new Thread() without a name is called "Thread-N" from a global counter, so reading the
        // name gives the count; the probe uses up a number itself, so two calls with nothing in
        // between differ by 1.
        return Integer.parseInt(new Thread().getName().substring("Thread-".length()));
    }

    @Test
    public void playerPlaysPausesAndLocksUntilClickedOrTheViewerLooksDown() throws IOException {
        start("videos", "clip.mp4").tap("clip.mp4").run(500);
        PlayerVLCControl player = shown(PlayerVLCControl.class);
        assertTrue(player.isPlaying());
        // After 500 ms of play the bar has moved past 0.
        assertTrue(shown(ProgressControl.class).getProgress() > 0);

        // Group 0 toggles playback: the first tap pauses and the second resumes.
        select(0);
        assertFalse(player.isPlaying());
        select(0);
        assertTrue(player.isPlaying());

        // mute shows the muted icon; a spherical mode shows the curved bar in place of the flat one
        select(1);
        // After mute, the shown item of group 1 is uid 101.
        assertEquals(101, item(1).getUid());
        assertTrue(isShown(ProgressControl.class));
        select(2);
        assertTrue(isShown(CurvedProgressControl.class));
        assertFalse(isShown(ProgressControl.class));

        // the lock icon locks; a click elsewhere toggles the lock; looking down unlocks
        select(3);
        assertFalse(app.texts().contains("Back"));
        // While locked, a tap at 0,-10 brings Back back and the next one hides it again.
        app.tap(0f, -10f);
        assertTrue(app.texts().contains("Back"));
        app.tap(0f, -10f);
        assertFalse(app.texts().contains("Back"));
        // The drag that StartApp's look:down action replays unlocks.
        app.drag(0f, -10f, 0f, 20f, 300);
        assertTrue(app.texts().contains("Back"));
        // Fails the test if the menu is not shown after the unlock.
        shown(GroupMenu.class);

        app.tap("Back");
        assertTrue(app.scene() instanceof VideoListScene);
    }

    @Test
    public void foldersListsFoldersAndOpensTheirVideosInTheHud() throws IOException {
        start("folders", "Movies/alpha.mp4", "Movies/beta.mp4", "Clips/gamma.mp4");
        assertTrue(app.texts().contains("Movies"));
        assertTrue(app.texts().contains("Clips"));

        // the folder's list slides in from the right
        app.tap("Clips").run(1000);
        assertTrue(app.scene() instanceof VideoListScene);
        assertTrue(app.texts().contains("gamma.mp4"));
        assertFalse(app.texts().contains("alpha.mp4"));
        app.tap("gamma.mp4");
        assertTrue(app.scene() instanceof VideoHUDScene);
    }

    @Test
    public void hudPanelMovesTheScreenToTheChosenCornerAndClosesWhenLookingDown() throws IOException {
        // The run of 300 ms after opening the video lets the HUD appear before its buttons are
        // searched.
        start("folders", "Clips/gamma.mp4").tap("Clips").run(1000).tap("gamma.mp4").run(300);
        // the second corner button (right-top) and the first size button (zoom 0.4), then the
        // lock icon opens the panel
        app.tap(button(-1, -3)).tap(button(1, -6));
        select(2);
        float[] origin = app.scene().getViewOrigin();
        // The chosen right-top corner shows as a positive x and a negative y in the view origin.
        assertTrue(origin[0] > 0 && origin[1] < 0);
        assertEquals(0.4f, screen().getScale(), 0f);
        assertTrue(camera().isShown());
        assertFalse(app.texts().contains("Back"));

        // Looking down puts the origin's x back at 0 and the scale at 1, and hides the camera
        // display.
        app.drag(0f, -10f, 0f, 20f, 300);
        assertEquals(0f, app.scene().getViewOrigin()[0], 0f);
        assertEquals(1f, screen().getScale(), 0f);
        assertFalse(camera().isShown());
        assertTrue(app.texts().contains("Back"));
    }

    /** The button of the column on the side (-1 left, 1 right) at the height. */
    private Control button(int side, float y) {
        for (AppDriver.Shown shown : app.shown()) {
            // x * side > 5 keeps only buttons more than 5 units towards the chosen side, so side
            // -1 needs x < -5; the height must match within 0.5.
            if (shown.control instanceof ButtonControl && shown.x * side > 5 && Math.abs(shown.y - y) < 0.5f) {
                return shown.control;
            }
        }
        throw new AssertionError("no button at " + side + ", " + y);
    }

    /** The player's own screen. */
    private Control screen() {
        // Only the player's own children are searched, so this finds its screen and not the HUD's
        // camera display, which camera finds among the scene's controls.
        for (Control child : shown(PlayerVLCControl.class).getChildren()) {
            if (child instanceof PlayerDisplayControl) {
                return child;
            }
        }
        throw new AssertionError("the player has no screen");
    }

    /** The HUD's camera display, a control of the scene itself. */
    private Control camera() {
        for (Control control : app.scene().getControls()) {
            if (control instanceof PlayerDisplayControl) {
                return control;
            }
        }
        throw new AssertionError("the HUD has no camera display");
    }
}
