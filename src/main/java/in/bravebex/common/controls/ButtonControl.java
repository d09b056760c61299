package in.bravebex.common.controls;

import android.graphics.Bitmap;

/**
 * An image control that shows its pressed bitmap, if it has one, while it has the focus.
 */
public class ButtonControl extends ImageControl {
    private Bitmap pressed = null;

    public ButtonControl() {
    }

    /**
     * Keeps copies of both; pressed may be null.
     */
    public void setBitmaps(Bitmap normal, Bitmap pressed) {
        setBitmap(normal);
        if (this.pressed != null) {
            this.pressed.recycle();
        }
        this.pressed = copyOf(pressed);
    }

    @Override
    public Bitmap getBitmap() {
        return isFocused() && pressed != null ? pressed : super.getBitmap();
    }

    @Override
    public void onDestroy() {
        if (pressed != null) {
            pressed.recycle();
            pressed = null;
        }
        super.onDestroy();
    }
}
