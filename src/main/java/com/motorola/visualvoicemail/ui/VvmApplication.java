/*
 * Keeps a static handle to the running Application, and at startup schedules the checkin alarm and
 * initializes the notification channel manager. It also hands out cycling job ids.
 */
package com.motorola.visualvoicemail.ui;

import android.app.Application;

import com.motorola.visualvoicemail.notif.VvmNotificationChannelManager;
import com.motorola.visualvoicemail.utils.VvmCheckinSettings;

public class VvmApplication extends Application {
    private static VvmApplication smInstance = null;
    private static final int MAX_JOB_ID = 5000;
    private int mJobId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        smInstance = this;
        VvmCheckinSettings.checkinAddAlarm();
        VvmNotificationChannelManager.getsInstance(this);
    }

    public static VvmApplication getInstance() {
        return smInstance;
    }

    /**
     * Ids run 1, 2, …, 4999, then 0: at 4999 the increment reaches MAX_JOB_ID and resets to zero.
     */
    public int getNextJobId() {
        mJobId++;
        if (mJobId >= MAX_JOB_ID) {
            mJobId = 0;
        }
        return mJobId;
    }
}
