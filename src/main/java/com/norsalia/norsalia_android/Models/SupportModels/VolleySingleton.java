/*
 * On the first getInstance call, creates one Volley request queue and one image loader, and hands
 * the same pair to every later caller. The image loader's cache is an in-memory LRU keyed by URL.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue for the whole process, so cancelling through any Networker reaches every
 * request; images load through the same queue with an in-memory cache.
 */
public class VolleySingleton {

    /**
     * Set by the first getInstance call and kept for the life of the process. The Context passed
     * on later calls is ignored.
     */
    private static VolleySingleton volleySingleton = null;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VolleySingleton(Context context) {
        // The application context is used, so the queue keeps no reference to the activity that
        // first asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts each entry as 1, so at most 20 bitmaps are kept
            // whatever their byte size. The least recently used one is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static VolleySingleton getInstance(Context context) {
        if (volleySingleton == null) {
            volleySingleton = new VolleySingleton(context);
        }
        return volleySingleton;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
