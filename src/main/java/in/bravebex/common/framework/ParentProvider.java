package in.bravebex.common.framework;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.Interpolator;

import in.bravebex.common.controls.Entity;
import in.bravebex.common.framework.animation.Animation;

/**
 * What a container gives the controls it holds: animations, resources, its alpha and the rotation
 * of the frame the controls are drawn in.
 */
public abstract class ParentProvider {
    protected float rotationX = 0;
    protected float rotationY = 0;
    protected float rotationZ = 0;

    public abstract Animation startAnimation(@NonNull Animation animation, @Nullable Entity entity,
                                             @NonNull String property, @Nullable Interpolator interpolator);

    public ResourcesManager getResourcesManager() {
        return null;
    }

    /**
     * The container's alpha, which the controls' own alpha is multiplied by.
     */
    public float getAlpha() {
        return 1f;
    }

    public void setRotationX(float rotationX) {
        this.rotationX = rotationX;
    }

    public void setRotationY(float rotationY) {
        this.rotationY = rotationY;
    }

    public void setRotationZ(float rotationZ) {
        this.rotationZ = rotationZ;
    }
}
