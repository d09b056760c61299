package in.bravebex.common.framework;

/**
 * The headset's orientation sensor.
 */
public interface HeadTracker {
    /**
     * Writes the head's pitch (negative looking down), yaw and roll, in radians.
     */
    void getOrientation(float[] angles);

    /**
     * The screen has been dragged by this fraction of its width and height since the touch went
     * down; 0, 0 once it is released. A tracker with a device ignores it.
     */
    void onScreenDrag(float dx, float dy);
}
