/*
 * Runs voicemail greeting and account-setting operations on request and schedules their retries
 * through AlarmManager. onStartCommand reads an integer "type" extra and passes the work to
 * GreetingsManager, NutManager or SMSSender, but only when the phone reports a SIM card.
 * scheduleAction is the static entry point for retries. It keeps one pending PendingIntent in a
 * static field and counts attempts per action in public static counters. It then sets an RTC alarm
 * that restarts this service with the same type, and once a counter reaches RETRY_ATTEMPTS it
 * shows a failure notification instead.
 */
package com.motorola.visualvoicemail.engine.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.visualvoicemail.engine.GreetingsManager;
import com.motorola.visualvoicemail.engine.NutManager;
import com.motorola.visualvoicemail.engine.SMSSender;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.Calendar;

public class NutService extends Service {

    private static final String TAG = "VvmNutService";

    /**
     * Values of the "type" extra; -1 is used only by scheduleAction, where it cancels the pending
     * alarm instead of scheduling one. An intent with no "type" reads as 0, which no branch in
     * onStartCommand handles.
     */
    public static final int ACTION_CANCEL_ACTION = -1;
    public static final int ACTION_UPLOAD_GREETING = 1;
    public static final int ACTION_CHECK_GREETING = 2;
    public static final int ACTION_CLOSE_NUT = 3;
    public static final int ACTION_CHANGE_LANGUAGE = 4;
    public static final int ACTION_CHANGE_PIN = 5;
    public static final int ACTION_WAIT_SMS = 6;

    /**
     * Seconds to wait after ACTION_WAIT_SMS is scheduled; scheduleAction multiplies it by 1000, so
     * the alarm fires 60000 ms later.
     */
    private static final long WAIT_SMS_DELAY = 60;
    /**
     * Per-action attempt counters, raised by scheduleAction before it compares them with
     * RETRY_ATTEMPTS; being static, they outlive each service instance and are shared by every
     * caller in the process.
     */
    public static int sGreetingCheckRetries = 0;
    public static int sGreetingUploadRetries = 0;
    public static int sCloseNUTRetries = 0;
    public static int sChangeLanguageRetries = 0;
    public static int sChangePinRetries = 0;

    /**
     * Because the counter is raised before the < test, calls 1 and 2 schedule a retry and call 3
     * reports failure.
     */
    private static final int RETRY_ATTEMPTS = 3;

    /**
     * Base of the backoff power in getScheduleTime; with 1 every power is 1, so every retry waits
     * exactly RETRY_DELAY_SECS.
     */
    private static final int RETRY_FACTOR = 1;

    private static final int RETRY_DELAY_SECS = 3;

    private static final int RETRY_DELAY_MIN = 1;

    /**
     * The one alarm PendingIntent shared by every action type, so scheduling any action replaces
     * whatever was pending.
     */
    private static PendingIntent scheduledIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onCreate called");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        if (VvmSettings.DEBUG)
            Log.v(TAG, "onStart of service");
        // A null intent comes after the system restarts the service; nothing is run and the
        // redelivery mode is kept.
        if (intent == null) {
            return Service.START_REDELIVER_INTENT;
        }

        int type = intent.getIntExtra("type", 0);
        Context context = getApplicationContext();

        TelephonyManager telManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        // Without a SIM none of the operations are attempted and the service stops for this start
        // id.
        if (!telManager.hasIccCard()) {
            if (VvmSettings.DEBUG)
                Log.d(TAG, "Valid SIM not present");
            stopSelf(startId);
        } else {
        if (type == ACTION_CHECK_GREETING) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Perform greeting check");
                GreetingsManager.startIfGreetingRecorded(this);

            } else if (type == ACTION_UPLOAD_GREETING) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Start upload of greeting");
                Bundle extras = intent.getExtras();
                // With a "" default, getString returns "" for a missing or null extra, so an empty
                // path also reaches uploadAndActivateGreeting.
                String filepath = extras.getString("GreetingFilePath", "");
                int greetingType = extras.getInt("GreetingType", -1);

