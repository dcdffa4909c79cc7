/*
 * Starts voicemail synchronization either as a foreground service or by handing it to
 * SyncJobService, and keeps process-wide sync status. doSync chooses the path: when the app is in
 * the foreground and data saver restricts background data, it starts this service in the
 * foreground with NEED_TO_BE_FOREGROUND; otherwise it schedules a job. onStartCommand dispatches
 * on ACTION_TYPE, and a sync runs a DownloadNewMessagesThread here only after startForeground,
 * otherwise it is forwarded to the job service. scheduleAction keeps one RTC alarm that restarts
 * the service with a given action.
 */
package com.motorola.visualvoicemail.engine.controller;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.SMSSender;
import com.motorola.visualvoicemail.notif.VvmNotificationChannelManager;
import com.motorola.visualvoicemail.ui.NotificationHandlerActivity;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.Calendar;

public class SyncVvmService extends Service implements SyncJob {

    private static final String TAG = "SyncVvmService";

    public static final String ACTION_SYNC = "com.motorola.visualvoicemail.SYNC";

    public static final int ACTION_NORMAL_SYNC = 0;
    public static final int ACTION_SCHEDULED_SYNC = 1;
    public static final int ACTION_RESEND_ACTIVATION_SMS = 2;
    public static final int ACTION_RESEND_DEACTIVATION_SMS = 3;
    public static final int ACTION_CANCEL_ACTION = -1;

    /**
     * Set by requestGreetingsSynchronization and requestRefresh and read through
     * isForegroundRequest.
     */
    public static boolean sForeGroundSync = false;

    private DownloadNewMessagesThread nmThr = null;

    public static final String ATTEMPT = "attempt";

    public static final String ACTION_TYPE = "ACTION_TYPE";
    private static final String NEED_TO_BE_FOREGROUND = "needToBeForeground";
    
    private static PendingIntent scheduledSyncIntent;

    public static final long TIMEOUT_1MIN = 60 * 1000;
    public static final int RETRY_NO = -1;
    public static final int RETRY_LOCAL = 1;
    public static final int RETRY_SCHEDULE = 2;
    /**
     * syncFinished stops the service only when this is false; startNormalSync sets it true before
     * starting or reusing a thread.
     */
    public boolean outOfDate = true;
    int mFailedAttempt = 0;

    /**
     * Status values limited to 0..2 by their setters; the request methods set 2 directly.
     */
    private static int sInboxSyncStatus = 0;
    private static int sGreetingSyncStatus = 0;
    private static int sGreetingSyncErrorCode = 1;
    boolean mIsScheduledSync = false;

    /**
     * Start id of the latest command; stopSelfResult with it stops the service only if no newer
     * start has arrived.
     */
    int lastStartID;

    private boolean mIsRunningAsForegroundService = false;

