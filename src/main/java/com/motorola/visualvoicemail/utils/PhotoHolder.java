package com.motorola.visualvoicemail.utils;

import android.graphics.Bitmap;

/**
 * A photo for one id, plus its state (NO_PHOTO, PRESENT or one of the loading states) and
 * fallback colours.
 */
public class PhotoHolder {
    private long mPersonId;
    private Bitmap mPhoto;
    private int mState;

    // Holds the photo states
    public static final int NO_PHOTO = 1;
    public static final int PRESENT = 2;
    // The photo is still loading; screens keep their current image meanwhile
    public static final int LOADING_PHOTO = 3;
    public static final int SILENT_LOADING_PHOTO = 4;

    // Primary Color used when this photo is not available or the state is not PRESENT
    private int mPrimaryColor;
    // Secondary Color used when this photo is not available or the state is not PRESENT
    private int mSecondaryColor;

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Bitmap bitmap) {
        mPhoto = bitmap;
    }

    /**
     * The colours stay 0 until their setters are called.
     */
    public PhotoHolder(long id, int state, Bitmap bitmat) {
        mState = state;
        mPhoto = bitmat;
        mPersonId = id;
    }

    public long getId() {
        return mPersonId;
    }

    public int getState() {
        return mState;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public int getSecondaryColor() {
        return mSecondaryColor;
    }

    public void setId(long id) {
        mPersonId = id;
    }

    public void setState(int state) {
        mState = state;
    }

    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        mSecondaryColor = secondaryColor;
    }
}
