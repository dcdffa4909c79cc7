/*
 * Runs a mailbox download as a JobScheduler job. startSyncJobImmediately schedules a job with a
 * new id and the attempt count. onStartJob keeps that job's parameters, starts a
 * DownloadNewMessagesThread if none is running, and returns true so the job stays open. The thread
 * reports back through syncFinished, which ends the job only when the state is no longer marked
 * out of date.
 */
package com.motorola.visualvoicemail.engine.controller;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.Log;

import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class SyncJobService extends JobService implements SyncJob {

    private static final String TAG = SyncJobService.class.getSimpleName();

    private DownloadNewMessagesThread mDownloadThread;
    private JobParameters mParams = null;
    private boolean mOutOfDate = false;
    private int mAttempt = 0;

    @Override
    public synchronized boolean onStartJob(JobParameters params) {
        mAttempt = params.getExtras().getInt("attempt", 0);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onStartJob(): Job ID = " + params.getJobId() + ", attempt = " + mAttempt);
        }
        // A different job arriving while one is still held is finished at once without
        // rescheduling, so the superseded job is not left open.
        if (mParams != null && params.getJobId() != mParams.getJobId()) {
            jobFinished(mParams, false);
        }
        mParams = params;
        startSync();

        return true; // Job is not done yet
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onStopJob(): " + params);
        }

        // false tells JobScheduler not to reschedule the job when the system stops it early.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onDestroy()");
        }
    }

    private void startSync() {
        startNormalSync();
    }

    private void startNormalSync() {
        // Flagging out of date before the null check means a request arriving while a thread runs
        // makes syncFinished keep the job open.
        setOutOfDate(true);
        if (mDownloadThread == null) {
            mDownloadThread = new DownloadNewMessagesThread(getApplicationContext(), this, mAttempt);
            mDownloadThread.start();
        }
    }

    @Override
    public void setOutOfDate(boolean val) {
        mOutOfDate = val;
    }

    @Override
    public boolean isJobRunningAsForeground() {
        return false;
    }

    /**
     * Synchronized with onStartJob because the download thread calls it. While mOutOfDate is true
     * it returns false and changes nothing; otherwise it finishes the current job and drops the
     * thread so the next startNormalSync creates one.
     */
    @Override
    public synchronized boolean syncFinished() {
        boolean result = false;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in syncFinished(): OutOfDate = " + mOutOfDate);
        }
        if (!mOutOfDate) {
            jobFinished(mParams, false); // parameters say whether to reschedule or not
            mDownloadThread = null;
            result = true;
        }
        return result;
    }

    public static int startSyncJobImmediately(Context context, int attempt) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in startSyncJobImmediately(), attempt = " + attempt);
        }
        PersistableBundle pb = new PersistableBundle();
        pb.putInt("attempt", attempt);
        JobScheduler js =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each job gets a new id from the application, so pending jobs are not replaced; an
        // override deadline of 0 lets it run without waiting on constraints. Returns
        // RESULT_SUCCESS or RESULT_FAILURE.
        JobInfo ji = new JobInfo.Builder(VvmApplication.getInstance().getNextJobId(),
                new ComponentName(context, SyncJobService.class))
                .setOverrideDeadline(0)
                .setExtras(pb)
                .build();
        int result = js.schedule(ji);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Job scheduled result = " + result);
        }
        return result;
    }
}
