/*
 * Holds shared values for the voicemail app: heard, starred and sort codes, intent extra and
 * broadcast action strings, command identifiers, server and local error codes, greeting and
 * message header names and values, storage and size limits, and one cellular network request.
 * Every field is public static final, and all but NETWORK_REQUEST are compile-time constants,
 * which Java copies into each class that reads them, so changing a value means rebuilding every
 * reader. NETWORK_REQUEST is instead built once, when the class is first initialized, and shared
 * by every user. Numbers are distinct within a group but reused across groups, so a value means
 * something only together with its group.
 */
package com.motorola.visualvoicemail.utils;

import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Visual Voicemail specific constants
 */
public class VvmConstants {

    /**
     * Heard and starred are paired 0/1 values, and the 0 sides share their number with
     * SORT_BY_DATE, so each should be compared only with values of its own kind.
     */
    public static final int NOT_HEARD = 0;
    public static final int HEARD = 1;
    public static final int NOT_STARRED = 0;
    public static final int STARRED = 1;
    /**
     * Sort modes are spread over this list as date 0, caller ID 1, type 2, priority 3, starred 4
     * and heard 5; a new mode needs an unused number such as 6.
     */
    public static final int SORT_BY_DATE = 0;
    public static final int SORT_BY_STARRED = 4;
    public static final int SORT_BY_CALLER_ID = 1;
    /**
     * This value is negative, so it cannot collide with any of the non-negative sort, flag or
     * result codes here.
     */
    public static final int PLAY_ALL_UNHEARD = -2;

    //Flag for deletion of VVM
    public static final int DELETED = 1;

    //Flag for VVM importance/priority
    public static final int URGENT = 1;

    public static final int SORT_BY_TYPE = 2;
    public static final int SORT_BY_PRIORITY = 3;
    public static final int SORT_BY_HEARD = 5;

    //Flag for voicemail sensitivity
    public static final int SENSITIVE = 1;

    /**
     * Result codes are 1, 2, 3 and 7; the numbers 4 to 6 are not used in this group.
     */
    public static final int SUCCESS = 1;
    public static final int NO_DATA_CONNECTION = 2;
    public static final int AIRPLANE_MODE = 3;
    public static final int IN_CALL = 7;

    public static final String COMPOSE_MESSAGE = "compose_message";

    /**
     * The key string, not the constant's name, is what sender and receiver must agree on, and it
     * reads invoked_from_wearable.
     */
    public static final String INVOKED_FROM_NOTIFICATION = "invoked_from_wearable";

    /**
     * These strings are the literal field names, and their lower-case spellings such as
     * transactionid are part of the value.
     */
    public static final String VMG_REQUEST = "VMGVVMRequest";
    public static final String QUOTA = "quota";
    public static final String TRANSACTION_ID = "transactionid";
    public static final String MDN = "mdn";
    public static final String UNKNOWN_MDN = "UNKNOWN";
    public static final String OPERATION = "operation";
    public static final String SOURCE = "source";
    public static final String REPLY_ADDRESS = "replyaddress";
    public static final String REPLY_EMAILID = "replyemailid";
    public static final String FORWARD_MAIL_FROM_ADDRESS = "fwdmailfrom";
    public static final String MESSAGE_HEADER = "MessageHeader";
    public static final String MESSAGE_BODY = "MessageBody";
    /**
     * SERVICE_FT begins with the same text as SERVICE_PREMIUM, so a startsWith check against PVVM
     * also matches PVVM_FT, and an exact equals test is needed to tell the two apart.
     */
    public static final String SERVICE_BASIC = "BVVM";
    public static final String SERVICE_PREMIUM = "PVVM";
    public static final String SERVICE_FT = "PVVM_FT";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_PARAM = "param";
    public static final String EXTRA_REQUEST_DURING_NUT = "nut_setup";
    public static final String ERROR_CODE = "errorCode";
    /**
     * This code is held as the String "901" rather than an int, so it must be compared with equals
     * on text, not with == against a number.
     */
    public static final String EMPTY_SPURL_REQUEST = "901";
    public static final String DEVICE_MODEL = "devicemodel";
    public static final String FILE_PROVIDER_AUTHORITY = "com.motorola.visualvoicemail.fileprovider";

    /**
     * Offer alert kinds run 1 to 4 without gaps.
     */
    public static final int OFFER_ALERT_FT_OFFER = 1;
    public static final int OFFER_ALERT_FT_ENDING = 2;
    public static final int OFFER_ALERT_FT_OVER = 3;
    public static final int OFFER_ALERT_PREMIUM_OFFER = 4;

