/*
 * Wires the managers together and drives the shown scene from the main thread. The frame runnable
 * reposts itself every 16 ms between onResume and onPause, each time reading the tracker into a
 * shared orientation array and passing it and the elapsed time to the top scene only. Screen
 * touches are turned into fractions of the screen before use, and speech commands arrive through
 * the event bus and leave again as result events.
 */
package in.bravebex.common.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.SpeechCommandEvent;
import in.bravebex.common.events.SpeechResultEvent;

import java.util.ArrayList;

/**
 * Hosts the scenes. It stands in for the headset and its renderer, drawing nothing: it runs the
 * frame loop (the tracker's orientation, then an update of the shown scene) and turns the screen's
 * touches into the gaze and the trigger. A touch points the gaze at that spot of the view, which
 * shows VIEW_WIDTH x VIEW_HEIGHT scene units around the centre; a touch let go where it went down
 * clicks; a drag turns the head and is the touchpad's swipe.
 */
public class SceneActivity extends Activity {
    public static final float VIEW_WIDTH = 40f;
    public static final float VIEW_HEIGHT = 32f;
    private static final long FRAME_TIME = 16;
    /** A drag shorter than this fraction of the screen is still a click. */
    private static final float CLICK_SLOP = 0.03f;
    /**
     * The touch type given to scenes for every screen drag, matching TouchInfo's touchpad type.
     */
    private static final int TOUCHPAD = 6;

    private final HeadTracker tracker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reused each frame; Scene.updateOrientation keeps its own copy.
     */
    private final float[] orientation = new float[3];
    private ResourcesManager resourcesManager;
    private SceneManager sceneManager;
    private SoundManager soundManager;
    private SpeechRecognizer recognizer = null;
    /**
     * Uptime of the previous frame; reset in onResume so the first delta after a pause leaves out
     * the time spent paused.
     */
    private long lastFrameTime = 0;
    private float downX = 0;
    private float downY = 0;
    /**
     * Latched true once a move goes past the slop, so coming back near the start point no longer
     * counts as a click.
     */
    private boolean dragged = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Real elapsed time rather than FRAME_TIME, since posting delays and slow frames
            // stretch the gap.
            long delta = now - lastFrameTime;
            lastFrameTime = now;
            tracker.getOrientation(orientation);
            Scene scene = sceneManager.getCurrentScene();
            if (scene != null) {
                scene.updateOrientation(orientation);
                scene.onUpdate(delta);
            }
            // Reposting at the end keeps the loop going; onPause removes the pending post to stop
            // it.
            handler.postDelayed(this, FRAME_TIME);
        }
    };

    public SceneActivity(HeadTracker tracker) {
        this.tracker = tracker;
    }

    public ResourcesManager getResourcesManager() {
        return resourcesManager;
    }

    public SceneManager getSceneManager() {
        return sceneManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resourcesManager = new ResourcesManager(this);
        soundManager = new SoundManager();
        sceneManager = new SceneManager(this, resourcesManager, soundManager);
        // Registers for SpeechCommandEvent; onDestroy unregisters before anything else is torn
        // down, so no command reaches a destroyed recognizer.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastFrameTime = SystemClock.uptimeMillis();
        handler.postDelayed(frame, FRAME_TIME);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(frame);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (recognizer != null) {
            recognizer.destroy();
        }
        // Pauses, stops and destroys the scenes, top first, before the sounds are released.
        sceneManager.destroy();
        soundManager.release();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Scene scene = sceneManager.getCurrentScene();
        if (scene == null) {
            // Without a scene the touch is left unhandled; otherwise every event is consumed by
            // the true returned below.
            return false;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float fx = event.getX() / metrics.widthPixels;
        float fy = event.getY() / metrics.heightPixels;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = fx;
                downY = fy;
                dragged = false;
                // Maps the screen fraction onto a view centred on 0: a touch at 0.75, 0.25 points
                // at 10, -8 in scene units.
                scene.focusAt((fx - 0.5f) * VIEW_WIDTH, (fy - 0.5f) * VIEW_HEIGHT);
                break;
            case MotionEvent.ACTION_MOVE:
                // With the slop of 0.03, drifting 2% of the screen still clicks, while 4% does
                // not.
                dragged |= Math.abs(fx - downX) > CLICK_SLOP || Math.abs(fy - downY) > CLICK_SLOP;
                tracker.onScreenDrag(fx - downX, fy - downY);
                // Only moves reach the scene's touch handler, with relativeX set to the horizontal
                // screen fraction.
                scene.touch(new TouchInfo(TOUCHPAD, MotionEvent.ACTION_MOVE, event.getDownTime(), event.getEventTime(), fx));
                break;
            case MotionEvent.ACTION_UP:
                // Resets the drag turn whether or not this release clicks.
                tracker.onScreenDrag(0, 0);
                if (!dragged) {
                    scene.click();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tracker.onScreenDrag(0, 0);
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Scene scene = sceneManager.getCurrentScene();
        if (scene != null) {
            // Back closes the top scene, and the SceneManager finishes the activity when that was
            // the last one.
            scene.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 0 starts listening for speech, 1 stops; what was heard is posted as a SpeechResultEvent.
     */
    public void onEventMainThread(SpeechCommandEvent event) {
        if (event.command == 0) {
            // Created on the first start command and reused after that; it must be made on the
            // main thread, which this handler runs on.
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this);
                recognizer.setRecognitionListener(recognitionListener);
            }
            recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
        } else if (event.command == 1 && recognizer != null) {
            // A stop before any start is ignored, as is any command other than 0 or 1.
            recognizer.stopListening();
        }
    }

    private final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts != null && !texts.isEmpty()) {
                // Only the first candidate, the recognizer's best guess, is posted.
                EventBus.getDefault().post(new SpeechResultEvent(texts.get(0)));
            }
        }

        // The remaining callbacks are required by the interface and do nothing.
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };
}
