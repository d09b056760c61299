package in.bravebex.common.controls;

import android.graphics.Bitmap;

/**
 * Supplies an image control's bitmap when the control first needs it.
 */
public interface ImageProvider {
    Bitmap getBitmap();
}
