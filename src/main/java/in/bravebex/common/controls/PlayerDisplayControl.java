package in.bravebex.common.controls;

import android.graphics.SurfaceTexture;

/**
 * The surface that video or camera frames go to. The renderer stand-in creates its texture on the
 * first update; createTexture() makes it at once.
 */
public class PlayerDisplayControl extends Control {
    private SurfaceTexture surfaceTexture = null;
    /** 0 mono, 1 top-bottom, 2 side-by-side. */
    private int stereoMode = 0;
    /** 0 flat, 1 flat 3D, 2 sphere. */
    private int layoutMode = 0;

    public void createTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
        }
    }

    /**
     * Null until the texture is created.
     */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setStereoMode(int stereoMode) {
        this.stereoMode = stereoMode;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    @Override
    public void onUpdate(long delta) {
        super.onUpdate(delta);
        createTexture();
    }

    @Override
    public void onDestroy() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        super.onDestroy();
    }
}
