/*
 * Keeps decoded bitmaps in memory, bounded by bytes, and shares one cache per name across the
 * process. findOrCreateCache looks the name up in a static map and builds a cache only on the
 * first request. Later calls with the same name therefore get the existing cache, and their params
 * are ignored. Bitmaps are stored and read by string key.
 */
package com.seltalio.facebookalbums.utilsbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;

/**
 * A memory cache of bitmaps, one a name: asking again for a name gives the cache already made.
 */
public class ImageCache {

    private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

    /**
     * LruCache evicts its least recently used entries once the summed sizeOf values pass
     * memCacheSize. sizeOf counts bytes, so the default limit is 1024 * 1024 * 5 = 5242880 bytes.
     */
    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public static ImageCache findOrCreateCache(Context context, String uniqueName) {
        return findOrCreateCache(context, new ImageCacheParams(uniqueName));
    }

    /**
     * Synchronized so that two callers asking for the same new name get one cache rather than two.
     */
    public static synchronized ImageCache findOrCreateCache(Context context, ImageCacheParams params) {
        ImageCache cache = sCaches.get(params.uniqueName);
        if (cache == null) {
            cache = new ImageCache(params);
            sCaches.put(params.uniqueName, cache);
        }
        return cache;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public static class ImageCacheParams {
        public String uniqueName;
        /** Bytes. */
        public int memCacheSize = 1024 * 1024 * 5;

        public ImageCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }
}
