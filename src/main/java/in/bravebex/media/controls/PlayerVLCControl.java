/*
 * Plays video through a LibVLC MediaPlayer onto a SurfaceTexture taken from a child display
 * control, with flat and curved progress bars and a glow behind the picture. playUrl and openUrl
 * rebuild the player via createPlayer, which first calls release. playMedia only remembers the
 * Media until a surface exists, and onUpdate, run each frame, attaches the surface, drives the
 * progress bars and seeks back to restorePosition after a reload. The player's event listener
 * reapplies the volume, and at the end of the media either rebuilds the player to repeat or
 * releases it. Layout mode 2 swaps the flat bar and glow for the curved bar.
 */
package in.bravebex.media.controls;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.TextUtils;
import android.view.animation.Interpolator;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.CurvedProgressControl;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.GlowingControl;
import in.bravebex.common.controls.OnControlClick;
import in.bravebex.common.controls.PlayerDisplayControl;
import in.bravebex.common.controls.ProgressControl;
import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.animation.Animation;
import in.bravebex.common.utils.HLog;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayerVLCControl extends FrameLayout implements OnControlClick {
    private static String TAG = PlayerVLCControl.class.getCanonicalName();
    private LibVLC libVlc = null;
    private int stereoMode = 0;
    private PlayerDisplayControl displayControl = null;
    private ProgressControl progressControl = null;
    private CurvedProgressControl curvedProgressControl = null;
    private GlowingControl glowingControl = null;
    private String url = null;
    private OnStateChange stateListener = null;
    private MediaPlayer mediaPlayer;
    private Media media = null;
    private int layoutMode = 0;
    private boolean repeat = false;
    private boolean showControls = true;
    private boolean glowEnabled = true;
    private boolean progressEnabled = true;
    /**
     * onCreate sets the width to height times this ratio, so a height of 9 gives a width of about
     * 16.
     */
    private float aspectRatio = 1.7777f;
    /**
     * Non-null only while a surface is attached to the current player. release clears it so
     * updateSurface attaches the next player again.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * A playback fraction to seek back to after playUrl reloads. Any value of zero or below means
     * nothing to restore.
     */
    private float restorePosition = -1f;
    /**
     * Kept across player rebuilds, because createPlayer applies it to each new player.
     */
    private int volume = 100;
    private boolean useParentProvider = true;
    private float screenOffsetUp = 0;
    private float screenOffsetRight = 0;
    private float zoom = 1;

    public PlayerVLCControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    /**
     * Runs every frame from onUpdate. It acts only when no surface is attached yet but a media is
     * waiting. getSurfaceTexture may still return null, in which case it retries on the next
     * frame. Once attached, playMedia sees the surface and really starts playback.
     */
    private void updateSurface() {
        if (surfaceTexture == null && media != null && mediaPlayer != null) {
            HLog.debug(TAG, "updateSurface()");
            surfaceTexture = displayControl.getSurfaceTexture();
            if (surfaceTexture != null) {
                IVLCVout vlcVout = mediaPlayer.getVLCVout();
                vlcVout.setVideoSurface(surfaceTexture);
                vlcVout.attachViews();
                playMedia(media);
            }
        }
    }

    private void createPlayer() {
        // Frees any previous player first, so only one LibVLC instance and one player are held at
        // a time.
        release();
        try {
            ArrayList<String> options = new ArrayList<>(50);
            options.add("--audio-time-stretch");
            options.add("-vvv");
            libVlc = new LibVLC(options);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setAudioOutput("opensles_android");
            mediaPlayer.setEventListener(eventListener);
            mediaPlayer.setVolume(volume);
            HLog.debug(TAG, "init setVolume: " + volume);
        } catch (Exception e) {
            HLog.error("Error creating player!", e.toString());
        }
    }

    /**
     * Listeners are detached before stop so that stopping sends no more events into eventListener,
     * whose end handler itself calls release. The media field is kept, so togglePlayback or repeat
     * can replay it later.
     */
    private synchronized void release() {
        if (libVlc != null) {
            Media m = mediaPlayer.getMedia();
            if (m != null) {
                m.setEventListener(null);
                mediaPlayer.setEventListener(null);
                mediaPlayer.stop();
                mediaPlayer.setMedia(null);
                m.release();
            }
            mediaPlayer.release();
            try {
                libVlc.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            libVlc = null;
            surfaceTexture = null;
            mediaPlayer = null;
        }
    }

    /**
     * Remembers the media even without a surface; updateSurface() starts it once the surface
     * appears.
     */
    private void playMedia(Media media) {
        HLog.debug(TAG, "playMedia, surfaceTexture: " + surfaceTexture);
        this.media = media;
        if (surfaceTexture != null) {
            mediaPlayer.setMedia(media);
            mediaPlayer.play();
        }
    }

    /**
     * Notifies the state listener only when a pause actually happened.
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (stateListener != null) {
                stateListener.onStateChanged();
            }
        }
    }

    public void togglePlayback() {
        if (mediaPlayer != null && !mediaPlayer.isReleased()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.play();
            }
            if (stateListener != null) {
                stateListener.onStateChanged();
            }
        } else if (media != null) {
            createPlayer();
            playMedia(media);
        }
    }

    /**
     * percent is a fraction from 0 to 1 and goes straight to setPosition. Example: a length of
     * 120000 gives duration 1200, and percent 0.25 gives bar position 300 of 1200. A length of
     * zero or less means no seek. Exceptions are swallowed.
     */
    public void updateStreamPosition(double percent) {
        try {
            HLog.debug(TAG, "updateStreamPosition, percent: " + percent);
            if (mediaPlayer != null) {
                int duration = (int) (mediaPlayer.getLength() / 100);
                HLog.debug(TAG, "updateStreamPosition, duration: " + duration + " position: " + mediaPlayer.getPosition());
                if (duration > 0) {
                    int position = (int) (percent * duration);
                    mediaPlayer.setPosition((float) percent);
                    progressControl.setProgress(position, duration);
                    curvedProgressControl.setProgress(position, duration);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(long deltaTime) {
        super.onUpdate(deltaTime);
        // Reads the field once, so the null and playing checks apply to one player object.
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            updateSurface();
            if (mp.isPlaying()) {
                int duration = (int) (mediaPlayer.getLength() / 100);
                // The bar position is the duration times the fraction, for example 1200 × 0.5 =
                // 600.
                progressControl.setProgress((int) (duration * mp.getPosition()), duration);
                curvedProgressControl.setProgress((int) (duration * mp.getPosition()), duration);
                // After reloading a stream, seek back to where playback was before
                if (restorePosition > 0 && mp.getMedia() == media && surfaceTexture != null && mp.isSeekable()) {
                    // The seek is repeated each frame until the reported position reaches the
                    // target, and then the restore is cleared.
                    if (mp.getPosition() >= restorePosition) {
                        restorePosition = -1f;
                    } else {
                        HLog.debug(TAG, "try restore: " + restorePosition + " time: " + mp.getPosition());
                        mp.setPosition(restorePosition);
                        HLog.debug(TAG, "try restore: " + mp.getPosition());
                    }
                }
            }
        }
    }

    public void setStateListener(OnStateChange listener) {
        stateListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The width is derived from the height before any children are sized from it.
        setWidth(getHeight() * aspectRatio);

        displayControl = new PlayerDisplayControl();
        displayControl.setSize(getWidth(), getHeight());
        displayControl.setStereoMode(stereoMode);
        displayControl.setLayoutMode(layoutMode);
        // Sort indexes order drawing: the glow at -200 sits behind the display at -100, and the
        // progress bars at 10 sit in front.
        displayControl.setSortIndex(-100);
        if (layoutMode != 2) {
            displayControl.setPivot(0.5f, 0.5f);
        }

        addChild(displayControl);

        // In mode 2, the display forwards animations to this control's parent provider and takes
        // its alpha from this control's draw alpha.
        if (layoutMode == 2 && useParentProvider) {
            displayControl.setParentProvider(new ParentProvider() {
                @Override
                public Animation startAnimation(Animation animation, Entity object, String name, Interpolator interpolator) {
                    return parentProvider.startAnimation(animation, object, name, interpolator);
                }

                @Override
                public float getAlpha() {
                    return PlayerVLCControl.this.getDrawAlpha();
                }
            });
        }

        progressControl = new ProgressControl(getResourcesManager());
        progressControl.setSize(15.0f, 2.0f);
        progressControl.setPivot(0.5f, 0.5f);
        progressControl.setPositionZ(-0.2f);
        progressControl.setSortIndex(10);
        // Placed 2.5 units below the bottom edge of the display.
        progressControl.setPositionY(displayControl.getBottom() + 2.5f);
        progressControl.setOnClickListener(this);
        progressControl.setVisible(layoutMode != 2 && progressEnabled && showControls);
        addChild(progressControl);

        curvedProgressControl = new CurvedProgressControl(getResourcesManager());
        curvedProgressControl.setSize(15.0f, 2.0f);
        curvedProgressControl.setSortIndex(10);
        curvedProgressControl.setPivot(0.5f, 0.5f);
        // Placed at half the height, above the display centre.
        curvedProgressControl.setPosition(0.0f, getHeight() / 2.0f, -0.5f);
        curvedProgressControl.setOnClickListener(this);
        curvedProgressControl.setVisible(layoutMode == 2 && progressEnabled && showControls);
        addChild(curvedProgressControl);

        glowingControl = new GlowingControl();
        glowingControl.setSize(displayControl.getWidth(), displayControl.getHeight());
        glowingControl.setPivot(0.5f, 0.5f);
        glowingControl.setSortIndex(-200);
        glowingControl.setGlow(2.25f, 0.1f);
        glowingControl.setPositionZ(0.2f);
        glowingControl.setVisible(layoutMode != 2 && glowEnabled);
        addChild(glowingControl);
    }

    /**
     * A null or empty URL changes nothing except the stored url.
     */
    public void playUrl(String newUrl) {
        this.url = newUrl;
        HLog.debug(TAG, "playUrl: " + this.url);
        if (!TextUtils.isEmpty(this.url)) {
            float lastPos = -1.0f;
            try {
                if (mediaPlayer != null) {
                    // The position must be read before createPlayer releases the old player.
                    // Without an old player it stays -1, so nothing is restored.
                    lastPos = mediaPlayer.getPosition();
                }
                createPlayer();
                playMedia(new Media(libVlc, Uri.parse(url)));
                // Set after playMedia, so onUpdate seeks the new stream back to the old position
                // once it plays.
                restorePosition = lastPos;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                HLog.error(TAG, "Illegal argument on playing video", e);

            } catch (IllegalStateException e) {
                e.printStackTrace();
                HLog.error(TAG, "Illegal state on playing video", e);

            } catch (Exception e) {
                e.printStackTrace();
                HLog.error(TAG, "Exception on playing video", e);
            }
        }
    }

    private final MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                // Volume is reapplied as the media opens and starts. setVolume does nothing if the
                // player is already gone.
                case MediaPlayer.Event.Opening:
                case MediaPlayer.Event.Playing:
                    setVolume(volume);
                    break;
                case MediaPlayer.Event.EndReached:
                    restorePosition = -1;
                    if (progressControl != null) {
                        // 0 of 1 empties the bars without dividing by a zero duration.
                        progressControl.setProgress(0,1);
                    }
                    if (curvedProgressControl != null) {
                        curvedProgressControl.setProgress(0,1);
                    }
                    if (repeat && media != null) {
                        // Rebuilding here releases the current player from inside its own event
                        // callback.
                        createPlayer();
                        playMedia(media);
                    } else {
                        release();
                    }
                    break;
            }
            // Fires for every event type, including those with no case above.
            if (stateListener != null) {
                stateListener.onStateChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        // The player is freed before the base class tears down the children.
        release();
        super.onDestroy();
    }

    /**
     * Forwarded at once if the display exists. Otherwise onCreate applies it.
     */
    public void setStereoMode(int mode) {
        stereoMode = mode;
        if (displayControl != null) {
            displayControl.setStereoMode(stereoMode);
        }
    }

    @Override
    public void onClick(Control control) {
        // Both bars report a selected fraction, which is then used for the seek.
        if (control == progressControl) {
            double p = progressControl.getSelectedProgress();
            // A negative value from getSelectedProgress() is ignored, and no seek happens.
            if (p >= 0) {
                updateStreamPosition(p);
            }
        } else if (control == curvedProgressControl) {
            double p = curvedProgressControl.getSelectedProgress();
            if (p >= 0) {
                updateStreamPosition(p);
            }
        }
    }

    /**
     * With no player, the call is ignored and the stored volume keeps its old value.
     */
    public void setVolume(int volume) {
        if (mediaPlayer != null) {
            HLog.debug(TAG, "setVolume: " + volume);
            this.volume = volume;
            mediaPlayer.setVolume(this.volume);
        }
    }

    public void setVolumeFromPan(float left, float right) {
        if (mediaPlayer != null) {
            // Averages the two channels on a 0 to 100 scale, so left 1.0 and right 0.5 give 75.
            volume = (int) ((left + right) * 100.0f / 2);
            mediaPlayer.setVolume(volume);
        }
    }

    /**
     * Called after pause, after toggling, and after every player event.
     */
    public interface OnStateChange {
        void onStateChanged();
    }

    public void setLayoutMode(int mode) {
        // Setting the same mode again does nothing.
        if (layoutMode != mode) {
            layoutMode = mode;
            if (displayControl != null) {
                // Mode 2 anchors the display at its origin and uses a provider backed by this
                // control. Other modes centre it and fall back to getParentProvider().
                if (layoutMode == 2) {
                    // This resets any offset applied by setScreenOffset, though the zoom is kept.
                    displayControl.setPosition(0.0f, 0.0f, 0.0f);
                    displayControl.setPivot(0.0f, 0.0f);
                } else {
                    displayControl.setPivot(0.5f, 0.5f);
                    displayControl.setPosition(0.0f, 0.0f, 0.0f);
                }
                displayControl.setLayoutMode(layoutMode);
                displayControl.invalidate();
                displayControl.setParentProvider(layoutMode == 2 ? new ParentProvider() {
                    @Override
                    public Animation startAnimation(Animation animation, Entity object, String name, Interpolator interpolator) {
                        return parentProvider.startAnimation(animation, object, name, interpolator);
                    }

                    @Override
                    public ResourcesManager getResourcesManager() {
                        return parentProvider.getResourcesManager();
                    }

                    @Override
                    public float getAlpha() {
                        return PlayerVLCControl.this.getDrawAlpha();
                    }
                } : getParentProvider());
            }
            if (glowingControl != null) {
                glowingControl.setVisible(layoutMode != 2 && glowEnabled);
            }
            if (progressControl != null) {
                progressControl.setVisible(layoutMode != 2 && progressEnabled && showControls);
            }
            if (curvedProgressControl != null) {
                curvedProgressControl.setVisible(layoutMode == 2 && progressEnabled && showControls);
            }
        }
    }

    /**
     * Unlike playUrl, there is no empty check and no position restore, and the string goes
     * straight to the Media constructor without being parsed as a Uri.
     */
    public void openUrl(String url) {
        restorePosition = -1;
        try {
            createPlayer();
            playMedia(new Media(libVlc, url));
        } catch (Exception e) {
            HLog.error("Exc", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only stored. It takes effect on the next onCreate() or layout mode change.
     */
    public void setGlowEnabled(boolean glowEnabled) {
        this.glowEnabled = glowEnabled;
    }

    public void setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
        if (progressControl != null) {
            progressControl.setVisible(layoutMode != 2 && this.progressEnabled && showControls);
        }
        if (curvedProgressControl != null) {
            curvedProgressControl.setVisible(layoutMode == 2 && this.progressEnabled && showControls);
        }
    }

    /**
     * Shows or hides the progress bars, which take clicks only while shown.
     */
    public void setControlsVisible(boolean visible) {
        showControls = visible;
        setProgressEnabled(progressEnabled);
    }

    /**
     * Moves the screen by fractions of its size, up and to the right, and scales it by the zoom.
     */
    public void setScreenOffset(float up, float right) {
        screenOffsetUp = up;
        screenOffsetRight = right;
        updateScreenTransform();
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        updateScreenTransform();
    }

    private void updateScreenTransform() {
        if (displayControl != null) {
            // Example: width 16 and right 0.25 give x = 4, while height 9 and up 0.1 give y =
            // -0.9, because up is negated on the Y axis.
            displayControl.setPosition(screenOffsetRight * getWidth(), -screenOffsetUp * getHeight(), 0.0f);
            displayControl.setScale(zoom);
        }
    }

    /**
     * Unmuting sets the volume to 100, not to the level it had before muting.
     */
    public void setMuted(boolean isMuted) {
        float volume = isMuted ? 0.0f : 1.0f;
        setVolumeFromPan(volume, volume);
    }

    public boolean isPlaying() {
        // The null and released checks come first, so isPlaying is never called on a player that
        // is missing or freed.
        return mediaPlayer != null && !mediaPlayer.isReleased() && mediaPlayer.isPlaying();
    }
}
