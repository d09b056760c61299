/*
 * Fetches a remote list of video-source plugins, downloads a chosen plugin's APK into the cache
 * directory, and loads its entry class with a DexClassLoader. It then calls that class's static
 * methods by reflection to list categories, search videos, get thumbnails and resolve a playable
 * path or URL. Each public operation runs on the single thread field, and a new request is
 * ignored, not queued, while that thread is alive. Results are posted on the default EventBus with
 * a status code. setContext must come first, loadPluginList must fill the list before loadPlugin
 * can match a uid, and loadPlugin must succeed before searches or resolves report anything but
 * failure.
 */
package in.bravebex.video.service;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import dalvik.system.DexClassLoader;

import de.greenrobot.event.EventBus;

import in.bravebex.common.framework.Utilities;
import in.bravebex.common.utils.HLog;
import in.bravebex.video.events.PluginEvent;
import in.bravebex.video.events.PluginResultEvent;
import in.bravebex.video.events.PluginsListEvent;
import in.bravebex.video.models.PluginItem;
import in.bravebex.video.models.PluginResultItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Event result codes: 0 = busy, 1 = success, 2 = failure.
public class ServicePluginManager {
    private static final String TAG = ServicePluginManager.class.getSimpleName();
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * Null until a list is parsed, and set back to null when parsing fails; the reflective helpers
     * test it before calling into the plugin.
     */
    private ArrayList<PluginItem> plugins = null;
    /**
     * Set only once the entry class loaded and its description was read; null means search and
     * resolve report failure.
     */
    private PluginItem currentPlugin = null;
    /**
     * loadPlugin and loadPluginList clear this when they finish, while searchVideos and
     * resolveVideo leave it set and rely on the isAlive checks.
     */
    private Thread thread = null;
    /**
     * Passed as the first argument to most plugin methods and used for the cache directory that
     * holds the downloaded APK.
     */
    private Context context = null;
    // Entry class of the loaded plugin; its static methods are called by reflection.
    private Class<?> pluginClass = null;

    public ServicePluginManager() {
        HLog.log(TAG, "constructor");
    }

