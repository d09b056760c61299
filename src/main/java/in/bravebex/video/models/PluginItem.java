package in.bravebex.video.models;

import android.graphics.Bitmap;

/**
 * A plug-in from the server's list. viewType is its "default_page" ("list", "search" or
 * "categories"), tags its "types" (for example "spherical").
 */
public class PluginItem {
    public String uid;
    public String title;
    public String className;
    public Bitmap bitmap;
    public String viewType;
    public String[] tags;
    public String query;
}
