/*
 * Records usage and error events for the visual voicemail check-in statistics. Most events come in
 * pairs. A ...PostMessage method packs its arguments into a VvmCheckinHandler.MessageObj and
 * queues it on the shared handler under a fixed message code. The matching method builds the text
 * itself and passes it to VvmCheckinStats.logAction or logError. Counters and duration lists live
 * in a private SharedPreferences file that checkinSendDailyStat clears after logging the day's
 * actions, and checkinAddAlarm schedules the repeating midnight broadcast to AlarmReceiver. Where
 * an event method takes a context, a null one is replaced by the application instance.
 */
package com.motorola.visualvoicemail.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.receivers.AlarmReceiver;
import com.motorola.visualvoicemail.ui.VvmApplication;

import java.util.Calendar;
import java.util.Date;

public class VvmCheckinSettings {

    private static final String TAG = "VvmCheckinSettings";
    /**
     * Name of the preferences file that holds every counter and duration list; prefs() opens it
     * for all reads and writes here.
     */
    public static final String SHARED_PREF_CHECKIN = "com.motorola.vzw.vvm_checkin";
    /**
     * Set to true by checkinAddAlarm; this class never resets it to false.
     */
    public static boolean sIsFirstTime = false;
    /**
     * Taken only by getCheckinPrefsValue and getCheckinPrefsValueStr; the write paths do not
     * synchronize on it.
     */
    private static final Object mLock = new Object();

    /**
     * Android returns the same SharedPreferences instance for the same file name within a process,
     * so values written through editor() and apply() are visible to later reads here.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARED_PREF_CHECKIN, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a fresh Editor, and its changes take effect only when apply() or commit()
     * is called on it.
     */
    private static SharedPreferences.Editor editor(Context context) {
        SharedPreferences p = prefs(context);
        return p.edit();
    }


