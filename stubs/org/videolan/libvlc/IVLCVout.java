// Stand-in for libVLC's IVLCVout (org.videolan.libvlc): the video output of a MediaPlayer. The
// stand-in player decodes nothing, so nothing is drawn on the surface.
package org.videolan.libvlc;

import android.graphics.SurfaceTexture;

public interface IVLCVout {
    void setVideoSurface(SurfaceTexture surfaceTexture);

    void attachViews();
}
