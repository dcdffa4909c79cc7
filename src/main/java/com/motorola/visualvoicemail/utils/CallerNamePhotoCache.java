/*
 * Keeps one shared, reference-counted cache that maps phone numbers to caller photos found through
 * an EcidContact lookup. getPhoto answers at once from the map and, the first time it sees a
 * number, queues a lookup on a background HandlerThread. When a lookup finds an image, that thread
 * stores it with a circular copy and tells each listener the number. getsInstance and release
 * raise and lower a static usage count, and when it reaches zero a message on a second handler
 * tears the cache down. Every shared field is read and written under the static sLock.
 */
package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CallerNamePhotoCache {
    private static final String TAG = "VvmCNPhotoCache";
    private static CallerNamePhotoCache sInstance = null;
    private Context mContext;
    private ArrayList<PhotosCacheListener> mListeners;
    private HashMap<String, PhotoInfo> mPhotos;
    private HandlerThread mHandlerThread;
    private PhotoDownloadHandler mPhotoDownloadHandler;
    private LocalMessageHandler mHandler;
    /**
     * Number of getsInstance calls not yet matched by release; it changes only under sLock and
     * decides when the instance is torn down.
     */
    private static int sUsageCount = 0;
    private static final int LOCAL_MSG_EVENT_RELEASE = 1;
    /**
     * Guards the singleton fields and also mPhotos and mListeners, which the caller threads and
     * the download thread both touch.
     */
    private static Object sLock = new Object();

    private CallerNamePhotoCache(Context context) {
        // The application context is kept because the single instance outlives any one caller.
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * Each call must later be paired with one release. For example, two callers take the count to
     * 2, and one release brings it to 1 with nothing freed.
     */
    public static CallerNamePhotoCache getsInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Creating instance");
                }
                sInstance = new CallerNamePhotoCache(context);
            }

            ++sUsageCount;
        }

        // out of sync block
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in getInstance(), usage count = " + sUsageCount);
        }

        return sInstance;
    }

    private void init() {
        mListeners = new ArrayList<PhotosCacheListener>();
        mPhotos = new HashMap<String, PhotoInfo>();

        // Start up the thread
        mHandlerThread = new HandlerThread("CallerNamePhotoDownloader");
        // start() must run before getLooper(), which returns null for a thread that is not alive.
        mHandlerThread.start();

        mPhotoDownloadHandler = new PhotoDownloadHandler(mHandlerThread.getLooper());
        // The no-argument Handler binds to the Looper of the thread running this constructor,
        // which is the thread of the first getsInstance call. Release messages are handled there.
        mHandler = new LocalMessageHandler();
    }

    public void release() {
        synchronized (sLock) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in release(), usage count = " + sUsageCount);
            }

            // An unmatched release is ignored so the count never goes negative.
            if (sUsageCount == 0) {
                // release() called without corresponding getInstance() call?
                // bail out is what I say
                return;
            }

            --sUsageCount;
            if (sUsageCount == 0) {
                // Teardown is posted rather than done here. If getsInstance raises the count again
                // before the message runs, localRelease finds it above zero and keeps the cache.
                mHandler.sendEmptyMessage(LOCAL_MSG_EVENT_RELEASE);
            }
        }
    }

    public Bitmap getPhoto(String number) {
        return getPhoto(number, false);
    }

    public Bitmap getCircularPhoto(String number) {
        return getPhoto(number, true);
    }

    /**
     * Returns null until a lookup has stored a bitmap. The first request for a number stores an
     * empty PhotoInfo as a marker, so later requests return null without queuing again. If the
     * lookup finds nothing, that entry stays empty and the number is not looked up again while
     * this instance lives. A null number returns null and is not cached.
     */
    private Bitmap getPhoto(String number, boolean isCircular) {
        Bitmap bitmap = null;

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in getPhoto(), number = " + number + ", isCircular = " + isCircular);
        }

        if (number != null) {
            synchronized (sLock) {
                // mPhotos is null after teardown, so calls on a released instance just return
                // null.
                if (mPhotos != null) {
                    if (mPhotos.containsKey(number)) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "photo already retrieved");
                        }

                        PhotoInfo photoInfo = mPhotos.get(number);
                        if (isCircular) {
                            bitmap = photoInfo.getCircularPhoto();
                        } else {
                            bitmap = photoInfo.getOriginalPhoto();
                        }
                    } else {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "photo not yet retrieved, adding to queue");
                        }

                        PhotoInfo photoInfo = new PhotoInfo();
                        mPhotos.put(number, photoInfo);

                        if (mPhotoDownloadHandler != null) {
                            // Lookups use what 0 with the number as obj, and localRelease removes
                            // messages by that what value.
                            Message msg = mPhotoDownloadHandler.obtainMessage(0, number);
                            mPhotoDownloadHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }

        return bitmap;
    }

    public void addListener(PhotosCacheListener listener) {
        synchronized (sLock) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "addListener(), listener = " + listener.getClass().getSimpleName() +
                        ", mListeners = " + mListeners);
            }

            if (mListeners != null) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(PhotosCacheListener listener) {
        synchronized (sLock) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "removeListener(), listener = " + listener.getClass().getSimpleName() +
                        ", mListeners = " + mListeners);
            }

            if (mListeners != null) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * Runs on the LocalMessageHandler's thread some time after the count reached zero.
     */
    private void localRelease() {
        synchronized (sLock) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in localRelease(), usage count = " + sUsageCount);
            }

            // For example, if the count went 1 to 0 in release and back to 1 in getsInstance
            // before this ran, everything is kept.
            if (sUsageCount > 0) {
                // somebody is still interested?
                // bail out is what I say
                return;
            }

            if (mPhotos != null) {
                Collection<PhotoInfo> photos = mPhotos.values();
                for (PhotoInfo photoInfo : photos) {
                    // Any bitmap handed out earlier by getPhoto is recycled here, so callers must
                    // not keep drawing it after the last release.
                    photoInfo.recycle();
                }

                mPhotos.clear();
                mPhotos = null;
            }

            if (mListeners != null) {
                mListeners.clear();
                mListeners = null;
            }

            // Queued lookups are dropped and the looper stopped. Clearing sInstance makes the next
            // getsInstance build a fresh cache with a new thread.
            mPhotoDownloadHandler.removeMessages(0);
            mHandlerThread.quit();
            sInstance = null;
        }
    }

    /**
     * Holds a number's photo and its circular variant; both stay null until setPhoto runs.
     */
    private class PhotoInfo {
        private Bitmap mPhoto;
        private Bitmap mCircularPhoto;

        void setPhoto(Bitmap photo) {
            mPhoto = photo;
            // The circular copy is made once when the photo is stored, so getCircularPhoto does no
            // work per call.
            mCircularPhoto = VVMUtils.getCircularBitmap(mContext, photo);
        }

        Bitmap getOriginalPhoto() {
            return mPhoto;
        }

        Bitmap getCircularPhoto() {
            return mCircularPhoto;
        }

        void recycle() {
            if (mPhoto != null) {
                mPhoto.recycle();
                mPhoto = null;
            }

            if (mCircularPhoto != null) {
                mCircularPhoto.recycle();
                mCircularPhoto = null;
            }
        }
    }

    /**
     * Runs on mHandlerThread and handles one queued number per message.
     */
    private class PhotoDownloadHandler extends Handler {
        public PhotoDownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String number = (String) msg.obj;

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "PhotoDownloadHandler handleMessage, number = " + number);
            }

            Bitmap photo = null;

            // The lookup runs without sLock held, so a slow lookup does not block getPhoto
            // callers.
            EcidContact ecidContact = EcidContact.doLookup(mContext, number);
            if (ecidContact != null) {
                photo = ecidContact.getImage(mContext);
            }

            if (photo != null) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "photo available for " + number);
                }

                synchronized (sLock) {
                    PhotoInfo photoInfo = null;

                    // mPhotos may have become null if the cache was torn down while the lookup
                    // ran, and then the photo is dropped.
                    if (mPhotos != null) {
                        photoInfo = mPhotos.get(number);
                    }

                    if (photoInfo != null) {
                        photoInfo.setPhoto(photo);
                    }

                    if (mListeners != null) {
                        for (PhotosCacheListener listener : mListeners) {
                            // Listeners run on the download thread with sLock held and receive
                            // only the number. They call getPhoto again to read the bitmap.
                            listener.onPhotoStateChanged(number);
                        }
                    }
                }
            } else {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "photo NOT available for " + number);
                }
            }
        }
    }

    /**
     * Runs on the Looper of the thread that built the instance and only acts on the release
     * message.
     */
    private class LocalMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "LocalMessageHandler handleMessage(), what = " + msg.what);
            }

            switch (msg.what) {
                case LOCAL_MSG_EVENT_RELEASE:
                    localRelease();
                    break;
                default:
                    break;
            }
        }
    }
}
