package com.motorola.visualvoicemail.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Photos of phonebook contacts, keyed by contact id. getHolder never blocks: a new holder starts in
 * LOADING_PHOTO and is filled in place on a background HandlerThread, then the listeners are told.
 */
public class ContactsPhotosCache implements PhotoCache {
    private static final String TAG = "VvmContactsPhotosCache";
    private static final int MSG_LOAD = 1;
    // The least recently used holder is dropped past these counts. High-res photos are large.
    private static final int MAX_PHOTOS = 200;
    private static final int MAX_HIGH_RES_PHOTOS = 10;

    private final Context mContext;
    private final boolean mIsPrimaryCache;
    private final int mCacheId;
    private final boolean mCircularImage;
    private final boolean mPreferHighRes;
    private final Object mLock = new Object();
    private final Map<Long, PhotoHolder> mHolders;
    private final ArrayList<PhotosCacheListener> mListeners = new ArrayList<PhotosCacheListener>();
    private final HandlerThread mLoaderThread;
    private final Handler mLoader;

    /**
     * isPrimaryCache is passed on in onPhotoStateChange and cacheId is returned by getId. The
     * arguments from size to extra are not used by this cache (ConsolidatedPhotoCache passes 0,
     * true, false, 0L and null). circularImage crops each photo to a circle, and preferHighRes
     * loads the full-size display photo instead of the thumbnail.
     */
    public ContactsPhotosCache(Context context, boolean isPrimaryCache, int cacheId, int size,
            boolean flag1, boolean flag2, long delay, Object extra, boolean circularImage,
            boolean preferHighRes) {
        // The loader thread may still run after the caller's Activity is gone, so only the
        // application context is kept.
        mContext = context.getApplicationContext();
        mIsPrimaryCache = isPrimaryCache;
        mCacheId = cacheId;
        mCircularImage = circularImage;
        mPreferHighRes = preferHighRes;

        final int maxPhotos = preferHighRes ? MAX_HIGH_RES_PHOTOS : MAX_PHOTOS;
        mHolders = new LinkedHashMap<Long, PhotoHolder>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, PhotoHolder> eldest) {
                return size() > maxPhotos;
            }
        };

        mLoaderThread = new HandlerThread("ContactsPhotoLoader");
        mLoaderThread.start();
        mLoader = new Handler(mLoaderThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                loadPhoto((PhotoHolder) msg.obj);
            }
        };
    }

    /**
     * Listeners are called on the loader thread.
     */
    public void addListener(PhotosCacheListener listener) {
        synchronized (mLock) {
            mListeners.add(listener);
        }
    }

    /**
     * Stops the loader thread, dropping pending loads, and forgets the listeners and holders. The
     * cache cannot be used afterwards.
     */
    public void release() {
        synchronized (mLock) {
            mListeners.clear();
            mHolders.clear();
        }
        mLoaderThread.quit();
    }

    /**
     * Never null. An id seen for the first time gets a LOADING_PHOTO holder, and its load is
     * queued.
     */
    public PhotoHolder getHolder(long id) {
        synchronized (mLock) {
            PhotoHolder holder = mHolders.get(id);
            if (holder == null) {
                holder = new PhotoHolder(id, PhotoHolder.LOADING_PHOTO, null);
                mHolders.put(id, holder);
                mLoader.obtainMessage(MSG_LOAD, holder).sendToTarget();
            }
            return holder;
        }
    }

    /**
     * Holders are filled in place, so a current holder needs no work and gives true. False when
     * holder is null, belongs to another id, or is no longer kept by this cache (for example one
     * still held by a recycled list row); the caller then asks getHolder for the current one.
     */
    public boolean refreshHolder(long id, PhotoHolder holder) {
        synchronized (mLock) {
            return holder != null && mHolders.get(id) == holder;
        }
    }

    public int getId() {
        return mCacheId;
    }

    /**
     * Runs on the loader thread. The colours come from the uncropped photo and stay 0 when the
     * contact has none.
     */
    private void loadPhoto(PhotoHolder holder) {
        long id = holder.getId();
        Bitmap photo = null;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                mContext.getContentResolver(), contactUri, mPreferHighRes);
        if (in != null) {
            try {
                photo = BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "close failed for contact " + id);
                }
            }
        }

        MaterialColorMapUtils.MaterialPalette palette = null;
        if (photo != null) {
            palette = VVMUtils.getMaterialPalette(mContext, VVMUtils.getPrimaryColorFromBitmap(photo));
            if (mCircularImage) {
                Bitmap circular = VVMUtils.getCircularBitmap(mContext, photo);
                photo.recycle();
                photo = circular;
            }
        }

        int state = photo != null ? PhotoHolder.PRESENT : PhotoHolder.NO_PHOTO;
        ArrayList<PhotosCacheListener> listeners;
        boolean lastLoad;
        synchronized (mLock) {
            holder.setPhoto(photo);
            if (palette != null) {
                holder.setPrimaryColor(palette.mPrimaryColor);
                holder.setSecondaryColor(palette.mSecondaryColor);
            }
            holder.setState(state);
            listeners = new ArrayList<PhotosCacheListener>(mListeners);
            // A list binding many rows queues many loads; it is redrawn once, after the last.
            lastLoad = !mLoader.hasMessages(MSG_LOAD);
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "loaded contact " + id + ", state = " + state);
        }

        for (PhotosCacheListener listener : listeners) {
            listener.onPhotoStateChange(id, mIsPrimaryCache, state);
            if (lastLoad) {
                listener.onCacheChanged(mCacheId);
            }
        }
    }
}
