/*
 * Holds a message's server uid and whether it was unseen; the copy constructor duplicates both
 * values into a new header.
 */
package com.motorola.visualvoicemail.engine;

public class VoiceMailHeader {
    private long mUid;
    private boolean mIsUnseen;

    public VoiceMailHeader(long uid, boolean is_unseen) {
        mUid = uid;
        mIsUnseen = is_unseen;
    }

    public VoiceMailHeader(VoiceMailHeader hdr) {
        this(hdr.mUid, hdr.mIsUnseen);
    }

    public long getUid() {
        return mUid;
    }

    public boolean isUnseen() {
        return mIsUnseen;
    }
}
