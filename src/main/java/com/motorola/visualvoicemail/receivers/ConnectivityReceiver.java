/*
 * On any broadcast, whatever its action, checks three pending-work flags and acts on each one
 * separately. It schedules a service alarm with code 1 or 2 when the matching data-connected query
 * flag is set. It requests a full sync when sync-on-connectivity is pending and setup is complete.
 * This receiver only reads these flags and never clears them.
 */
package com.motorola.visualvoicemail.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onReceive(), intent = " + intent);
        }

        // The action is never checked, so every intent delivered here runs the same checks, and
        // both alarms and the sync can all be triggered by one broadcast.
        if (intent != null) {
            if (VvmSettings
                    .needToQueryCheckEligibilityOnDataConnected(VvmApplication
                            .getInstance())) {
                VVMUtils.scheduleAlarmForVvmService(
                        context.getApplicationContext(),
                        1);
            }
            if (VvmSettings
                    .needToQueryFtNumOfDaysOnDataConnected(VvmApplication
                            .getInstance())) {
                VVMUtils.scheduleAlarmForVvmService(
                        context.getApplicationContext(),
                        2);
            }

            if (VvmSettings.needToSyncOnDataConnectivityUp(context)
                    && VvmSettings.getSetupState(context) == VvmSettings.SetupState.SETUP_COMPLETE) {
                SyncVvmService.requestSynchronization(VvmApplication
                        .getInstance());
            }
        }
    }
}