    public static final String PRIVACY_POLICY_LINK = "http://www.carrier.example/about/privacy/";
    public static final String PLAYSTORE_SEARCH_PDF_VIEWER = "market://search?q=pdf reader&c=apps";

    /**
     * Subscription types are the consecutive values 5, 6 and 7, in the same basic, premium,
     * free-trial order as the service strings.
     */
    public static final int SUBS_TYPE_BASIC = 5;
    public static final int SUBS_TYPE_PREMIUM = 6;
    public static final int SUBS_TYPE_FT = 7;

    public static final String VVM_ID = "vvm_id";

    /**
     * The premium quota is twice the basic one, 40 against 20.
     */
    public static final int MAX_QUOTA_BASIC = 20;
    public static final int MAX_QUOTA_PREMIUM = 40;

    public static final String VOICEMAIL_ARCHIVE_FOLDER = "Voicemails";

    // HTTP connection timeout in milliseconds
    public static final int HTTP_CONNECTION_TIMEOUT = 70000;

    /**
     * The escaped quotes produce a standard XML declaration naming version 1.0 and UTF-8 encoding.
     */
    public final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Commands that can be issued for processing
     */
    public static final int CMD_CHECK_ELIGIBILITY = 1;
    /**
     * Together with CMD_CHECK_ELIGIBILITY, command IDs run 1 to 9 with no gaps, so a new command
     * can take 10.
     */
    public static final int CMD_RETRIEVE_FT_DAYS = 2;
    public static final int CMD_RETRIEVE_TC_VERSION = 3;
    public static final int CMD_RETRIEVE_TC_TEXT = 4;
    public static final int CMD_RETRIEVE_SPG_URL = 5;
    public static final int CMD_UPGRADE_DOWNGRADE = 6;
    public static final int CMD_LAUNCH_WEBVIEW_ACTIVITY = 7;

    public static final int CMD_INBOX_SYNC = 8;
    public static final int CMD_GREETINGS_SYNC = 9;

    /**
     * Both are intent action strings; receivers match them exactly, including case.
     */
    public static final String VVM_BROADCAST_ACTION = "com.motorola.visualvoicemail.ServiceResponse";
    public static final String ACTION_TRIAL_ALERT = "com.motorola.visualvoicemail.FreeTrialAlert";

    // Sync operations for sending status to caller
    public static final String EXTRA_SYNC_STATE = "sync_state";

    /**
     * Different states of the VVM application synchronization
     */
    // VVM application sync done
    public static final int VVM_SYNC_DONE = 0;
    // VVM application sync failed
    public static final int VVM_SYNC_FAILED = 1;
    // VVM application sync in progress
    public static final int VVM_SYNC_PROGRESS = 2;

    /**
     * Eligibility values
     */
    public static final String COS_ELIGIBILITY_NO = "NO";
    /**
     * Eligibility is compared as text: "YES", "NO" or the single letter "O".
     */
    public static final String COS_ELIGIBILITY_YES = "YES";
    public static final String COS_ELIGIBILITY_O = "O";

    /* VMS error codes */
    public static final int VMS_INTERNAL_ERROR = 9989;
    /**
     * Together with VMS_INTERNAL_ERROR, these form the eleven consecutive codes 9989 to 9999.
     */
    public static final int VMS_SUBSCRIBER_BLOCKED = 9990;
    public static final int VMS_UNKNOWN_USER = 9991;
    public static final int VMS_UNKNOWN_DEVICE = 9992;
    public static final int VMS_INVALID_PASSWORD = 9993;
    public static final int VMS_MAILBOX_NOT_INITIALIZED = 9994;
    public static final int VMS_SERVICE_NOT_PROVISIONED = 9995;
    public static final int VMS_SERVICE_NOT_ACTIVATED = 9996;
    public static final int VMS_GETQUOTA_ERROR = 9997;
    public static final int VMS_USER_BLOCKED = 9998;
    public static final int VMS_APP_SYSTEM_ERROR = 9999;

    /**
     * 1010 lies outside both the 9001–9009 and the 9989–9999 ranges, so it cannot be mistaken for
     * either.
     */
    public static final int ERROR_NO_NOTIFY = 1010;

    /**
     * Codes 9001 to 9009 come in groups of three by kind of failure: DNS lookup, then connection,
     * then no response in time. The first two groups go VMS, VMG, SPG, and the range stays below
     * the VMS codes.
     */
    public static final int ERROR_DNS_LOOKUP_VMS = 9001;
    public static final int ERROR_DNS_LOOKUP_VMG = 9002;
    public static final int ERROR_DNS_LOOKUP_SPG = 9003;

