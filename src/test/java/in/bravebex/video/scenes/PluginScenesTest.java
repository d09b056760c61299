/*
 * Robolectric tests of the plug-in scenes against a local PluginServer on port 18089, with the app
 * launched at the plugins root. Tests tap titles, wait in app time until texts appear, and inspect
 * the shown scene and controls. The test registers itself on the default EventBus, so onEvent
 * collects each result list the plug-in service posts. setUp turns on plugins_video before any
 * launch. tearDown unregisters, closes the app and stops the server in a finally block. Several
 * tests stop and restart the server to check that a touch after a failure repeats the request.
 */
package in.bravebex.video.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import example.plugins.PluginServer;

import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.launcher.AppDriver;
import in.bravebex.launcher.VideoLauncherActivity;
import in.bravebex.media.controls.PlayerVLCControl;
import in.bravebex.video.events.PluginResultEvent;
import in.bravebex.video.events.PluginsListEvent;
import in.bravebex.video.models.PluginItem;
import in.bravebex.video.models.PluginResultItem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginScenesTest {
    private PluginServer server;
    private AppDriver app;
    /** The lists of videos that the plug-in service found. */
    private final List<ArrayList<PluginResultItem>> found = new ArrayList<>();

    /**
     * Only events of type 1 that carry items are kept, so found counts result lists; the type 2
     * event posted by a test adds nothing.
     */
    public synchronized void onEvent(PluginResultEvent event) {
        if (event.type == 1 && event.items != null) {
            found.add(event.items);
        }
    }

    @Before
    public void setUp() throws IOException {
        server = PluginServer.start(18089);
        // commit writes synchronously, so the setting is in place before any launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("plugins_video", true).commit();
        // EventBus finds the public onEvent method by its name and calls it for each
        // PluginResultEvent.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        try {
            if (app != null) {
                app.close();
            }
        } finally {
            // Stopping in finally frees port 18089 for the next test even when closing the app
            // throws.
            server.stop();
        }
    }

    private void start() {
        Bundle extras = new Bundle();
        extras.putString("root", "plugins");
        // 1500 ms of app time let the list scene appear before the test looks at it.
        app = new AppDriver().launch(VideoLauncherActivity.class, extras).run(1500);
    }

    /** Runs until the text shows, for at most 25 s of app time: the plug-in host is reached over TLS. */
    private void await(String text) {
        // 100 rounds of 250 ms make the 25 s; the loop ends as soon as the text shows, and the
        // caller's assertions report a text that never came.
        for (int i = 0; i < 100 && !app.texts().contains(text); ++i) {
            app.run(250);
        }
    }

    /** Taps the item once it shows and waits for the plug-in service's answer or a plug-in to load. */
    private void open(String title) {
        await(title);
        // The loop ends once a scene other than a PluginScene is shown, such as the player, or
        // once the retry text appears, and after 25 s at the latest.
        app.tap(title).run(1500);
        for (int i = 0; i < 100 && app.scene() instanceof PluginScene
                && !app.texts().contains("Touch to update"); ++i) {
            app.run(250);
        }
    }

    @Test
    public void listShowsThePluginsAndRetriesAfterAFailure() throws IOException {
        // Stopping before the start makes the very first list request fail, so the list shows its
        // retry text.
        server.stop();
        start();
        assertTrue(app.scene() instanceof PluginsListScene);
        assertTrue(app.texts().contains("Touch to update"));

        server = PluginServer.start(18089);
        // With the server back, a tap at 0,0 repeats the list request.
        app.tap(0f, 0f);
        await("World in 360");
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
            // OR-ing over every shown control tells whether any PlayerVLCControl is playing.
            playing |= shown.control instanceof PlayerVLCControl && ((PlayerVLCControl) shown.control).isPlaying();
        }
        assertTrue(playing);

        // the plug-ins and the videos keep their own pictures for the next time they are shown
        for (PluginItem plugin : EventBus.getDefault().getStickyEvent(PluginsListEvent.class).items) {
            // The plug-ins come from the sticky PluginsListEvent the bus still holds, and the
            // videos from the first list onEvent recorded.
            assertFalse(plugin.bitmap.isRecycled());
        }
        for (PluginResultItem video : found.get(0)) {
            assertFalse(video.bitmap.isRecycled());
        }
    }

    @Test
    public void aTouchAfterAFailureRepeatsTheFailedRequest() throws IOException {
        start();
        // Stopping after the list has loaded makes the plug-in's own request fail, not the list's.
        server.stop();
        open("Short Films");
        assertTrue(app.texts().contains("Touch to update"));
        server = PluginServer.start(18089);
        // A tap at 0,5 repeats the plug-in's failed request.
        app.tap(0f, 5f);
        await("Morning Light");
        assertTrue(app.texts().contains("Morning Light"));

        // the service's answer to a search that failed, then a touch searches again
        EventBus.getDefault().post(new PluginResultEvent(2));
        // found reaches 2: one list from the retried request and one from the new search, while
        // the type 2 event itself is not stored.
        app.tap(0f, 5f).run(1500);
        assertEquals(2, found.size());
    }

    @Test
    public void categoriesPluginShowsCategoriesWhoseClickShowsTheirVideos() throws ReflectiveOperationException {
        start();
        open("World in 360");
        assertTrue(app.texts().contains("Cities"));
        open("Cities");
        assertTrue(app.texts().contains("Cities videos"));
        assertFalse(app.texts().contains("Cities"));
        // the list, the categories and the category's videos: the plug-in scene replaced itself
        assertEquals(3, app.activity.getSceneManager().getScenes().size());

        // a video of a spherical plug-in plays on a sphere with the plain (mono) picture
        open("Rome at Dawn");
        assertEquals(0, stereoMode());
    }

    @Test
    public void searchPluginTakesTypedAndSpokenText() {
        start();
        open("Nature Search");
        assertTrue(app.scene() instanceof PluginSearchScene);
        // Each letter is tapped as a key, and "OK" then submits the text.
        for (String key : new String[] {"r", "i", "v", "e", "r", "OK"}) {
            app.tap(key);
        }
        app.run(1500);
        assertTrue(app.scene() instanceof PluginSearchResultScene);
        assertTrue(app.texts().contains("River Otters"));
        assertFalse(app.texts().contains("Mountain Goats"));

        // back returns from the results to the search scene, where speaking "mountain" searches
        // again.
        app.back().speak("mountain").run(1500);
        assertTrue(app.texts().containsAll(Arrays.asList("Mountain Sunrise", "Mountain Goats")));
    }

    /** The stereo mode of the shown player's screen. */
    private int stereoMode() throws ReflectiveOperationException {
        // stereoMode is a private field, read by reflection from the first PlayerDisplayControl
        // shown.
        for (AppDriver.Shown shown : app.shown()) {
            if (shown.control instanceof PlayerDisplayControl) {
                Field field = PlayerDisplayControl.class.getDeclaredField("stereoMode");
                field.setAccessible(true);
                return field.getInt(shown.control);
            }
        }
        throw new AssertionError("no player screen is shown");
    }
}
