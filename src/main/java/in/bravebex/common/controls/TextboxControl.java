/*
 * Setters only mark the text dirty. The next getBitmap or onUpdate redraws it into the drawing
 * bitmap that ImageControl reuses when the pixel size matches. Text that is too wide is shrunk to
 * fit.
 */
package in.bravebex.common.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A line of text drawn into the control's bitmap over a background colour, at 32 pixels per unit
 * of the control's size (fewer for large controls, to keep the bitmap small).
 */
public class TextboxControl extends ImageControl {
    private static final float PIXELS_PER_UNIT = 32;
    /**
     * This caps the bitmap at 16384 pixels in total.
     */
    private static final float MAX_PIXELS = 128 * 128;

    private String text = "";
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.TRANSPARENT;
    private boolean centered = false;
    private boolean dirty = true;

    public TextboxControl() {
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        dirty = true;
    }

    public String getText() {
        return text;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        dirty = true;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        dirty = true;
    }

    public void alignCenter() {
        centered = true;
        dirty = true;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        dirty = true;
    }

    /**
     * The bitmap with the current text drawn in.
     */
    @Override
    public Bitmap getBitmap() {
        // Rendering on demand here lets a caller see the current text even before the next update.
        if (dirty) {
            render();
        }
        return super.getBitmap();
    }

    @Override
    public void onUpdate(long delta) {
        super.onUpdate(delta);
        if (dirty) {
            render();
        }
    }

    /**
     * Synchronized so that two callers never draw into the shared bitmap at once.
     */
    private synchronized void render() {
        float w = getWidth();
        float h = getHeight();
        // The flag is cleared before the size check, so a zero-size control does not retry on
        // every update; its previous bitmap stays shown.
        dirty = false;
        if (w <= 0 || h <= 0) {
            return;
        }
        // A 2.52 by 2.52 key gets sqrt(16384 / 6.35) ≈ 50.8, capped to 32, giving 81 by 81 pixels.
        // A 25.2 by 2.52 line gets ≈ 16.06, giving 405 by 40 pixels.
        float scale = Math.min(PIXELS_PER_UNIT, (float) Math.sqrt(MAX_PIXELS / (w * h)));
        // The floor of 1 keeps tiny controls from rounding to a zero-pixel bitmap, which
        // Bitmap.createBitmap rejects.
        int bw = Math.max(1, Math.round(w * scale));
        int bh = Math.max(1, Math.round(h * scale));
        Canvas canvas = new Canvas(getDrawingBitmap(bw, bh));
        // The drawing bitmap has already been cleared, so the default transparent background
        // leaves it clear.
        canvas.drawColor(backgroundColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(bh * 0.7f);
        float tw = paint.measureText(text);
        if (tw > bw) {
            // The size is scaled by bw / tw, so the measured width becomes the bitmap width.
            paint.setTextSize(paint.getTextSize() * bw / tw);
            tw = bw;
        }
        // Ascent is negative, so this puts the middle of the ascent-to-descent span at half the
        // bitmap height.
        float baseline = (bh - paint.ascent() - paint.descent()) / 2;
        canvas.drawText(text, centered ? (bw - tw) / 2 : 0, baseline, paint);
    }
}