    @Override
    public void onCreate() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onCreate(): invoked");
        }
    }

    @Override
    public void onDestroy() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onDestroy(): invoked");
        }
        // stopForeground(true) also removes the ongoing notification shown by startForeground.
        stopForeground(true);
        mIsRunningAsForegroundService = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onStartCommand():: called");
        }

        int actionType;

        // After CRASH we may receive NULL intent. Dont do anything for those cases
        if (intent == null) {
            Log.w(TAG,
                    "onStartCommand()  called with null intent maybe after a crash.Do nothing");
        } else {
            // Must come before the dispatch: startNormalSync runs the sync in-process only when
            // mIsRunningAsForegroundService is set, and a service started with
            // startForegroundService has to call startForeground promptly.
            if (intent.getBooleanExtra(NEED_TO_BE_FOREGROUND, false)) {
                startForeground();
            }
            // A missing ACTION_TYPE reads as 0, ACTION_NORMAL_SYNC, which is how doSync's intent
            // starts a normal sync.
            actionType = intent.getIntExtra(ACTION_TYPE, 0);
            switch (actionType) {
                case ACTION_NORMAL_SYNC:
                    mIsScheduledSync = false;
                    startNormalSync(intent, startId);
                    break;

                case ACTION_SCHEDULED_SYNC:
                    mIsScheduledSync = true;
                    // Defaults to 0 and is passed on to the download thread or the sync job.
                    mFailedAttempt = intent.getIntExtra(ATTEMPT,0);
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "received new scheduled sync request, attempt: " + mFailedAttempt);
                    }
                    startNormalSync(intent, startId);
                    break;

                case ACTION_RESEND_ACTIVATION_SMS:
                    SMSSender.getInstance().checkActivated(getApplicationContext());
                    stopIfIdle(startId);
                    break;

                case ACTION_RESEND_DEACTIVATION_SMS:
                    SMSSender.getInstance().checkDeactivated(getApplicationContext());
                    stopIfIdle(startId);
                    break;
            }
        }
        return Service.START_REDELIVER_INTENT;

    }

    /**
     * Stops for this start id only when no download thread is running; otherwise syncFinished
     * stops the service later with lastStartID.
     */
    private synchronized void stopIfIdle(int startId) {
        lastStartID = startId;
        if (nmThr == null) {
            stopSelf(startId);
        }
    }

    private synchronized void startNormalSync(Intent intent, int startId) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "startNormalSync(): invoked");
        }

        lastStartID = startId;
        // Without foreground status the work moves to SyncJobService with the same attempt count
        // and this service stops.
        if (mIsRunningAsForegroundService) {
            setOutOfDate(true);
            if (nmThr == null) {
                nmThr = new DownloadNewMessagesThread(getApplicationContext(), this, mFailedAttempt);
                nmThr.start();
            }
        } else {
            SyncJobService.startSyncJobImmediately(getApplicationContext(),mFailedAttempt);
            stopSelf();
        }

    }

    @Override
    public void setOutOfDate(boolean val) {
        outOfDate = val;
    }

    @Override
    public synchronized boolean syncFinished() {
        boolean result = false;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in syncFinished(): OutOfDate = " + outOfDate);
        }
        if (!outOfDate) {
            stopSelfResult(lastStartID);
            nmThr = null;
            result = true;
        }
        return result;
    }

    public static void requestGreetingsSynchronization(Context context) {

        if (VvmSettings.DEBUG)
            Log.v(TAG, "requestGreetingsSynchronization()..");

        // Marks the request as foreground and sets greeting status 2 with error code 1 before
        // flagging greetings out of date and starting a sync.
        sForeGroundSync = true;
        sGreetingSyncStatus = 2;
        sGreetingSyncErrorCode = 1;
        VvmNotification.notifySuccess(9);

        VvmSettings.setGreetingsOutofDate(context, true);
        SyncVvmService.requestSynchronization(context);
    }

    public static void requestInboxSynchronization(Context context) {

        if (VvmSettings.DEBUG)
            Log.v(TAG, "requestInboxSynchronization()..");

        VvmSettings.setInboxOutofDate(context, true);
        SyncVvmService.requestSynchronization(context);
    }

    public static void requestRefresh(Context context) {
        if (VvmSettings.DEBUG)
            Log.v(TAG, "requestRefresh()...");

        sForeGroundSync = true;
        sInboxSyncStatus = 2;
        VvmNotification.notifySuccess(8);
        // A refresh does not call doSync; it sends a new activation request through SMSSender.
        SMSSender.getInstance().newActivateRequest(context);
    }

    public static void requestSynchronization(Context context) {
        doSync(context);
    }

    private static void doSync(Context context) {

        Intent intent = new Intent(context, SyncVvmService.class);
        intent.setAction(ACTION_SYNC);
        // FLAG_NO_CREATE returns only an existing PendingIntent equal to this intent, so nothing
        // is created just to be cancelled.
        cancelScheduledSync(intent, context);

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every case other than a visible app under data saver schedules a job with attempt 0.
        if (NotificationHandlerActivity.isAppForeground() &&
                cm.getRestrictBackgroundStatus() ==
                        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            intent.putExtra(NEED_TO_BE_FOREGROUND, true);
            context.startForegroundService(intent);
        } else {
            SyncJobService.startSyncJobImmediately(context, 0);
        }
    }

    private static void cancelScheduledSync(Intent intent, Context context) {
        PendingIntent pintent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pintent != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pintent);
            pintent.cancel();
        }
    }

    public static boolean isForegroundRequest() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "isForegroundRequest(): " + sForeGroundSync);
        }
        return sForeGroundSync;
    }

    /**
     * Sets an RTC alarm delay ms from now that restarts the service with ACTION_TYPE type,
     * replacing the pending one. ACTION_CANCEL_ACTION only cancels, and resets SMSSender attempts
     * if one was pending. Example: a delay of TIMEOUT_1MIN fires 60000 ms after now.
     */
    public static void scheduleAction(Context context, long delay, int type) {

        long when = 0;

        // The class lock guards scheduledSyncIntent; the old PendingIntent is cancelled first so
        // getService with flags 0 builds one carrying the new ACTION_TYPE instead of returning the
        // old one.
        synchronized (SyncVvmService.class) {

            if (scheduledSyncIntent != null) {

                scheduledSyncIntent.cancel();

                if (type == ACTION_CANCEL_ACTION) {
                    SMSSender.getInstance().resetAttempts();
                }
            }

            if (type != ACTION_CANCEL_ACTION) {

                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Scheduling sync");

                Intent intent = new Intent(context, SyncVvmService.class);
                intent.putExtra(ACTION_TYPE, type);
                intent.setAction("android.intent.action.SYNC");
                scheduledSyncIntent = PendingIntent.getService(context, 0, intent, 0);
            }
        }

        if (type != ACTION_CANCEL_ACTION) {

            AlarmManager am =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            when = Calendar.getInstance().getTimeInMillis() + delay;

            am.set(AlarmManager.RTC, when, scheduledSyncIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean setInboxSyncStatus(int val) {
        boolean result = false;

        // Out-of-range values such as 3 or -1 return false and leave the status unchanged.
        if (val >= 0 && val <= 2) {
            sInboxSyncStatus = val;
            result = true;
        }
        return result;
    }

    public static int getInboxSyncStatus() {
        return sInboxSyncStatus;
    }

    public static boolean setGreetingSyncStatus(int val) {
        boolean result = false;
        if (val >= 0 && val <= 2) {
            sGreetingSyncStatus = val;
            result = true;
        }
        return result;
    }

    public static int getGreetingSyncStatus() {
        return sGreetingSyncStatus;
    }

    public static void setGreetingSyncErrorCode(int val) {
        sGreetingSyncErrorCode = val;
    }

    public static int getGreetingSyncErrorCode() {
        return sGreetingSyncErrorCode;
    }

    @Override
    public boolean isJobRunningAsForeground() {
        return mIsRunningAsForegroundService;
    }

    private void startForeground() {
        Notification foregroundNotif =
                new Notification.Builder(this,
                        VvmNotificationChannelManager.getsInstance
                                (this).getSecondaryNotificationChannelId())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.notif_updating_with_server))
                        .setSmallIcon(R.drawable.stat_notify_voicemail)
                        .setOngoing(true)
                        .build();

        // Uses notification id 1001 and sets the flag read by startNormalSync and
        // isJobRunningAsForeground.
        startForeground(1001, foregroundNotif);
        mIsRunningAsForegroundService = true;

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "showing foreground notification");
        }
    }
}
