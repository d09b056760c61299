// Stand-in for libVLC's util.VLCUtil (org.videolan.libvlc.util): with no decoder, a thumbnail is
// one plain dark frame.
package org.videolan.libvlc.util;

import android.net.Uri;

import java.io.File;

import org.videolan.libvlc.Media;

public class VLCUtil {
    /**
     * RGBA bytes of width x height, or null when the media is not an existing local file with
     * something in it to decode.
     */
    public static byte[] getThumbnail(Media media, int width, int height) {
        Uri uri = media.getUri();
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null || !new File(uri.getPath()).isFile()
                || new File(uri.getPath()).length() == 0) {
            return null;
        }
        byte[] frame = new byte[width * height * 4];
        byte[] pixel = {0x20, 0x20, 0x28, (byte) 0xff};
        for (int i = 0; i < frame.length; i += 4) {
            System.arraycopy(pixel, 0, frame, i, 4);
        }
        return frame;
    }
}
