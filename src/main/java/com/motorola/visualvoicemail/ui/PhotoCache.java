/*
 * Loads contact photos for a ListView off the UI thread and keeps them in a memory cache, keyed by
 * their URI string and already made circular. getBitmap returns the cached bitmap or null, and on
 * a miss it queues a load on a pool of three threads. The worker decodes the image, passes it
 * through VVMUtils.getCircularBitmap and hands it to putBitmap. putBitmap stores it and, if the
 * row is still on screen, posts notifyDataSetChanged so that the adapter calls getBitmap again and
 * gets a hit. After destroy, getBitmap throws.
 */
package com.motorola.visualvoicemail.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoCache {
    private static final String TAG = "PhotoCache";
    private static final int NUMBER_OF_THREADS = 3;

    /**
     * Counted in bytes through sizeOf: 2 * 1024 * 1024 is 2,097,152 bytes. A 96 by 96 image at 4
     * bytes per pixel (36,864 bytes) fits about 56 times before the least recently used entries
     * are evicted.
     */
    private int cacheSize = 2 * 1024 * 1024; // 2MB Cache size
    private LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The cache size will be measured in bytes rather than number
            // of items.
            return value.getByteCount();
        }
    };
    private ExecutorService mExecService;
    private ListView mListView;
    private Context mContext;

    public PhotoCache(ListView view) {
        mListView = view;
        mContext = view.getContext();
        mExecService = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
    }

    public Bitmap getBitmap(final String bitmap_url, final int position) {
        // getBitmap and putBitmap share this lock, so a load finishing on a worker thread cannot
        // store its bitmap in the middle of a lookup or shutdown check.
        synchronized (this) {
            if (mExecService.isShutdown() || mExecService.isTerminated()) {
                throw new IllegalStateException("call to getBitmap() ofter destory() was called");
            }
            Bitmap ret = mBitmapCache.get(bitmap_url);
            // Nothing marks a URL as loading, so each miss queues its own task. A failed decode
            // stores nothing, so the next request tries again.
            if (ret == null) {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "Cache miss: " + bitmap_url);
                }
                mExecService.execute(new Runnable() {
                    @Override
                    public void run() {
                        InputStream is = null;
                        try {
                            is = mContext.getContentResolver().openInputStream(Uri.parse(bitmap_url));
                            Bitmap bmp = BitmapFactory.decodeStream(is);
                            if (bmp == null) {
                                Log.e(TAG, "Failed to decode the image for " + bitmap_url);
                                return;
                            }
                            bmp = VVMUtils.getCircularBitmap(mContext, bmp);
                            if (VvmSettings.DEBUG) {
                                Log.v(TAG, String.format("Bmp size for %s: %d",
                                        bitmap_url, bmp.getByteCount()));
                            }
                            putBitmap(bitmap_url, bmp, position);
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "Failed to load the image for " + bitmap_url);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "InputStream close failed : " + e.getMessage());
                                }
                            }
                        }
                    }
                });

            } else if (VvmSettings.DEBUG) {
                Log.v(TAG, "Cache hit: " + bitmap_url);
            }
            return ret;
        }
    }

    private void putBitmap(String bitmap_url, Bitmap b, int position) {
        synchronized (this) {
            mBitmapCache.put(bitmap_url, b);
            // The position is the one passed to getBitmap, so a row scrolled away in the meantime
            // gets no refresh. After destroy the refresh is skipped, even though queued loads
            // still run to completion.
            if (isVisible(position) && !mExecService.isShutdown()) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public void destroy() {
        mExecService.shutdown();
    }

    /**
     * Both ends are inclusive: with rows 3 to 9 on screen, position 9 counts as visible and 10
     * does not.
     */
    private boolean isVisible(int position) {
        return ((position >= mListView.getFirstVisiblePosition())
                && (position <= mListView.getLastVisiblePosition()));
    }
}
