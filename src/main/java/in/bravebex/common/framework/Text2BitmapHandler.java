/*
 * Draws a picture and a centred title into a new bitmap of the size given at construction, and
 * remembers which title went on which tile so getTitle can return it later.
 */
package in.bravebex.common.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes tiles of a fixed size: a picture scaled in, with a title line at the bottom.
 */
public class Text2BitmapHandler {
    /**
     * Weak keys let an entry go once its tile is no longer referenced; the wrapper guards use from
     * several threads.
     */
    private static final Map<Bitmap, String> titles = Collections.synchronizedMap(new WeakHashMap<Bitmap, String>());
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int width;
    private final int height;

    public Text2BitmapHandler(Context context, int color, int textSize, int width, int height) {
        this.width = width;
        this.height = height;
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A new bitmap; the picture stays the caller's.
     */
    public Bitmap renderTitle(Bitmap picture, String title) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float textHeight = paint.descent() - paint.ascent();
        // The picture keeps its aspect ratio and fits the area above the text: for a 200 by 150
        // tile, text 20 high and a 400 by 200 picture, scale is min(0.5, 0.65) = 0.5, so it is
        // drawn 200 by 100 at top 15.
        float scale = Math.min((float) width / picture.getWidth(), (height - textHeight) / picture.getHeight());
        float w = picture.getWidth() * scale;
        float h = picture.getHeight() * scale;
        float left = (width - w) / 2;
        float top = (height - textHeight - h) / 2;
        canvas.drawBitmap(picture, null, new RectF(left, top, left + w, top + h), paint);
        CharSequence line = TextUtils.ellipsize(title, paint, width, TextUtils.TruncateAt.END);
        // The baseline sits one descent above the bottom so descenders end at the edge; the line
        // was already cut with an ellipsis to the tile width.
        canvas.drawText(line, 0, line.length(), width / 2f, height - paint.descent(), paint);
        titles.put(result, title);
        return result;
    }

    /**
     * The title drawn on a tile that renderTitle made, or null.
     */
    public static String getTitle(Bitmap tile) {
        return tile == null ? null : titles.get(tile);
    }
}
