// Stand-in for a downloadable video-source plug-in ("Short Films"): its entry class, with the
// static methods that ServicePluginManager calls by reflection; default page "list".
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

public class SampleListPlugin {
    private static final SampleCatalog CATALOG = new SampleCatalog("list", new String[]{"2d"},
            new String[][]{
                    {"drama", "Drama"},
                    {"comedy", "Comedy"}
            },
            new String[][]{
                    {"film1", "The Long Road", "drama", "http://plugins.example/plugins/sample.mp4"},
                    {"film2", "Morning Light", "drama", "http://plugins.example/plugins/sample.mp4"},
                    {"film3", "Laugh Track", "comedy", "http://plugins.example/plugins/sample.mp4"},
                    {"film4", "Paper Boats", "comedy", "rtsp://plugins.example/live/film4"},
                    {"film5", "Night Shift", "drama", "rtsp://plugins.example/live/film5"}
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
