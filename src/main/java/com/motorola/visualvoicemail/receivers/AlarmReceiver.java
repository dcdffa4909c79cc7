/*
 * Reacts to time-zone changes, clock changes, an alert action and a check-in alarm. The first
 * three start the service with code 2 only while the FT state lies strictly between NOT_STARTED
 * and OVER_ALERT. The check-in alarm sends the daily stat message on every firing after the first,
 * using a static flag held in VvmCheckinSettings.
 */
package com.motorola.visualvoicemail.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.visualvoicemail.engine.controller.VvmService;
import com.motorola.visualvoicemail.utils.VvmCheckinSettings;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "VvmAlarmReceiver";
    private static final String ACTION_CHECKIN_ALARM = "com.motorola.visualvoicemail.CheckinAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Action = " + action);
            }

            if (Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||
                Intent.ACTION_TIME_CHANGED.equals(action) ||
                    "com.motorola.visualvoicemail.FreeTrialAlert".equals(action)) {

                // The check compares enum ordinals, so it depends on the declaration order of
                // FTState: any state declared between NOT_STARTED and OVER_ALERT would also start
                // the service.
                if (VvmSettings.getFTState(context).ordinal() > VvmSettings.FTState.NOT_STARTED.ordinal() &&
                        VvmSettings.getFTState(context).ordinal() < VvmSettings.FTState.OVER_ALERT.ordinal()) {
                    VvmService.startThisService(context, 2, null);
                }
            } else if (ACTION_CHECKIN_ALARM.equals(intent.getAction())) {

                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Is First Time = " + VvmCheckinSettings.sIsFirstTime);
                }

                // The first check-in alarm seen only clears the flag, so stats messages are sent
                // from the second alarm on.
                if (!VvmCheckinSettings.sIsFirstTime) {
                    VvmCheckinSettings.checkinSendDailyStatPostMessage();
                } else {
                    VvmCheckinSettings.sIsFirstTime = false;
                }

            }
        }
    }

}
