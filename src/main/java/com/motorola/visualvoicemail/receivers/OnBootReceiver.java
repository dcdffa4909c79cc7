/*
 * Runs the boot-time work in a fixed order with early exits. On a secondary user it disables the
 * whole package and stops. Otherwise it moves two legacy eligibility booleans into VVM settings,
 * restores the new-voicemail notification and flags an FT day-count query. A permission
 * notification is posted when setup is uninitialised, and any incomplete setup is reset and stops
 * there. Only a completed setup goes on to mark the inbox out of date, set sync-on-connectivity
 * and register for the network.
 */
package com.motorola.visualvoicemail.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.ui.VvmMainActivity;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class OnBootReceiver extends BroadcastReceiver {

    private static final String TAG = "OnBootReceiver";
    private static final String VVM = "com.motorola.visualvoicemail";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "ACTION = " + action);
            }

            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // disable VVM app if this is not owner profile
                if (!VVMUtils.isPrimaryUser(context)) {
                    PackageManager pm = context.getPackageManager();
                    // The disable is skipped when the package is not found or is already disabled;
                    // in that case the rest of the boot work still runs.
                    if (VVMUtils.isPackageAvailable(context, VVM) &&
                            pm.getApplicationEnabledSetting(VVM) !=
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {

                        // The flags argument 0 passes no options such as DONT_KILL_APP.
                        pm.setApplicationEnabledSetting(VVM,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

                        return;     // terminate execution since we are disabling the package
                    }
                }

                // migrate free trial eligibility from SharedPreferences to VVM settings
                SharedPreferences prefs = VvmSettings.prefs(context);
                // Each legacy key becomes "YES" or "NO" and is then removed, so it migrates at
                // most once; a missing key leaves the settings as they are.
                if (prefs.contains("pref_key_free_trial_elgible")) {
                    if (prefs.getBoolean("pref_key_free_trial_elgible", false)) {
                        VvmSettings.setFTEligibility(context, "YES");
                    } else {
                        VvmSettings.setFTEligibility(context, "NO");
                    }
                    prefs.edit().remove("pref_key_free_trial_elgible").apply();
                }

                // migrate premium eligibility from SharedPreferences to VVM settings
                if (prefs.contains("pref_key_premium_eligible")) {
                    if (prefs.getBoolean("pref_key_premium_eligible", false)) {
                        VvmSettings.setPremiumEligibility(context, "YES");
                    } else {
                        VvmSettings.setPremiumEligibility(context, "NO");
                    }
                    prefs.edit().remove("pref_key_premium_eligible").apply();
                }

                // Add 'new voicemail' notification to status bar but only if VVM setup completed
                if (VvmSettings.getSetupState(context) == VvmSettings.SetupState.SETUP_COMPLETE) {
                    VvmNotification.updateNewVoiceMailNotification(VvmApplication.getInstance());
                }

                // Same ordinal range as in AlarmReceiver: only FT states strictly between
                // NOT_STARTED and OVER_ALERT set the query flag, which ConnectivityReceiver later
                // reads.
                if (VvmSettings.getFTState(context).ordinal() > VvmSettings.FTState.NOT_STARTED.ordinal() &&
                        VvmSettings.getFTState(context).ordinal() < VvmSettings.FTState.OVER_ALERT.ordinal()) {
                    VvmSettings.setQueryFtNumOfDaysOnDataConnected(context, true);
                }

                Intent mainActivityIntent = new Intent(context, VvmMainActivity.class);
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // With request code 0 and flags 0, getActivity returns an existing matching
                // PendingIntent if one is already present.
                PendingIntent contentIntent =
                        PendingIntent.getActivity(context, 0, mainActivityIntent, 0);

                // restore runtime permission ("dangerous" permission) notification
                if (VvmSettings.getSetupState(context) == VvmSettings.SetupState.UNINITIALISED &&
                        VVMUtils.shouldShowPermissionNotification(context)) {

                    VvmNotification.setNotification(context.getString(R.string.vvm),
                            context.getString(R.string.perm_missing_subtitle),
                            R.drawable.stat_notify_voicemail, contentIntent,
                            2);
                }

                // Any state other than SETUP_COMPLETE, including UNINITIALISED handled just above,
                // resets setup and returns, so the sync flags below are set only after a completed
                // setup.
                if (VvmSettings.getSetupState(context) != VvmSettings.SetupState.SETUP_COMPLETE) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Initialisation not complete");
                    }
                    VVMUtils.resetVVMSetupState(context);
                    return;
                }

                // Sets the pending-sync flag that ConnectivityReceiver and IdleModeEndedJobService
                // read through needToSyncOnDataConnectivityUp.
                VvmSettings.setNeedToSyncOnDataConnectivityUp(context, true);
                VvmSettings.setInboxOutofDate(context, true);
                VVMUtils.registerForNetwork(context.getApplicationContext());
            }
        }
    }
}
