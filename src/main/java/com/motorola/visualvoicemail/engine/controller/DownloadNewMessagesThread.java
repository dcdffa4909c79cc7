/*
 * Runs one background sync with the voicemail server and repeats passes until its SyncJob parent
 * reports that the sync is finished. Each pass checks the account state and the SIM, commits
 * delayed transactions, and then syncs the inbox and the greetings when their out-of-date flags
 * are set. One MailServerConnection is passed from step to step so it can be reused. On a server
 * error, the catch restores the out-of-date flags and, through isRetryNeeded, either reports the
 * error, sleeps and retries inside the thread, or asks the service to start again five minutes
 * later. On exit, the thread wakes any thread waiting on the parent's monitor.
 */
package com.motorola.visualvoicemail.engine.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.visualvoicemail.engine.GreetingSynchronizer;
import com.motorola.visualvoicemail.engine.InboxSynchronizer;
import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;
import com.motorola.visualvoicemail.engine.MemoryManager;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.receivers.RestrictBackgroundDataChangedReceiver;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.Calendar;

class DownloadNewMessagesThread extends Thread {

    /**
     * Supplies the syncFinished and foreground checks. Its monitor is notified when run ends.
     */
    private final SyncJob parent;
    private String TAG = "DownloadNewMsgsThread";
    /**
     * Counts local retries across all error codes for the thread's lifetime. It is never reset
     * between passes.
     */
    private int localRetryCount = 0;
    /**
     * The scheduled attempt number received from the caller. scheduleSync increments it before
     * passing it on.
     */
    private int mAttempt = 0;
    private Context mAppContext;

