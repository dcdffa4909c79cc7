/*
 * Runs a background sync thread and asks it to sync again whenever contacts change. onCreate
 * starts the thread and registers one observer on two contact URIs. On a change, the observer
 * sends the service a start intent with the "sync" extra, and onStartCommand turns that into a
 * sync request. The first command after creation always requests a sync, whatever its extras.
 * onDestroy removes the observer and stops the thread.
 */
package com.motorola.visualvoicemail.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.IBinder;
import android.util.Log;

public class PhonebookSyncService extends Service {
    private static final String TAG = "VvmPhonebookSyncService";
    private static final String SYNC = "sync";

    private SyncThread syncThr = new SyncThread(this);
    /**
     * With no Handler given, changes are sent back through startService, so sync requests are
     * always made from onStartCommand on the service's main thread.
     */
    private ContentObserver phbObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            if (VvmSettings.DEBUG) Log.d(TAG, "in onCahnge () of phbObserver");
            doSync();
        }
    };
    private boolean isFirstStart =true;

    private void doSync() {
        Context c = getApplicationContext();
        Intent i = new Intent(c, PhonebookSyncService.class);
        i.putExtra(SYNC, true);
        c.startService(i);
    }

    @Override
    public void onCreate() {
        if (VvmSettings.DEBUG) Log.d(TAG, "in onCreate()");
        syncThr.start();
        getApplicationContext().getContentResolver().registerContentObserver(
                VVMUtils.CONTACTS_URI, true, phbObserver);
        getApplicationContext().getContentResolver().registerContentObserver(
                VVMUtils.PHONE_LOOKUP_URI, true, phbObserver);
        // Reset on each creation, so a recreated service syncs on its first command.
        isFirstStart = true;
    }

    @Override
    public void onDestroy() {
        if (VvmSettings.DEBUG) Log.d(TAG, "in onDestroy()");
        // A single call removes the observer from both URIs.
        getApplicationContext().getContentResolver().unregisterContentObserver(phbObserver);
        syncThr.stopSyncThread();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (VvmSettings.DEBUG) Log.v(TAG, "onStartCommand(): service ping");
        if (isFirstStart) {
            syncThr.requestSynchronzation();
            isFirstStart =false;
        } else if (i != null && i.getBooleanExtra(SYNC, false)) {
            syncThr.requestSynchronzation();
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startThisService(Context c) {
        Log.d(TAG, "starting phonebook service");
        Intent i = new Intent(c, PhonebookSyncService.class);
        c.startService(i);
    }

    /**
     * Returns the result of stopService, which is true if the service was running.
     */
    public static boolean stopThisService(Context c) {
        if (VvmSettings.DEBUG) Log.d(TAG, "stopping the service");
        Intent i = new Intent(c, PhonebookSyncService.class);
        return c.stopService(i);
    }
}
