/*
 * Schedules the free-trial alerts and moves the free-trial state forward. handleAlertTimer parses
 * the server's date text in UTC, falling back to the device clock, and works out the time left
 * until the next UTC midnight. Depending on the remaining days, it either sets an alarm or raises
 * the state kept in VvmSettings. The state is only raised, never lowered. addFtAlarm replaces any
 * pending alarm to AlarmReceiver, and cancelFtAlarm removes it. Both build the same intent and
 * request code 0 so that they match.
 */
package com.motorola.visualvoicemail.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.visualvoicemail.receivers.AlarmReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FreeTrialHelper {

    public final static String TAG = "FreeTrialHelper";
    private static final String SERVER_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'"; //"Wed, 11 May 2016 10:43:26 GMT"
    /**
     * Date format used in free trial http response to parse free trial end date to date.
     */
    public static final String RESP_DATE_FORMAT = "MM/dd/yyyy 'GMT'"; //"06/13/2016 GMT"

    /**
     * Returns null for null or empty text, and, after printing the stack trace, for text that does
     * not parse. Locale.US makes day and month names parse in English whatever the device locale
     * is, and each call makes its own formatter.
     */
    public static Date parse(String date, String inFormat) {
        if(date == null || date.length() == 0) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(inFormat, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date val = null;
        try {
			val = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return val;
    }

    /**
     * A free trial alarm is setup for the remaining days to alert use of the remaining free trial days left.
     * @param c
     * @param ftRemainingDays
     * @param serverDateText String of date
     */
    public static void handleAlertTimer(Context c, int ftRemainingDays, String serverDateText) {
        Date serverDate = parse(serverDateText, SERVER_DATE_FORMAT);
        long currentTimeInMillis;
        if (serverDate != null) {
            currentTimeInMillis = serverDate.getTime();
        } else {
            currentTimeInMillis = System.currentTimeMillis();
        }
        // One day, 86,400,000 ms.
        long dayInMillis = 60 * 60 * 24 * 1000;

        // Time until the next UTC midnight. Example: 10:43:26 GMT gives 13h16m34s, which is
        // 47,794,000 ms. At exactly midnight the result is a full day, not zero.
        long remainingTimeInMillis = (dayInMillis - (currentTimeInMillis % dayInMillis));
        long duration;
        // If more than 5 days of free trial remain,
        // remainingTimeInMillis is added so rest of the logic can be written with alignment
        // to 24 hour clock
        if (ftRemainingDays > 5 ) {
            // Example: with 8 days left, the delay is the time to the next midnight plus 2 ×
            // 86,400,000 ms. With 6 days left, it fires at the next midnight.
            duration = remainingTimeInMillis + (ftRemainingDays - 6) * dayInMillis;
            addFtAlarm(c, duration);
        } else if (ftRemainingDays >= 0) {
            if (VvmSettings.getFTState(c).ordinal() < VvmSettings.FTState.ENDING_ALERT.ordinal()) {
                VvmSettings.setFTState(c, VvmSettings.FTState.ENDING_ALERT);
            }
            addFtAlarm(c, remainingTimeInMillis);
        } else if (ftRemainingDays < 0) {
            if (VvmSettings.getFTState(c).ordinal() < VvmSettings.FTState.OVER_ALERT.ordinal()) {
                VvmSettings.setFTState(c, VvmSettings.FTState.OVER_ALERT);
                cancelFtAlarm(c);
            }
        }
    }

    /**
     * FLAG_NO_CREATE returns only an existing PendingIntent, so a pending alarm is cancelled
     * first. FLAG_CANCEL_CURRENT then creates a fresh one.
     */
    private static void addFtAlarm(Context c, long duration) {
        if(VvmSettings.DEBUG) Log.d(TAG, "Add Alarm for duration " + duration);
        Intent intent = new Intent("com.motorola.visualvoicemail.FreeTrialAlert");
        intent.setClass(c, AlarmReceiver.class);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(c, 0, intent,
            PendingIntent.FLAG_NO_CREATE);
        if (am != null && sender != null) {
            am.cancel(sender);
        }
        sender = PendingIntent.getBroadcast(c, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        if (am != null && sender != null) {
            // The delay was measured from the server clock but is added to the device clock here.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + duration,
                sender);
        }
    }

    /**
     * Matches the alarm from addFtAlarm only because the action, class and request code are the
     * same. Nothing happens when no alarm is pending.
     */
    public static void cancelFtAlarm(Context c) {
        if (VvmSettings.DEBUG) Log.d(TAG, "in cancelFtAlarm()");
        Intent intent = new Intent("com.motorola.visualvoicemail.FreeTrialAlert");
        intent.setClass(c, AlarmReceiver.class);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(c, 0, intent,
           PendingIntent.FLAG_NO_CREATE);
        if (am != null && sender != null) {
            am.cancel(sender);
        }
    }
}