    /**
     * Asks the plugin's static getImage(Context, ContentValues) for one entry's thumbnail;
     * getMethod throws rather than returning null when the method is absent, so a missing method
     * or a plugin exception lands in the catch and the item just has no bitmap.
     */
    private Bitmap loadImage(ContentValues values) {
        Bitmap bitmap = null;

        if (plugins != null) {
            try {
                Method method = pluginClass.getMethod("getImage", Context.class, ContentValues.class);
                if (method != null) {
                    bitmap = (Bitmap) method.invoke(null, context, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Calls the no-argument static getPluginDescription and copies "default_page" into viewType
     * and "types" into tags on the item passed in, returning that same item. A missing list, a
     * missing or throwing method, or a null bundle returns null, which loadPlugin reports as
     * failure; an error while reading the keys is only logged and the item is still returned.
     */
    private PluginItem loadPluginDescription(PluginItem item) {
        if (plugins != null) {
            Bundle bundle;
            try {
                Method method = pluginClass.getMethod("getPluginDescription");
                if (method == null) {
                    return null;
                }
                bundle = (Bundle) method.invoke(null);
                if (bundle == null) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }

            try {
                item.viewType = bundle.getString("default_page");
                item.tags = bundle.getStringArray("types");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return item;
    }

    /**
     * Category takes precedence over keywords: keywords "cats" with category "music" calls
     * getVideosByCategory(context, "music"), and with both empty getVideos(context) is called. Any
     * exception returns null, which the caller treats as failure, while a null list from the
     * plugin gives an empty result.
     */
    private ArrayList<PluginResultItem> fetchVideos(String keywords, String category) {
        ArrayList<PluginResultItem> results = new ArrayList<>();
        ArrayList<ContentValues> videos = null;

        if (plugins != null) {
            try {
                String methodName = null;
                Class[] types = null;
                Object object = null;

                if (!TextUtils.isEmpty(category)) {
                    methodName = "getVideosByCategory";
                    types = new Class[]{Context.class, String.class};
                    object = category;
                } else if (!TextUtils.isEmpty(keywords)) {
                    methodName = "getVideosBySearch";
                    types = new Class[]{Context.class, String.class};
                    object = keywords;
                } else {
                    methodName = "getVideos";
                    types = new Class[]{Context.class};
                }

                if (!TextUtils.isEmpty(methodName)) {
                    Method method = pluginClass.getMethod(methodName, types);
                    if (method != null) {
                        // object stays null only in the getVideos branch, so the number of
                        // arguments always matches the parameter types chosen above.
                        if (object == null) {
                            videos = (ArrayList<ContentValues>) method.invoke(null, context);
                        } else {
                            videos = (ArrayList<ContentValues>) method.invoke(null, context, object);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        if (videos != null) {
            for (ContentValues video : videos) {
                PluginResultItem result = new PluginResultItem();
                result.isCategory = false;
                result.title = video.getAsString("title");
                result.uid = video.getAsString("uid");
                // The full values are kept so that resolveVideo can later pass them back to the
                // plugin.
                result.values = video;
                // Thumbnails are fetched one after another on the worker thread, so a list of n
                // entries costs n more plugin calls before the result event is posted.
                result.bitmap = loadImage(result.values);
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Passes the item's stored values to getVideosDescription and writes path and url back into
     * the same item; a missing key sets that field to null, while a null return or an exception
     * leaves both fields as they were.
     */
    private void loadVideoDescription(PluginResultItem result) {
        if (plugins != null) {
            try {
                Method method = pluginClass.getMethod("getVideosDescription", Context.class, ContentValues.class);
                if (method != null) {
                    ContentValues values = (ContentValues) method.invoke(null, context, result.values);
                    if (values != null) {
                        result.path = values.containsKey("path") ? values.getAsString("path") : null;
                        result.url = values.containsKey("url") ? values.getAsString("url") : null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects a JSON array of objects with uid, title and class keys. A missing key in any entry
     * discards the whole list and leaves plugins null.
     */
    private void parsePluginList(String data) {
        plugins = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0, l = jsonArray.length(); i < l; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                PluginItem item = new PluginItem();
                item.uid = jsonObject.getString("uid");
                item.title = jsonObject.getString("title");
                // Dots become slashes, so "a.b.Main" becomes "a/b/Main", and loadPlugin passes
                // this form to loadClass.
                item.className = jsonObject.getString("class").replace('.', '/');

                // Each entry's icon is downloaded by uid while parsing; a failed download only
                // leaves bitmap null and the entry is still added.
                try {
                    URL url = new URL(String.format(Locale.ENGLISH, "https://plugins.example/plugins/%s.png", item.uid));
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    InputStream in = urlConnection.getInputStream();
                    item.bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                plugins.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            plugins = null;
        }
    }

    /**
     * Same flow as fetchVideos but calls getCategories(Context), and isCategory marks the entries
     * so a caller can tell categories from videos.
     */
    private ArrayList<PluginResultItem> fetchCategories() {
        ArrayList<PluginResultItem> results = new ArrayList<>();
        ArrayList<ContentValues> categories = null;

        if (plugins != null) {
            try {
                Method method = pluginClass.getMethod("getCategories", Context.class);
                if (method != null) {
                    categories = (ArrayList<ContentValues>) method.invoke(null, context);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        if (categories != null) {
            for (ContentValues category : categories) {
                PluginResultItem result = new PluginResultItem();
                result.isCategory = true;
                result.title = category.getAsString("title");
                result.uid = category.getAsString("uid");
                result.values = category;
                result.bitmap = loadImage(result.values);
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Interrupts a running worker and clears the field so the next request starts a new thread;
     * unlike reset it keeps the loaded plugin class and description.
     */
    public void dismiss() {
        HLog.log(TAG, "dismiss");
        try {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        thread = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The "type" argument picks the work: 0, which is also the Bundle default when the key is
     * missing, searches videos by keywords or category, and 1 lists categories. Any other type
     * leaves items null and reports status 2. A busy event is posted first, then status 1 with the
     * items or 2.
     */
    public void searchVideos(final Bundle arguments) {
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;

                    eventBus.post(new PluginResultEvent(0));
                    ArrayList<PluginResultItem> items = null;

                    if (pluginClass != null && currentPlugin != null) {
                        int type = arguments.getInt("type");
                        switch (type) {
                            case 0:
                                String keywords = arguments.getString("keywords", null);
                                String category = arguments.getString("category", null);
                                items = fetchVideos(keywords, category);
                                break;
                            case 1:
                                items = fetchCategories();
                                break;
                        }
                        // A plugin method that is missing or throws gives no list, and a failure.
                        result = items != null;

                    }

                    eventBus.post(new PluginResultEvent(result ? 1 : 2, items));
                }
            });
            thread.start();
        }
    }

    /**
     * Succeeds when the plugin supplied a non-empty path or url for the item; the same item
     * object, now updated, is posted with status 1 or 2 after a busy event.
     */
    public void resolveVideo(final PluginResultItem item) {
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;

                    eventBus.post(new PluginResultEvent(0));
                    if (pluginClass != null && currentPlugin != null) {
                        loadVideoDescription(item);

                        result = !TextUtils.isEmpty(item.path) || !TextUtils.isEmpty(item.url);
                    }

                    eventBus.post(new PluginResultEvent(result ? 1 : 2, item));
                }
            });
            thread.start();
        }
    }

    /**
     * Matches uid by a linear scan of the list; an unknown uid starts no thread and posts no
     * event.
     */
    public void loadPlugin(String uid) {
        if (thread == null || !thread.isAlive()) {
            PluginItem plugin = null;

            for (PluginItem item : plugins) {
                if (item.uid.equals(uid)) {
                    plugin = item;
                    break;
                }
            }

            if (plugin != null) {
                final PluginItem theItem = plugin;
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        eventBus.post(new PluginEvent(0));
                        // The previous class is dropped before downloading, so a failed load
                        // cannot leave an older plugin usable with the new item.
                        pluginClass = null;

                        URL url = null;
                        InputStream in = null;
                        DexClassLoader classLoader = null;
                        String absolutePath;
                        try {
                            url = new URL(String.format(Locale.ENGLISH, "https://plugins.example/plugins/%s.apk", theItem.uid));
                            URLConnection urlConnection = url.openConnection();
                            in = new BufferedInputStream(urlConnection.getInputStream());
                            absolutePath = context.getCacheDir().getAbsolutePath();
                            // Every load overwrites the same classes.apk in the cache directory,
                            // which also serves as the DexClassLoader's optimized-dex output
                            // directory.
                            File apkFile = new File(absolutePath + "/classes.apk");
                            if (Utilities.saveToFile(in, context, apkFile)) {
                                String apkPath = apkFile.getAbsolutePath();
                                HLog.log(TAG, "absolutePath: " + apkPath + "  filePath: " + absolutePath);
                                // The app's class loader is the parent, so the plugin resolves
                                // Android and app classes such as Bundle and ContentValues through
                                // it.
                                classLoader = new DexClassLoader(apkPath, absolutePath, null, context.getClassLoader());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (classLoader != null) {
                            try {
                                pluginClass = classLoader.loadClass(theItem.className);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        currentPlugin = null;
                        if (pluginClass != null) {
                            currentPlugin = loadPluginDescription(theItem);
                        }

                        // Status 1 carries the described plugin, and status 2 carries null after a
                        // download, class-load or description failure.
                        eventBus.post(new PluginEvent(currentPlugin == null ? 2 : 1, currentPlugin));
                        // The field is cleared only if it still points at this thread, so a newer
                        // worker started after dismiss or reset is not forgotten.
                        if (thread == Thread.currentThread()) {
                            thread = null;
                        }
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Fetches the list from the plugin server and posts sticky events, so a subscriber that
     * registers later still receives the latest status.
     */
    public void loadPluginList() {
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    eventBus.postSticky(new PluginsListEvent(0, null));
                    URL url = null;
                    InputStream in = null;
                    try {
                        url = new URL("https://plugins.example/plugins/list");
                        URLConnection urlConnection = url.openConnection();
                        in = new BufferedInputStream(urlConnection.getInputStream());

                        String data = Utilities.readString(in);
                        parsePluginList(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // If the download fails before parsing, plugins keeps the list from an earlier
                    // successful fetch, so status 1 with that older list is posted.
                    eventBus.postSticky(new PluginsListEvent(plugins == null ? 2 : 1, plugins));
                    if (thread == Thread.currentThread()) {
                        thread = null;
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Clears the loaded plugin so searches and resolves report failure until loadPlugin succeeds
     * again; the plugin list itself is kept.
     */
    public void reset() {
        try {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        thread = null;
        currentPlugin = null;
        pluginClass = null;
    }
}
