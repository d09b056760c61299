// Stand-in for a downloadable video-source plug-in ("World in 360"): its entry class, with the
// static methods that ServicePluginManager calls by reflection; default page "categories".
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

public class SampleCategoriesPlugin {
    private static final SampleCatalog CATALOG = new SampleCatalog("categories", new String[]{"spherical"},
            new String[][]{
                    {"cities", "Cities"},
                    {"beaches", "Beaches"},
                    {"peaks", "Peaks"}
            },
            new String[][]{
                    {"travel1", "Rome at Dawn", "cities", "http://plugins.example/plugins/sample.mp4"},
                    {"travel2", "Tokyo Crossing", "cities", "rtsp://plugins.example/live/travel2"},
                    {"travel3", "Sandy Bay", "beaches", "http://plugins.example/plugins/sample.mp4"},
                    {"travel4", "Coral Reef", "beaches", "http://plugins.example/plugins/sample.mp4"},
                    {"travel5", "Alpine Ridge", "peaks", "rtsp://plugins.example/live/travel5"},
                    {"travel6", "Glacier Walk", "peaks", "http://plugins.example/plugins/sample.mp4"}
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
