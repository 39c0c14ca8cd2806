package com.quasavo.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by URL in memory, up to an eighth of the heap, least recently used dropped first. The
 * loader threads share it; LruCache locks itself.
 */
public class MemoryBitmapCache {

    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * Gives null on a miss.
     */
    public Bitmap get(String url) {
        return cache.get(url);
    }

    /**
     * A null bitmap (a failed load) is not kept.
     */
    public void put(String url, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(url, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
