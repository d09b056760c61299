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
    private int displayColor = 0;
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
    private float aspectRatio = 1.7777f;
    private SurfaceTexture surfaceTexture;
    private float restorePosition = -1f;
    private int volume = 100;
    private boolean useParentProvider = true;

    public PlayerVLCControl(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    /**
     * Video output is attached lazily, once the display control can supply a texture. A null
     * surfaceTexture means "not yet attached"; release() clears it, so a new player is re-attached
     * on the next frame.
     */
    private void updateSurface2() {
        if (surfaceTexture == null && media != null && mediaPlayer != null) {
            HLog.c(TAG, "updateSurface()");
            surfaceTexture = displayControl.N();
            if (surfaceTexture != null) {
                IVLCVout vlcVout = mediaPlayer.getVLCVout();
                vlcVout.setVideoSurface(surfaceTexture);
                vlcVout.attachViews();
                // playMedia() only records the media while no surface exists, so playback actually
                // starts here.
                playMedia(media);
            }
        }
    }

    /**
     * Always releases the previous player first, so at most one LibVLC/MediaPlayer pair exists.
     * The stored volume is reapplied to the new player.
     */
    private void createPlayer() {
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
            HLog.c(TAG, "init setVolume: " + volume);
        } catch (Exception e) {
            HLog.b("Error creating player!", e.toString());
        }
    }

    /**
     * Listeners are detached before stop(), so stopping does not feed events back into
     * eventListener, which itself calls release() and createPlayer(). The media is unset from the
     * player before it is released.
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
     * Remembers the media even without a surface; updateSurface2() starts it once the surface
     * appears.
     */
    private void playMedia(Media media) {
        HLog.c(TAG, "playMedia, surfaceTexture: " + surfaceTexture);
        this.media = media;
        if (surfaceTexture != null) {
            mediaPlayer.setMedia(media);
            mediaPlayer.play();
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (stateListener != null) {
                stateListener.onStateChanged();
            }
        }
    }

    /**
     * When the player was released, for example after EndReached without repeat, it is rebuilt
     * from the last media.
     */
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
     * percent is a 0..1 fraction, as passed to setPosition. Example: length 120000, percent 0.25
     * gives duration 1200 and position 300.
     */
    public void updateStreamPosition(double percent) {
        try {
            HLog.c(TAG, "updateStreamPosition, percent: " + percent);
            if (mediaPlayer != null) {
                int duration = (int) (mediaPlayer.getLength() / 100);
                HLog.c(TAG, "updateStreamPosition, duration: " + duration + " position: " + mediaPlayer.getPosition());
                // A length of zero or less, as with live or unknown-length streams, leaves both
                // position and bars untouched.
                if (duration > 0) {
                    int position = (int) (percent * duration);
                    mediaPlayer.setPosition((float) percent);
                    progressControl.a(position, duration);
                    curvedProgressControl.a(position, duration);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-frame update. It attaches the surface when possible and refreshes both progress bars
     * while playing.
     */
    @Override
    public void a(long deltaTime) {
        super.a(deltaTime);
        MediaPlayer mp = mediaPlayer;
        if (mp != null) {
            updateSurface2();
            if (mp.isPlaying()) {
                int duration = (int) (mediaPlayer.getLength() / 100);
                progressControl.a((int) (duration * mp.getPosition()), duration);
                curvedProgressControl.a((int) (duration * mp.getPosition()), duration);
                // After reloading a stream, seek back to where playback was before
                if (restorePosition > 0 && mp.getMedia() == media && surfaceTexture != null && mp.isSeekable()) {
                    if (mp.getPosition() >= restorePosition) {
                        restorePosition = -1f;
                    } else {
                        HLog.c(TAG, "try restore: " + restorePosition + " time: " + mp.getPosition());
                        mp.setPosition(restorePosition);
                        HLog.c(TAG, "try restore: " + mp.getPosition());
                    }
                }
            }
        }
    }

    public void setStateListener(OnStateChange listener) {
        stateListener = listener;
    }

    @Override
    public void b() {
        super.b();
        // Width follows height, for example height 9 * 1.7777 gives about 16.
        l(E() * aspectRatio);

        displayControl = new PlayerDisplayControl();
        displayControl.b(D(), E());
        displayControl.b(displayColor);
        displayControl.c(layoutMode);
        displayControl.a(-100);
        // Layout mode 2 keeps the display's default pivot and routes animation through this
        // control's provider. In that mode only the curved bar is shown, and no glow.
        if (layoutMode != 2) {
            displayControl.a(0.5f, 0.5f);
        }

        d(displayControl);

        if (layoutMode == 2 && useParentProvider) {
            displayControl.a(new ParentProvider() {
                @Override
                public Animation a(Animation animation, Entity object, String name, Interpolator interpolator) {
                    return z.a(animation, object, name, interpolator);
                }

                @Override
                public float l() {
                    return PlayerVLCControl.this.l();
                }
            });
        }

        progressControl = new ProgressControl(N());
        progressControl.b(15.0f, 2.0f);
        progressControl.a(0.5f, 0.5f);
        progressControl.h(-0.2f);
        progressControl.a(10);
        progressControl.g(displayControl.B() + 2.5f);
        progressControl.a(this);
        progressControl.b(layoutMode != 2 && progressEnabled);
        d(progressControl);

        curvedProgressControl = new CurvedProgressControl(N());
        curvedProgressControl.b(15.0f, 2.0f);
        curvedProgressControl.a(10);
        curvedProgressControl.a(0.5f, 0.5f);
        curvedProgressControl.b(0.0f, E() / 2.0f, -0.5f);
        curvedProgressControl.a(this);
        curvedProgressControl.b(layoutMode == 2 && progressEnabled);
        d(curvedProgressControl);

        glowingControl = new GlowingControl();
        glowingControl.b(displayControl.D(), displayControl.E());
        glowingControl.a(0.5f, 0.5f);
        glowingControl.a(-200);
        glowingControl.e(2.25f, 0.1f);
        glowingControl.h(0.2f);
        glowingControl.b(layoutMode != 2 && glowEnabled);
        d(glowingControl);
    }

    /**
     * The old position must be read before createPlayer() releases the player. restorePosition is
     * set only if the new media was created without an exception. A value of 0 or -1 never
     * triggers a restore, since the restore requires a value above 0. An empty URL is stored but
     * plays nothing.
     */
    public void playUrl(String newUrl) {
        this.url = newUrl;
        HLog.c(TAG, "playUrl: " + this.url);
        if (!TextUtils.isEmpty(this.url)) {
            float lastPos = -1.0f;
            try {
                if (mediaPlayer != null) {
                    lastPos = mediaPlayer.getPosition();
                }
                createPlayer();
                playMedia(new Media(libVlc, Uri.parse(url)));
                restorePosition = lastPos;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                HLog.a(TAG, "Illegal argument on playing video", e);

            } catch (IllegalStateException e) {
                e.printStackTrace();
                HLog.a(TAG, "Illegal state on playing video", e);

            } catch (Exception e) {
                e.printStackTrace();
                HLog.a(TAG, "Exception on playing video", e);
            }
        }
    }

    private final MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                // The stored volume is reapplied each time a stream opens or starts playing.
                case MediaPlayer.Event.Opening:
                case MediaPlayer.Event.Playing:
                    setVolume(volume);
                    break;
                case MediaPlayer.Event.EndReached:
                    // The restore is cleared so a repeated or new stream starts from the
                    // beginning. Both bars reset to 0 of 1.
                    restorePosition = -1;
                    if (progressControl != null) {
                        progressControl.a(0,1);
                    }
                    if (curvedProgressControl != null) {
                        curvedProgressControl.a(0,1);
                    }
                    if (repeat && media != null) {
                        createPlayer();
                        playMedia(media);
                    } else {
                        release();
                    }
                    break;
            }
            // The state listener hears every event, including types not handled above.
            if (stateListener != null) {
                stateListener.onStateChanged();
            }
        }
    };

    @Override
    public void c() {
        release();
        super.c();
    }

    public void setDisplayColor(int color) {
        displayColor = color;
        if (displayControl != null) {
            displayControl.b(displayColor);
        }
    }

    @Override
    public void c_(Control control) {
        if (control == progressControl) {
            double p = progressControl.u();
            // A negative value from u() is ignored, and no seek happens.
            if (p >= 0) {
                updateStreamPosition(p);
            }
        } else if (control == curvedProgressControl) {
            double p = curvedProgressControl.u();
            if (p >= 0) {
                updateStreamPosition(p);
            }
        }
    }

    /**
     * Without a player the call is dropped and the stored volume is unchanged. createPlayer()
     * applies the last stored value.
     */
    public void setVolume(int volume) {
        if (mediaPlayer != null) {
            HLog.c(TAG, "setVolume: " + volume);
            this.volume = volume;
            mediaPlayer.setVolume(this.volume);
        }
    }

    /**
     * Averages the two channels onto 0..100. For example, 0.6 and 0.8 give 70. This overwrites the
     * stored volume, so a later player starts at the same level.
     */
    public void setVolumeFromPan(float left, float right) {
        if (mediaPlayer != null) {
            volume = (int) ((left + right) * 100.0f / 2);
            mediaPlayer.setVolume(volume);
        }
    }

    public interface OnStateChange {
        void onStateChanged();
    }

    public void setLayoutMode(int mode) {
        if (layoutMode != mode) {
            layoutMode = mode;
            if (displayControl != null) {
                // Mode 2 anchors the display at its origin and uses a provider backed by this
                // control. Other modes centre it and fall back to S().
                if (layoutMode == 2) {
                    displayControl.b(0.0f, 0.0f, 0.0f);
                    displayControl.a(0.0f, 0.0f);
                } else {
                    displayControl.a(0.5f, 0.5f);
                    displayControl.b(0.0f, 0.0f, 0.0f);
                }
                displayControl.c(layoutMode);
                displayControl.i();
                displayControl.a(layoutMode == 2 ? new ParentProvider() {
                    @Override
                    public Animation a(Animation animation, Entity object, String name, Interpolator interpolator) {
                        return z.a(animation, object, name, interpolator);
                    }

                    @Override
                    public ResourcesManager b() {
                        return z.b();
                    }

                    @Override
                    public float l() {
                        return PlayerVLCControl.this.l();
                    }
                } : S());
            }
            // Glow and the flat bar are visible only outside mode 2, and the curved bar only
            // inside it.
            if (glowingControl != null) {
                glowingControl.b(layoutMode != 2 && glowEnabled);
            }
            if (progressControl != null) {
                progressControl.b(layoutMode != 2 && progressEnabled);
            }
            if (curvedProgressControl != null) {
                curvedProgressControl.b(layoutMode == 2 && progressEnabled);
            }
        }
    }

    /**
     * Unlike playUrl(), this keeps no URL and restores no position.
     */
    public void openUrl(String url) {
        try {
            createPlayer();
            playMedia(new Media(libVlc, url));
        } catch (Exception e) {
            HLog.b("Exc", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only stored. It takes effect on the next b() or layout mode change.
     */
    public void setGlowEnabled(boolean glowEnabled) {
        this.glowEnabled = glowEnabled;
    }

    public void setProgressEnabled(boolean progressEnabled) {
        this.progressEnabled = progressEnabled;
        if (progressControl != null) {
            progressControl.b(layoutMode != 2 && this.progressEnabled);
        }
        if (curvedProgressControl != null) {
            curvedProgressControl.b(layoutMode == 2 && this.progressEnabled);
        }
    }

    public void setMuted(boolean isMuted) {
        // Maps to a volume of 0 or 100 through setVolumeFromPan().
        float volume = isMuted ? 0.0f : 1.0f;
        setVolumeFromPan(volume, volume);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && !mediaPlayer.isReleased() && mediaPlayer.isPlaying();
    }
}
