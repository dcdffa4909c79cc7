/*
 * Records usage and error statistics as check-in events through one shared instance that keeps
 * only the application context. logAction and logError each build one VvmCheckinEventWrapper
 * event, give it a header with the MOT_CBS_APPS tag, an event name, version 1.0 and the current
 * time, add the non-empty fields, and publish it through the content resolver. logActionPerDay
 * reads stored counters and duration strings from VvmCheckinSettings and packs those that hold a
 * value into one daily event. Every public method first requires
 * VvmCheckinEventWrapper.isInitialized() and a successful setHeader, and otherwise publishes
 * nothing.
 */
package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * VVM checkin stats utility
 */
public class VvmCheckinStats {

    /** Singleton instance */
    private static VvmCheckinStats sInstance;

    /** Application context */
    private final Context mContext;

    /**
     * Only the application context is kept, so a caller passing an Activity does not leave that
     * Activity reachable from the static instance for the life of the process.
     */
    private VvmCheckinStats(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns singleton instance of this class
     *
     * @param context context
     * @return singleton stats utility
     */
    public static synchronized VvmCheckinStats getInstance(Context context) {
        // The method is synchronized, so two threads cannot both see null here and create two
        // instances; only the context from the first call is ever used, and later contexts are
        // ignored.
        if (sInstance == null) {
            sInstance = new VvmCheckinStats(context);
        }
        return sInstance;
    }

    /**
     * Log VVM checkin stats
     *
     * @param segId Segment Id of an Action
     * @param screen Name of the screen from where an action is performed
     * @param extra Extra data
     */
    public void logAction(final String segId, final String screen, final String extra) {
        // When the wrapper is not initialized, nothing is built or published and the call has no
        // effect.
        if (!VvmCheckinEventWrapper.isInitialized()) {
            return;
        }

        VvmCheckinEventWrapper event = new VvmCheckinEventWrapper();
        // setHeader reports success as a boolean; on false no fields are set and the event is
        // dropped, and the timestamp is taken once, in milliseconds, at call time.
        if (event.setHeader("MOT_CBS_APPS", "VzwVvmEvent", "1.0", System.currentTimeMillis())) {
            // type is always written, even for an empty segId, while screens and extra are added
            // only when TextUtils.isEmpty is false, so both null and "" leave the field out.
            event.setValue("type", segId);
            if (!TextUtils.isEmpty(screen)) {
                event.setValue("screens", screen);
            }
            if (!TextUtils.isEmpty(extra)) {
                event.setValue("extra", extra);
            }
            event.publish(mContext.getContentResolver());
        }
    }

    /**
     * Log VVM daily checkin stats
     */
    public void logActionPerDay() {
        // The presence check runs before the isInitialized test, so the stored values are read
        // even when the wrapper is not ready; if every key is zero or empty, no header is built
        // and no event is sent.
        if ((isDailyStatValueAvailable()) && VvmCheckinEventWrapper.isInitialized()) {
            VvmCheckinEventWrapper event = new VvmCheckinEventWrapper();
            if (event.setHeader("MOT_CBS_APPS", "VzwVvmDailyStats", "1.0", System.currentTimeMillis())) {
                // Integer keys are included only when greater than zero and string keys only when
                // non-empty, so a launch count of 0 is left out, while 3 is written as the number
                // 3.
                if (isKeyAvailable("vvm_launch_count", true)) {
                    setetPrefValueToEvent(event, "vvm_launch_count", true);
                }
                // Duration keys are read as strings, and setetPrefValueToEvent wraps each one in
                // double quote characters before adding it.
                if (isKeyAvailable("inbox_duration_times", false)) {
                    setetPrefValueToEvent(event, "inbox_duration_times", false);
                }
                if (isKeyAvailable("freetrial_duration_times", false)) {
                    setetPrefValueToEvent(event, "freetrial_duration_times", false);
                }
                if (isKeyAvailable("pin_duration_times", false)) {
                    setetPrefValueToEvent(event, "pin_duration_times", false);
                }
                if (isKeyAvailable("player_duration_times", false)) {
                    setetPrefValueToEvent(event, "player_duration_times", false);
                }
                if (isKeyAvailable("count_duration_times", false)) {
                    setetPrefValueToEvent(event, "count_duration_times", false);
                }
                if (isKeyAvailable("selection_duration_times", false)) {
                    setetPrefValueToEvent(event, "selection_duration_times", false);
                }
                if (isKeyAvailable("eula_duration_times", false)) {
                    setetPrefValueToEvent(event, "eula_duration_times", false);
                }
                if (isKeyAvailable("freetrial_eula_duration_times", false)) {
                    setetPrefValueToEvent(event, "freetrial_eula_duration_times", false);
                }
                if (isKeyAvailable("vvm_logout_count", true)) {
                    setetPrefValueToEvent(event, "vvm_logout_count", true);
                }
                if (isKeyAvailable("vvm_listen_vvm_count", true)) {
                    setetPrefValueToEvent(event, "vvm_listen_vvm_count", true);
                }
                if (isKeyAvailable("vvm_invoke_speaker_count", true)) {
                    setetPrefValueToEvent(event, "vvm_invoke_speaker_count", true);
                }
                if (isKeyAvailable("vvm_invoke_bluetooth_count", true)) {
                    setetPrefValueToEvent(event, "vvm_invoke_bluetooth_count", true);
                }
                if (isKeyAvailable("vvm_composer_count", true)) {
                    setetPrefValueToEvent(event, "vvm_composer_count", true);
                }
                if (isKeyAvailable("vvm_checkpin_count_success", true)) {
                    setetPrefValueToEvent(event, "vvm_checkpin_count_success", true);
                }
                if (isKeyAvailable("vvm_getlist_count_success", true)) {
                    setetPrefValueToEvent(event, "vvm_getlist_count_success", true);
                }
                if (isKeyAvailable("vvm_getmessage_count_success", true)) {
                    setetPrefValueToEvent(event, "vvm_getmessage_count_success", true);
                }
                if (isKeyAvailable("vvm_getmessage_count_success", true)) {
                    setetPrefValueToEvent(event, "vvm_getmessage_count_success", true);
                }
                if (isKeyAvailable("vvm_send_new_vvm_count_success", true)) {
                    setetPrefValueToEvent(event, "vvm_send_new_vvm_count_success", true);
                }
                if (isKeyAvailable("vvm_reply_vvm_count_success", true)) {
                    setetPrefValueToEvent(event, "vvm_reply_vvm_count_success", true);
                }
                if (isKeyAvailable("vvm_forward_vvm_count_success", true)) {
                    setetPrefValueToEvent(event, "vvm_forward_vvm_count_success", true);
                }
                if (isKeyAvailable("vvm_callback_count", true)) {
                    setetPrefValueToEvent(event, "vvm_callback_count", true);
                }
                // All fields collected above go out in a single publish for the day.
                event.publish(mContext.getContentResolver());
            }
        }

    }

    /**
     * For integer keys, zero and any negative value such as -1 both count as absent; for string
     * keys, null and "" count as absent.
     */
    private boolean isKeyAvailable(String key, boolean isInt) {
        boolean isKeyAvailable = false;
        if (isInt) {
            int intValue = VvmCheckinSettings.getCheckinPrefsValue(key);
            if (intValue > 0) {
                isKeyAvailable = true;
            }
        } else {
            String stringName = VvmCheckinSettings.getCheckinPrefsValueStr(key);
            if (!TextUtils.isEmpty(stringName)) {
                isKeyAvailable = true;
            }
        }
        return isKeyAvailable;
    }

    /**
     * The value is read again here rather than passed in from isKeyAvailable; a stored string abc
     * is added as "abc", quotes included, and String.format would render a null as the text null,
     * which is why callers check first.
     */
    private void setetPrefValueToEvent(VvmCheckinEventWrapper event, String key, boolean isInt) {
        if (isInt) {
            event.setValue(key, VvmCheckinSettings.getCheckinPrefsValue(key));
        } else {
            event.setValue(key, String.format("\"%s\"", VvmCheckinSettings.getCheckinPrefsValueStr(key)));
        }
    }

    /**
     * The || chain stops at the first key that holds a value and returns true; this list has to
     * match the one in logActionPerDay, because a key that appears only there could never trigger
     * the daily event by itself.
     */
    private boolean isDailyStatValueAvailable() {
        boolean isValuePresent = false;
        if (isKeyAvailable("vvm_launch_count", true)
                || isKeyAvailable("inbox_duration_times", false)
                || isKeyAvailable("freetrial_duration_times", false)
                || isKeyAvailable("pin_duration_times", false)
                || isKeyAvailable("player_duration_times", false)
                || isKeyAvailable("count_duration_times", false)
                || isKeyAvailable("selection_duration_times", false)
                || isKeyAvailable("eula_duration_times", false)
                || isKeyAvailable("freetrial_eula_duration_times", false)
                || isKeyAvailable("vvm_logout_count", true)
                || isKeyAvailable("vvm_listen_vvm_count", true)
                || isKeyAvailable("vvm_invoke_speaker_count", true)
                || isKeyAvailable("vvm_invoke_bluetooth_count", true)
                || isKeyAvailable("vvm_composer_count", true)
                || isKeyAvailable("vvm_checkpin_count_success", true)
                || isKeyAvailable("vvm_getlist_count_success", true)
                || isKeyAvailable("vvm_getmessage_count_success", true)
                || isKeyAvailable("vvm_getmessage_count_success", true)
                || isKeyAvailable("vvm_send_new_vvm_count_success", true)
                || isKeyAvailable("vvm_reply_vvm_count_success", true)
                || isKeyAvailable("vvm_forward_vvm_count_success", true)
                || isKeyAvailable("vvm_callback_count", true)) {

            isValuePresent = true;
        }
        return isValuePresent;
    }

    /**
     * Log VVM error
     *
     * @param segId Segment Id of an Error
     * @param screen Name of the screen from where an action is performed
     * @param errorCode Error code
     * @param errorMessage Error message
     * @param command VVM command that caused this error
     * @param count Error occurrence count
     * @param appState Application state
     */
    public void logError(final String segId, final String screen, int errorCode,
            final String errorMessage, final String command, int count,
            VvmSettings.VVMState appState) {
        // The same initialization guard as logAction applies, so no error is recorded while the
        // wrapper is not ready.
        if (!VvmCheckinEventWrapper.isInitialized()) {
            return;
        }

        VvmCheckinEventWrapper event = new VvmCheckinEventWrapper();
        if (event.setHeader("MOT_CBS_APPS", "VzwVvmError", "1.0", System.currentTimeMillis())) {
            event.setValue("type", segId);
            if (!TextUtils.isEmpty(screen)) {
                event.setValue("screens", screen);
            }
            // error_code and count are added only when they are zero or greater, so a caller can
            // pass -1 to leave either one out, while 0 is still recorded.
            if (errorCode >= 0) {
                event.setValue("error_code", errorCode);
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                event.setValue("error_message", errorMessage);
            }
            if (!TextUtils.isEmpty(command)) {
                event.setValue("command", command);
            }
            // appState is checked for null before toString is called, and a state whose text is
            // empty is left out just like the other string fields.
            if (appState != null && !TextUtils.isEmpty(appState.toString())) {
                event.setValue("application_state", appState.toString());
            }
            if (count >= 0) {
                event.setValue("count", count);
            }
            event.publish(mContext.getContentResolver());
        }
    }

}