                if (filepath != null) {
                    GreetingsManager.uploadAndActivateGreeting(this, filepath, greetingType);
                }
            } else if (type == ACTION_CLOSE_NUT) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Start Close NUT");

                NutManager.startCloseNUT(this);

            } else if (type == ACTION_CHANGE_LANGUAGE) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Start Change Language");

                NutManager.startChangeLanguage(this);

            } else if (type == ACTION_CHANGE_PIN) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Start change pin");
                Bundle extras = intent.getExtras();
                String oldPin = extras.getString("oldPin", null);
                String newPin = extras.getString("newPin", null);

                // Pins are passed new first, then old; either is null when its extra is missing.
                NutManager.startChangePin(this, newPin, oldPin);
            }
            // start here as the sms timer expired and starting the state machine
            else if (type == ACTION_WAIT_SMS) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Time out of STATUS SMS after CLOSE NUT");
                // Only this branch stops the service right after handing off; the other branches
                // leave the service started.
                SMSSender.getInstance().newActivateRequest(context);
                stopSelf(startId);
            }

        }
        // START_REDELIVER_INTENT makes the system restart the service with the last intent if the
        // process is killed before that start id is stopped.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // not using this
        return null;
    }

    /**
     * Schedules, replaces or cancels the one pending retry alarm. greetingUploadIntent supplies
     * extras to copy and must carry them for ACTION_UPLOAD_GREETING (file path, greeting type) and
     * ACTION_CHANGE_PIN (new and old pin); the other types ignore it. Example: a third failing
     * CHECK_GREETING raises sGreetingCheckRetries to 3, fails 3 < 3, and shows
     * GREETING_CHECK_FAILED without setting an alarm.
     */
    public static void scheduleAction(Context context, int retryType, Intent greetingUploadIntent) {

        if (scheduledIntent == null && retryType == ACTION_CANCEL_ACTION) {
            // Nothing is pending, so there is nothing to cancel and no alarm to set.
            return;
        }
        // ACTION_CANCEL_ACTION removes both the alarm and the PendingIntent and leaves every retry
        // counter unchanged.
        if (scheduledIntent != null) {
            if (retryType == ACTION_CANCEL_ACTION) {
                if (VvmSettings.DEBUG)
                    Log.v(TAG, "Cancel the action");
                AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alm.cancel(scheduledIntent);
                scheduledIntent.cancel();
                return;
            }
            // Cancelling before rebuilding matters because PendingIntent.getService with flags 0
            // would return the existing matching PendingIntent with its old extras; after cancel a
            // fresh one carries the new extras.
            scheduledIntent.cancel();
        }

        if (VvmSettings.DEBUG)
            Log.v(TAG, "Schedule the action");

        long when = 0;
        if (retryType == ACTION_CHECK_GREETING) {
            sGreetingCheckRetries++;
            if (VvmSettings.DEBUG)
                Log.v(TAG, "ACTION_CHECK_GREETING" + sGreetingCheckRetries);
            if (sGreetingCheckRetries < RETRY_ATTEMPTS) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Greeting check retries left");
                Intent intent = new Intent(context, NutService.class);
                intent.putExtra("type", retryType);
                scheduledIntent = PendingIntent.getService(context, 0, intent, 0);

                when = getScheduleTime(sGreetingCheckRetries);
            } else {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Max retry attempts for greeting chk");
                VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.GREETING_CHECK_FAILED);
                return;
            }

        } else if (retryType == ACTION_UPLOAD_GREETING) {
            sGreetingUploadRetries++;
            if (VvmSettings.DEBUG)
                Log.v(TAG, "ACTION_UPLOAD_GREETING" + sGreetingUploadRetries);
            if (sGreetingUploadRetries < RETRY_ATTEMPTS) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Greeting upload retries left");
                Intent intent = new Intent(context, NutService.class);
                intent.putExtra("type", retryType);
                // Missing extras fall back to "" and 0 here, while onStartCommand's own default
                // for GreetingType is -1.
                intent.putExtra("GreetingFilePath",
                        greetingUploadIntent.getExtras()
                                .getString("GreetingFilePath", ""));
                intent.putExtra("GreetingType", greetingUploadIntent.getExtras()
                        .getInt("GreetingType", 0));
                scheduledIntent = PendingIntent.getService(context, 0, intent, 0);
                when = getScheduleTime(sGreetingUploadRetries);
            } else {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Max retry attempts for upload");
                VVMUtils.showNotification(context,
                        VVMUtils.EOKNotificationType.GREETING_UPLOAD_FAILED);
                return;
            }
        } else if (retryType == ACTION_CLOSE_NUT) {
            sCloseNUTRetries++;
            if (VvmSettings.DEBUG)
                Log.v(TAG, "ACTION_CLOSE_NUT" + sCloseNUTRetries);
            if (sCloseNUTRetries < RETRY_ATTEMPTS) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "CloseNUT retries left");
                Intent intent = new Intent(context, NutService.class);
                intent.putExtra("type", retryType);
                scheduledIntent = PendingIntent.getService(context, 0, intent, 0);

                when = getScheduleTime(sCloseNUTRetries);
            } else {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Max retry attempts for Close NUT");
                VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.CLOSE_NUT_FAILED);
                return;
            }
        } else if (retryType == ACTION_CHANGE_LANGUAGE) {
            sChangeLanguageRetries++;
            if (VvmSettings.DEBUG)
                Log.v(TAG, "ACTION_CHANGE_LANGUAGE" + sChangeLanguageRetries);
            if (sChangeLanguageRetries < RETRY_ATTEMPTS) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Change Language retries left");
                Intent intent = new Intent(context, NutService.class);
                intent.putExtra("type", retryType);
                scheduledIntent = PendingIntent.getService(context, 0, intent, 0);

                when = getScheduleTime(sChangeLanguageRetries);
            } else {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Max retry attempts for Change Language");
                VVMUtils.showNotification(context,
                        VVMUtils.EOKNotificationType.CHANGE_LANGUAGE_FAILED);
                return;
            }
        } else if (retryType == ACTION_CHANGE_PIN) {
            sChangePinRetries++;
            if (VvmSettings.DEBUG)
                Log.v(TAG, "ACTION_CHANGE_PIN" + sChangePinRetries);
            if (sChangePinRetries < RETRY_ATTEMPTS) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Change Pin retries left");
                Intent intent = new Intent(context, NutService.class);
                intent.putExtra("type", retryType);
                intent.putExtra("newPin", greetingUploadIntent.getExtras()
                        .getString("newPin", ""));
                intent.putExtra("oldPin", greetingUploadIntent.getExtras()
                        .getString("oldPin", ""));
                scheduledIntent = PendingIntent.getService(context, 0, intent, 0);
                when = getScheduleTime(sChangePinRetries);
            } else {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "Max retry attempts for change pin");
                VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.SET_PIN_FAILED);
                return;
            }
        } else if (retryType == ACTION_WAIT_SMS) {
            if (VvmSettings.DEBUG)
                Log.v(TAG, "ACTION_WAIT_SMS");
            Intent intent = new Intent(context, NutService.class);
            intent.putExtra("type", retryType);
            scheduledIntent = PendingIntent.getService(context, 0, intent, 0);
            when = Calendar.getInstance().getTimeInMillis() + WAIT_SMS_DELAY * 1000;
        }

        // AlarmManager.RTC uses wall-clock time and does not wake a sleeping device, so the retry
        // runs at the first wake-up after when.
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, when, scheduledIntent);
    }

    /**
     * Returns an absolute wall-clock time in ms: now + round(RETRY_FACTOR^(attempts-1)) *
     * RETRY_DELAY_SECS * 1000. For attempts 2: round(1^1) = 1, giving now + 3000 ms.
     */
    private static long getScheduleTime(int attempts) {
        long when = 0;
        when = Calendar.getInstance().getTimeInMillis()
                + Math.round(Math.pow(RETRY_FACTOR, attempts - 1)) * RETRY_DELAY_SECS * 1000;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Delay for retry =" + when);
        }
        return when;

    }

}
