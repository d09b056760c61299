package in.bravebex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.controls.ImageControl;
import in.bravebex.common.controls.ProgressControl;
import in.bravebex.common.controls.TextboxControl;
import in.bravebex.common.controls.ViewControl;
import in.bravebex.common.framework.Scene;
import in.bravebex.common.framework.SceneActivity;
import in.bravebex.common.framework.Text2BitmapHandler;
import in.bravebex.media.controls.PlayerVLCControl;
import in.bravebex.video.R;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Does the host's part that Robolectric leaves undone (starting what the app asked to start,
 * answering the permission request, running frames, delivering speech) and works the shown scene
 * with touches, as a user would. Used by the start and the tests.
 */
public class AppDriver {
    public SceneActivity activity;
    private ActivityController<? extends Activity> controller;
    private final ArrayList<ServiceController<? extends Service>> services = new ArrayList<>();

    /** A shown control with its centre in view units and what it shows. */
    public static class Shown {
        public final Control control;
        public final float x;
        public final float y;
        public final String text;

        Shown(Control control, float x, float y, String text) {
            this.control = control;
            this.x = x;
            this.y = y;
            this.text = text;
        }
    }

    /**
     * Starts the launcher with the extras and follows it to the main activity. Like a freshly
     * started app process, it begins with no sticky events on the one EventBus of the JVM.
     */
    public AppDriver launch(Class<? extends Activity> launcher, Bundle extras) {
        EventBus.getDefault().removeAllStickyEvents();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), launcher);
        if (extras != null) {
            intent.putExtras(extras);
        }
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        controller = Robolectric.buildActivity(AppDriver.<Activity>classOf(started), started).setup();
        this.activity = (SceneActivity) controller.get();
        startServices();
        return this;
    }

    /**
     * Ends the app: its activity and the services it started are destroyed.
     */
    public void close() {
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            services.add(Robolectric.buildService(AppDriver.<Service>classOf(intent), intent).create().startCommand(0, 1));
        }
    }

    /**
     * Runs frames for the time given, letting background work (scans, downloads) go on meanwhile.
     */
    public AppDriver run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            startServices();
        }
        return this;
    }

    public Scene scene() {
        return activity.getSceneManager().getCurrentScene();
    }

    /**
     * The shown controls of the shown scene, each with its centre in view units and its text.
     */
    public ArrayList<Shown> shown() {
        ArrayList<Shown> result = new ArrayList<>();
        float[] origin = scene().getViewOrigin();
        collect(scene().getControls(), origin[0], origin[1], result);
        return result;
    }

    private static void collect(java.util.List<Control> controls, float ox, float oy, ArrayList<Shown> result) {
        for (Control control : new ArrayList<>(controls)) {
            if (!control.isShown()) {
                continue;
            }
            float left = ox + control.getLeft();
            float top = oy + control.getTop();
            float size = control.getDrawScale();
            result.add(new Shown(control, left + control.getWidth() * size / 2, top + control.getHeight() * size / 2, textOf(control)));
            if (control instanceof FrameLayout) {
                collect(((FrameLayout) control).getChildren(), left, top, result);
            }
        }
    }

    private static String textOf(Control control) {
        if (control instanceof TextboxControl) {
            return ((TextboxControl) control).getText();
        }
        if (control instanceof ProgressControl) {
            return Math.round(((ProgressControl) control).getProgress() * 100) + "%";
        }
        if (control instanceof PlayerVLCControl) {
            return ((PlayerVLCControl) control).isPlaying() ? "playing" : "not playing";
        }
        if (control instanceof ViewControl) {
            TextView title = (TextView) ((ViewControl) control).findViewById(R.id.title);
            return title != null ? title.getText().toString() : null;
        }
        if (control instanceof ImageControl) {
            return Text2BitmapHandler.getTitle(((ImageControl) control).getBitmap());
        }
        return null;
    }

    /** The texts that the shown scene displays. */
    public ArrayList<String> texts() {
        ArrayList<String> texts = new ArrayList<>();
        for (Shown shown : shown()) {
            if (shown.text != null && !shown.text.isEmpty() && shown.control.getDrawAlpha() > 0) {
                texts.add(shown.text);
            }
        }
        return texts;
    }

    public Shown find(String text) {
        for (Shown shown : shown()) {
            if (text.equals(shown.text) && shown.control.isInteractive()) {
                return shown;
            }
        }
        throw new AssertionError("nothing shows '" + text + "' in " + texts());
    }

    private void touch(int action, float viewX, float viewY, long downTime) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float sx = (viewX / SceneActivity.VIEW_WIDTH + 0.5f) * metrics.widthPixels;
        float sy = (viewY / SceneActivity.VIEW_HEIGHT + 0.5f) * metrics.heightPixels;
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, sx, sy, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Points the gaze at a spot of the view and presses the trigger there. */
    public AppDriver tap(float viewX, float viewY) {
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, viewX, viewY, downTime);
        touch(MotionEvent.ACTION_UP, viewX, viewY, downTime);
        return run(100);
    }

    public AppDriver tap(String text) {
        Shown shown = find(text);
        return tap(shown.x, shown.y);
    }

    public AppDriver tap(Control control) {
        for (Shown shown : shown()) {
            if (shown.control == control) {
                return tap(shown.x, shown.y);
            }
        }
        throw new AssertionError("not shown: " + control);
    }

    /**
     * Presses at the point and drags by the given view units over the time, holding the touch
     * (the head turns with it, and the touchpad swipes), then lets go.
     */
    public AppDriver drag(float viewX, float viewY, float dx, float dy, long millis) {
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, viewX, viewY, downTime);
        for (int i = 1; i <= 5; ++i) {
            run(millis / 5);
            touch(MotionEvent.ACTION_MOVE, viewX + dx * i / 5, viewY + dy * i / 5, downTime);
        }
        run(50);
        touch(MotionEvent.ACTION_UP, viewX + dx, viewY + dy, downTime);
        return run(50);
    }

    /** Delivers what the speech recognizer heard. */
    public AppDriver speak(String words) {
        Bundle results = new Bundle();
        ArrayList<String> texts = new ArrayList<>();
        texts.add(words);
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        return run(100);
    }

    public AppDriver back() {
        activity.onBackPressed();
        return run(100);
    }
}
