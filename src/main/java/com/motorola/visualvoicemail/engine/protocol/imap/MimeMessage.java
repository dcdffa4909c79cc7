/*
 * Holds the header facts of one message (uid, type, urgent and confidential flags, sender number,
 * date, seen flag) together with its body parts, kept in the order they are added.
 */
package com.motorola.visualvoicemail.engine.protocol.imap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MimeMessage {

    /**
     * Starts at -1, but the constructor always overwrites it; setUid can replace it afterwards.
     */
    long mUid = -1;    
    int mType;
    boolean mUrgent;
    boolean mConfidential;
    String mFrom;
    Date mDate;
    boolean mSeen;

    ArrayList<PartMessage> mParts = new ArrayList<PartMessage>();

    public MimeMessage(long uid, int type, boolean urgent, boolean confidential, Date date, String phoneno) {
        mUid = uid;
        mType = type;
        mUrgent = urgent;
        mConfidential = confidential;
        // The sender number is stored in mFrom and read back through getmPhoneno.
        mFrom = phoneno;
        mDate = date;
    }
    

    public long getUid() {
        return mUid;
    }

    public int getType() {
        return mType;
    }

    public boolean isUrgent() {
        return mUrgent;
    }

    public boolean isConfidential() {
        return mConfidential;
    }

    public String getmPhoneno() {
        return mFrom;
    }

    public Date getmDate() {
        return mDate;
    }


    public void setSeen(boolean value) {
        mSeen = value;

    }
    
    public boolean mIsSeen() {
        return mSeen;
    }
    

    public void addPart(PartMessage msg) {
        mParts.add(msg);
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller alter this message's
     * parts.
     */
    public List<PartMessage> getParts() {
        return mParts;
    }

    public void setUid(long uid) {
        mUid = uid;
    }
}
