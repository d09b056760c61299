// Stand-in for libVLC's Media (org.videolan.libvlc): a media by path or Uri, with no decoding.
// A local file that exists lasts its size in bytes at 1 Mbit/s (at least 1 s); anything else
// (streams, missing files) has no known length and plays as live.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;

public class Media {
    public static class Meta {
        public static final int Title = 0;
    }

    private final Uri uri;

    /**
     * path is a local path or a URL such as rtsp://host/live.
     */
    public Media(LibVLC libVLC, String path) {
        this(libVLC, path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path));
    }

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Nothing to read: the stand-in has no demuxer, so no metadata is found.
     */
    public void parse() {
    }

    public String getMeta(int id) {
        return null;
    }

    /**
     * The stand-in sends no media events; the listener is not kept.
     */
    public void setEventListener(Object listener) {
    }

    public void release() {
    }

    /**
     * Length in ms, 0 when unknown (live).
     */
    long getLength() {
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return 0;
        }
        File file = new File(uri.getPath());
        return file.isFile() ? Math.max(1000, file.length() / 125) : 0;
    }
}
