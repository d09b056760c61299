package in.bravebex.common.framework;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.Interpolator;

import in.bravebex.common.controls.Control;
import in.bravebex.common.controls.Entity;
import in.bravebex.common.controls.FrameLayout;
import in.bravebex.common.framework.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * A screenful of controls placed around the viewer, in scene units with y growing downward. The
 * SceneManager runs its lifecycle. The scene follows the head: when the head turns further from
 * the scene than a limit allows, the scene turns after it.
 */
public class Scene extends Entity {
    private SceneManager sceneManager;
    private ResourcesManager resourcesManager;
    private SoundManager soundManager;
    private final ArrayList<Control> controls = new ArrayList<>();
    private boolean created = false;
    private boolean active = false;
    private Control focusedControl = null;

    /** The rotation limit of the pitch and roll axes that scenes start with. */
    protected float defaultLimit = (float) Math.PI / 4;
    /** Limits of pitch, yaw and roll. */
    private final float[] limits = { defaultLimit, defaultLimit, defaultLimit };
    /** The scene's own pitch, yaw and roll. */
    private final float[] rotation = new float[3];
    private float[] orientation = null;

    private final ParentProvider parentProvider = new ParentProvider() {
        @Override
        public Animation startAnimation(@NonNull Animation animation, @Nullable Entity entity,
                                        @NonNull String property, @Nullable Interpolator interpolator) {
            return animation;
        }

        @Override
        public ResourcesManager getResourcesManager() {
            return resourcesManager;
        }

        @Override
        public float getAlpha() {
            return alpha;
        }
    };

    public Scene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        attach(sceneManager, resourcesManager, soundManager);
    }

    void attach(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        this.sceneManager = sceneManager;
        this.resourcesManager = resourcesManager;
        this.soundManager = soundManager;
    }

    public SceneManager getSceneManager() {
        return sceneManager;
    }

    public ResourcesManager getResourcesManager() {
        return resourcesManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Resources getResources() {
        return resourcesManager.getResources();
    }

    public String getString(int id) {
        return getResources().getString(id);
    }

    public ParentProvider getParentProvider() {
        return parentProvider;
    }

    public void addControl(Control control) {
        controls.add(control);
        control.setParentProvider(parentProvider);
        if (created && !control.isCreated()) {
            control.onCreate();
        }
    }

    public void removeControl(Control control) {
        if (controls.remove(control)) {
            if (control == focusedControl) {
                setFocus(null);
            }
            control.onDestroy();
        }
    }

    public List<Control> getControls() {
        return controls;
    }

    public void showScene(Scene scene) {
        sceneManager.showScene(scene);
    }

    public void dismiss() {
        sceneManager.dismiss(this);
    }

    /**
     * True while resumed.
     */
    public boolean isActive() {
        return active;
    }

    // lifecycle

    public void onCreate() {
        created = true;
        for (Control control : new ArrayList<>(controls)) {
            if (!control.isCreated()) {
                control.onCreate();
            }
        }
    }

    public void onStart() {
    }

    public void onResume() {
        active = true;
    }

    public void onPause() {
        active = false;
        setFocus(null);
    }

    public void onStop() {
    }

    public void onDestroy() {
        for (Control control : new ArrayList<>(controls)) {
            control.onDestroy();
        }
    }

    @Override
    public void onUpdate(long delta) {
        super.onUpdate(delta);
        for (Control control : new ArrayList<>(controls)) {
            control.onUpdate(delta);
        }
    }

    // tutorial

    public boolean isTutorialShown() {
        return true;
    }

    public Scene createTutorialScene() {
        return null;
    }

    public void showTutorial() {
        Scene tutorial = createTutorialScene();
        if (tutorial != null) {
            showScene(tutorial);
        }
    }

    // orientation

    public float[] getOrientation() {
        return orientation;
    }

    void updateOrientation(float[] angles) {
        orientation = angles.clone();
        onOrientationChanged(orientation);
    }

    /**
     * Turns the scene after the head wherever the head has gone past a limit.
     */
    protected void onOrientationChanged(float[] angles) {
        for (int i = 0; i < 3; ++i) {
            float diff = angles[i] - rotation[i];
            if (Math.abs(diff) > limits[i]) {
                rotation[i] = angles[i] - Math.signum(diff) * limits[i];
            }
        }
    }

    public void setLimits(float x, float y, float z) {
        limits[0] = x;
        limits[1] = y;
        limits[2] = z;
    }

    public void setLimitX(float limit) {
        limits[0] = limit;
    }

    public void setLimitY(float limit) {
        limits[1] = limit;
    }

    public void setLimitZ(float limit) {
        limits[2] = limit;
    }

    public void setPitch(float pitch) {
        rotation[0] = pitch;
    }

    public void setYaw(float yaw) {
        rotation[1] = yaw;
    }

    public void setRoll(float roll) {
        rotation[2] = roll;
    }

    /**
     * Moves the scene in the view; setPosition(0, 0, 0) moves it back.
     */
    public void setOffsetX(float offsetX) {
        x = offsetX;
    }

    public void setOffsetY(float offsetY) {
        y = offsetY;
    }

    // input

    /**
     * Where the scene's origin is in the view, x and y.
     */
    public float[] getViewOrigin() {
        return new float[] { x, y };
    }

    /**
     * The scene-level click, for a click that no control took. Returns false when nothing took it.
     */
    public boolean handleClick(@Nullable Control control) {
        return false;
    }

    public Control getFocusedControl() {
        return focusedControl;
    }

    /**
     * Gives the focus to the control under the gaze at this point of the view.
     */
    public void focusAt(float viewX, float viewY) {
        setFocus(FrameLayout.findTopmost(controls, viewX - x, viewY - y));
    }

    public void setFocus(Control control) {
        if (focusedControl != control) {
            if (focusedControl != null) {
                focusedControl.setFocused(false);
            }
            focusedControl = control;
            if (control != null) {
                control.setFocused(true);
            }
        }
    }

    /**
     * Clicks the focused control, or the scene when no control takes the click.
     */
    public boolean click() {
        Control control = focusedControl;
        if (control != null && control.isInteractive() && control.performClick()) {
            if (soundManager != null) {
                soundManager.playSound(0);
            }
            return true;
        }
        return handleClick(control);
    }

    public boolean touch(TouchInfo info) {
        return focusedControl != null && focusedControl.dispatchTouch(info);
    }
}
