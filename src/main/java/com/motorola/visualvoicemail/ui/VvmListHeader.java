/*
 * Holds one voicemail list row as plain fields, built from a provider Cursor by getListHeader. The
 * factory reads each column by name, normalizes the phone number and flags, and decides selection
 * from the static sSelectedUidList that all instances share. The constructor formats the message
 * time into localized date and time strings through the application instance. Only the selected,
 * star and heard flags have setters; every other field is fixed at construction.
 */
package com.motorola.visualvoicemail.ui;

import android.database.Cursor;
import android.text.TextUtils;

import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.utils.VvmTimeUtils;

import java.util.ArrayList;

public class VvmListHeader {
    /**
     * Static, so selection outlives the headers and carries over when rows are rebuilt from a new
     * cursor. It mixes uids for most messages with row ids for archived ones.
     */
    public static ArrayList<Long> sSelectedUidList = new ArrayList<Long>();

    long mId;
    boolean mPriority = false;
    boolean mSensitivity = false;
    boolean mNoteFlag = false;
    boolean mHeard = false;
    boolean mStarFlag = false;
    int mType;
    String mMdn = null;
    long mDate;
    long mDuration;
    String mData = null;
    long mUid;
    String mLocalRecvDate;
    String mLocalRecvTime;
    String mNoteText;
    boolean mSelected = false;
    String mName;
    long mContactId;
    int mVm2tState;
    String mFaxLocation;
    String mVm2tLocation;

    public VvmListHeader(long id, boolean priority,
                         boolean sensitivity, int type, boolean heard, String mdn,
                         long date, long duration, String data, long uid,
                         boolean noteflag, boolean starflag, String note_txt, String name,
                         long contactId, int vm2tState, String faxloc, String vm2tfile,
                         boolean selected) {
        mId = id;
        mPriority = priority;
        mSensitivity = sensitivity;
        mNoteFlag = noteflag;
        mNoteText = note_txt;
        mStarFlag = starflag;
        mType = type;
        mHeard = heard;
        mMdn = mdn;
        mDate = date;
        mDuration = duration;
        mData = data;
        mUid = uid;
        mVm2tState = vm2tState;
        mFaxLocation = faxloc;
        mVm2tLocation = vm2tfile;
        mSelected = selected;

        // Both strings come from mDate. Catching Throwable also covers getInstance returning null
        // before the Application's onCreate has run; then, or on any formatting error, whichever
        // string was not yet assigned stays null.
        try {
            mLocalRecvDate =
                VvmTimeUtils.getLongDate(
                    VvmApplication.getInstance().getApplicationContext(), mDate);
            mLocalRecvTime =
                VvmTimeUtils.getLongTime(
                    VvmApplication.getInstance().getApplicationContext(), mDate);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mName = name;
        mContactId = contactId;
    }

    public static VvmListHeader getListHeader(Cursor c) {
        // Column 0 is taken as the row id; every other column is looked up by name.
        long id = c.getLong(0);
        // Flags count as true only when exactly 1, so a stored 2 gives false.
        boolean heard =
                (c.getInt(c.getColumnIndex("_seen_flag")) == 1) ? true : false;
        boolean priority =
                (c.getInt(c.getColumnIndex("_urgent_flag")) == 1) ? true : false;
        boolean sensitive =
                (c.getInt(c.getColumnIndex("_confidential_flag")) == 1) ? true : false;
        int type = c.getInt(c.getColumnIndex("_type"));
        String mdn = c.getString(c.getColumnIndex("_phone_number"));
        // "UNKNOWN" in any letter case becomes an empty string, and a null number stays null.
        if (!TextUtils.isEmpty(mdn) && mdn.equalsIgnoreCase("UNKNOWN")) {
            mdn = "";
        }
        // Read as an int and widened to long when passed to the constructor.
        int duration = c.getInt(c.getColumnIndex("_duration"));
        long date = c.getLong(c.getColumnIndex("_time"));
        String data = c.getString(c.getColumnIndex("_data"));
        long uid = c.getLong(c.getColumnIndex("_uid"));
        String noteText = c.getString(c.getColumnIndex("_note"));
        // The note flag is derived rather than stored: it is true whenever the note text is
        // non-null and non-empty.
        boolean noteFlag = !TextUtils.isEmpty(noteText) ? true : false;
        int starFlag = c.getInt(c.getColumnIndex("_star"));
        boolean isSelected;
        String name = c.getString(c.getColumnIndex("_contact_name"));
        long contactId = c.getLong(c.getColumnIndex("_contact_id"));
        int vm2tState = c.getInt(c.getColumnIndex("_vm2t_state"));
        String faxloc = c.getString(c.getColumnIndex("_pdf_file"));
        String vm2tFile = c.getString(c.getColumnIndex("_vm2t_file"));

        // Example: a row with uid 7 and id 42 is selected when the list holds 7, unless it sits in
        // the archives folder, where 42 is checked instead.
        isSelected = sSelectedUidList.contains(uid);
        int folder_id = c.getInt(c.getColumnIndex("_folder_id"));
        // messages in folder 2 are selected by row id instead of uid
        if (folder_id == VoiceMails.FOLDER_ARCHIVES) {
            isSelected = sSelectedUidList.contains(id);
        }
        return new VvmListHeader(id, priority, sensitive, type, heard, mdn, date, duration, data,
                uid, noteFlag, starFlag == 1 ? true : false, noteText, name, contactId, vm2tState,
                faxloc, vm2tFile, isSelected);
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Changes only this header; sSelectedUidList is not updated here.
     */
    public void setSelected(boolean mSelected) {
        this.mSelected = mSelected;
    }

    public long getId() {
        return mId;
    }

    public long getUid() {
        return mUid;
    }

    public boolean isHeard() {
        return mHeard;
    }

    public boolean getPriority() {
        return mPriority;
    }

    public boolean getSensitivity() {
        return mSensitivity;
    }

    public boolean getNoteFlag() {
        return mNoteFlag;
    }

    public String getNoteText() {
        return mNoteText;
    }

    public boolean getStarFlag() {
        return mStarFlag;
    }

    /**
     * These three checks compare mType with the provider's type constants; a type matching none of
     * them makes all three false.
     */
    public boolean isFaxMessage() {
        return mType == VoiceMails.TYPE_FAX;
    }

    public boolean isVoiceMsg() {
        return mType == VoiceMails.TYPE_VOICEMAIL;
    }

    public boolean isDeliveryStatus() {
        return mType == VoiceMails.TYPE_DSN;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getDate() {
        return mDate;
    }

    public String getMdn() {
        return mMdn;
    }

    public String getData() {
        return mData;
    }

    public String getLocalRecvDate() {
        return mLocalRecvDate;
    }

    public String getLocalRecvTime() {
        return mLocalRecvTime;
    }

    public void setStarFlag(boolean starFlag) {
        mStarFlag = starFlag;
    }

    public void setHeard(boolean heard) {
        mHeard = heard;
    }

    public String getName() {
        return mName;
    }

    public long getContactId() {
        return mContactId;
    }

    public int getVm2tState() {
        return mVm2tState;
    }

    public int getType() {
        return mType;
    }
}
