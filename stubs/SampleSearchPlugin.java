// Stand-in for a downloadable video-source plug-in ("Nature Search"): its entry class, with the
// static methods that ServicePluginManager calls by reflection; default page "search".
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

public class SampleSearchPlugin {
    private static final SampleCatalog CATALOG = new SampleCatalog("search", new String[]{"2d"},
            new String[][]{
                    {"animals", "Animals"},
                    {"landscapes", "Landscapes"}
            },
            new String[][]{
                    {"nature1", "Mountain Sunrise", "landscapes", "http://plugins.example/plugins/sample.mp4"},
                    {"nature2", "Ocean Waves", "landscapes", "rtsp://plugins.example/live/nature2"},
                    {"nature3", "Forest Birds", "animals", "http://plugins.example/plugins/sample.mp4"},
                    {"nature4", "Desert Night", "landscapes", "http://plugins.example/plugins/sample.mp4"},
                    {"nature5", "River Otters", "animals", "rtsp://plugins.example/live/nature5"},
                    {"nature6", "Mountain Goats", "animals", "http://plugins.example/plugins/sample.mp4"}
            });

    public static Bundle getPluginDescription() {
        return CATALOG.getPluginDescription();
    }

    public static ArrayList<ContentValues> getCategories(Context context) {
        return CATALOG.getCategories();
    }

    public static ArrayList<ContentValues> getVideos(Context context) {
        return CATALOG.getVideos(null, null);
    }

    public static ArrayList<ContentValues> getVideosBySearch(Context context, String keywords) {
        return CATALOG.getVideos(keywords, null);
    }

    public static ArrayList<ContentValues> getVideosByCategory(Context context, String categoryUid) {
        return CATALOG.getVideos(null, categoryUid);
    }

    public static ContentValues getVideosDescription(Context context, ContentValues video) {
        return CATALOG.getVideosDescription(video);
    }

    public static Bitmap getImage(Context context, ContentValues values) {
        return CATALOG.getImage(values);
    }
}
