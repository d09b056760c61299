package in.bravebex.common.controls;

import in.bravebex.common.framework.ResourcesManager;

/**
 * A flat progress bar; a click on it tells where along the bar it hit.
 */
public class ProgressControl extends Control {
    private float progress = 0;

    public ProgressControl(ResourcesManager resourcesManager) {
    }

    public void setProgress(int position, int max) {
        progress = max > 0 ? Math.max(0, Math.min(1, (float) position / max)) : 0;
    }

    /**
     * Position over max, 0..1.
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Where the last click or gaze hit the bar, 0..1 across, or -1 when it was never hit.
     */
    public double getSelectedProgress() {
        return hitX;
    }
}
