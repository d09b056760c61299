/*
 * Robolectric tests of the app's start, with each launcher activity driven through AppDriver and
 * checked for the main activity and first scene it opens. The first test walks the tutorial shown
 * on a first start, checks the list scene left beneath it and the stored tutorial key. The second
 * checks that permissions are requested only while they are not granted, and that a ready launcher
 * starts MainActivity and finishes. The third checks that the daydream launcher hands its extras
 * to its main activity, whose root scene follows the root extra.
 */
package in.bravebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import in.bravebex.video.scenes.VideoFolderListScene;
import in.bravebex.video.scenes.VideoListScene;
import in.bravebex.video.scenes.VideoTutorialScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchOpensMainActivityWithTheVideoListAsRoot() {
        // With null extras the launcher falls back to its default root, which the checks below
        // show is the video list.
        AppDriver app = new AppDriver().launch(VideoLauncherActivity.class, null);
        assertEquals(MainActivity.class, app.activity.getClass());
        // the first start offers the tutorial over the list
        assertTrue(app.scene() instanceof VideoTutorialScene);
        // Three taps step through the tutorial's pages, and 1000 ms of app time lets the app
        // settle before the scene is read.
        app.tap("Next").tap("Next").tap("Finish").run(1000);
        assertTrue(app.scene() instanceof VideoListScene);
        // A stack of exactly one scene shows the tutorial left nothing behind beneath the list.
        assertEquals(1, app.activity.getSceneManager().getScenes().size());
        assertTrue(app.texts().contains("Tutorial"));
        assertFalse(app.texts().contains("Home"));
        assertTrue(app.texts().contains("No videos found"));
        // finishing stores its key, so another list is shown without the tutorial
        assertTrue(app.activity.getResourcesManager().getBoolean("tutorial_video", false));
        // Pushing a second list must add exactly one scene, taking the count from 1 to 2.
        app.activity.getSceneManager().showScene(new VideoListScene(app.activity.getSceneManager(),
                app.activity.getResourcesManager(), app.activity.getSoundManager()));
        assertEquals(2, app.activity.getSceneManager().getScenes().size());
    }

    @Test
    public void preparationStepAsksForPermissionsOnlyWhenNotReady() {
        Activity launcher = Robolectric.buildActivity(VideoLauncherActivity.class).setup().get();
        // With nothing granted, setup alone is enough for the launcher to ask for its permissions.
        assertNotNull(shadowOf(launcher).getLastRequestedPermission());
        // the launch waits for the answer: the main activity is not opened yet
        assertFalse(launcher.isFinishing());

        // Granting the launcher's own permission list to the application makes the next launcher
        // ready from its start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LauncherActivityBase.Companion.getPERMISSIONS());
        Activity ready = Robolectric.buildActivity(VideoLauncherActivity.class).setup().get();
        assertNull(shadowOf(ready).getLastRequestedPermission());
        // A ready launcher starts MainActivity directly instead of asking, and then finishes
        // itself.
        assertEquals(MainActivity.class.getName(), shadowOf(ready).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ready.isFinishing());
    }

    @Test
    public void daydreamLauncherForwardsItsIntentWithExtras() {
        Bundle extras = new Bundle();
        extras.putString("root", "folders");
        // The bundle given to the launcher must reappear on the main activity's intent, where root
        // picks the folder list.
        AppDriver app = new AppDriver().launch(DayDreamLauncherActivity.class, extras);
        assertEquals(DayDreamMainActivity.class, app.activity.getClass());
        assertEquals("folders", app.activity.getIntent().getStringExtra("root"));
        assertTrue(app.activity.getSceneManager().getScenes().get(0) instanceof VideoFolderListScene);
    }
}
