package in.bravebex.common.framework;

/**
 * A touch on the headset's touchpad (type 6), or on the screen that stands in for it. The action
 * follows MotionEvent: 0 down, 1 up, 2 move. relativeX is 0..1 across the pad.
 */
public class TouchInfo {
    private final int type;
    private final int action;
    private final long downTime;
    private final long eventTime;
    private final float relativeX;

    public TouchInfo(int type, int action, long downTime, long eventTime, float relativeX) {
        this.type = type;
        this.action = action;
        this.downTime = downTime;
        this.eventTime = eventTime;
        this.relativeX = relativeX;
    }

    public int getType() {
        return type;
    }

    public int getAction() {
        return action;
    }

    public long getDownTime() {
        return downTime;
    }

    public long getEventTime() {
        return eventTime;
    }

    public float getRelativeX() {
        return relativeX;
    }
}
