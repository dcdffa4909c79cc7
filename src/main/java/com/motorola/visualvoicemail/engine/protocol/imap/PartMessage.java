/*
 * Describes one body part by its MIME type and a state code. It holds either a file path (saved to
 * a file), raw bytes in memory, or neither, as with transcript status markers.
 */
package com.motorola.visualvoicemail.engine.protocol.imap;

public class PartMessage {

    String mMimeType;
    boolean mSavedToFile;
    byte[] mData;
    String mFilePath;
    /**
     * Stays 0 unless set; the parser sets 2 for a transcript in progress and 3 or 4 for transcript
     * errors.
     */
    int mState;

    public PartMessage(String mimeType, boolean savedToFile, byte[] data, String filePath) {
        mMimeType = mimeType;
        mSavedToFile = savedToFile;
        mData = data;
        mFilePath = filePath;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public boolean isSavedToFile() {
        return mSavedToFile;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    public byte[] getData() {
        return mData;
    }

    public String getFilePath() {
        return mFilePath;
    }

}
