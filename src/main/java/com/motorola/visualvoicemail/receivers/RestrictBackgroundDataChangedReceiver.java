/*
 * Receiver registered at runtime that waits for background data restriction to be lifted and then
 * requests one inbox sync. A static flag keeps registerReceiver from registering twice. Once
 * restriction is no longer enabled, onReceive unregisters itself and clears the flag, so a later
 * registerReceiver call can register again.
 */
package com.motorola.visualvoicemail.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class RestrictBackgroundDataChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "VvmRBDCR";
    /**
     * Shared by registerReceiver and onReceive; it is true from registration until the receiver
     * unregisters itself.
     */
    private static boolean sIsRegistered = false;

    public static void registerReceiver(Context context) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in registerReceiver()");
        }
        if (sIsRegistered) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "already registered");
            }
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
            // Each registration creates a new instance, which onReceive later unregisters through
            // this.
            context.registerReceiver(new RestrictBackgroundDataChangedReceiver(), filter);
            sIsRegistered = true;
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "registered receiver");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "action = " + action);
            }
            if (action != null && ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED.equals(action)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Any status other than ENABLED, such as DISABLED or WHITELISTED, counts as
                // lifted. While the status stays ENABLED the receiver remains registered and waits
                // for the next change.
                if (cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    context.unregisterReceiver(this);
                    sIsRegistered = false;
                    SyncVvmService.requestInboxSynchronization(context.getApplicationContext());
                }
            }
        }
    }
}
