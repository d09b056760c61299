package in.bravebex.video.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import example.plugins.PluginServer;

import in.bravebex.launcher.AppDriver;
import in.bravebex.launcher.VideoLauncherActivity;
import in.bravebex.media.controls.PlayerVLCControl;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    private PluginServer server;
    private AppDriver app;

    @Before
    public void setUp() throws IOException {
        server = PluginServer.start(18089);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("plugins_video", true).commit();
    }

    @After
    public void tearDown() {
        try {
            if (app != null) {
                app.close();
            }
        } finally {
            server.stop();
        }
    }

    private void start() {
        Bundle extras = new Bundle();
        extras.putString("root", "plugins");
        app = new AppDriver().launch(VideoLauncherActivity.class, extras).run(1500);
    }

    /** Taps the shown item and waits for the plug-in service's answer. */
    private void open(String title) {
        app.tap(title).run(1500);
    }

    @Test
    public void listShowsThePluginsAndRetriesAfterAFailure() throws IOException {
        server.stop();
        start();
        assertTrue(app.scene() instanceof PluginsListScene);
        assertTrue(app.texts().contains("Touch to update"));

        server = PluginServer.start(18089);
        app.tap(0f, 0f).run(1500);
        assertTrue(app.texts().containsAll(Arrays.asList("Short Films", "Nature Search", "World in 360")));
    }

    @Test
    public void listPluginOpensItsVideosAndAVideoPlays() {
        start();
        open("Short Films");
        assertTrue(app.scene() instanceof PluginSearchResultScene);
        assertTrue(app.texts().contains("Morning Light"));

        open("Morning Light");
        assertTrue(app.scene() instanceof PluginPlayerScene);
        assertTrue(app.texts().contains("Morning Light"));
        boolean playing = false;
        for (AppDriver.Shown shown : app.shown()) {
            playing |= shown.control instanceof PlayerVLCControl && ((PlayerVLCControl) shown.control).isPlaying();
        }
        assertTrue(playing);
    }

    @Test
    public void categoriesPluginShowsCategoriesWhoseClickShowsTheirVideos() {
        start();
        open("World in 360");
        assertTrue(app.texts().contains("Cities"));
        open("Cities");
        assertTrue(app.texts().contains("Cities videos"));
        assertFalse(app.texts().contains("Cities"));
        // the list, the categories and the category's videos: the plug-in scene replaced itself
        assertEquals(3, app.activity.getSceneManager().getScenes().size());
    }

    @Test
    public void searchPluginTakesTypedAndSpokenText() {
        start();
        open("Nature Search");
        assertTrue(app.scene() instanceof PluginSearchScene);
        for (String key : new String[] {"r", "i", "v", "e", "r", "OK"}) {
            app.tap(key);
        }
        app.run(1500);
        assertTrue(app.scene() instanceof PluginSearchResultScene);
        assertTrue(app.texts().contains("River Otters"));
        assertFalse(app.texts().contains("Mountain Goats"));

        app.back().speak("mountain").run(1500);
        assertTrue(app.texts().containsAll(Arrays.asList("Mountain Sunrise", "Mountain Goats")));
    }
}
