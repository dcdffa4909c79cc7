package com.motorola.visualvoicemail.notif;

/**
 * Plain holder filled by NewVmNotificationManager. mVmId is -1 for actions that are not about a
 * single voicemail, and mJobId is assigned when the job is queued.
 */
class NotificationJob {
    // Action to be performed for the job
    public String mAction;

    // voice mail Id
    public int mVmId;

    // Whether the notification should alert with sound
    public boolean mIsSoundNeeded;

    // Job ID
    public int mJobId;

    @Override
    public String toString() {
        return "ID = "+mJobId+", Action = "+mAction+", VM ID = "+mVmId+", IsSoundNeeded = "+mIsSoundNeeded;
    }
}
