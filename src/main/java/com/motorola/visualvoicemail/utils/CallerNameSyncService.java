/*
 * A service that keeps the caller names stored on voicemails in step with the caller-name
 * provider. onCreate starts a CallerNameSyncThread and registers a content observer on the
 * provider's lookup URI. Each change restarts the service with the sync extra, and onStartCommand
 * passes sync requests on to the thread. The first start after creation always asks for a sync.
 * The static helpers start or stop the service only when EcidContact reports the provider
 * available.
 */
package com.motorola.visualvoicemail.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

/**
 * This service runs to update the contacts name-number mappings from Caller
 * Name database.
 */

public class CallerNameSyncService extends Service {

    private static final String TAG = "VvmCallerNameService";
    private static final String SYNC = "sync";
    private static final String PROVIDER_URI = "content://com.cequint.ecid/lookup";
    private static final String ALL_VOICEMAILS = "all_voicemails";
    /**
     * One thread per service instance; it is started in onCreate and stopped in onDestroy.
     */
    private CallerNameSyncThread syncThr = new CallerNameSyncThread(this);

    /**
     * With a null handler, onChange is called on whatever thread delivers the notification. doSync
     * turns it into a startService call, so the request reaches the thread through onStartCommand.
     */
    private ContentObserver mCnameObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in onChange () of Caller Name Observer");
            }

            doSync();
        }
    };

    private boolean isFirstStart = true;

    private void doSync() {
        Context c = getApplicationContext();
        Intent i = new Intent(c, CallerNameSyncService.class);
        i.putExtra(SYNC, true);
        c.startService(i);
    }

    @Override
    public void onCreate() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onCreate()");
        }

        syncThr.start();
        // notifyForDescendants is true, so changes to any URI under the lookup path also trigger a
        // sync.
        getContentResolver().registerContentObserver(
                Uri.parse(PROVIDER_URI), true, mCnameObserver);
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Content observer registered");
        }
        isFirstStart = true;
    }

    @Override
    public void onDestroy() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "In onDestroy()");
        }

        getContentResolver().unregisterContentObserver(mCnameObserver);
        syncThr.stopSyncThread();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onStartCommand");
        }

        boolean syncRequired = false;
        boolean allVoicemails = false;

        // The first command after onCreate syncs even if the intent carries no sync extra or is
        // null.
        if (isFirstStart) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "First time invocation");
            }

            isFirstStart = false;
            syncRequired = true;
        }
        if (i != null && i.getBooleanExtra(SYNC, false)) {
            syncRequired = true;
        }

        // Intents from the observer never set this extra, so observer-driven syncs cover the Inbox
        // only.
        if (i != null) {
            allVoicemails = i.getBooleanExtra(ALL_VOICEMAILS, false);
        }
        if (allVoicemails) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "Sync all voice mails");
            }
        }

        if (syncRequired) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "Sync required with db");
            }

            syncThr.requestSynchronzation(allVoicemails);
        }
        // Not sticky, so if the process is killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing when the caller-name provider is unavailable.
     */
    public static void startThisService(Context c, boolean all) {
        if (EcidContact.isECIDAvailable(c)) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "Starting caller name service");
            }
            Intent i = new Intent(c, CallerNameSyncService.class);
            i.putExtra(ALL_VOICEMAILS, all);
            c.startService(i);
        }
    }

    /**
     * Returns false when the provider is unavailable or when stopService reports no running
     * service.
     */
    public static boolean stopThisService(Context c) {
        boolean flag = false;
        if (EcidContact.isECIDAvailable(c)) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "Stopping the service");
            }
            Intent i = new Intent(c, CallerNameSyncService.class);
            flag = c.stopService(i);
        }
        return flag;
    }
}
