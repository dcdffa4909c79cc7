/*
 * Holds the constant names and numbers used for check-in reporting: the record identifiers and
 * alarm action, numeric event types, keys and values for event extras, and preference key names
 * for launch, screen-duration and success counters.
 */
package com.motorola.visualvoicemail.utils;

public class VvmCheckinConstants {
    /**
     * Constants for VVM check-in service
     */
    // Checkin Intent
    public static final String ID_ACTION = "VzwVvmEvent";
    /**
     * Check-in record identifiers, with ID_ACTION for events, ID_ERROR for errors and
     * ID_DAILY_STATS for daily statistics, followed by the action string for the check-in alarm.
     */
    public static final String ID_ERROR = "VzwVvmError";
    public static final String ID_DAILY_STATS = "VzwVvmDailyStats";
    public static final String VVM_CHECKIN_ALARM = "com.motorola.visualvoicemail.CheckinAlarm";
    // Event Type
    public static final int INVALID_COMMAND = -1;
    /**
     * Event type numbers run from 1 to 18 with no 5, and INVALID_COMMAND is -1; a new type needs a
     * value not already in this list.
     */
    public static final int EVENT_INCREMENT_COUNT = 1;
    public static final int EVENT_DURATION_COUNT = 2;
    public static final int EVENT_ACTIVITY_ACTION = 3;
    public static final int EVENT_CLEAR_DATA = 4;
    public static final int EVENT_FREE_TRIAL = 6;
    public static final int EVENT_QUOTA_SIZE_ERROR = 7;
    public static final int EVENT_MEDIAPLAYER_ERROR = 8;
    public static final int EVENT_MEDIARECORDER_ERROR = 9;
    public static final int EVENT_SAVE_VOICEMAIL_ERROR = 10;
    public static final int EVENT_APN_ERROR = 11;
    public static final int EVENT_SERVER_ERROR = 12;
    public static final int EVENT_AUTO_RETRY = 13;
    public static final int EVENT_SENDING_VOICEMAIL_ERROR = 14;
    public static final int EVENT_MAIN_ACTIVITY_ERROR = 15;
    public static final int EVENT_LOCAL_NETWORK_ERROR = 16;
    public static final int EVENT_DOWNLOAD_VOICEMAIL_ERROR = 17;
    public static final int EVENT_DAILY_STATS = 18;

    /**
     * Key names for the event type, screens and extra fields; SCREEN and EXTRA are visible only
     * inside this package.
     */
    public static final String TYPE = "type";
    static final String SCREEN = "screens";
    static final String EXTRA = "extra";

    /**
     * Version and tag strings for check-in records.
     */
    public static final String VVM_CHECKIN_VER = "1.0";
    public static final String VVM_CHECKIN_TAG = "MOT_CBS_APPS";

    /**
     * -1 is the placeholder for a count or error code that was not supplied.
     */
    public static final int INVALID_COUNT = -1;
    public static final int INVALID_ERROR_CODE = -1;
    /**
     * Keys under which the count, error code, error message, command and application state are
     * placed as extras.
     */
    public static final String EXTRA_COUNT = "count";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_APP_STATE = "application_state";
    /**
     * Label strings naming user actions such as ending the free trial, clearing data, forwarding,
     * adding notes or saving a voicemail locally.
     */
    public static final String SETUP_FROM_APP = "setup_from_app";
    public static final String END_FREE_TRIAL = "User tried to end Free Trial";
    public static final String FREE_TRIAL = "end_free_trial";
    public static final String DISPLAY_ERROR_DIALOGS = "display_error_dialogs";
    public static final String CLEAR_DATA = "user_cleared_data";
    public static final String FORWARD_VIA_MMS_EMAIL = "forward_voicemail_email_or_mms";
    public static final String ADD_NOTES = "add_notes";
    public static final String SETTINGS_OPTIONS = "select_setting_options";
    public static final String SAVE_VOICEMAIL =  "save_voicemail_locally";
    public static final String USER_DECLINED_EULA = "user_declined_eula";
    public static final String INTERRUPT_PLAYER = "player_inturreption";
    public static final String INTERRUPT_RECORDER = "recorder_inturreption";

