/*
 * Static helpers for linear remapping, piecewise linear interpolation, null-tolerant string-array
 * lookup and stream copying. saveToFile and readString both drain their stream through the private
 * copy loop with its 8 KB buffer.
 */
package in.bravebex.common.framework;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Utilities {
    /**
     * Maps v linearly from [inMin, inMax] onto [outMin, outMax], without clamping.
     */
    public static float remap(float v, float inMin, float inMax, float outMin, float outMax) {
        // Example: remap(5, 0, 10, 100, 200) = 100 + 5 * 100 / 10 = 150. If inMin equals inMax,
        // the float division yields Infinity or NaN.
        return outMin + (v - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /**
     * Piecewise linear curve through (positions[i], values[i]); positions are sorted and may
     * repeat. Outside the positions the end values hold.
     */
    public static float interpolate(float[] values, float[] positions, float t) {
        int last = positions.length - 1;
        if (t <= positions[0]) {
            return values[0];
        }
        if (t >= positions[last]) {
            return values[last];
        }
        // The end checks leave positions[0] < t < positions[last], so the scan stops at the first
        // position >= t before reaching the array's end.
        int i = 1;
        while (t > positions[i]) {
            i++;
        }
        float span = positions[i] - positions[i - 1];
        // Here positions[i - 1] < t <= positions[i]. Example: values {0, 10}, positions {0, 4}, t
        // = 1 gives 0 + 10 * 1 / 4 = 2.5.
        return span <= 0 ? values[i] : values[i - 1] + (values[i] - values[i - 1]) * (t - positions[i - 1]) / span;
    }

    public static boolean contains(String[] array, String value) {
        if (array != null) {
            for (String item : array) {
                if (item != null && item.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the stream into the file; false when anything fails.
     */
    public static boolean saveToFile(InputStream in, Context context, File file) {
        // try-with-resources closes the file even when the copy throws. The input stream is not
        // closed here and stays the caller's to close.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream, and only the count actually read is written.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
