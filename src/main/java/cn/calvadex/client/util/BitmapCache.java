/*
 * Serves as Volley's image cache, keyed by image URL, holding bitmaps in an LruCache that drops
 * the least recently used ones once their total passes the limit.
 */
package cn.calvadex.client.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Keeps the ride list's thumbnails in memory, up to 8 MB.
 */
public class BitmapCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Counting bytes rather than entries makes the 8 MB limit a byte limit.
            return bitmap.getByteCount();
        }
    };

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