    /**
     * Label strings for subscription, interruption and error events, covering the media player,
     * recorder, server, network, APN and download failures.
     */
    public static final String SUBSCRIBE_PAID_VVM = "User tried to subscribe to Paid VVM";
    public static final String LOCAL_ERROR_QUOTA_SIZE = "local_error_quota_size";
    public static final String LOCAL_LOCAL_ERROR_MEDIAPLAYER = "local_error_mediaplayer";
    public static final String INTURREPT_CALL = "Interruption due to Call";
    public static final String INTURREPT_ALARM = "Interruption due to Alarm";
    public static final String INIT_MEDIAPLAYER = "INIT MEDIAPLAYER";
    public static final String LOCAL_ERROR_MEDIARECORDER = "local_error_mediarecorder";
    public static final String SERVER_ERROR = "server_error";
    public static final String NETWORK_ERROR_AUTO_RETRY = "network_error_auto_retry";
    public static final String LOCAL_NW_ERROR_SEND_VVM = "local_nw_error_sending_vvm";
    public static final String SAVE_VOICEMAIL_LOCALLY_ERROR =
        "save_voicemail_locally_error";
    public static final String NETWORK_ERROR_DOWNLOAD_FAILED =
        "network_error_download_failed";
    public static final String NETWORK_ERROR_LOCAL = "network_error_local";
    public static final String NETWORK_ERROR_APN = "network_error_apn";
    public static final String LOCAL_LISTEN_VOICEMAIL_BEFORE_DOWNLOAD =
        "listen_voicemail_before_download";

    //VVM Application Launch and Activity Count
    public static final String PREFS_VVM_LAUNCH_COUNT = "vvm_launch_count";
    /**
     * Preference keys for per-screen duration counters, covering the inbox, player, PIN,
     * selection, free trial, EULA and count screens.
     */
    public static final String PREFS_VVM_NEXT_ACTIVITY_INBOX_COUNT = "inbox_duration_times";
    public static final String PREFS_VVM_NEXT_ACTIVITY_PLAYER_COUNT = "player_duration_times";
    public static final String PREFS_VVM_NEXT_ACTIVITY_PIN_COUNT = "pin_duration_times";
    public static final String PREFS_VVM_NEXT_ACTIVITY_SELECTION_COUNT =
        "selection_duration_times";
    public static final String PREFS_VVM_NEXT_ACTIVITY_FT_COUNT = "freetrial_duration_times";
    public static final String PREFS_VVM_NEXT_ACTIVITY_EULA_COUNT = "eula_duration_times";
    public static final String PREFS_VVM_NEXT_ACTIVITY_FT_EULA_COUNT =
        "freetrial_eula_duration_times";
    public static final String PREFS_VVM_NEXT_ACTIVITY_COUNT_COUNT = "count_duration_times";

    //VVM Success Count
    public static final String PREFS_GETLIST_COUNT_SUCCESS = "vvm_getlist_count_success";
    /**
     * Preference keys for success and usage counters; each key string names the stored value, so
     * changing one leaves counts saved earlier under the old name.
     */
    public static final String PREFS_CHECKPIN_COUNT_SUCCESS = "vvm_checkpin_count_success";
    public static final String PREFS_GETMESSAGE_COUNT_SUCCESS = "vvm_getmessage_count_success";
    public static final String PREFS_UPDATE_COUNT_SUCCESS = "vvm_getmessage_count_success";
    public static final String PREFS_CALLBACK_COUNT = "vvm_callback_count";
    public static final String PREFS_VVM_COMPOSER_COUNT = "vvm_composer_count";
    public static final String PREFS_REPLY_VVM_COUNT_SUCCESS = "vvm_reply_vvm_count_success";
    public static final String PREFS_SENT_NEW_VVM_COUNT_SUCCESS = "vvm_send_new_vvm_count_success";
    public static final String PREFS_FORWARD_VVM_COUNT_SUCCESS = "vvm_forward_vvm_count_success";
    public static final String PREFS_VVM_LISTEN_VVM_COUNT = "vvm_listen_vvm_count";
    public static final String PREFS_VVM_INVOKE_BLUETOOTH_COUNT = "vvm_invoke_bluetooth_count";
    public static final String PREFS_VVM_INVOKE_SPEAKER_COUNT = "vvm_invoke_speaker_count";
    public static final String PREFS_VVM_LOGOUT_COUNT = "vvm_logout_count";
}