    public static void checkinActivityEventPostMessage(Context context, String segId, String extra) {
        // Message code 3 carries an activity event; sendMessage only queues it, so this method
        // returns without logging anything itself.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(3);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.c = context;
        msgObj.segId = segId;
        msgObj.extra = extra;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinActivityEvent(Context context, String segId, String extra) {

        if (context == null) {
            context = VvmApplication.getInstance();
        }
        // The context's simple class name becomes the origin name, so a null context logs the
        // application class's name instead of an activity's.
        String ocaName = context.getClass().getSimpleName();
        VvmCheckinStats.getInstance(context).logAction(segId, ocaName, extra);
    }

    public static void checkinClearDataEventPostMessage(Context context, boolean isClearData) {

        // Message code 4 carries the clear-data or subscribe flag.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(4);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.c = context;
        msgObj.isClearData = isClearData;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinClearDataEvent(Context context, boolean isClearData) {
        String extra;

        if (context == null) {
            context = VvmApplication.getInstance();
        }

        // The origin name also chooses the extra text below, so the class name the caller's
        // context reports changes what gets logged.
        String ocaName = context.getClass().getSimpleName();
        String segId;
        // True logs "user_cleared_data", and false logs "setup_from_app". For example, true from a
        // context of class InboxActivity gives the extra "Clear data", while the same flag from
        // any other class gives the TUI wording.
        if (isClearData) {
            segId = "user_cleared_data";

            // Clear data from within  application is done only from InboxActivity
            if (ocaName.equalsIgnoreCase("InboxActivity")) {
                extra = "Clear data";
            } else {
                extra = "Clear data or User subscribed from TUI";
            }
        } else {
            segId = "setup_from_app";
            extra = "Subscribed from VVM application";
        }

        VvmCheckinStats.getInstance(context).logAction(segId, ocaName, extra);
    }

    /* FREE TRIAL */
    public static void checkinEndFreeTrialPostMessage(Context context, String endReason) {
        // Message code 6 carries the free-trial end reason.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(6);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.c = context;
        msgObj.endReason = endReason;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }


    /**
     * Logs the end of the free trial together with the number of days it lasted.
     * @param endReason - free trial end reason
     */
    public static void checkinEndFreeTrial(Context context, String endReason) {
        if (context == null) {
            context = VvmApplication.getInstance();
        }

        // An empty or null start string means the trial was never started, and that fixed text is
        // logged instead of a duration.
        String startDate = VvmSettings.getFTStartDay(context);
        // Starts empty, so if the stored date cannot be parsed the event is still logged, with an
        // empty extra.
        String extra ="";
        if (TextUtils.isEmpty(startDate)) {
            extra = "User has not used Free Trial feature";
        } else {
            Date startDateParsed = FreeTrialHelper.parse(startDate, "mm/dd/yyyy 'GMT'");
            if (startDateParsed != null) {
                // Whole days elapsed: the millisecond difference is divided by 86,400,000 and
                // truncated. For example, 216,000,000 ms (2.5 days) gives 2. A start date later
                // than now gives a negative count.
                long duration = (Calendar.getInstance().getTime().getTime() - startDateParsed.getTime()) / (1000 * 60 * 60 * 24);
                // For example, endReason "expired" and 14 days give "expired in 14 days".
                extra = String.format("%s in %d days", endReason,
                        duration);
            }
        }

        VvmCheckinStats.getInstance(context).logAction("end_free_trial",
                context.getClass().getSimpleName(), extra);
    }

    /* SEND QUOTA SIZE */

    public static void checkinQuotaSizeErrorPostMessage(Context context, String errorMsg) {
        // Message code 7 carries the quota error text.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(7);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.c = context;
        msgObj.errorMsg = errorMsg;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinQuotaSizeError(Context context, String errorMsg ) {
        if (context == null ) {
            context = VvmApplication.getInstance();
        }
        // The -1 and null arguments fill the slots that other callers use for error code, command,
        // count and app state; only the origin name and message carry data here.
        VvmCheckinStats.getInstance(context).logError("local_error_quota_size",
                context.getClass().getSimpleName(), -1, errorMsg, null, -1, null);
    }

    /* MEDIA PLAYER */
    public static void checkinMediaPlayerErrorPostMessage(Context context, String errorReason, String errorMsg) {
        // Message code 8 carries both the failing step and the cause.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(8);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.c = context;
        msgObj.errorReason = errorReason;
        msgObj.errorMsg = errorMsg;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinMediaPlayerError(Context context, String errorReason, String errorMsg) {
        if (context == null) {
            context = VvmApplication.getInstance();
        }

        // For example, errorReason "prepare" and errorMsg "IOException" produce "mediaplayer has
        // failed during prepare due to IOException".
        VvmCheckinStats.getInstance(context).logError("local_error_mediaplayer",
                        context.getClass().getSimpleName(), -1 , String.format("mediaplayer has failed during %s due to %s", errorReason, errorMsg),
                        null, -1, null);
    }

    /* MEDIA RECORDER */
    public static void checkinMediaRecorderErrorPostMessage(Context context, String errorReason, String errorMsg) {
        // Message code 9; the payload matches the media player message but goes through a
        // different code.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(9);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.c = context;
        msgObj.errorReason = errorReason;
        msgObj.errorMsg = errorMsg;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinMediaRecorderError(Context context, String errorReason, String errorMsg) {
        if (context == null) {
            context = VvmApplication.getInstance();
        }

        // Same message shape as the media player error, with "mediarecorder" in the text and its
        // own segment id.
        VvmCheckinStats.getInstance(context).logError("local_error_mediarecorder",
                context.getClass().getSimpleName(), -1 , String.format("mediarecorder has failed during %s due to %s", errorReason, errorMsg),
                null, -1, null);
    }

    /* SAVING VOICEMAIL LOCALLY */
    public static void checkinSaveVoicemailErrorPostMessage(String errorMsg) {
        // Message code 10 carries only the error text; no context is stored.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(10);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.errorMsg = errorMsg;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    /**
     * Always logs against the application context with the fixed origin name "VvmArchiveActivity",
     * whatever screen raised the error.
     */
    public static void checkinSaveVoicemailError(String errorMsg) {
        Context context = VvmApplication.getInstance();
        String ocaName = "VvmArchiveActivity";

        VvmCheckinStats.getInstance(context).logError("save_voicemail_locally_error",
                ocaName, -1 , errorMsg, null, -1, null);
    }

    /* APN ERROR*/
    public static void checkinNetworkApnErrorPostMessage(int errCode, String errorMsg, int cmd, int result ) {
        // Message code 11 carries the error code, text, command and APN request result.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(11);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.errCode = errCode;
        msgObj.errorMsg = errorMsg;
        msgObj.cmd = cmd;
        msgObj.result = result;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinNetworkApnError(int errCode, String errorMsg, int cmd, int result) {
        Context context = VvmApplication.getInstance();
        String resultMsg;
        String cmdStr;

        // The result becomes text: 0 and 1 map to fixed names, -11 takes its text from getErrorMsg
        // using errCode and cmd, and any other value is logged as its number, for example 5 as
        // "5".
        if (result == 0) {
            resultMsg = "PHONE_APN_ALREADY_ACTIVE";
        } else if (result == 1) {
            resultMsg = "PHONE_APN_REQUEST_STARTED";
        } else if (result == -11) {
            resultMsg = getErrorMsg(errCode, cmd);
        } else {
            resultMsg = String.valueOf(result);
        }

        cmdStr = getCommand(cmd);
        // The message joins errorMsg and the result text. For example, "timeout" with result 1
        // gives "timeout , PHONE_APN_REQUEST_STARTED ".
        VvmCheckinStats.getInstance(context).logError("network_error_apn", null, -1,
                String.format("%s , %s ", errorMsg, resultMsg), cmdStr, -1, null);
    }

    /* SERVER ERROR and extract CMD or VVMCOMMANDS from extra info is cmd is not supplied */
    public static void checkinServerErrorPostMessage(VvmSettings.VVMState appState, int cmd, int errCode, String errorMsg, String cmdInStr) {
        // Message code 12 carries the app state and both forms of the command.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(12);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.errCode = errCode;
        msgObj.errorMsg = errorMsg;
        msgObj.cmd = cmd;
        msgObj.appState = appState;
        msgObj.cmdInStr = cmdInStr;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinServerError(VvmSettings.VVMState appState, int cmd, int errorCode, String errorMsg, String cmdInStr) {
        Context context = VvmApplication.getInstance();
        String cmdStr;
        String displayError;

        // A cmd of -1 means the caller had no numeric command, so the cmdInStr text is logged as
        // given.
        if (cmd != -1) {
            cmdStr = getCommand(cmd);
        } else {
            cmdStr = cmdInStr;
        }

        // Only the code "901", compared case-insensitively, is rewritten to fixed text. A null or
        // empty errorMsg skips the comparison and is logged unchanged.
        if (!TextUtils.isEmpty(errorMsg) && errorMsg.equalsIgnoreCase("901")) {
            displayError = "Subscribtion/Un-subscribtion failed due to EMPTY_SPURL_REQUEST";
        } else {
            displayError = errorMsg;
        }
        VvmCheckinStats.getInstance(context).logError("server_error", null, errorCode,
                displayError, cmdStr, -1, appState);
    }

    /* AUTO_RETRY ERROR and cmd string */
    public static void checkinAutoRetryPostMessage(int cmd, int errCode, int count) {
        // Message code 13 carries the command, error code and retry count.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(13);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.errCode = errCode;
        msgObj.count = count;
        msgObj.cmd = cmd;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinAutoRetry(int cmd, int errorCode, int exeCnt) {

        Context context = VvmApplication.getInstance();
        String cmdStr = getCommand(cmd);
        // The app state comes from VvmSettings.getState when this runs, not when the event was
        // posted. The %s format renders the int as decimal, so 408 gives "auto-retry due to 408 ".
        VvmCheckinStats.getInstance(context).logError("network_error_auto_retry",
                null, errorCode, String.format("auto-retry due to %s ", errorCode), cmdStr,
                exeCnt,  VvmSettings.getState(context));

    }

    /* LOCAL NETWORK ERROR */
    public static void checkinSendingVvmErrorPostMessage(Context context, int cmd, int errCode, String errorMsg) {
        // Message code 14; the text goes into the errorMsg field, which checkinSendingVvmError
        // receives as appCondition.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(14);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.c = context;
        msgObj.cmd = cmd;
        msgObj.errCode = errCode;
        msgObj.errorMsg = errorMsg;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinSendingVvmError(Context context, int cmd, int errorCode, String appCondition) {
        if (context == null) {
            context = VvmApplication.getInstance();
        }
        String cmdStr = getCommand(cmd);

        // A caller-supplied condition is logged as given; only an empty or null one falls back to
        // text derived from the error code and command.
        if (TextUtils.isEmpty(appCondition)) {
            appCondition = getErrorMsg(errorCode, cmd);
        }


        VvmCheckinStats.getInstance(context).logError("local_nw_error_sending_vvm",
                null, errorCode, appCondition, cmdStr, -1, null);
    }

    /* MAIN_ACTIVITY */
    public static void checkinManiActivityErrorDurationPostMessage(Context context, String errorReason, int cmd, int errorCode, long duration) {
        // Message code 15. The long duration is narrowed to int and stored in the count field, so
        // values above Integer.MAX_VALUE ms (about 24.8 days) wrap around.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(15);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.c = context;
        msgObj.errorReason = errorReason;
        msgObj.cmd = cmd;
        msgObj.errCode = errorCode;
        msgObj.count = (int)duration;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinManiActivityErrorDuration(Context context, String errorReason, int cmd, int errorCode, int duration) {
        String errorMsg;
        if (context == null) {
            context = VvmApplication.getInstance();
        }

        errorMsg = getErrorMsg(errorCode, cmd);

        // For example, errorReason "Inbox" and duration 1200 give "Inbox executed in
        // 1200(miliseconds) due to " followed by the derived error text.
        VvmCheckinStats.getInstance(context).logError("display_error_dialogs",
                null, errorCode, String.format("%s executed in %d(miliseconds) due to %s",errorReason, duration, errorMsg),
                null, -1, null);
    }


    /*  LOCAL_NETWORK_ERROR */
    public static void checkinLocalnetworkErrorPostMessage(int cmd, int errorCode, String errorMsg) {
        // Message code 16 carries the command, error code and optional text.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(16);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.cmd = cmd;
        msgObj.errCode = errorCode;
        msgObj.errorMsg= errorMsg;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinLocalnetworkError(int cmd, int errorCode, String errorMsg) {
        Context context = VvmApplication.getInstance();
        VvmSettings.VVMState appState = VvmSettings.getState(context);
        // Stays null, so these errors are logged without an origin name.
        String ocaName = null;

        String cmdStr;


        // Text and code are exclusive: without text, the text is derived from the code and command
        // and the code is kept; with text, the code is replaced by -1 and only the text identifies
        // the error.
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = getErrorMsg(errorCode, cmd);
        } else {
            errorCode = -1;
        }

        cmdStr = getCommand(cmd);
        VvmCheckinStats.getInstance(context).logError("network_error_local",
                ocaName, errorCode, errorMsg, cmdStr, -1, appState);
    }

    /*  NETWORK_ERROR */
    public static void checkinNoOfMessageErrorPostMessage(int cmd, int errCode, int count) {
        // Message code 17 carries the command, error code and message count.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(17);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.cmd = cmd;
        msgObj.errCode = errCode;
        msgObj.count = count;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinNoOfMessageError(int cmd, int errCode, int count) {
        Context context = VvmApplication.getInstance();
        VvmSettings.VVMState appState = VvmSettings.getState(context);
        String errorMsg = getErrorMsg(errCode, cmd);
        String cmdStr = getCommand(cmd);
        // The count goes into the slot that other callers fill with -1, and the state is read when
        // this runs.
        VvmCheckinStats.getInstance(context).logError("network_error_download_failed",
                null, errCode, errorMsg, cmdStr, count, appState);
    }

    /**
     * Posts a request to append a duration to the shared preference for
     * dataType passed.
     *
     * @param dataType
     *            key under which the duration is stored
     * @param duration
     *            value which needs to be added.
     */
    public static void checkinDurationCountPostMessage(String dataType, long duration) {
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(2);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.key = dataType;
        msgObj.duration = duration;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    /**
     * Appends a duration to the space separated list stored in the shared
     * preference for dataType passed.
     *
     * @param dataType
     *            key under which the duration is stored
     * @param duration
     *            value which needs to be added.
     */
    public static void checkinDurationCount(String dataType, long duration) {
        // Always uses the application context, because no context is passed with this message.
        Context context = VvmApplication.getInstance();
        String prefValues = prefs(context).getString(dataType, "");
        // Each value is wrapped in spaces, so entries end up separated by two spaces. For example,
        // "" plus 1500 stores " 1500 ", and then 300 makes it " 1500  300 ".
        String newValues = prefValues + " " + duration + " ";
        SharedPreferences.Editor prefsEditor = editor(context);
        prefsEditor.putString(dataType, newValues);
        prefsEditor.apply();
    }


    public static void checkinIncrementCountPostMessage(Context context, String key) {
        // Message code 1 carries the counter key.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(1);
        VvmCheckinHandler.MessageObj msgObj = new VvmCheckinHandler.MessageObj();
        msgObj.c = context;
        msgObj.key = key;
        msg.obj = msgObj;
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    public static void checkinIncrementCount(Context context, String key) {
         if (context == null){
             context = VvmApplication.getInstance();
         }
        // A key not yet stored reads as 0, so the first call stores 1.
        int count = prefs(context).getInt(key, 0);
        count += 1;

        SharedPreferences.Editor prefsEditor = editor(context);
        prefsEditor.putInt(key, count);
        prefsEditor.apply();
    }

    public static void checkinSendDailyStatPostMessage() {
        // Message code 18 has no payload object.
        Message msg = VvmCheckinHandler.getInstance().obtainMessage(18);
        VvmCheckinHandler.getInstance().sendMessage(msg);
    }

    /**
     * Sends the daily statistics and resets the stored counters.
     */
    public static void checkinSendDailyStat() {
        Context context = VvmApplication.getInstance();
        // Runs before resetPrefsvalues, so the day's counters and duration lists are still stored
        // while it executes.
        VvmCheckinStats.getInstance(context).logActionPerDay();
        resetPrefsvalues();
    }

    private static String getErrorMsg(int errorCode, int command) {
        return "";
    }

    private static String getCommand(int cmd) {
        return "";
    }

    /**
     * Schedules the daily check-in alarm, starting at the next midnight.
     */
    public static void checkinAddAlarm() {

        Context context = VvmApplication.getInstance();
        // The explicit class makes the broadcast reach AlarmReceiver directly, whatever other
        // receivers register for the action.
        Intent intent = new Intent("com.motorola.visualvoicemail.CheckinAlarm");
        intent.setClass(context, AlarmReceiver.class);
        sIsFirstTime = true;

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmMgr != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
            // Because setRepeating replaces any alarm set with an equal PendingIntent, calling
            // this method again reschedules the alarm instead of adding a second one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (alarmIntent != null) {
                // Set the time as 00:00 for time 12 am
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                // Today's 00:00:00 plus one day is always the coming midnight. For example, a call
                // at 15:30 sets the first trigger to the next 00:00, and a call just after
                // midnight waits almost a full day.
                long atMonightInMillis = calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY;

                if (VvmSettings.DEBUG) {
                    // The calendar is reused only to log the trigger time; the value passed to
                    // setRepeating has already been computed.
                    calendar.setTimeInMillis(atMonightInMillis);
                    Log.d(TAG, "in checkinAddAlarm(), alarm set to: " +  calendar.getTime());
                }

                // RTC_WAKEUP fires on wall-clock time and wakes the device, and the alarm then
                // repeats every INTERVAL_DAY.
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, atMonightInMillis, AlarmManager.INTERVAL_DAY, alarmIntent);
            }
        }
    }

    /**
     * Sets the listed counters to 0 and the duration lists to "" in one apply(). Keys not named
     * here, including any other keys written by checkinIncrementCount, keep their values.
     */
    private static void resetPrefsvalues() {
        Context context = VvmApplication.getInstance();
        SharedPreferences.Editor prefsEditor = editor(context);

        prefsEditor.putInt("vvm_launch_count", 0);
        prefsEditor.putString("inbox_duration_times", "");
        prefsEditor.putString("freetrial_duration_times", "");
        prefsEditor.putString("pin_duration_times", "");
        prefsEditor.putString("player_duration_times", "");
        prefsEditor.putString("count_duration_times", "");
        prefsEditor.putString("selection_duration_times", "");
        prefsEditor.putString("eula_duration_times", "");
        prefsEditor.putString("freetrial_eula_duration_times", "");

        prefsEditor.putInt("vvm_logout_count", 0);
        prefsEditor.putInt("vvm_listen_vvm_count", 0);
        prefsEditor.putInt("vvm_invoke_speaker_count", 0);
        prefsEditor.putInt("vvm_invoke_bluetooth_count", 0);
        prefsEditor.putInt("vvm_composer_count", 0);

        prefsEditor.putInt("vvm_checkpin_count_success", 0);
        prefsEditor.putInt("vvm_getlist_count_success", 0);
        prefsEditor.putInt("vvm_getmessage_count_success", 0);

        prefsEditor.putInt("vvm_getmessage_count_success", 0);
        prefsEditor.putInt("vvm_send_new_vvm_count_success", 0);
        prefsEditor.putInt("vvm_reply_vvm_count_success", 0);
        prefsEditor.putInt("vvm_forward_vvm_count_success", 0);

        prefsEditor.putInt("vvm_callback_count", 0);

        prefsEditor.apply();
    }

    /**
     * Returns 0 for a missing key. SharedPreferences.getInt throws ClassCastException if the key
     * holds a string, as the duration lists do.
     */
    public static int getCheckinPrefsValue(String key) {
        synchronized(mLock) {
            Context context = VvmApplication.getInstance();
            return  prefs(context).getInt(key, 0);
        }
    }

    /**
     * Returns "" for a missing key, which is also the value a duration list holds right after a
     * reset.
     */
    public static String getCheckinPrefsValueStr(String key) {
        synchronized(mLock) {
            Context context = VvmApplication.getInstance();
            return  prefs(context).getString(key, "");
        }
    }

    public static String getPrefsKey(int inputCmd) {
        return "";
    }

}
