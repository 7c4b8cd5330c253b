/*
 * Fetches images on a three-thread pool, decodes them scaled down to RGB_565, and keeps them in an
 * access-ordered map bounded by an estimated byte total. load serves a cache hit at once;
 * otherwise a worker fetches, decodes and stores the bitmap through put, then posts to the main
 * looper to update the view and the callback. The map and its byte counter are shared across
 * threads and are read or changed only while holding the map's lock.
 */
package com.elberia.app.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.elberia.app.App;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Tiny thread-pool image loader with a small LRU cache, calling back on the UI thread. */
public class ImageLoader {

    private static final int MAX_DIMENSION = 900;
    private static final long MAX_BYTES = 12L * 1024 * 1024; // ~12 MB cache

    private final App app;
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Access order makes get move an entry to the end, so the iterator's first entry is the least
     * recently used one, which put evicts first.
     */
    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(20, 0.75f, true);
    /**
     * Running sum of bytes() over the cached bitmaps, kept in step with the map inside the same
     * lock.
     */
    private long cacheBytes;

    public ImageLoader(App app) {
        this.app = app;
    }

    /** Loads url into target, using the cache first; safe to call repeatedly. */
    public void load(final String url, final ImageView target, final Cb<Boolean> cb) {
        // This error reaches the callback on the caller's thread, while fetch errors below are
        // posted to the main thread.
        if (url == null || target == null) {
            if (cb != null) cb.err("no url");
            return;
        }
        // Tagged before the cache is read, so an earlier fetch for a reused view can't land over a hit.
        target.setTag(url);
        synchronized (cache) {
            Bitmap hit = cache.get(url);
            if (hit != null && !hit.isRecycled()) {
                target.setImageBitmap(hit);
                if (cb != null) cb.ok(Boolean.TRUE);
                return;
            }
        }
        io.execute(new Runnable() {
            @Override public void run() {
                try {
                    byte[] data = app.api.fetchSync(url);
                    Bitmap bmp = decode(data);
                    if (bmp == null) throw new IOException("unreadable image");
                    put(url, bmp);

                    main.post(new Runnable() {
                        @Override public void run() {
                            // A reused view retagged with another url keeps its newer image, but
                            // the callback below still reports success.
                            if (url.equals(target.getTag())) target.setImageBitmap(bmp);
                            if (cb != null) cb.ok(Boolean.TRUE);
                        }
                    });
                } catch (final Exception e) {
                    Log.d(App.TAG, "image failed " + url + ": " + e);
                    main.post(new Runnable() {
                        // String.valueOf turns a null exception message into the text "null".
                        @Override public void run() { if (cb != null) cb.err(String.valueOf(e.getMessage())); }
                    });
                }
            }
        });
    }

    public void loadAsync(String url, ImageView view, Cb<Boolean> cb) {
        load(url, view, cb);
    }

    /** Decodes while keeping memory bounded (RGB_565, scaled). */
    public Bitmap decode(byte[] data) {
        if (data == null || data.length == 0) return null;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        int width = bounds.outWidth, height = bounds.outHeight, sample = 1;
        if (width > 0 && height > 0) {
            // For 3000x2000 the sample goes 1, 2, 4 and stops because 3000/8 is 375, below 450,
            // giving a 750x500 bitmap; unreadable bounds leave the sample at 1.
            while (width / (sample * 2) >= MAX_DIMENSION / 2 || height / (sample * 2) >= MAX_DIMENSION / 2) {
                sample *= 2;
            }
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private void put(String key, Bitmap bmp) {
        synchronized (cache) {
            Bitmap old = cache.put(key, bmp);
            if (old != null) cacheBytes -= bytes(old);
            cacheBytes += bytes(bmp);
            // The size check keeps the newest entry even if it alone exceeds the limit.
            while (cacheBytes > MAX_BYTES && cache.size() > 1) {
                Map.Entry<String, Bitmap> eldest = cache.entrySet().iterator().next();
                cacheBytes -= bytes(eldest.getValue());
                cache.remove(eldest.getKey());
            }
        }
    }

    private static long bytes(Bitmap bmp) {
        // A 750x500 RGB_565 bitmap has 1500-byte rows, so 750,000 bytes.
        return bmp == null ? 0 : (long) bmp.getRowBytes() * bmp.getHeight();
    }

    public void clear() {
        synchronized (cache) {
            cache.clear();
            cacheBytes = 0;
        }
    }
}