    public DownloadNewMessagesThread(Context appContext, SyncJob app, int attempt) {
        parent = app;
        mAttempt = attempt;
        mAppContext = appContext.getApplicationContext();

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "DownloadNewMessagesThread(): new NM thread created");
        }
    }

    @Override
    public void run() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "run(): enter");
        }
        Context appContext = mAppContext;
        MailServerConnection connection = null;

        do {
            parent.setOutOfDate(false);
            VvmSettings.VVMState state = VvmSettings.getState(appContext);

            final TelephonyManager telephonyManager = (TelephonyManager) appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // Work runs only in READY, BLOCKED or NEW, with a SIM present and accepted by
            // IsValidSIM. Otherwise the else branch marks any in-progress sync as failed.
            if ((state == VvmSettings.VVMState.READY
                    || state == VvmSettings.VVMState.BLOCKED
                    || state == VvmSettings.VVMState.NEW)
                    && telephonyManager.hasIccCard()
                    && VvmSettings.IsValidSIM(appContext)) {

                boolean inboxSyncCompleted = false;
                boolean pendingTransactionsDownloaded = false;
                // Cleared because an attempt is now under way. handleNetworkSyncFailure sets it
                // again on connectivity failures.
                VvmSettings.setNeedToSyncOnDataConnectivityUp(appContext, false);

                try {

                    MailServerTransactions mailServerTransactions = MailServerTransactions
                            .getInstance();

                    // The connection is null on the first pass and after a local-retry logout.
                    // Whatever is returned is carried into the later sync steps.
                    connection = mailServerTransactions.commitDelayedTransactions(appContext,
                            connection);

                    // These two flags record how far the pass got, so that the catch blocks know
                    // which out-of-date flag to restore.
                    pendingTransactionsDownloaded = true;

                    // The inbox is synced only in READY or BLOCKED, so NEW skips straight to
                    // greetings. The flag is cleared before syncing, which is why a failure must
                    // set it back.
                    if ((VvmSettings.isInboxOutofDate(appContext))
                            && (state == VvmSettings.VVMState.READY
                            || state == VvmSettings.VVMState.BLOCKED)) {
                        VvmSettings.setInboxOutofDate(appContext, false);

                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "calling Inboxsynchronizer.sync()");
                        }
                        connection = InboxSynchronizer.sync(appContext, connection);

                        SyncVvmService.setInboxSyncStatus(0);
                        VvmNotification.notifySuccess(8);
                    }

                    // Also set when the inbox sync was skipped. It only means that nothing failed
                    // up to this point.
                    inboxSyncCompleted = true;

                    VvmSettings.setLastUpdatedTime(appContext, System.currentTimeMillis());

                    if ((VvmSettings.isGreetingsOutofDate(appContext))
                            && (state == VvmSettings.VVMState.READY
                            || state == VvmSettings.VVMState.NEW
                            || state == VvmSettings.VVMState.BLOCKED)) {

                        VvmSettings.setGreetingsOutofDate(appContext, false);
                        connection = GreetingSynchronizer.sync(appContext, connection);

                        SyncVvmService.setGreetingSyncStatus(0);
                        SyncVvmService.setGreetingSyncErrorCode(1);
                        VvmNotification.notifySuccess(9);
                    }
                } catch (MailServerException e) {

                    Log.e(TAG, "run(): exception caught = " + e.getMessage() + ", code: "
                            + e.getError());

                    // map low-level errors to a network error code
                    if (e.getError() < 9000 && e.getError() != VvmConstants.ERROR_NO_NOTIFY
                            && (e.getError() != -1 || !VVMUtils.isMobileDataAvailable(appContext))) {
                        // For example, error 500 becomes 9004 without mobile data and 9999 with
                        // it. Codes of 9000 and above are kept, and so are 1010 and, with mobile
                        // data, -1, which are handled below.
                        if (!VVMUtils.isMobileDataAvailable(appContext)) {
                            e.setError(VvmConstants.ERROR_CONNECTION_ISSUE_VMS);
                        } else {
                            e.setError(VvmConstants.VMS_APP_SYSTEM_ERROR);
                        }
                    }
                    // The inbox flag was cleared before a sync that did not finish, so it is
                    // restored for the next attempt.
                    if (pendingTransactionsDownloaded && !inboxSyncCompleted) {
                        VvmSettings.setInboxOutofDate(appContext, true);
                    }

                    // isRetryNeeded returns -1, 1 or 2, with the meanings listed above it.
                    int retryStrategy = isRetryNeeded(e.getError());
                    if(retryStrategy == -1) {
                        if(VVMUtils.isVMSLocalError(e.getError())) {
                            if (VvmSettings.DEBUG) {
                                Log.d(TAG, "sync failed due to VMS connectivity issues");
                            }
                            handleNetworkSyncFailure(appContext);
                        }
                        if (e.getError() != VvmConstants.ERROR_NO_NOTIFY) {
                            notifyErrorToUI(e.getError());
                        } else {
                            if (VvmSettings.DEBUG) {
                                Log.v(TAG, "first password failure");
                            }
                            // ERROR_NO_NOTIFY shows nothing to the user. If the inbox step had
                            // passed, greetings are marked out of date so a later sync repeats
                            // them.
                            if (pendingTransactionsDownloaded && inboxSyncCompleted) {
                                VvmSettings.setGreetingsOutofDate(appContext, true);
                            }
                        }
                    } else if(retryStrategy == 1) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "sync failed due to VMS connectivity issues");
                        }
                        handleNetworkSyncFailure(appContext);

                        // For example, the third consecutive DNS-lookup failure raises
                        // localRetryCount to 3, which exceeds the limit of 2, so the error is
                        // reported instead of retried.
                        if(!hasExhaustedLocalRetries(e.getError())) {
                            if (pendingTransactionsDownloaded && inboxSyncCompleted) {
                                VvmSettings.setGreetingsOutofDate(appContext, true);
                            }

                            // delay in seconds before the local retry
                            int delay = 10;
                            // Connection issues wait 2 seconds before retrying. Other local-retry
                            // errors wait 10 seconds.
                            if(e.getError() == VvmConstants.ERROR_CONNECTION_ISSUE_VMS){
                               delay = 2;
                            }

                            // Logging out and clearing the connection makes the next pass open a
                            // fresh one.
                            if (connection != null) {
                                connection.logout();
                                connection = null;
                            }
                            try {
                                Thread.sleep(delay * 1000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                            // continue goes to while(true), so the loop restarts without asking
                            // parent.syncFinished.
                            continue;
                        } else {
                            notifyErrorToUI(e.getError());
                        }
                    } else {

                        // Once mAttempt exceeds 3, the error is shown. Otherwise, another service
                        // start is scheduled.
                        if (hasExhaustedScheduledRetries() == true) {
                            notifyErrorToUI(e.getError());
                        } else {
                            // retry later through a scheduled sync request
                            if (pendingTransactionsDownloaded && inboxSyncCompleted) {
                                VvmSettings.setGreetingsOutofDate(appContext, true);
                            }
                            scheduleSync();
                        }
                    }
                } catch (SQLiteFullException | MemoryManager.FileSystemWriteException e) {
                    Log.e(TAG, "run(): exception caught = " + e.getMessage());
                    if (pendingTransactionsDownloaded && !inboxSyncCompleted) {
                        VvmSettings.setInboxOutofDate(appContext, true);
                    } else if (pendingTransactionsDownloaded) {
                        VvmSettings.setGreetingsOutofDate(appContext, true);
                    }
                }

                // The loop ends only when the parent reports the sync finished. Otherwise, another
                // pass runs with the same connection.
                if (parent.syncFinished()) {
                    SyncVvmService.sForeGroundSync = false;
                    if (connection != null) {
                        connection.logout();
                    }
                    break;
                }
            } else {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Not in ready state");
                }
                // Outside the usable states, each sync whose status is 2 is set to 1 and reported
                // with error code 0.
                if (SyncVvmService.getInboxSyncStatus() == 2) {
                    SyncVvmService.setInboxSyncStatus(1);
                    VvmNotification.notifyError(8, 0);
                }

                if (SyncVvmService.getGreetingSyncStatus() == 2) {
                    SyncVvmService.setGreetingSyncStatus(1);
                    SyncVvmService.setGreetingSyncErrorCode(0);
                    VvmNotification.notifyError(9, 0);
                }

                if (parent.syncFinished()) {
                    if (connection != null) {
                        connection.logout();
                    }
                    break;
                }
            }
        } while (true);

        // Clears the SMS-trigger flag on every exit path, including when notifyErrorToUI has
        // already cleared it.
        if (VvmSettings.getIsSyncSMS(appContext)) {
            VvmSettings.setIsSyncSMS(appContext, false);
        }

        // notifyAll requires holding the parent's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (parent) {
            parent.notifyAll();
        }
    }

    /**
     * The counter increments before the check, so DNS-lookup, no-response and -1 errors allow
     * counts 1 and 2, while other codes allow up to 11. Because the count is shared, after five
     * connection-issue retries, a first DNS failure reaches 6 and is already exhausted.
     */
    private boolean hasExhaustedLocalRetries(int errorCode){
        boolean hasExhausted = true;
        localRetryCount++;

        if(errorCode == VvmConstants.ERROR_DNS_LOOKUP_VMS) {
            if(localRetryCount <= 2) {
                hasExhausted = false;
            }
        } else if(errorCode == VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS) {
            if(localRetryCount <= 2) {
                hasExhausted = false;
            }
        } else if(errorCode == -1) {
            if(localRetryCount <= 2) {
                hasExhausted = false;
            }
        } else {
            if(localRetryCount <= 11) {
                hasExhausted = false;
            }
        }

        return hasExhausted;
    }

    private boolean hasExhaustedScheduledRetries() {
        // For example, a thread created with attempt 3 still schedules a retry carrying attempt 4.
        // A thread with attempt 4 reports the error.
        if (mAttempt > 3) {
            return true;
        } else {
            return false;
        }
    }

    private void scheduleSync() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "scheduleSync().. after 5 mins");
        }

        Context appContext = mAppContext;

        Intent syncIntent = new Intent(appContext, SyncVvmService.class);
        syncIntent.setAction("com.motorola.visualvoicemail.SYNC");
        syncIntent.putExtra("ACTION_TYPE", 1);
        // The pre-increment sends the next attempt number and also updates this thread's own
        // count.
        syncIntent.putExtra("attempt", ++mAttempt);

        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent for the same
        // service intent, so only one scheduled sync is pending.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pendingSyncIntent = PendingIntent.getService(appContext,
                0, syncIntent, flags);

        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        long when = Calendar.getInstance().getTimeInMillis();
        // 300000 ms is five minutes after the current wall-clock time.
        when += 300000L;

        // An RTC alarm does not wake the device. If the device is asleep at that time, the alarm
        // fires once the device wakes.
        am.set(AlarmManager.RTC, when, pendingSyncIntent);
    }

    private void notifyErrorToUI(int error) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "notify Error to UI: " + error);
        }


        // Each sync whose status is 2 is moved to 1 and given this error. A sync that is in any
        // other state is left unchanged.
        if (SyncVvmService.getInboxSyncStatus() == 2) {
            SyncVvmService.setInboxSyncStatus(1);
            VvmNotification.notifyError(8, error);
        }

        if (SyncVvmService.getGreetingSyncStatus() == 2) {
            SyncVvmService.setGreetingSyncStatus(1);
            SyncVvmService.setGreetingSyncErrorCode(error);
            VvmNotification.notifyError(9, error);
        }

        Context context = VvmApplication.getInstance();

        // A sync started by an SMS still announces new voicemails before its flag is cleared.
        if (VvmSettings.getIsSyncSMS(context)) {
            VvmNotification.notifyNewVoiceMails();
            VvmSettings.setIsSyncSMS(context, false);
        }

        // The general error notification is always sent, whatever the sync statuses were.
        VvmNotification.notifyError(error);
        SyncVvmService.sForeGroundSync = false;
    }

    // -1 = No retry
    // 1 = locally retry
    // 2 = scheduled retry
    private int isRetryNeeded(int errorCode) {
        int retry = -1;

        Context appContext = mAppContext;
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without mobile data, or with background data restricted while the job is not in the
        // foreground, the result is -1 for every error code.
        if(VVMUtils.isMobileDataAvailable(appContext) == false
                || (connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                && parent.isJobRunningAsForeground() == false)) {
            // no usable data connectivity, simply fail
            return retry;
        }

        switch(errorCode) {
            case -1:
            case VvmConstants.ERROR_DNS_LOOKUP_VMS:
            case VvmConstants.ERROR_CONNECTION_ISSUE_VMS:
            case VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS:
                retry = 1;
                break;
            case VvmConstants.VMS_GETQUOTA_ERROR:
            case VvmConstants.VMS_APP_SYSTEM_ERROR:
                // Foreground requests get no scheduled retry: retry stays -1, so the error is
                // reported at once.
                if(!SyncVvmService.isForegroundRequest()) {
                    retry = 2;
                }
                break;
        }
        return retry;
    }

    /*
    * Handle data/network connectivity up and retry requirements
    *
    * */
    private void handleNetworkSyncFailure(Context context) {
        // Sets the flag so that a later connectivity event triggers a sync. The switch then
        // chooses which event to wait for: the end of idle mode, a change in the background-data
        // setting, or the network becoming available. Standby mode gets no extra trigger.
        VvmSettings.setNeedToSyncOnDataConnectivityUp(context, true);
        VVMUtils.NetworkFailureType failureType = VVMUtils.getNetworkFailureType(context);
        switch (failureType) {
            case DEVICE_IDLE_MODE:
                VVMUtils.scheduleDeviceIdleModeEndJob(context.getApplicationContext());
                break;
            case APP_BACKGROUND_DATA_RESTRICTED:
                RestrictBackgroundDataChangedReceiver.registerReceiver(context);
                break;
            case APP_STANDBY_MODE:
                break;
            default:
                VVMUtils.registerForNetwork(context);
                break;
        }
    }
}
