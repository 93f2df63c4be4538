package com.VALLELIA.JennieSoloMp3;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Images decoded from the app's assets, kept in memory; an image not yet in memory is decoded on a
 * background thread and handed to its callback on the main thread.
 */
public final class ImageCache {

    /**
     * One per process, built from the application context so it holds no activity.
     */
    private static ImageCache instance;

    private final AssetManager assets;
    private final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread decodes images one at a time, in request order.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache(Context context) {

        assets = context.getAssets();
        resources = context.getResources();
        // An eighth of the heap, counted in kilobytes.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {

        if (instance == null) {
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /** The image of the asset if it is in memory; else null, and the callback gets it once loaded. */
    public BitmapDrawable getDrawable(final String assetPath, final ImageLoadCallback callback) {

        // A miss does not mark the path as loading, so two requests before it arrives decode it
        // twice.
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = assets.open(assetPath);
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        // An asset that does not decode gets no callback and no cache entry.
                        if (bitmap == null) return;
                        final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                        // LruCache synchronizes its own access, so it can be filled here off the
                        // main thread.
                        cache.put(assetPath, drawable);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onImageLoaded(drawable);
                            }
                        });
                    }
                    finally {
                        in.close();
                    }
                }
                catch (IOException e) {
                    // A failed open or read gets no callback either.
                    Log.w("ImageCache", "Unable to load " + assetPath, e);
                }
            }
        });
        return null;
    }
}
