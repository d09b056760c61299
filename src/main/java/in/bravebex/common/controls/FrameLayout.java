/*
 * Children of a layout are handed its own parent provider, so each child's draw alpha is
 * multiplied by this layout's draw alpha and its animations are passed up to this layout's
 * provider. Creation reaches children both in onCreate and, after that, in addChild. Children are
 * destroyed before the layout itself. Hit testing moves the point into the layout's top-left
 * frame, tries the children first, and falls back to the layout's own rectangle.
 */
package in.bravebex.common.controls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.Interpolator;

import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.ResourcesManager;
import in.bravebex.common.framework.SceneManager;
import in.bravebex.common.framework.SoundManager;
import in.bravebex.common.framework.TouchInfo;
import in.bravebex.common.framework.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * A control holding child controls, placed from its top-left corner. It passes create, update and
 * destroy on to them.
 */
public class FrameLayout extends Control {
    private final ArrayList<Control> children = new ArrayList<>();
    private final ResourcesManager resourcesManager;
    private final SoundManager soundManager;
    /**
     * Alpha is compounded down the tree: a layout drawn at 0.5 inside a container at 0.5 gives a
     * child with alpha 1 a draw alpha of 0.25.
     */
    private final ParentProvider childProvider = new ParentProvider() {
        @Override
        public Animation startAnimation(@NonNull Animation animation, @Nullable Entity entity,
                                        @NonNull String property, @Nullable Interpolator interpolator) {
            // With no provider above this layout, the animation is returned as given and is not
            // passed on anywhere.
            return parentProvider != null ? parentProvider.startAnimation(animation, entity, property, interpolator) : animation;
        }

        @Override
        public ResourcesManager getResourcesManager() {
            return resourcesManager;
        }

        @Override
        public float getAlpha() {
            return getDrawAlpha();
        }
    };

    public FrameLayout(ResourcesManager resourcesManager) {
        this(null, resourcesManager, null);
    }

    public FrameLayout(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        this.resourcesManager = resourcesManager;
        this.soundManager = soundManager;
    }

    public ResourcesManager getResourcesManager() {
        return resourcesManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * The provider this layout gives its children.
     */
    public ParentProvider getParentProvider() {
        return childProvider;
    }

    public List<Control> getChildren() {
        return children;
    }

    public void addChild(Control control) {
        children.add(control);
        // The child is added without a duplicate check, so a control added twice is listed,
        // updated and hit-tested twice.
        control.setParentProvider(childProvider);
        // Before this layout is created, the child waits for onCreate; checking the child's own
        // flag keeps an already created control from being created twice.
        if (isCreated() && !control.isCreated()) {
            control.onCreate();
        }
    }

    public void removeChild(Control control) {
        // The child is only detached, not destroyed, and keeps this layout's provider, so the
        // caller still owns its resources.
        if (children.remove(control)) {
            control.onDetach();
        }
    }

    @Override
    public void onCreate() {
        // The layout is marked created before the loop, so any child added while the loop runs is
        // created by addChild at once.
        super.onCreate();
        // The loop runs over a copy, so a child's callback may add or remove children without
        // breaking the iteration.
        for (Control child : new ArrayList<>(children)) {
            if (!child.isCreated()) {
                child.onCreate();
            }
        }
    }

    @Override
    public void onUpdate(long delta) {
        super.onUpdate(delta);
        for (Control child : new ArrayList<>(children)) {
            child.onUpdate(delta);
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed children stay in the list; only removeChild takes them out.
        for (Control child : new ArrayList<>(children)) {
            child.onDestroy();
        }
        super.onDestroy();
    }

    public boolean onTouch(@NonNull TouchInfo info, @Nullable Control control) {
        return false;
    }

    /**
     * Children are tried first, the highest sort index (then the last added) on top.
     */
    @Override
    public Control findControlAt(float px, float py) {
        // A hidden layout hides its whole subtree from hits. Its own rectangle is still checked
        // against isInteractive in the fallback.
        if (!isShown()) {
            return null;
        }
        // Example: a layout whose left is 10 and top is 4 passes the point (12, 5) to its children
        // as (2, 1).
        Control hit = findTopmost(children, px - getLeft(), py - getTop());
        return hit != null ? hit : super.findControlAt(px, py);
    }

    public static Control findTopmost(List<Control> controls, float px, float py) {
        Control hit = null;
        int hitIndex = Integer.MIN_VALUE;
        for (Control control : new ArrayList<>(controls)) {
            // Using >= means that among equal sort indexes the later control wins, and a control
            // with a lower index than the current hit is skipped untested, so its hitX is not
            // updated. Example: indexes 2, 5 and 5 all under the point give the third control.
            if (control.getSortIndex() >= hitIndex) {
                // A nested layout recurses here and may return one of its descendants rather than
                // itself.
                Control found = control.findControlAt(px, py);
                if (found != null) {
                    hit = found;
                    hitIndex = control.getSortIndex();
                }
            }
        }
        return hit;
    }
}
