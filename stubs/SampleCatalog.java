// Stand-in for the content behind a downloadable video-source plug-in: the small catalogue that
// each sample plug-in (SampleListPlugin, SampleSearchPlugin, SampleCategoriesPlugin) answers from.
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Locale;

class SampleCatalog {
    private final String defaultPage;
    private final String[] types;
    // {uid, title}
    private final String[][] categories;
    // {uid, title, category uid, source}; an http source is an "url", any other a "path"
    private final String[][] videos;

    SampleCatalog(String defaultPage, String[] types, String[][] categories, String[][] videos) {
        this.defaultPage = defaultPage;
        this.types = types;
        this.categories = categories;
        this.videos = videos;
    }

    Bundle getPluginDescription() {
        Bundle bundle = new Bundle();
        bundle.putString("default_page", defaultPage);
        bundle.putStringArray("types", types);
        return bundle;
    }

    ArrayList<ContentValues> getCategories() {
        ArrayList<ContentValues> list = new ArrayList<>();
        for (String[] category : categories) {
            list.add(values(category[0], category[1]));
        }
        return list;
    }

    /**
     * Videos whose title holds keywords (ignoring case) and that are in category; null matches all.
     */
    ArrayList<ContentValues> getVideos(String keywords, String category) {
        ArrayList<ContentValues> list = new ArrayList<>();
        String words = keywords == null ? null : keywords.trim().toLowerCase(Locale.ROOT);
        for (String[] video : videos) {
            if ((words == null || video[1].toLowerCase(Locale.ROOT).contains(words))
                    && (category == null || category.equals(video[2]))) {
                list.add(values(video[0], video[1]));
            }
        }
        return list;
    }

    ContentValues getVideosDescription(ContentValues video) {
        for (String[] item : videos) {
            if (item[0].equals(video.getAsString("uid"))) {
                ContentValues values = new ContentValues();
                values.put(item[3].startsWith("http:") ? "url" : "path", item[3]);
                return values;
            }
        }
        return null;
    }

    /**
     * A 64x64 picture in a colour of its own for each uid.
     */
    Bitmap getImage(ContentValues values) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff000000 | values.getAsString("uid").hashCode());
        return bitmap;
    }

    private static ContentValues values(String uid, String title) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("title", title);
        return values;
    }
}
