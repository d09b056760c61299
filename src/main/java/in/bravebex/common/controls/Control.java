package in.bravebex.common.controls;

import in.bravebex.common.framework.ParentProvider;
import in.bravebex.common.framework.TouchInfo;

/**
 * A rectangle placed in its parent's frame: x and y are the parent's units (y grows downward),
 * the pivot is the point of the rectangle that sits at the position. Children of a layout are
 * placed from the layout's top-left corner. The renderer stand-in draws nothing, so the rectangle
 * is what the gaze (a touch on the screen) hits.
 */
public class Control extends Entity {
    /** Distance of the viewing sphere that setAngles places controls on. */
    private static final float SPHERE_RADIUS = 15f;

    protected ParentProvider parentProvider = null;

    private float width = 0;
    private float height = 0;
    private float pivotX = 0;
    private float pivotY = 0;
    private float scale = 1;
    private float focusScale = 1;
    private float rotationX = 0;
    private float rotationY = 0;
    private float angleOffsetX = 0;
    private float angleOffsetY = 0;
    private float visibility = 1;
    private float red = 1;
    private float green = 1;
    private float blue = 1;
    private boolean visible = true;
    private boolean clickable = true;
    private boolean disableWhenTransparent = false;
    private boolean focused = false;
    private boolean created = false;
    private int sortIndex = 0;
    private long uid = 0;
    /** Where the gaze last hit the control, 0..1 across its rectangle; -1 before. */
    protected float hitX = -1;

    private OnControlClick clickListener = null;
    private OnControlFocus focusListener = null;
    private OnControlTouch touchListener = null;

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setPivot(float pivotX, float pivotY) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    public void setPositionY(float y) {
        this.y = y;
    }

    public void setPositionZ(float z) {
        this.z = z;
    }

    public float getBottom() {
        return y + (1 - pivotY) * height;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * The factor the control grows by while it has the focus.
     */
    public void setFocusScale(float focusScale) {
        this.focusScale = focusScale;
    }

    public void setRotation(float rotationX, float rotationY) {
        this.rotationX = rotationX;
        this.rotationY = rotationY;
    }

    public float getRotationX() {
        return rotationX;
    }

    public float getRotationY() {
        return rotationY;
    }

    /**
     * Turns the control about its vertical axis to face the given angle of a circle around the
     * viewer.
     */
    public void setFacingAngle(double angle) {
        rotationY = (float) angle;
    }

    /**
     * Moves the control around the viewing sphere by the given pitch (up) and yaw (right) angles.
     */
    public void setAngles(double pitch, double yaw) {
        angleOffsetX = (float) (Math.sin(yaw) * SPHERE_RADIUS);
        angleOffsetY = (float) (-Math.sin(pitch) * SPHERE_RADIUS);
        setRotation((float) pitch, (float) yaw);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A visibility factor: 0 hides the control (no focus), 1 shows it; the alpha is multiplied by it.
     */
    public void setVisibility(float visibility) {
        this.visibility = visibility;
    }

    /**
     * The alpha it is drawn with: its own, times its visibility, times its container's.
     */
    public float getDrawAlpha() {
        return alpha * visibility * (parentProvider != null ? parentProvider.getAlpha() : 1f);
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setColor(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public void setDisableWhenTransparent(boolean disableWhenTransparent) {
        this.disableWhenTransparent = disableWhenTransparent;
    }

    public void setOnClickListener(OnControlClick clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnFocusListener(OnControlFocus focusListener) {
        this.focusListener = focusListener;
    }

    public void setOnTouchListener(OnControlTouch touchListener) {
        this.touchListener = touchListener;
    }

    public void setParentProvider(ParentProvider parentProvider) {
        this.parentProvider = parentProvider;
    }

    /**
     * Redraws the control's content; the renderer stand-in has nothing to redraw.
     */
    public void invalidate() {
    }

    public void onCreate() {
        created = true;
    }

    public boolean isCreated() {
        return created;
    }

    public void onDestroy() {
    }

    public void onRecycle() {
    }

    public void onDetach() {
    }

    // input, called by the scene

    public boolean isShown() {
        return visible && visibility > 0;
    }

    /**
     * Shown, clickable and not disabled by transparency.
     */
    public boolean isInteractive() {
        return isShown() && clickable && !(disableWhenTransparent && alpha * visibility <= 0.01f);
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        if (this.focused != focused) {
            this.focused = focused;
            if (focusListener != null) {
                if (focused) {
                    focusListener.onFocus(this);
                } else {
                    focusListener.onBlur(this);
                }
            }
        }
    }

    /**
     * Returns false when the control has no click listener to take the click.
     */
    public boolean performClick() {
        if (clickListener == null) {
            return false;
        }
        clickListener.onClick(this);
        return true;
    }

    public boolean dispatchTouch(TouchInfo info) {
        return touchListener != null && touchListener.onTouch(info, this);
    }

    /**
     * The left edge of the rectangle in the parent's units.
     */
    public float getLeft() {
        return x + angleOffsetX - pivotX * width * getDrawScale();
    }

    public float getTop() {
        return y + angleOffsetY - pivotY * height * getDrawScale();
    }

    public float getDrawScale() {
        return scale * (focused ? focusScale : 1);
    }

    /**
     * The interactive control under the point (in the parent's units), or null; remembers where
     * the point hit it.
     */
    public Control findControlAt(float px, float py) {
        float w = width * getDrawScale();
        float h = height * getDrawScale();
        if (!isInteractive() || w <= 0 || h <= 0) {
            return null;
        }
        float u = (px - getLeft()) / w;
        float v = (py - getTop()) / h;
        if (u < 0 || u > 1 || v < 0 || v > 1) {
            return null;
        }
        hitX = u;
        return this;
    }
}
