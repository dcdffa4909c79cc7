package com.motorola.visualvoicemail.notif;

import android.content.Context;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.wear.WearUtils;

/**
 * Worker that drains a NotificationJobQueue and ends as soon as the queue reports no more work.
 * The queue starts a new worker for later jobs.
 */
public class UpdateNewVMNotifThread extends Thread {

    private static final String TAG = "UpdateNewVMNotifThread";

    private Context mAppContext;

    // Queue from where the thread is getting the jobs
    private NotificationJobQueue mJobQueue;

    /**
     * creates a new Thread which handles the jobs of the given queue
     *
     * @param context  : context whose application context is used
     * @param jobQueue : Queue of jobs
     */
    public UpdateNewVMNotifThread(Context context, NotificationJobQueue jobQueue) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "creating UpdateNewVMNotifThread");
        }
        mAppContext = context.getApplicationContext();
        mJobQueue = jobQueue;
    }

    @Override
    public void run() {
        Log.d(TAG, "starting UpdateNewVMNotifThread");

        // jobFinished must be called for every job taken, including ones with unknown actions.
        // Otherwise the job would stay at the head of the list and be returned again on every
        // call.
        while (true) {
            // get the next job from the queue
            NotificationJob nextJob = mJobQueue.getNextJob();

            // Null means the list was empty when asked.
            if (nextJob == null) {
                // there is no next Job
                // thread should die
                break;
            }

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "executing Job " + nextJob.mJobId);
            }

            // handle the Job Now
            handleNewVMNotificationActions(nextJob);

            // notify the queue that Job is Finished now
            if (!mJobQueue.jobFinished(nextJob)) {
                // If the queue doesn't have any more Jobs to be executed
                // Thread should die
                break;
            }
        }
    }

    /**
     * Handles the Job received
     *
     * @param job : Job to be handled
     */
    private void handleNewVMNotificationActions(NotificationJob job) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in handleNewVMNotificationActions: action = " + job.mAction);
        }
          // Actions not matched here are ignored, and run still reports the job as finished.
          if (NewVmNotificationManager.ACTION_NOTIFY_ALL_UNSEEN.equals(job.mAction)) {
            handleNotifyAllUnseen(job.mIsSoundNeeded);
        } else if (NewVmNotificationManager.ACTION_CLEAR_SINGLE_NOTIFICATION.equals(job.mAction)) {
            handleClearSingleNotification(job.mVmId);
        } else if (NewVmNotificationManager.ACTION_CLEAR_ALL_NOTIFICATIONS.equals(job.mAction)) {
            handleClearAllNotifications();
        }
    }

    /**
     * Clears the notification of a single voicemail
     *
     * @param vvmId : Id of the voicemail
     */
    private void handleClearSingleNotification(int vvmId) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "In clear single Notification");
        }
        // vvmId is an int, so this calls the int overload directly rather than the _uid lookup.
        VvmNewVmNotificationUtils.clearSingleNotificationAndUpdateWear(mAppContext, vvmId);
    }

    /**
     * Clears all voicemail notifications
     */
    private void handleClearAllNotifications() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "In handleClearAllNotifications()");
        }

        //clear all normal notifications
        VvmNotification.clearPhoneNotifications();

        //clear all new vm notifications
        VvmNewVmNotificationUtils.clearAllNewVoicemailNotifications(mAppContext);

        // Clear Wear Notifications
        WearUtils.clearWearNotifications();

    }

    /**
     * Notifies all unseen voicemails
     *
     * @param isSoundNeeded : Whether the notification should alert with sound
     */
    private void handleNotifyAllUnseen(boolean isSoundNeeded) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in handleNotifyAllUnseen()");
        }
        VvmNewVmNotificationUtils.notifyAllNewVoicemails(mAppContext, isSoundNeeded);
    }
}
