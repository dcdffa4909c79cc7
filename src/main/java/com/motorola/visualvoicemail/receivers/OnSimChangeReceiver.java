/*
 * Acts when the SIM state changes to LOADED. With READ_PHONE_STATE granted it verifies the SIM
 * change and clears data at once. Without that permission it only records a pending flag, so the
 * check can run later.
 */
package com.motorola.visualvoicemail.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class OnSimChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "VvmOnSimChangeReceiver";
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * The extra key and its LOADED value are compared literally; any other state, or a missing
     * extra, is ignored.
     */
    private static final String SIM_STATE = "ss";
    private static final String SIM_STATE_LOADED = "LOADED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_SIM_STATE_CHANGED)) {
                String simState = intent.getStringExtra(SIM_STATE);
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Sim state changed to " + simState);
                }

                // Equality is case-sensitive, so only the exact string LOADED passes, and the null
                // check keeps a missing extra from throwing.
                if (simState != null && simState.equals(SIM_STATE_LOADED)) {
                    // Without the permission the work is deferred through the SIM-change-pending
                    // setting rather than dropped.
                    if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager
                            .PERMISSION_GRANTED) {
                        VvmSettings.setSimChangePending(context, true);
                    } else {
                        VVMUtils.verifySimChangeAndClearData(context);
                    }
                }
            }
        }
    }
}
