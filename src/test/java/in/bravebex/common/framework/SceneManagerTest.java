package in.bravebex.common.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import in.bravebex.launcher.AppDriver;
import in.bravebex.launcher.MainActivity;
import in.bravebex.video.R;
import in.bravebex.video.scenes.VideoListScene;
import in.bravebex.video.scenes.VideoTutorialScene;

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
    private final AppDriver app = new AppDriver();
    private SceneManager manager;

    /** A scene built without managers, as the folder and plug-in roots are, that logs its calls. */
    private class LoggingScene extends ActionsScene {
        private final String name;

        LoggingScene(String name) {
            super(null, null, null);
            this.name = name;
        }

        @Override
        public boolean isActionBarEnabled() {
            return true;
        }

        @Override
        protected ArrayList<ActionItem> getActionItems() {
            ArrayList<ActionItem> items = new ArrayList<>();
            items.add(new ActionItem(7, R.drawable.back_normal, R.drawable.back_pressed, "Go " + name));
            return items;
        }

        @Override
        public void onActionClick(int id) {
            log.add(name + ":action" + id);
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
        app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = app.activity.getSceneManager();
    }

    @Test
    public void sceneStackRunsTheLifecycleInOrderAndGivesMissingManagers() {
        LoggingScene a = new LoggingScene("a");
        LoggingScene b = new LoggingScene("b");
        manager.showScene(a);
        assertSame(app.activity.getResourcesManager(), a.getResourcesManager());
        assertSame(manager, a.getSceneManager());
        manager.showScene(b);
        b.dismiss();
        assertEquals(Arrays.asList("a:create", "a:start", "a:resume", "a:pause", "a:stop",
                "b:create", "b:start", "b:resume", "b:pause", "b:stop", "b:destroy", "a:start", "a:resume"), log);

        for (Scene scene : new ArrayList<>(manager.getScenes())) {
            scene.dismiss();
        }
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void actionBarClickReachesOnActionClickAndHidesWithTheBar() {
        LoggingScene a = new LoggingScene("a");
        manager.showScene(a);
        app.tap("Go a");
        assertTrue(log.contains("a:action7"));

        a.setActionsVisible(false);
        assertFalse(app.texts().contains("Go a"));
    }

    @Test
    public void tutorialIsOfferedOnceAndItsCompletionStored() {
        assertTrue(manager.getCurrentScene() instanceof VideoTutorialScene);
        app.tap("Next").tap("Next").tap("Finish");
        assertTrue(manager.getCurrentScene() instanceof VideoListScene);
        assertTrue(app.activity.getResourcesManager().getBoolean("tutorial_video", false));

        manager.showScene(new VideoListScene(manager, app.activity.getResourcesManager(), app.activity.getSoundManager()));
        assertEquals(2, manager.getScenes().size());
    }
}