    public static final int ERROR_CONNECTION_ISSUE_VMS = 9004;
    public static final int ERROR_CONNECTION_ISSUE_VMG = 9005;
    public static final int ERROR_CONNECTION_ISSUE_SPG = 9006;

    public static final int ERROR_NO_RESPONSE_IN_TIME_VMS = 9007;
    public static final int ERROR_NO_RESPONSE_IN_TIME_VMG = 9008;
    public static final int ERROR_NO_RESPONSE_IN_TIME_STATUS_SMS = 9009;

    /* VMG error codes */
    public static final int VMG_SUCCESS = 200;
    /**
     * VMG codes are grouped by hundreds, 1xx, 2xx up to 6xx, with VMG_SUCCESS at 200 sharing the
     * 2xx band with two parse or API errors.
     */
    public static final int VMG_INTERNAL_ERROR = 101;
    public static final int VMG_UNABLE_TO_RETRIEVE_DB = 102;
    public static final int VMG_COMMUNICATION_ERROR = 103;
    public static final int VMG_UNABLE_TO_PARSE_XML = 202;
    public static final int VMG_INVALID_API = 203;

    public static final int VMG_UNABLE_RETRIEVE_SPG_URL = 301;

    /**
     * 501 is declared after 502; order in the file has no effect, since each constant is an
     * independent value.
     */
    public static final int VMG_MDN_NOT_EXIST = 502;
    public static final int VMG_UNABLE_RETRIEVE_LEFT_DAYS_FT = 501;
    public static final int VMG_FT_NOT_SUBSCRIBED = 503;

    /**
     * This group uses 401 to 407 and leaves out 403.
     */
    public static final int VMG_NO_BASIC_VVM = 401;
    public static final int VMG_SUBSCRIBED_PREMIUM_VVM = 402;
    public static final int VMG_BLOCKED_PREMIUM_VVM = 404;
    public static final int VMG_SUBSCRIBED_FT_1YEAR = 405;
    public static final int VMG_CUSTOMER_TYPE_NOT_SUPPORTED = 406;
    public static final int VMG_VISION_CALL_FAILED = 407;

    /**
     * The two T&C retrieval failures are 601 and 602.
     */
    public static final int VMG_UNABLE_RETRIEVE_TC = 601;
    public static final int VMG_UNABLE_RETRIEVE_TCV = 602;

    /* Maximum Voicemail message size limit. In bytes. */
    public static final int MSG_SIZE_LIMIT_MEMORY = 1048576;
    //Minimum required internal memory in MB
    public static final double MIN_REQD_MEMORY_IN_MB = 4;

    //512KB availability at least is needed in external memory
    public static final long MIN_REQD_EXTERNALMEMORY_IN_BYTE = 512000;

    /**
     * T&C versions are strings, so a comparison between them is a text comparison; "1.1" and
     * "1.10" are different values.
     */
    public static final String INITIAL_TC_VERSION = "1.0";
    public static final String TC_VERSION_11 = "1.1";

    /**
     * A dial string with a leading star, kept as text rather than as a number.
     */
    public static final String STAR86 = "*86";

    public static final String NO_MBOXFULL_DIALOG = "no_mbox_full_dialog";

    //Greeting prompt types
    public static final int ENGLISH_STANDARD_GUEST_PROMPT_STANDARD = 1;
    /**
     * Together with the line above, prompt types run 1 to 8. Odd numbers are English and even
     * numbers are Spanish; 1 to 4 include a guest prompt and 5 to 8 do not; within each half,
     * standard comes before rapid. For example, 7 is English rapid with no guest prompt.
     */
    public static final int SPANISH_STANDARD_GUEST_PROMPT_STANDARD = 2;
    public static final int ENGLISH_RAPID_GUEST_PROMPT_RAPID = 3;
    public static final int SPANISH_RAPID_GUEST_PROMPT_RAPID = 4;
    public static final int ENGLISH_STANDARD_NO_GUEST_PROMPT = 5;
    public static final int SPANISH_STANDARD_NO_GUEST_PROMPT = 6;
    public static final int ENGLISH_RAPID_NO_GUEST_PROMPT = 7;
    public static final int SPANISH_RAPID_NO_GUEST_PROMPT = 8;

    //Metadata key prefix for CDG mailing lists
    public static final String CDG_METADATA_KEY_MAILINGLIST_PREFIX = "MailingList";

    //Greeting type keywords
    public static final String GREETING_TYPE_CDG_KEYWORD = "clidependentgreeting";
    /**
     * Greeting type keywords are lower-case strings, with no separators inside them.
     */
    public static final String GREETING_TYPE_PERSONAL_KEYWORD = "personal";
    public static final String GREETING_TYPE_VOICE_SIGNATURE_KEYWORD = "voicesignature";

