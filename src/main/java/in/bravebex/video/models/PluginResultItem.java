package in.bravebex.video.models;

import android.content.ContentValues;
import android.graphics.Bitmap;

/**
 * A video or a category from a plug-in. Resolving a video sets path (opened as a local path or
 * stream) or url (an http address).
 */
public class PluginResultItem {
    public boolean isCategory;
    public String uid;
    public String title;
    public Bitmap bitmap;
    public ContentValues values;
    public String path;
    public String url;
}
