/*
 * Holds the shared path and key strings that the phone and the wearable side agree on for their
 * data exchange, along with the voicemail field names and intent extras used by both. The paths
 * are built by joining string prefixes, so every wear path sits under "/vvmwear" and every phone
 * sync path sits under the phone data path. Nothing here holds state; the class only supplies
 * compile-time constants.
 */
package com.motorola.visualvoicemail.shared;

public class VvmCommonConstants {

    /**
     * Common constants for VVM - MOT Phone and VVM- Wear Transactions
     */
    // All Paths start with / character

    //WEAR VVM paths
    private static final String DATA_WEAR = "/vvmwear";
    /**
     * Each wear path is the prefix plus one segment, so this one becomes
     * "/vvmwear/wearable_vvm_data".
     */
    public static final String WEARABLE_VVM_DATA_PATH = DATA_WEAR + "/wearable_vvm_data";
    public static final String CLEAR_SINGLE_NOTIFICATION = DATA_WEAR + "/clearSingleNotification";
    public static final String CLEAR_ALL_NOTIFICATIONS = DATA_WEAR + "/clearNotifications";

    //MOT Phone VVM paths
    private static final String DATA_PHONE = "/vvmphone";
    /**
     * The sync paths below all extend this one; for example, DATA_PLAY_SYNC becomes
     * "/vvmphone/com.motorola.visualvoicemail.Data/PlaySync".
     */
    public static final String DATA = DATA_PHONE + "/com.motorola.visualvoicemail.Data";
    public static final String DATA_MARK_AS_READ_SYNC = DATA + "/MarkAsReadSync";
    public static final String DATA_DELETE_SYNC = DATA + "/DeleteSync";
    public static final String DATA_DISMISS_SYNC = DATA + "/DismissSync";
    public static final String DATA_CALLBACK_SYNC = DATA + "/CallbackSync";
    public static final String DATA_REPLY_SYNC = DATA + "/ReplySync";
    public static final String DATA_OPEN_ON_PHONE_SYNC = DATA +"/OpenOnPhoneSync";
    public static final String DATA_PLAY_SYNC = DATA + "/PlaySync";

    //string variables used for data-map keys
    public static final String KEY_VVM_DATA_ITEMS = "vvmDataItems";
    public static final String KEY_CLEAR_SINGLE_NOTIFICATION = "clearSingleNotificationKey";
    public static final String KEY_CLEAR_ALL_NOTIFICATIONS = "clearAllNotificationsKey";

    /**
     * Field names for one voicemail entry sent to the wearable; each key starts with an
     * underscore.
     */
    public static class WearVoiceMails {
        // Defining Field Names
        public static final String TYPE = "_type";
        public static final String FILE_REFERENCE = "_data";
        public static final String DURATION = "_duration";
        public static final String TIME = "_time";
        public static final String VM2T_TEXT = "_vm2t_text";
        public static final String URGENT_FLAG = "_urgent_flag";
        public static final String VVM_ID = "_vvm_id";
        public static final String PHONE_NUMBER = "_phone_number";
        public static final String VVM_UID = "_uid";
        public static final String CONTACT_NAME = "_contact_name";
        public static final String CONTACT_PHOTO = "_contact_photo";
    }

    //Constants for MOT Phone VVM transactions

    //Intent extras used for communication b/w watch and Phone

    public static final String EXTRA_VOICEMAIL_ID
                                    = "com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId";
    public static final String EXTRA_UNIQUE_TS_ID = "uniqueTsId";
    public static final int TYPE_VOICEMAIL = 501;
    /**
     * The value -1 is the marker this code uses for a voicemail id that is not valid.
     */
    public static final int INVALID_VOICEMAIL_ID = -1;
    public static final String EXTRA_PHONE_NUMBER
                                    = "com.motorola.visualvoicemail.PhoneSyncService.Extra.PhoneNumber";
}