    //Default values for CDG descriptions
    public static final String CDG_UNDEFINED = "Undefined";
    /**
     * These are fixed description strings used when a CDG has no other description.
     */
    public static final String CDG_EMPTY = "Empty";

    /**
     * 11 does not overlap the greeting prompt types 1 to 8 above.
     */
    public static final int RESULT_DEFAULT_GREETING = 11;

    //Message and greeting header names and values
    public static final String HEADER_VOICEMAIL_CONTEXT = "Message-Context";
    /**
     * Header names are paired with the values they are checked against; HEADER_VAL_MSG_ENCODING is
     * the 7BIT transfer encoding token.
     */
    public static final String HEADER_VAL_VOICEMAIL = "voice-message";
    public static final String HEADER_VAL_FAX_MSG = "fax-message";
    public static final String HEADER_IMPORTANCE = "Importance";
    public static final String HEADER_VAL_IMPORTANCE_HIGH = "High";
    public static final String HEADER_SENSITIVITY = "Sensitivity";
    public static final String HEADER_VAL_SENSITIVITY_PRIVATE = "Private";
    public static final String HEADER_MSISDN = "From";
    public static final String HEADER_DATE = "Date";
    public static final String HEADER_VAL_CONTENT_TYPE_REPORT = "multipart/report";
    public static final String HEADER_VAL_DELIVERY_STATUS = "delivery-status";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_VAL_MSG_ENCODING = "7BIT";
    public static final String HEADER_CONTENT_DURATION = "Content-Duration";
    public static final String HEADER_VAL_GREETING = "x-voice-greeting-message";
    public static final String HEADER_GREETING_CONTEXT = "X-CNS-Message-Context";
    public static final String HEADER_VAL_GREETING_NAME = "voice-signature";
    public static final String HEADER_GREETING_TYPE = "X-CNS-GREETING-TYPE";
    /**
     * The prefix ends in a hyphen, so any suffix appended to it follows directly, with no extra
     * separator.
     */
    public static final String HEADER_VAL_GREETING_CDG_PREFIX = "cli-dependent-greeting-";
    public static final String HEADER_VAL_GREETING_PERSONAL = "normal-greeting";

    //Below fields used in setting up headers or keywords and compare it with received value.
    public static final String MIME_TYPE_TRANSCRIPT_KEYWORD = "text";
    /**
     * "text" and "audio" are top-level MIME types, while "pdf" is a subtype, so matching them
     * takes different parts of a content type.
     */
    public static final String MIME_TYPE_FAX_KEYWORD = "pdf";
    public static final String MIME_TYPE_AUDIO_KEYWORD = "audio";

    //Transcription header names and values
    public static final String HEADER_VM2T_PARTIAL = "X-partial-transcription";
    /**
     * Transcription header values are case-sensitive tokens such as "InProcess", "Ready" and
     * "Successful".
     */
    public static final String HEADER_VAL_VM2T_PARTIAL = "Yes";
    public static final String HEADER_VM2T_STATE = "X-Transcription-State";
    public static final String HEADER_VAL_VM2T_STATE_PROGRESS = "InProcess";
    public static final String HEADER_VAL_VM2T_STATE_READY = "Ready";
    public static final String HEADER_VM2T_RESULT = "X-Transcription-result";
    public static final String HEADER_VAL_VM2T_RESULT_SUCCESS = "Successful";
    public static final String HEADER_VAL_VM2T_RESULT_INTRANSCRIPTABLE = "Error-Intranscriptable";
    public static final String HEADER_VAL_VM2T_RESULT_ERROR = "Error-System";

    /**
     * Sync actions for greetings and for voicemail are separate strings, so a receiver can handle
     * each one on its own.
     */
    public static final String VVM_ACTION_SYNC_GREETINGS = "com.motorola.visualvoicemail.ACTION_SYNC_GREETINGS";
    public static final String VVM_ACTION_SYNC_VVM = "com.motorola.visualvoicemail.ACTION_SYNC_VVM";

    //Cellular network with internet capability
    public static final NetworkRequest NETWORK_REQUEST =
        new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();

    //Message flags
    public static final String FLAG_SEEN = "\\Seen";
    /**
     * The doubled backslash is a Java escape, so at run time this value, like FLAG_SEEN, starts
     * with a single backslash; FLAG_ACTIVE_GREETING below uses a dollar prefix and no backslash.
     */
    public static final String FLAG_DELETED = "\\Deleted";

    //Keyword used for checking if greeting is an active greeting
    public static final String FLAG_ACTIVE_GREETING = "$CNS-Greeting-On";
}
