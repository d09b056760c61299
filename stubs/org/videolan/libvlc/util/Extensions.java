// Stand-in for libVLC's util.Extensions (org.videolan.libvlc.util): the file extensions that are
// taken as video, lowercase with the dot.
package org.videolan.libvlc.util;

import java.util.Arrays;
import java.util.HashSet;

public class Extensions {
    public static final HashSet<String> VIDEO = new HashSet<>(Arrays.asList(
            ".3g2", ".3gp", ".3gpp", ".asf", ".avi", ".divx", ".f4v", ".flv", ".m2ts", ".m2v",
            ".m4v", ".mkv", ".mov", ".mp4", ".mpeg", ".mpg", ".mts", ".ogv", ".ts", ".vob",
            ".webm", ".wmv"));
}
