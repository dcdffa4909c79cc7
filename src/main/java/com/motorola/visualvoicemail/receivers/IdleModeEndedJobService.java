/*
 * Job that runs when idle mode ends. It requests an inbox sync if sync-on-connectivity is pending,
 * then finishes at once because the work is handed off to SyncVvmService.
 */
package com.motorola.visualvoicemail.receivers;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class IdleModeEndedJobService extends JobService {

    private static final String TAG = "VvmIdleModeEndedJS";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onStartJob()" + jobParameters);
        }

        if (VvmSettings.needToSyncOnDataConnectivityUp(this)) {
            SyncVvmService.requestInboxSynchronization(getApplicationContext());
        }

        // Returning false marks the job as finished once this method returns.
        return false;
    }

    /**
     * Returning false tells the scheduler not to reschedule the job if it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onStopJob(): " + jobParameters);
        }
        return false;
    }
}
