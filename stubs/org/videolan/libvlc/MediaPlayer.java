// Stand-in for libVLC's MediaPlayer (org.videolan.libvlc), whose native player cannot run under
// Robolectric. It decodes nothing: it plays by the clock (SystemClock.uptimeMillis), so the
// position advances while playing, and it sends its events on the main thread.
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MediaPlayer {
    public static class Event {
        public static final int Opening = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            synchronized (MediaPlayer.this) {
                playing = false;
                opened = false;
                time = 0;
            }
            send(Event.EndReached);
        }
    };
    // Nothing is decoded, so nothing is drawn on the surface.
    private final IVLCVout vout = new IVLCVout() {
        @Override
        public void setVideoSurface(SurfaceTexture surfaceTexture) {
        }

        @Override
        public void attachViews() {
        }
    };
    private EventListener listener;
    private Media media;
    private boolean playing;
    // From play() until stop, the end or another media.
    private boolean opened;
    private boolean released;
    // Media time in ms: at startedAt while playing, the current time otherwise.
    private long time;
    private long startedAt;

    public MediaPlayer(LibVLC libVLC) {
    }

    public boolean setAudioOutput(String aout) {
        return true;
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * There is no sound to set; 0 reports success.
     */
    public int setVolume(int volume) {
        return 0;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized Media getMedia() {
        return media;
    }

    /**
     * Stops the current media without an event and starts the new one from its beginning.
     */
    public synchronized void setMedia(Media media) {
        handler.removeCallbacks(endReached);
        playing = false;
        opened = false;
        time = 0;
        this.media = media;
    }

    public synchronized void play() {
        if (released || media == null || playing) {
            return;
        }
        playing = true;
        opened = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
        send(Event.Opening);
        send(Event.Playing);
    }

    public synchronized void pause() {
        if (playing) {
            time = getTime();
            playing = false;
            handler.removeCallbacks(endReached);
            send(Event.Paused);
        }
    }

    public synchronized void stop() {
        handler.removeCallbacks(endReached);
        playing = false;
        time = 0;
        if (opened) {
            opened = false;
            send(Event.Stopped);
        }
    }

    public synchronized void release() {
        handler.removeCallbacks(endReached);
        playing = false;
        released = true;
        listener = null;
    }

    public synchronized boolean isReleased() {
        return released;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized boolean isSeekable() {
        return getLength() > 0;
    }

    /**
     * In ms; 0 for live streams.
     */
    public synchronized long getLength() {
        return media == null ? 0 : media.getLength();
    }

    public synchronized float getPosition() {
        long length = getLength();
        return length > 0 ? (float) getTime() / length : 0f;
    }

    public synchronized void setPosition(float position) {
        long length = getLength();
        if (length > 0) {
            time = (long) (Math.max(0f, Math.min(1f, position)) * length);
            startedAt = SystemClock.uptimeMillis();
            if (playing) {
                scheduleEnd();
            }
        }
    }

    private long getTime() {
        long now = playing ? time + SystemClock.uptimeMillis() - startedAt : time;
        long length = getLength();
        return length > 0 ? Math.min(now, length) : now;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endReached);
        long length = getLength();
        if (length > 0) {
            handler.postDelayed(endReached, length - getTime());
        }
    }

    /**
     * Delivered on the main thread to the listener set at that moment, unless released.
     */
    private void send(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l;
                synchronized (MediaPlayer.this) {
                    l = released ? null : listener;
                }
                if (l != null) {
                    l.onEvent(new Event(type));
                }
            }
        });
    }
}
