package in.bravebex.common.controls;

/**
 * The common base of scenes and controls: a position, an alpha and a fade toward a target alpha
 * that runs on each update.
 */
public abstract class Entity {
    /** Alpha units per second that a fade moves. */
    private static final float FADE_SPEED = 4f;

    protected float x = 0;
    protected float y = 0;
    protected float z = 0;
    protected float alpha = 1f;
    private float targetAlpha = -1f;

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Fades the alpha toward the target on the following updates.
     */
    public void setTargetAlpha(float targetAlpha) {
        this.targetAlpha = targetAlpha;
    }

    public void onUpdate(long delta) {
        if (targetAlpha >= 0 && alpha != targetAlpha) {
            float step = FADE_SPEED * delta / 1000f;
            alpha = Math.abs(targetAlpha - alpha) <= step ? targetAlpha
                    : alpha + (targetAlpha > alpha ? step : -step);
        }
    }
}
