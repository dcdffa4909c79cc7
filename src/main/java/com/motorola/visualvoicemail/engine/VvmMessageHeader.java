/*
 * Keeps a message's uid, seen state and type, with chainable setters for the row id and vm2t
 * state.
 */
package com.motorola.visualvoicemail.engine;

public class VvmMessageHeader {

    long mUid;
    long mRowId;
    int mType;
    int mVm2tState;
    boolean mSeen;

    /**
     * @return the mVm2tState
     */
    public int getVm2tState() {
        return mVm2tState;
    }

    public long getRowId() {
        return mRowId;
    }

    /**
     * Row id and vm2t state stay 0 until their setters are called.
     */
    public VvmMessageHeader(long uid, boolean seen, int type) {
        mUid = uid;
        mSeen = seen;
        mType = type;
    }

    public VvmMessageHeader setVm2TState(int vm2tState) {
        mVm2tState = vm2tState;
        return this;
    }

    public VvmMessageHeader setRowId(long rowId) {
        mRowId = rowId;
        return this;
    }
}
