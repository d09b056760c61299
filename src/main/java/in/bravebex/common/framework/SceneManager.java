package in.bravebex.common.framework;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of scenes; the top one is shown. Calls from other threads (event handlers, for one)
 * are carried out on the main thread.
 */
public class SceneManager {
    private final Activity activity;
    private final ResourcesManager resourcesManager;
    private final SoundManager soundManager;
    private final ArrayList<Scene> scenes = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SceneManager(Activity activity, ResourcesManager resourcesManager, SoundManager soundManager) {
        this.activity = activity;
        this.resourcesManager = resourcesManager;
        this.soundManager = soundManager;
    }

    private boolean postToMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        handler.post(runnable);
        return true;
    }

    /**
     * Stops the shown scene, then creates, starts and resumes the new one on top of it, first
     * giving it the managers when it was built without them. A scene whose tutorial was not shown
     * yet shows it.
     */
    public void showScene(final Scene scene) {
        if (postToMainThread(new Runnable() {
            @Override
            public void run() {
                showScene(scene);
            }
        })) {
            return;
        }
        Scene top = getCurrentScene();
        if (top != null) {
            top.onPause();
            top.onStop();
        }
        if (scene.getSceneManager() == null) {
            scene.attach(this, resourcesManager, soundManager);
        }
        scenes.add(scene);
        scene.onCreate();
        scene.onStart();
        scene.onResume();
        if (!scene.isTutorialShown()) {
            scene.showTutorial();
        }
    }

    /**
     * Destroys the scene; when it was shown, the one below is started and resumed again. The
     * activity finishes when no scene is left.
     */
    public void dismiss(final Scene scene) {
        if (postToMainThread(new Runnable() {
            @Override
            public void run() {
                dismiss(scene);
            }
        })) {
            return;
        }
        int index = scenes.indexOf(scene);
        if (index < 0) {
            return;
        }
        boolean shown = index == scenes.size() - 1;
        if (shown) {
            scene.onPause();
            scene.onStop();
        }
        scene.onDestroy();
        scenes.remove(index);
        if (scenes.isEmpty()) {
            activity.finish();
        } else if (shown) {
            Scene top = getCurrentScene();
            top.onStart();
            top.onResume();
        }
    }

    public Scene getCurrentScene() {
        return scenes.isEmpty() ? null : scenes.get(scenes.size() - 1);
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    /**
     * Destroys every scene, the shown one after pausing and stopping it.
     */
    void destroy() {
        for (int i = scenes.size() - 1; i >= 0; --i) {
            Scene scene = scenes.get(i);
            if (i == scenes.size() - 1) {
                scene.onPause();
                scene.onStop();
            }
            scene.onDestroy();
        }
        scenes.clear();
    }
}
