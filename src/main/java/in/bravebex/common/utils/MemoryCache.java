/*
 * Holds bitmaps by key in an LRU cache limited to an eighth of the heap limit, measured in bitmap
 * bytes. put ignores null bitmaps.
 */
package in.bravebex.common.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by key, bounded by their byte size. LruCache is thread-safe.
 */
public class MemoryCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
