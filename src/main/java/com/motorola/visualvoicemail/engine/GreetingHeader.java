/*
 * Carries the identifying fields of a greeting row, which are row id, server uid, activation flag
 * and type, plus an optional date and duration. Greeting's header constructor reads these fields
 * directly through package access. Equality and hash depend only on the greeting type, so a
 * HashSet of headers keeps at most one entry per type.
 */
package com.motorola.visualvoicemail.engine;

import java.util.Date;

/*
 * GreetingHeader provides an encapsulation over greeting header info.
 * Used in activation and deactivation of greetings
 */
public class GreetingHeader {

    long mId;
    long mUid;
    boolean mActivated;
    int mGreetingType;
    Date mDate;
    int mDuration;

    public GreetingHeader(long id, long uid, boolean activated, int greetingType) {
        // The short form leaves the date null and the duration 0.
        this(id, uid, activated, greetingType, null, 0);
    }

    public GreetingHeader(long id, long uid, boolean activated, int greetingType, 
                Date d, int duration) {
        mId = id;
        mUid = uid;
        mActivated = activated;
        mGreetingType = greetingType;
        mDate = d;
        mDuration = duration;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares type only, so two headers of the same type hash alike
        // whatever their ids.
        return mGreetingType;
    }

    @Override
    public boolean equals(Object o) {
        // An object of another class fails the cast and compares unequal instead of throwing.
        try {
            GreetingHeader h = (GreetingHeader) o;
            return (h.mGreetingType == mGreetingType);
        } catch (ClassCastException cce) {
            return false;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ID: ").append(mId).append(',')
        .append("UID: ").append(mUid).append(',')
        .append("GR Type: ").append(mGreetingType);
        return sb.toString(); 
    }
}
