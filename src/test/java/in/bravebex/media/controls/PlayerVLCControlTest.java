/*
 * Robolectric tests of PlayerVLCControl playing a local file. setUp writes a zero-filled file,
 * builds and creates the player and finds its ProgressControl child, and tearDown destroys the
 * player. Each test opens the file, advances time in 16 ms frames through play, and reads the
 * position from that bar. The checks cover pausing and resuming, seeking by a click on the bar,
 * stopping at the end, and playing the same URL again.
 */
package in.bravebex.media.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.ProgressControl;
import in.bravebex.common.framework.ResourcesManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerVLCControlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlayerVLCControl player;
    private ProgressControl progress;
    private File video;

    @Before
    public void setUp() throws Exception {
        // 250000 bytes last 2000 ms at the stand-in's 1 Mbit/s
        video = tmp.newFile("clip.mp4");
        // At 250000 bytes for 2000 ms, a progress of 0.5 means 1000 ms have played.
        Files.write(video.toPath(), new byte[250000]);
        player = new PlayerVLCControl(new ResourcesManager(RuntimeEnvironment.getApplication()));
        player.setSize(0, 11.5f);
        player.onCreate();
        // The class is matched exactly, so a subclass of ProgressControl among the children is not
        // taken for the bar.
        for (Control child : player.getChildren()) {
            if (child.getClass() == ProgressControl.class) {
                progress = (ProgressControl) child;
            }
        }
        assertNotNull(progress);
    }

    @After
    public void tearDown() {
        player.onDestroy();
    }

    /** Runs frames as a scene does: an update, then the main looper and the clock move on. */
    private void play(long ms) {
        // Frames of 16 ms: play(1000) runs 63 frames, 1008 ms, because the last one starts at 992.
        for (long t = 0; t < ms; t += 16) {
            player.onUpdate(16);
            // Idling the looper after each update lets work that is posted to the main thread run
            // between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void resumeGoesOnFromWherePlaybackPaused() {
        player.openUrl(video.getAbsolutePath());
        play(1000);
        player.togglePlayback();
        play(500);
        float paused = progress.getProgress();
        // 1000 ms are 0.5 of the file; staying above 0.4 after 500 ms of pause shows the position
        // was kept.
        assertTrue(paused > 0.4);
        player.togglePlayback();
        play(100);
        // Resuming for play(100), 7 frames or 112 ms, should move the position about 0.05 past the
        // pause, within 0.06.
        assertEquals(paused + 0.05, progress.getProgress(), 0.06);
    }

    @Test
    public void clickOnProgressBarSeeks() {
        player.openUrl(video.getAbsolutePath());
        play(100);
        // The point a quarter of the way along the bar, at its vertical middle.
        float x = progress.getLeft() + progress.getWidth() * 0.25f;
        float y = progress.getTop() + progress.getHeight() / 2;
        assertSame(progress, progress.findControlAt(x, y));
        // The expected 0.275 is the seek to 0.25 plus 48 ms of play, 0.024 of the 2000 ms file.
        player.onClick(progress);
        play(48);
        assertEquals(0.275, progress.getProgress(), 0.03);
    }

    @Test
    public void endWithoutRepeatReleasesAndToggleStartsOver() {
        player.openUrl(video.getAbsolutePath());
        // 2200 ms run past the 2000 ms end; afterwards playback has stopped and the bar is back at
        // 0.
        play(2200);
        assertFalse(player.isPlaying());
        assertEquals(0, progress.getProgress(), 0);
        player.togglePlayback();
        // After the toggle, play(200) runs 13 frames or 208 ms from the start, about 0.1 of the
        // file.
        play(200);
        assertTrue(player.isPlaying());
        assertEquals(0.1, progress.getProgress(), 0.06);
    }

    @Test
    public void playUrlAgainRestoresThePosition() {
        // A file URI, whereas the other tests give openUrl a plain path.
        String url = Uri.fromFile(video).toString();
        player.playUrl(url);
        play(1000);
        assertEquals(0.5, progress.getProgress(), 0.06);
        // The second call resumes at 0.5, so 100 more ms give about 0.55 instead of about 0.05.
        player.playUrl(url);
        play(100);
        assertTrue(player.isPlaying());
        assertEquals(0.55, progress.getProgress(), 0.06);
    }
}
