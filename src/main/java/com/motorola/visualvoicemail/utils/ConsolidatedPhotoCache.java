package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Vector;

/**
 * This class consolidates different types of photos under one class
 * to provide uniform access
 */


public class ConsolidatedPhotoCache implements PhotosCacheListener {

    /**
     * Every forwarded event carries this one id, so listeners cannot tell which source cache
     * changed.
     */
    private static final int GENERAL_TYPE = 0;

    private Vector<PhotosCacheListener> mListenersToNotify;
    // the photo caches
    private ContactsPhotosCache mPhonebookContacts;
    private CallerNamePhotoCache mCallerNamePhotos;

    private boolean mInited;
    private final Object mSynch = new Object();

    private boolean mIsCircularPhoto;

    public ConsolidatedPhotoCache(Context c, boolean circularImage, boolean preferHighRes){
        mInited = false;
        mListenersToNotify = new Vector<PhotosCacheListener>();

        init(c, circularImage, preferHighRes);
    }

    /**
     * Does nothing while already initialised. After release() it can be called again. The shared
     * caller-name cache is used only when ECID is available, and each init takes one reference
     * that release() returns.
     */
    public void init(Context cxt, boolean circularImage, boolean preferHighRes) {
        synchronized(mSynch) {
            if (!mInited) {
                //create and init
                mPhonebookContacts = new ContactsPhotosCache(cxt, true,
                        0, 0, true, false, 0L, null, circularImage, preferHighRes);
                mPhonebookContacts.addListener(this);

                if (EcidContact.isECIDAvailable(cxt)) {
                    mCallerNamePhotos = CallerNamePhotoCache.getsInstance(cxt);
                    mCallerNamePhotos.addListener(this);
                }

                mIsCircularPhoto = circularImage;

                mInited = true;
            }
        }
    }

    public void addListener(PhotosCacheListener listener) {
        mListenersToNotify.add(listener);
    }

    public void release() {
        synchronized(mSynch) {
            if (mInited) {
                mPhonebookContacts.release();

                if (mCallerNamePhotos != null) {
                    // The listener is removed before release() because the shared cache may live
                    // on for other users and would keep calling this object.
                    mCallerNamePhotos.removeListener(this);
                    mCallerNamePhotos.release();
                }

                mInited = false;
                mListenersToNotify.clear();
            }
        }
    }

    /**
     * returns the photo holder of the called contact, as provided by the phonebook
     * photo cache.
     * @param personId the (contact) person id that the photo belongs to.
     * @return holder of the required contact.
     */
    public PhotoHolder getHolder(long personId) {
        return mPhonebookContacts.getHolder(personId);
    }

    /**
     * Refresh the holder from the phonebook photo cache.
     */
    public boolean refreshHolder(long id, PhotoHolder holder){
        boolean result;
        synchronized (mSynch) {
            result = mPhonebookContacts.refreshHolder(id, holder);
        }
        // done
        return result;
    }

    public void onCacheChanged(int cacheID){
        //reflect the cache changed to the listeners
        for(int i=0; i < mListenersToNotify.size(); i++){
            // The incoming cacheID is replaced by GENERAL_TYPE.
            mListenersToNotify.elementAt(i).onCacheChanged(GENERAL_TYPE);
        }
    }

    public void onPhotoStateChange(long id, boolean removed, int cacheID) {
        //reflect the state change to the listeners
        for(int i=0; i < mListenersToNotify.size(); i++){
            mListenersToNotify.elementAt(i).onPhotoStateChange(id, removed, GENERAL_TYPE);
        }
    }

    @Override
    public void onPhotoStateChanged(String number) {
        if (VvmSettings.DEBUG) {
            Log.d("VvmConsldtdPhotoCache", "in onPhotoStateChanged, number = " + number);
        }

        //reflect the state change to the listeners
        for(int i=0; i < mListenersToNotify.size(); i++){
            mListenersToNotify.elementAt(i).onPhotoStateChanged(number);
        }
    }

    public int getId() {
        return GENERAL_TYPE;
    }

    /**
     * Returns null when ECID is unavailable or the photo has not loaded yet. The first call for a
     * number starts its lookup. The circular or original form is chosen at init.
     */
    public Bitmap getPhoto(String number) {
        Bitmap photo = null;
        if (mCallerNamePhotos != null) {
            if (mIsCircularPhoto) {
                photo = mCallerNamePhotos.getCircularPhoto(number);
            } else {
                photo = mCallerNamePhotos.getPhoto(number);
            }
        }
        return photo;
    }
}
