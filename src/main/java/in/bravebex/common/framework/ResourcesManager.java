/*
 * Holds what the scenes share through one instance: the app context, a private preferences file
 * for on/off settings, an in-memory bitmap cache, a disk cache built on first use, and the current
 * skybox.
 */
package in.bravebex.common.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import in.bravebex.common.utils.FileCache;
import in.bravebex.common.utils.MemoryCache;

import java.io.File;

/**
 * The app's context and resources, its boolean settings, the bitmap caches and the skybox.
 */
public class ResourcesManager {
    private final Context context;
    private final SharedPreferences preferences;
    private final MemoryCache memoryCache = new MemoryCache();
    private FileCache diskCache = null;
    private int[] skybox = null;
    private String skyboxUrl = null;

    public ResourcesManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply writes to disk in the background, while later getBoolean calls already see the new
        // value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    /**
     * Synchronized so that threads asking for it at the same time the first time share one cache,
     * kept in a thumbnails folder under the app's cache directory.
     */
    public synchronized FileCache getDiskCache() {
        if (diskCache == null) {
            diskCache = new FileCache(new File(context.getCacheDir(), "thumbnails"));
        }
        return diskCache;
    }

    /**
     * Keeps the skybox's left, right and top drawables and its source page for the renderer.
     */
    public void setSkybox(int left, int right, int top, String url) {
        // Each call replaces the previous skybox.
        skybox = new int[] { left, right, top };
        skyboxUrl = url;
    }
}
