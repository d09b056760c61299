/*
 * Checks on a Robolectric MainActivity how the scene stack runs lifecycles and fills in missing
 * managers. LoggingScene records every lifecycle call in log, and the test compares the whole
 * sequence at once. Dismissing every remaining scene must finish the activity.
 */
package in.bravebex.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import in.bravebex.launcher.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {
    private final List<String> log = new ArrayList<>();
    private SceneActivity activity;
    private SceneManager manager;

    /** A scene built without managers, as the folder and plug-in roots are, that logs its calls. */
    private class LoggingScene extends Scene {
        private final String name;

        LoggingScene(String name) {
            super(null, null, null);
            this.name = name;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            log.add(name + ":create");
        }

        @Override
        public void onStart() {
            log.add(name + ":start");
        }

        @Override
        public void onResume() {
            super.onResume();
            log.add(name + ":resume");
        }

        @Override
        public void onPause() {
            super.onPause();
            log.add(name + ":pause");
        }

        @Override
        public void onStop() {
            log.add(name + ":stop");
        }

        @Override
        public void onDestroy() {
            log.add(name + ":destroy");
            super.onDestroy();
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = activity.getSceneManager();
    }

    @Test
    public void sceneStackRunsTheLifecycleInOrderAndGivesMissingManagers() {
        LoggingScene a = new LoggingScene("a");
        LoggingScene b = new LoggingScene("b");
        manager.showScene(a);
        // Scene a was built with null managers. showScene gives it the activity's resources
        // manager and the scene manager itself.
        assertSame(activity.getResourcesManager(), a.getResourcesManager());
        assertSame(manager, a.getSceneManager());
        manager.showScene(b);
        b.dismiss();
        // Showing b pauses and stops a without destroying it. Dismissing b pauses, stops and
        // destroys it, then starts and resumes a again without a second create.
        assertEquals(Arrays.asList("a:create", "a:start", "a:resume", "a:pause", "a:stop",
                "b:create", "b:start", "b:resume", "b:pause", "b:stop", "b:destroy", "a:start", "a:resume"), log);

        // Iterates over a copy so the dismissals do not change the list being walked. Once the
        // last scene is dismissed, the activity is finishing.
        for (Scene scene : new ArrayList<>(manager.getScenes())) {
            scene.dismiss();
        }
        assertTrue(activity.isFinishing());
    }
}
