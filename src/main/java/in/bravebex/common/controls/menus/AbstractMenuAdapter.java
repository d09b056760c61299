package in.bravebex.common.controls.menus;

import in.bravebex.common.controls.Control;

/**
 * The items of an AbstractColumnsMenuControl, shown in a pool of reused controls.
 */
public abstract class AbstractMenuAdapter<T extends Control> {
    public abstract int getCount();

    public abstract int getVisibleColumnCount();

    public abstract int getItemsPerColumn();

    public abstract T createControl(float width, float height);

    public abstract void bindControl(T control, int position);

    /**
     * Clears a control whose item left the view.
     */
    public abstract void unbindControl(T control);

    /**
     * Called before a control is dropped from the pool.
     */
    public void releaseControl(T control) {
    }
}
