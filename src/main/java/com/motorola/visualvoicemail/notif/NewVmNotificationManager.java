/*
 * Turns three public notification requests into NotificationJob records and runs them one at a
 * time, in the order queued, on a single background UpdateNewVMNotifThread. A job stays at the
 * head of the inner list while it runs: the thread peeks it with getNextJob, handles it, then
 * calls jobFinished to remove it and learn whether more remain. When the list empties, the thread
 * reference is cleared under the same lock, so the next added job starts a fresh thread. All
 * changes to the list and to the thread reference synchronize on the queue object.
 */
package com.motorola.visualvoicemail.notif;

import android.content.Context;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.ArrayList;

public final class NewVmNotificationManager {
    private static final String TAG = NewVmNotificationManager.class.getSimpleName();
    /**
     * These action strings are compared by the worker thread to pick a handler, so a job whose
     * action matches none of them is dropped without effect.
     */
    static final String ACTION_NOTIFY_ALL_UNSEEN = "com.motorola.visualvoicemail.action.NOTIFY_ALL_UNSEEN";
    static final String ACTION_CLEAR_SINGLE_NOTIFICATION = "com.motorola.visualvoicemail.action.CLEAR_SINGLE_NOTIFICATION";
    static final String ACTION_CLEAR_ALL_NOTIFICATIONS = "com.motorola.visualvoicemail.action.CLEAR_ALL_NOTIFICATIONS";
    /**
     * Incremented only inside the queue lock, giving each job a rising id that is used in log
     * output.
     */
    private static int sJobId = 0;
    private Context mAppContext;
    /**
     * Non-null only while a worker thread has jobs to process; it is read and written only inside
     * the queue's synchronized blocks.
     */
    private UpdateNewVMNotifThread mNewVMNotifThread;
    private NotificationJobQueueImpl mJobQueue;

    /**
     * Jobs are appended at the tail and removed only after they finish, so index 0 is always the
     * running or next job and the order is first in, first out.
     */
    class NotificationJobQueueImpl implements NotificationJobQueue {

        private ArrayList<NotificationJob> mJobList;

        NotificationJobQueueImpl() {
            mJobList = new ArrayList<>();
        }

        /**
         * NotificationThread is calling this method
         *
         * @return : returns the next job
         */
        @Override
        public NotificationJob getNextJob() {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in getNextJob()");
            }

            NotificationJob nextJob = null;

            // Holds the queue lock just long enough to read the head, so callers adding jobs are
            // not blocked while the thread runs a job.
            synchronized (this) {
                // get the next Job from the job list
                if (mJobList.size() > 0) {
                    // Peeks without removing; the job stays listed until jobFinished, which keeps
                    // addJobAndStartThread from starting a second thread while this one works.
                    nextJob = mJobList.get(0);
                }
            }

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in getNextJob: Job = " + nextJob);
            }
            return nextJob;
        }

        /**
         * NotificationThread is calling this method
         *
         * @param finishedJob : Job that just got finished
         * @return : Whether there are pending Jobs
         */
        @Override
        public boolean jobFinished(NotificationJob finishedJob) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in jobFinished(): job = " + finishedJob.toString());
            }

            boolean jobsPending = false;

            // The size check and clearing the thread reference share one lock with
            // addJobAndStartThread, so a job added just before this call is seen as pending, and
            // one added after it starts a new thread.
            synchronized (this) {
                // remove this job from the list
                mJobList.remove(finishedJob);

                // Are there any jobs pending now?
                if (mJobList.size() > 0) {
                    // True tells the thread to loop; false makes it exit, matching the reference
                    // just cleared.
                    jobsPending = true;
                } else {
                    // Thread will be dead after this.
                    mNewVMNotifThread = null;
                }
            }

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "jobFinished: jobsPending = " + jobsPending);
            }

            return jobsPending;
        }

        public void addJobAndStartThread(NotificationJob job) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in addJobAndStartThread: job = " + job.toString());
            }

            // The job is added before the thread is started, so the new thread's first getNextJob
            // always finds at least one job.
            synchronized (this) {
                // Add a new Job
                job.mJobId = ++sJobId;
                mJobList.add(job);

                // do we need to start the Thread.
                if (mNewVMNotifThread == null) {
                    // Given the same queue object it will call back into, through the
                    // NotificationJobQueue interface.
                    mNewVMNotifThread = new UpdateNewVMNotifThread(mAppContext, mJobQueue);
                    mNewVMNotifThread.start();
                }

                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Job Q size = " + mJobList.size());
                }
            }
        }
    }

    private static Object sLock = new Object();
    /**
     * Volatile so the unlocked null check in getsInstance sees a fully built instance.
     */
    private static volatile NewVmNotificationManager sInstance = null;

    public static NewVmNotificationManager getsInstance(Context context) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in getInstacne: sInstance = " + sInstance);
        }
        // Double-checked: the unlocked check skips locking once the instance exists, and the
        // second check inside the lock stops two racing callers from each creating one.
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new NewVmNotificationManager(context);
                }
            }
        }
        return sInstance;
    }

    private NewVmNotificationManager(Context context) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "creating NewVmNotificationManager");
        }
        this.mNewVMNotifThread = null;
        this.mJobQueue = new NotificationJobQueueImpl();
        // Only the application context is kept, since this singleton outlives any caller's
        // context.
        this.mAppContext = context.getApplicationContext();
    }

    /**
     * Notify user for all unseen voicemails
     *
     * @param isSoundNeeded : true if the notification should alert with sound
     */
    public void notifyAllUnseenVm(boolean isSoundNeeded) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in notifyAllUnseenVm()");
        }

        NotificationJob job = new NotificationJob();
        job.mAction = ACTION_NOTIFY_ALL_UNSEEN;
        // No single voicemail applies to this action, so the id is set to -1 and the handler
        // ignores it.
        job.mVmId = -1;
        job.mIsSoundNeeded = isSoundNeeded;
        mJobQueue.addJobAndStartThread(job);
    }

    /**
     * clear the notification for single Voice Mail
     *
     * @param vmId : VVmId for which notification needs to be cleared
     */
    public void clearSingleNotification(int vmId) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in clearSingleNotification: vmId = " + vmId);
        }

        NotificationJob job = new NotificationJob();
        job.mAction = ACTION_CLEAR_SINGLE_NOTIFICATION;
        job.mVmId = vmId;
        job.mIsSoundNeeded = false;
        mJobQueue.addJobAndStartThread(job);
    }

    /**
     * clear the notification for all Voice Mails
     */
    public void clearAllNotifications() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in clearAllNotifications()");
        }

        NotificationJob job = new NotificationJob();
        job.mAction = ACTION_CLEAR_ALL_NOTIFICATIONS;
        job.mVmId = -1;
        job.mIsSoundNeeded = false;
        mJobQueue.addJobAndStartThread(job);
    }
}
