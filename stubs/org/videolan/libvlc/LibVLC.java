// Stand-in for libVLC's LibVLC (org.videolan.libvlc), whose native library cannot load under
// Robolectric. Nothing is set up: the options are accepted and ignored.
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(ArrayList<String> options) {
    }

    public void release() {
    }
}
