/*
 * Lazily creates one LibVLC with an empty option list and returns it on every later call.
 * synchronized keeps concurrent first calls from creating two.
 */
package in.bravebex.media;

import android.content.Context;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

/**
 * The app's one LibVLC, created on first use.
 */
public class VLCInstance {
    private static LibVLC instance = null;

    public static synchronized LibVLC get(Context context) {
        if (instance == null) {
            instance = new LibVLC(new ArrayList<String>());
        }
        return instance;
    }
}
