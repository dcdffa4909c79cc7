/*
 * Carries one visual voicemail message. Its type, sender, arrival time and uid come from the
 * constructor, and its optional flags and file locations are set through chainable setters that
 * each return the same object. getDuration reads the audio file at the voicemail location to
 * report its length in whole seconds.
 */
package com.motorola.visualvoicemail.engine;

import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class VvmMessage {


    private final static String TAG = "VvmMessage";
    /**
     * These fields have package access, so code in this package reads them directly rather than
     * through getters.
     */
    String mFrom = null;
    String mDsnMessage = null;
    Date mTimeArrived = null;
    boolean mUrgent = false;
    boolean mPrivate = false;
    long mUid = 0L;
    long mRowId = 0;
    boolean mRead = false;
    int mType;
    int mVm2tState;
    String mVoicemailLoc = null;
    String mFaxLocation = null;
    String mVm2TLocation = null;

    /**
     * Row id, read state, flags and locations keep their defaults until the setters are called.
     */
    public VvmMessage(int type, String phoneNo, Date date, long uid) {
        mType = type;
        mFrom = phoneNo;
        mTimeArrived = date;
        mUid = uid;
    }
    /**
     * Each setter returns this, so calls can be chained after the constructor.
     */
    public VvmMessage setRead(boolean read) {
        mRead = read;
        return this;
    }
    public VvmMessage setVoicemailLocation(String location) {
        mVoicemailLoc = location;
        return this;
    }
    public VvmMessage setFaxLocation(String location) {
        mFaxLocation = location;
        return this;
    }
    public VvmMessage setVm2TLocation(String location) {
        mVm2TLocation = location;
        return this;
    }
    public VvmMessage setPrivate(boolean privte) {
        mPrivate = privte;
        return this;
    }
    public VvmMessage setVm2tState(int state) {
        mVm2tState = state;
        return this;
    }
    public VvmMessage setUrgent(boolean urgent) {
        mUrgent = urgent;
        return this;
    }
    public VvmMessage setDsnMessage(String dsnMessage) {
        mDsnMessage = dsnMessage;
        return this;
    }

    /**
     * Returns 0 without touching MediaPlayer when no voicemail location is set, and 0 on any open
     * or prepare failure; otherwise the length rounds up, so 4001 ms gives 5 seconds.
     */
    public int getDuration() {
        MediaPlayer player = null;
        ParcelFileDescriptor pfd = null;
        int duration = 0;
        float time;
        if (mVoicemailLoc == null)
            return duration;
        File f = new File(mVoicemailLoc);
        try {
            pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            if (pfd == null) {
                throw new FileNotFoundException("Audio file can not be opened");
            }
            player = new MediaPlayer();
            player.setDataSource(pfd.getFileDescriptor());
            player.prepare();
            time = (float) player.getDuration() / 1000;
            BigDecimal bdwn = new BigDecimal(time).setScale(0, RoundingMode.UP);
            duration = bdwn.intValue();
        } catch (Exception e) {
            duration = 0;
            Log.e(TAG, "Media plyer error occured while getting duration");
            e.printStackTrace();
        } finally {
            // Player and descriptor are released on every path, and failures while releasing them
            // are ignored.
            try {
                if (player != null)
                    player.release();
                if (pfd != null)
                    pfd.close();
            } catch (Exception ex) {
            }
        }
        return duration;

    }

}
