package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A control showing a bitmap. It keeps its own copy of what it is given, so callers may recycle
 * theirs at once. A provider's bitmap, which the control owns, is fetched on the first update while
 * the control is shown.
 */
public class ImageControl extends Control {
    private Bitmap bitmap = null;
    private ImageProvider imageProvider = null;

    public ImageControl() {
    }

    /**
     * Shows a copy of the bitmap; null clears it.
     */
    public void setBitmap(Bitmap bitmap) {
        setOwnBitmap(copyOf(bitmap));
    }

    public void setImageProvider(ImageProvider imageProvider) {
        this.imageProvider = imageProvider;
    }

    /**
     * The bitmap shown now, or null.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    protected static Bitmap copyOf(Bitmap source) {
        return source == null ? null : source.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Shows a bitmap that the control owns from now on; the one it replaces is recycled.
     */
    protected void setOwnBitmap(Bitmap own) {
        if (bitmap != null && bitmap != own) {
            bitmap.recycle();
        }
        bitmap = own;
    }

    /**
     * A cleared bitmap of the size to draw into, which is the shown bitmap.
     */
    protected Bitmap getDrawingBitmap(int width, int height) {
        if (bitmap == null || !bitmap.isMutable() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            setOwnBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        return bitmap;
    }

    @Override
    public void onUpdate(long delta) {
        super.onUpdate(delta);
        if (imageProvider != null && isShown()) {
            ImageProvider provider = imageProvider;
            imageProvider = null;
            setOwnBitmap(provider.getBitmap());
        }
    }

    @Override
    public void onDestroy() {
        imageProvider = null;
        setOwnBitmap(null);
        super.onDestroy();
    }
}
