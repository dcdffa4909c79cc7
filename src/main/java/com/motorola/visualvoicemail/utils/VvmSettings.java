/*
 * Keeps the app's persisted settings and a few helpers around them. Most getters and setters read
 * or write one key in a private SharedPreferences file reached through prefs() and editor(). A
 * second config file holds only the staging-server switch and the staging MDN. Enum states are
 * stored by ordinal and turned back into constants through values(). setTypeOfSubscription chains
 * several keys together and may post a delayed service start. getPhoneMdn, getSpgUrl and getVmgUrl
 * check the staging switch before falling back. Command progress for numbered service commands
 * lives only in static fields, so it resets when the process restarts.
 */
package com.motorola.visualvoicemail.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.controller.VvmService;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.ui.NoteAddOpenActivity;
import com.motorola.visualvoicemail.ui.VvmApplication;

import java.io.File;

public class VvmSettings {
    private static final String TAG = "VvmSettings";
    /**
     * True on every build type except "user"; it gates the verbose logging throughout this class.
     */
    public static final boolean DEBUG = !"user".equals(android.os.Build.TYPE);
    /**
     * Public mutable statics with no persistence: they hold values only for the life of the
     * process, and any code in the app can change them.
     */
    public static int sVmgErrorCode;
    public static String sUpgradeDowngradeResponse = null;
    public static boolean sIsApnUp = false;
    /**
     * Name of the main preferences file that prefs() opens. Changing it would leave every
     * previously stored value unreachable.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.motorola.vzw.vvm_preferences";
    /**
     * A separate file read only through getConfigSharedPrefs, holding the staging switch and the
     * staging MDN. Clearing the main file leaves these untouched.
     */
    private static final String CONFIG_SHARED_PREFS = "vvm_config_shared_prefs";

    private static final String PREF_KEY_IS_SYNC_SMS = "pref_key_sync_sms";

    public static final String CONNECT_TO_STAGING_SERVER = "connectToStagingServer";

    public static final String PREF_KEY_PREMIUM_ELIGIBLE = "pref_key_autoft_premium_eligible";
    /**
     * The key text is what gets stored on disk, so it must keep its exact spelling or existing
     * values are lost.
     */
    public static final String PREF_KEY_FREE_TRIAL_ELIGIBLE = "pref_key_autoft_free_trial_elgible";

    public static final String PREF_KEY_SUBS_TYPE = "pref_key_subs_type";
    private static final String PREF_KEY_FT_END= "pref_key_ft_end";
    private static final String PREF_KEY_FT_REMAINING_DAYS = "pref_key_ft_remaining_days";
    private static final String PREF_KEY_FT_START = "pref_key_ft_start";

    public static final String VMID = "mid";

    /**
     * Fallback for getMinPinLength until setMinPinLength stores a value; MAX_PIN_LENGTH plays the
     * same role for getMaxPinLength.
     */
    private static final int MIN_PIN_LENGTH = 4;

    private static final int MAX_PIN_LENGTH = 7;

    /**
     * Fallbacks for getNameGreetingLength, getPersonalGreetingLength and getCDGGreetingLength when
     * no length has been saved.
     */
    private static final int MAX_VS_LEN = 10;
    private static final int MAX_GREETING_LEN = 15;
    public static final int MAX_CDG_LEN = 15;

    /**
     * Eleven characters: a ten-digit number plus one leading 1. stripLeadingOneFromDestination
     * also derives the 12- and 13-character cases from it.
     */
    private static final int CONTACT_LEN_LIMIT = 11;

    /**
     * Fallbacks for getMaxSyncAttempts and getSyncIntervelFactor; no setter shown here writes
     * those keys.
     */
    private static final int MAX_SYNC_ATTEMPTS = 3;
    private static final int SYNC_INTERVEL_FACTOR = 3;

    public static final String AUDIO_DEFAULT_EXT = "amr";
    public static final String TEMP_FILE_NAME = "temp.amr";
    public static final String MAILS_DIR = "mails";
    public static final String GREETINGS_DIR = "greetings";
    public static final String GREETING_NAME_PREFIX = "greeting";

    /**
     * Key for an MDN saved through setPrefsMDN. It is separate from getPhoneMdn, which reads the
     * staging config or telephony each time.
     */
    private static final String PREFS_MDN = "prefs_current_mdn";

    public static final String SORTING_ORDER = "sortingOrder";
    public static final String NEW_VOICEMAIL_COUNT = "newVoicemailCount";

    public static final String NOTE_TEXT = "noteText";

    public static final String LAST_UPDATED_TIME = "last_updated_time";

    /**
     * The four endpoints here are the constants that getVmgUrl and getSpgUrl fall back to,
     * depending on the staging switch.
     */
    private static final String VVM_STAGING_VMG_URL =
            "https://vmg-staging.carrier.example/VMGIMS/VMServices";
    private static final String VVM_STAGING_SPG_URL =
            "https://spg-staging.carrier.example/newSelfProvisioning/SelfProvisioning";
    private static final String VVM_PRODUCTION_VMG_URL =
            "https://mobile.carrier.example/VMGIMS/VMServices";
    private static final String VVM_PRODUCTION_SPG_URL =
                "https://spg.carrier.example/newSelfProvisioning/SelfProvisioning";

    public static final String KEY_EXTN = "_extn";

    /**
     * Characters that escapePercentUnderscore prefixes with the escape string. SEARCH_ESCAPE is a
     * single backslash.
     */
    private static final String SEARCH_DOUBLE_QUOTE = "\"";
    private static final String SEARCH_UNDERSCORE = "_";
    private static final String SEARCH_PERCENT = "%";
    public static final String SEARCH_ESCAPE = "\\";
    /**
     * Preference keys for the notification counters written by updateNotificationCount and
     * updateUrgentNotificationCount.
     */
    private static String KEY_VVM_NOTIFIED_COUNT = "vvmNotified";
    private static String KEY_VVM_URGENT_COUNT = "vvmUrgent";
    /**
     * Progress of a numbered command. setCommandStatus stores the ordinal in a static int, so
     * getCommandStatus returns 0, 1 or 2 for NOT_STARTED, IN_PROGRESS and DONE.
     */
    public enum CmdStatus {
        NOT_STARTED,
        IN_PROGRESS,
        DONE
    }

    /**
     * Stored by ordinal under "ft_state". setTypeOfSubscription compares ordinals against
     * OVER_ALERT, so reordering these constants changes that check and reinterprets saved values.
     */
    public enum FTState {
        NOT_STARTED,
        STARTED,
        ENDING_ALERT,
        ENDING_ALERTED,
        OVER_ALERT,
        ENDED
    }

    /**
     * Stored by ordinal under "state"; reordering or inserting constants shifts the meaning of
     * ints already saved.
     */
    public enum VVMState {
        BLOCKED,
        UNKNOWN,
        NEW,
        READY,
        PROVISIONED,
        DEPROVISIONED
    }

    /**
     * Stored by ordinal under "vvmsetting_service_state", with UNKNOWN as the default when nothing
     * is saved.
     */
    public enum VVMSettingState {
        UNKNOWN,
        DEACTIVATED,
        DEACTIVATING,
        ACTIVATED,
        ACTIVATING
    }

    /**
     * Stored by ordinal under "setup_state". setTypeOfSubscription treats any constant declared at
     * or after WELCOME_DISPLAYED as past that point, so new constants must go in the right
     * position.
     */
    public enum SetupState {
        UNINITIALISED, /* No activation state set */
        ACTIVATE_IN_PROGRESS, /* Activation has been requested and has not completed */
        INCOMPATIBLE_STATUS, /* Server is incompatible, setup can't proceed */
        ACTIVATED,
        WELCOME_DISPLAYED, /* Welcome window has been displayed */
        VMG_QUERY_IN_PROGRESS,
        VMG_QUERY_COMPLETE,
        TANDC_ACCEPTED,
        SETUP_INSTRUCTION_DISPLAYED, /* Tell the user that we are about to start the voicemail
                                        setup procedure */
        LANGUAGE_SELECTED, /* Language has been selected */
        CHECK_PIN_IN_PROGRESS, /* Check Default Password in progress */
        CHECK_PIN_COMPLETE, /* Check Default Password callback has fired */
        CHANGE_PIN_IN_PROGRESS,
        CHANGE_PIN_COMPLETE, /* Password has been changed */
        GREETING_CHECK_IN_PROGRESS, /* Greeting check in progress */
        GREETING_ABSENT, /* User doesn't have a greeting */
        GREETING_RECORDED, /* Completion of record */
        GREETING_UPLOAD_IN_PROGRESS,
        GREETING_UPLOADED,
        GUEST_PROMPT_SELECTED,
        CHANGE_LANGUAGE_IN_PROGRESS,
        CHANGE_LANGUAGE_COMPLETE,
        NUT_IN_PROGRESS,
        SETUP_CLOSING,
        SETUP_COMPLETE, /* Final state, activation complete */
    }

    /**
     * Returns 0 when unset. getSortingSelection turns the index into an ORDER BY clause.
     */
    public static int getSortingOrder(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getInt(SORTING_ORDER, 0);
    }

    public static void setSortingOrder(Context c, int order) {
        SharedPreferences.Editor e = editor(c);
        e.putInt(SORTING_ORDER, order);
        // apply() queues the disk write asynchronously, while setters that use commit() write
        // synchronously on the calling thread.
        e.apply();
    }

    /**
     * Strips separators, then drops the leading prefix only when the length matches exactly: 11
     * characters starting "1", 12 starting "+1", or 13 starting "001". Any other input is returned
     * unchanged apart from separators. Example: "+1 (555) 123-4567" becomes "+15551234567", which
     * is 12 characters starting "+1", so the result is "5551234567".
     */
    public static String stripLeadingOneFromDestination(String contactNumber) {
        String cleanNumber = PhoneNumberUtils.stripSeparators(contactNumber);

        if (cleanNumber.length() == CONTACT_LEN_LIMIT && cleanNumber.startsWith("1")) {
            // Keeping the last ten characters removes exactly the matched prefix in each of the
            // three branches.
            cleanNumber = cleanNumber.substring(cleanNumber.length() - 10);
        } else if (cleanNumber.length() == CONTACT_LEN_LIMIT + 1 && cleanNumber.startsWith("+1")) {
            cleanNumber = cleanNumber.substring(cleanNumber.length() - 10);
        } else if (cleanNumber.length() == CONTACT_LEN_LIMIT + 2 && cleanNumber.startsWith("001")) {
            cleanNumber = cleanNumber.substring(cleanNumber.length() - 10);
        }

        return cleanNumber.trim();
    }

    /**
     * The literal "*86" is sent as a voicemail: URI so the system dials the voicemail number; any
     * other string becomes a tel: URI.
     */
    public static void call(Context ctx, String phoneNumber) {
        Uri data = null;
        if (TextUtils.equals(phoneNumber, "*86")) {
            data = Uri.parse("voicemail:");
        }else {
            data = Uri.parse("tel:" + phoneNumber);
        }
        Intent intent = new Intent(Intent.ACTION_CALL, data);
        // NEW_TASK lets the call start from a non-activity context such as a service or the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The checkin counter is bumped before the launch is attempted, so it counts attempts
        // whether or not the activity starts.
        VvmCheckinSettings.checkinIncrementCountPostMessage(ctx,
                "vvm_callback_count");
        VVMUtils.startActivity(ctx, intent, "Call " + phoneNumber, true);
    }

    /**
     * Returns at once on a null or empty filename. Otherwise it copies the file through
     * SdCardWriter into a forwards folder, and the callback reports back on mainHandler.
     */
    public static void handleForward(final Context context, final String filename,
            final Handler mainHandler) {
        if (TextUtils.isEmpty(filename)) {
            return;
        }

        // Forward this voicemail only if there is a valid source filename
        String saveDirectory = "Voicemails";
        File baseDirectory = new File(Environment.getExternalStorageDirectory(), "Voicemails");
        // If the base directory can't be created, the failure is only logged and the save is still
        // attempted.
        if(!baseDirectory.exists() && !baseDirectory.mkdir()) {
            Log.e(TAG, "Failed to create base directory");
        }
        // The path handed to SdCardWriter is the relative "Voicemails/forwards/", not the absolute
        // base directory built above.
        saveDirectory = saveDirectory.concat("/forwards/");
        // Keeps only the last path segment, for example "/x/mails/123.amr" gives "123.amr"; a name
        // with no slash is kept whole.
        String displayFilename = filename.substring(filename.lastIndexOf('/') + 1);
        //Launch the forwarding
        SdCardWriter.ISdCardWriterCallback callback = new SDCardWriterCallbackForForward(context,mainHandler);
        SdCardWriter.saveMsgToSdCard(callback, filename, displayFilename,
                saveDirectory, true, false);
        VvmCheckinSettings.checkinActivityEventPostMessage(context,
                "forward_voicemail_email_or_mms",
                "Voicemail forward via Email/MMS");
    }

    /**
     * Reads the quota string saved by setServerQuota, splits it on single spaces and reads token 1
     * as used size, 2 as size limit and 5 as count limit. Returns null when no quota is stored or
     * both percentages are under 90, the full text when either reaches 100, and the almost-full
     * text otherwise. Example: 30 mails of 40 allowed is 75%, and size 450 of 500 is 90%, so the
     * almost-full text is returned.
     */
    public static String checkMailBoxSpaceAndWarn(Context context,
            boolean isMailboxSizeUnavailable, int mailsCount) {
        String mailboxFullWarningString = null;
        boolean isMailboxQuotaReached = false;
        String quota = getServerQuota(context);
        if (DEBUG)
            Log.d(TAG, "in checkMailBoxSpaceAndWarn() quota : " + quota);

        if (!TextUtils.isEmpty(quota)) {

            String[] words = quota.split(" ");
            // The total count field is parsed but not used
            Integer.parseInt(words[4]);
            int allowed_count = Integer.parseInt(words[5]);
            int mailSizeInInt = Integer.parseInt(words[1]);
            int allowed_size = Integer.parseInt(words[2]);
            // Forcing size to 0 makes the size percentage 0, so only the mail count can trigger a
            // warning.
            if (isMailboxSizeUnavailable) {
                mailSizeInInt = 0;
            }
            // Integer division truncates, so 39 mails of 40 gives 97, and 45 of 50 gives exactly
            // 90.
            int totalCountPercentage = mailsCount * 100 / allowed_count;
            int totalSizePercentage = mailSizeInInt * 100 / allowed_size;

            if (DEBUG) {
                Log.v(VvmSettings.TAG, " mailsSize: " + mailSizeInInt);
            }

            if (DEBUG) {
                Log.v(VvmSettings.TAG, "mailsCount : " + mailsCount);
            }

            if (DEBUG) {
                Log.v(VvmSettings.TAG, "countPercentage : " + totalCountPercentage);
            }
            if (DEBUG) {
                Log.v(VvmSettings.TAG, "sizePercentage : " + totalSizePercentage);
            }

            // Full is tested first, and either measure at 100 or more is enough.
            if (totalCountPercentage >= 100 || totalSizePercentage >= 100) {
                if (DEBUG) {
                    Log.v(VvmSettings.TAG, "Inside : mailbox_full");
                }
                isMailboxQuotaReached = true;
                mailboxFullWarningString = context.getString(R.string.mailbox_full);
                VvmCheckinSettings.checkinQuotaSizeErrorPostMessage(context,
                        "mailbox_full");
            } else if ((totalCountPercentage >= 90 && totalCountPercentage <= 99)
                    || (totalSizePercentage >= 90 && totalSizePercentage <= 99)) {
                // Only when neither measure is full, so the full text is kept when one is full and
                // the other is between 90 and 99.
                if (DEBUG) {
                    Log.v(VvmSettings.TAG, "Inside : mailbox_almost_full");
                }
                isMailboxQuotaReached = true;
                // The message is filled with the mail count and count limit even when it was the
                // size measure that passed 90.
                mailboxFullWarningString = context.getString(R.string.mailbox_almost_full, mailsCount, allowed_count);
                VvmCheckinSettings.checkinQuotaSizeErrorPostMessage(context,
                        "mailbox_almost_full");
            }

            if (!isMailboxQuotaReached) {
                mailboxFullWarningString = null;
            }
        }
        return mailboxFullWarningString;
    }

    /**
     * Free space on the data partition available to this app, converted from bytes to MiB.
     * Example: 1000 blocks of 4096 bytes gives 4,096,000 bytes, about 3.91.
     */
    public static double getAvailablePhoneMemory(Context context) {

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        if (DEBUG) {
            Log.d(TAG, "Available Phone Memory  " + availableBlocks * blockSize / (1024.0 * 1024));
        }

        return (availableBlocks * blockSize) / (1024.0 * 1024);
    }

    public static boolean checkDeviceMemoryAndWarn(Context context) {
        double phoneMemory = getAvailablePhoneMemory(context);
        if (DEBUG) {
            Log.d(TAG, "phoneMemory: " + phoneMemory);
        }
        // Returns true when 4 MiB or less is free, so in the 3.91 example above the caller should
        // warn.
        return phoneMemory <= 4 ? true : false;
    }

    /**
     * Lookup order: when the staging switch is on, the staging MDN is tried first. If it is null
     * or the switch is off, the line number from TelephonyManager is used. A null result becomes
     * "", and any other value goes through stripLeadingOneFromDestination. The application
     * instance is used in place of a caller context.
     */
    public static String getPhoneMdn() {
        String mdnString = null;
        Context context = VvmApplication.getInstance();

        if (needToConnectToStagingServer(context)) {
            mdnString = getStagingServerMDN(context);
        }

        if (mdnString == null) {
            TelephonyManager telephonyMgr = (TelephonyManager) VvmApplication.getInstance()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr != null) {
                mdnString = telephonyMgr.getLine1Number();
            }
        }

        if (mdnString == null) {
            mdnString = "";
        } else {
            mdnString = VvmSettings.stripLeadingOneFromDestination(mdnString);
        }

        return mdnString;
    }

    public static long getRecievedTime(Context c) {
        return System.currentTimeMillis();
    }

    public static void setRecievedTime(Context c, long time) {
        SharedPreferences.Editor e = editor(c);
        e.putLong("recieved_time", time);
        // commit() writes synchronously on the calling thread; its success result is ignored here.
        e.commit();
    }

    /**
     * Returns the version name of this app's own package. If the package can't be found, it
     * returns "1.0", the text String.valueOf(1.0) produces.
     */
    public static String getCurrentVersionName() {
        String imsVersionName;

        PackageManager pm = VvmApplication.getInstance().getPackageManager();
        String packageName = VvmApplication.getInstance().getPackageName();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            imsVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            imsVersionName = String.valueOf(1.0);
        }

        return imsVersionName;
    }

    /**
     * Returns raw bytes, unlike getAvailablePhoneMemory, which returns MiB as a double.
     */
    public static long getAvailableExternalMemorySize() {

        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        return availableBlocks * blockSize;
    }

    /*
     * Updates the _star column of Mailbox Db, to make a mail mark/un-mark as
     * Favorite
     */
    public static void updateStarFlag(long vm_id, boolean isfavorite) {

        ContentValues values = new ContentValues();
        // vm_id is a long, so the concatenated clause holds only digits; it matches the _uid
        // column, and every row with that uid is updated.
        String whereClause = "_uid = " + vm_id;
        if (isfavorite) {
            values.put("_star", VvmConstants.STARRED);
        } else {
            values.put("_star", VvmConstants.NOT_STARRED);
        }
        ContentResolver resolver = VvmApplication.getInstance().getContentResolver();

        resolver.update(VvmProvider.VoiceMails.CONTENT_URI, values, whereClause, null);
    }

    public static void startNoteAddOpenActivity(Activity activity, long mid,
            String noteText) {
        // A negative request code makes startActivityForResult act like startActivity, so no
        // result comes back to the caller.
        startNoteAddOpenActivity(activity, -1, mid, noteText);
    }

    public static void startNoteAddOpenActivity(Activity activity, int requestCode, long mid,
            String noteText) {
        Intent intent = new Intent(activity, NoteAddOpenActivity.class);
        intent.putExtra(VMID, mid);
        intent.putExtra(NOTE_TEXT, noteText);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Prepares user text for a LIKE pattern that uses escapeString as its escape. Null or empty
     * input returns null. Example with a backslash escape: "50%*" first becomes "50\%*", then the
     * user wildcard maps to give "50\%%".
     */
    public static String escapePercentUnderscore(CharSequence searchString,
            String escapeString) {
        if (TextUtils.isEmpty(searchString)) {
            return null;
        }
        String searchStringInString = searchString.toString();
        // Backslashes are handled first so the escape characters added by the later replacements
        // are not doubled again.
        searchStringInString = searchStringInString.replace(SEARCH_ESCAPE, escapeString
                + escapeString);
        searchStringInString = searchStringInString.replace(SEARCH_PERCENT, escapeString
                + SEARCH_PERCENT);
        searchStringInString = searchStringInString.replace(SEARCH_UNDERSCORE, escapeString
                + SEARCH_UNDERSCORE);
        searchStringInString = searchStringInString.replace(SEARCH_DOUBLE_QUOTE, escapeString
                + SEARCH_DOUBLE_QUOTE);
        // User wildcards are mapped after escaping so the resulting % and _ stay unescaped and act
        // as LIKE wildcards.
        searchStringInString = searchStringInString.replace('*', '%');
        searchStringInString = searchStringInString.replace('?', '_');

        return searchStringInString;
    }

    public static void setPrefsMDN(Context c, String mdn) {
        SharedPreferences prefs = prefs(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_MDN, mdn);
        // Written with commit(), so the MDN is on disk before this method returns.
        editor.commit();
    }

    public static String getPrefsMDN(Context c) {
        SharedPreferences prefs = prefs(c);
        String mdn = prefs.getString(PREFS_MDN, null);
        return mdn;
    }

    /**
     * Opens the separate config file, which holds only the staging switch and the staging MDN read
     * below.
     */
    private static SharedPreferences getConfigSharedPrefs(Context c) {
        return c.getSharedPreferences(CONFIG_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    /**
     * Each call returns a new editor, and nothing it holds is saved until apply() or commit() is
     * called on it.
     */
    public static SharedPreferences.Editor editor(Context c) {
        SharedPreferences p = prefs(c);
        return p.edit();
    }
    public static VVMState getState(Context c) {
        SharedPreferences p = prefs(c);
        // The stored int indexes values() directly, so only ordinals written by setState are
        // expected here; the default is UNKNOWN.
        return VVMState.values()[p.getInt("state", VVMState.UNKNOWN.ordinal())];
    }
    public static void setState(Context c, VVMState state) {
        if (DEBUG) Log.d(TAG, "Setting state to " + state);
        SharedPreferences.Editor e = editor(c);
        e.putInt("state", state.ordinal());
        e.apply();
    }

    public static SetupState getSetupState(Context c) {
        SharedPreferences p = prefs(c);
        // Same ordinal lookup as getState, using "setup_state" with UNINITIALISED as the default.
        return SetupState.values()[p.getInt("setup_state", SetupState.UNINITIALISED.ordinal())];
    }

    public static boolean isTextSmsEnabled(Context context) {
        SharedPreferences prefs = VvmSettings.prefs(context);
        // Defaults to enabled when the key has never been written.
        boolean isTextSmsEnabled = prefs.getBoolean("textSmsEnabled", true);
        return isTextSmsEnabled;
    }

    public static boolean IsValidSIM(Context context) {
        SharedPreferences prefs = VvmSettings.prefs(context);
        // Defaults to true when no value has been stored.
        return prefs.getBoolean("isValidSIM", true);
    }

    public static VVMSettingState getVVMSettingServiceState(Context context) {
        SharedPreferences p = prefs(context);
        // Ordinal lookup under "vvmsetting_service_state", defaulting to UNKNOWN.
        return VVMSettingState.values()[p.getInt("vvmsetting_service_state", VVMSettingState.UNKNOWN.ordinal())];
    }

    public static void setRecordGreetingAttempts(Context c, int attempts) {
        SharedPreferences.Editor e = editor(c);
        e.putInt("greeting_attempts", attempts);
        e.apply();
    }

    public static void setReinitialiseCancelled(Context context, boolean b) {
        SharedPreferences.Editor e = editor(context);
        e.putBoolean("client_reinitialise_cancelled", b);
        e.apply();
    }

    public static boolean isClientSetupComplete(Context context) {
        SharedPreferences prefs = VvmSettings.prefs(context);
        boolean isSetupComplete = prefs.getBoolean("client_setup_complete", false);
        return isSetupComplete;
    }

    public static void setClientSetupComplete(Context context, boolean b) {
        SharedPreferences.Editor e = editor(context);
        e.putBoolean("client_setup_complete", b);
        e.apply();
    }

    public static void setHost(Context c, String host) {
        SharedPreferences.Editor e = editor(c);
        e.putString("host", host);
        e.apply();
    }

    public static void setPort(Context c, int port) {
        SharedPreferences.Editor e = editor(c);
        e.putInt("port", port);
        e.apply();
    }

    public static void setPersonalGreetingLength(Context c, int len) {
        SharedPreferences.Editor e = editor(c);
        e.putInt("personalGreetingLen", len);
        e.apply();
    }

    public static void setNameGreetingLength(Context c, int len) {
        SharedPreferences.Editor e = editor(c);
        e.putInt("nameGreetingLen", len);
        e.apply();
    }

    public static void setMinPinLength(Context c, int len) {
        SharedPreferences.Editor e = editor(c);
        e.putInt("minPinLength", len);
        e.apply();
    }

    public static int getMinPinLength(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getInt("minPinLength", MIN_PIN_LENGTH);
    }

    public static void setMaxPinLength(Context c, int len) {
        SharedPreferences.Editor e = editor(c);
        e.putInt("maxPinLength", len);
        e.apply();
    }

    public static int getMaxPinLength(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getInt("maxPinLength", MAX_PIN_LENGTH);
    }

    public static void setWebUrl(Context c, String webUrl) {
        SharedPreferences.Editor e = editor(c);
        e.putString("webURL", webUrl);
        e.apply();
    }

    public static void setDestNumber(Context c, String dn) {
        SharedPreferences.Editor e = editor(c);
        e.putString("destNumber", dn);
        e.apply();
    }

    public static void setTUIAccessNumber(Context c, long tui) {
        SharedPreferences.Editor e = editor(c);
        e.putLong("tuiAccessNumber", tui);
        e.apply();
    }

    /**
     * Synchronized on the class, which it shares with setGreetingsOutofDate. isInboxOutofDate
     * reads the flag without taking that lock.
     */
    public static synchronized void setInboxOutofDate(Context context,
            boolean b) {
        SharedPreferences.Editor e = editor(context);
        e.putBoolean("inbox_outof_date", b);
        e.apply();
    }

    public static String getHost(Context c) {
        SharedPreferences prefs = prefs(c);
        // Null when no host has been stored; getPort below returns 0 when unset.
        return prefs.getString("host", null);
    }

    public static int getPort(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getInt("port", 0);
    }

    public static String getLogin(Context c) {
        SharedPreferences prefs = prefs(c);
        String e64 = prefs.getString("login", null);
        // Decodes the Base64 written by setLogin. new String uses the platform default charset,
        // which matches the getBytes() call in the setter.
        return e64 != null ? new String(Base64.decode(e64, Base64.DEFAULT))
                : null;
    }

    public static String getPassword(Context c) {
        SharedPreferences prefs = prefs(c);
        String e64 = prefs.getString("password", null);
        return e64 != null ? new String(Base64.decode(e64, Base64.DEFAULT))
                : null;
    }

    public static boolean isServerEmulated(Context c) {
        SharedPreferences prefs = prefs(c);
        // False unless something has stored true under "serverEmulated".
        boolean ret = prefs.getBoolean("serverEmulated", false);

        return ret;
    }

    public static void setPasswordRequestSent(Context context, boolean b) {
        SharedPreferences.Editor e = editor(context);
        e.putBoolean("password_requested", b);
        e.apply();
    }

    public static boolean passwordRequestSent(Context context) {
        SharedPreferences prefs = VvmSettings.prefs(context);
        // Reads the flag set by setPasswordRequestSent, false by default.
        return prefs.getBoolean("password_requested", false);
    }

    public static void setSmtpPort(Context context, int port) {
        SharedPreferences.Editor e = editor(context);
        e.putInt("smtp_port", port);
        e.apply();
    }

    public static int getSmtpPort(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getInt("smtp_port", 0);
    }

    public static void setSmtpUsername(Context context, String s) {
        // s must be non-null because getBytes() is called on it. Base64.DEFAULT adds line breaks,
        // which Base64.decode in the getter ignores.
        String e64 = Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
        if (e64 != null) {
            SharedPreferences.Editor e = editor(context);
            e.putString("smtp_username", e64);
            e.apply();
        }
    }

    public static String getSmtpUsername(Context context) {
        SharedPreferences prefs = prefs(context);
        String e64 = prefs.getString("smtp_username", null);
        return e64 != null ? new String(Base64.decode(e64, Base64.DEFAULT))
                : null;
    }

    public static void setSmtpPassword(Context c, String password) {
        // Same Base64 storage as setSmtpUsername; password must be non-null.
        String e64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
        if (e64 != null) {
            SharedPreferences.Editor e = editor(c);
            e.putString("smtp_password", e64);
            e.apply();
        }
    }

    public static String getSmtpPassword(Context c) {
        SharedPreferences prefs = prefs(c);
        String e64 = prefs.getString("smtp_password", null);
        return e64 != null ? new String(Base64.decode(e64, Base64.DEFAULT))
                : null;
    }

    public static String getDestNumber(Context c) {
        SharedPreferences p = prefs(c);
        // When no destination has been stored, the default comes from a string resource, so it can
        // differ by resource configuration.
        String number = p.getString("destNumber",
                c.getResources().getString(R.string.VVM_defaultSmsDestinationNb));
        return number;
    }

    public static boolean isVVMAutoDeactivated(Context context) {
        SharedPreferences prefs = VvmSettings.prefs(context);
        // Defaults to false until setVVMAutoDeactivated stores otherwise.
        return prefs.getBoolean("autoDeactivated", false);
    }

    public static void setVVMAutoDeactivated(Context context, boolean deactivate) {
        SharedPreferences.Editor e = editor(context);
        e.putBoolean("autoDeactivated", deactivate);
        e.apply();
    }

    public static void setSetupState(Context c, SetupState state) {
        if (DEBUG) Log.d(TAG, "Setting setup state to " + state);
        SharedPreferences.Editor e = editor(c);
        // Stored as an ordinal; getSetupState reverses it through values().
        e.putInt("setup_state", state.ordinal());
        e.apply();
    }

    public static void setVVMSettingServiceState(Context context, VVMSettingState state) {
        SharedPreferences.Editor e = editor(context);
        e.putInt("vvmsetting_service_state", state.ordinal());
        e.apply();
    }

    public static void setNumCDGsSupported(Context context, int num) {
        SharedPreferences.Editor e = editor(context);
        e.putInt("num_CDGs_supported", num);
        e.apply();
    }

    public static int getNumCDGsSupported(Context context) {
        SharedPreferences prefs = VvmSettings.prefs(context);
        // Defaults to 10 when the server has not supplied a count; the mailing list length below
        // defaults to 0.
        return prefs.getInt("num_CDGs_supported", 10);
    }

    public static void setCDGMailingListLengthSupported(Context context, int num) {
        SharedPreferences.Editor e = editor(context);
        e.putInt("CDG_mailinglist_length", num);
        e.apply();
    }

    public static int getCDGMailingListLengthSupported(Context context) {
        SharedPreferences prefs = VvmSettings.prefs(context);
        return prefs.getInt("CDG_mailinglist_length", 0);
    }

    private static Context getContext() {
        return VvmApplication.getInstance();
    }
    /**
     * Maps the index from getSortingOrder or getArchiveSortingOrder to an ORDER BY clause. Every
     * case ends with "_time DESC" as the newest-first tiebreaker, and any unknown index falls back
     * to time order alone.
     */
    public static String getSortingSelection(int sort_order) {
        String sort;

        switch (sort_order) {
            case 0:
                sort = "_time DESC";
                break;
            case 1:
                // Contact names compare case-insensitively, then phone number breaks ties between
                // equal names, and time breaks the rest.
                sort = "_contact_name COLLATE NOCASE ASC, "
                        + "_phone_number"
                        + ", " + "_time DESC";
                break;
            case 2:
                sort = "_type ASC, "
                        + "_time DESC";
                break;
            case 3:
                sort = "_urgent_flag DESC, "
                        + "_time DESC";
                break;
            case 4:
                sort = "_star DESC," + " " + "_time"
                        + " DESC";
                break;
            case 5:
                sort = "_seen_flag ASC, "
                        + "_time DESC";
                break;
            default:
                sort = "_time DESC";
        }
        return sort;

    }

    /**
     * str must be non-null. An empty string returns true because the loop never runs, and
     * Character.isDigit also accepts non-ASCII Unicode digits.
     */
    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    public static int getTypeOfSubscription(Context c) {
        SharedPreferences prefs = prefs(c);
        // Returns 5 when unset, which is also the value setTypeOfSubscription stores for any
        // unrecognised type.
        return prefs.getInt(PREF_KEY_SUBS_TYPE,
                5);
    }

    /**
     * Reads the old type, forces any value other than 6 or 7 to 5, stores it, then updates related
     * state by branch. 7 starts the trial, 5 may schedule an eligibility query, and 6 clears
     * everything. Delayed work uses new Handler(), so the caller must be on a thread with a
     * Looper.
     */
    public static void setTypeOfSubscription(Context c, int subscriptionType) {
        // Captured before the write because the branches below compare the old type with the new
        // one.
        int currentSubsType = getTypeOfSubscription( c );
        if (subscriptionType != 5
                && subscriptionType != 6
                && subscriptionType != 7) {
            // For example, a requested 3 is saved as 5 and then handled by the type-5 branch.
            subscriptionType = 5;
        }
        SharedPreferences.Editor prefsEditor = editor(c);
        prefsEditor.putInt(PREF_KEY_SUBS_TYPE, subscriptionType);
        prefsEditor.apply();
        if (subscriptionType == 7) {

            // Entering 7 marks the trial STARTED, cancels any pending eligibility query and resets
            // both eligibility strings to "NO".
            setFTState(c, FTState.STARTED);
            setQueryCheckEligibility(c, false);
            setFTEligibility(c, "NO");
            setPremiumEligibility(c, "NO");

            // The remaining-days query (command 2, the same number getCommandStatus maps to
            // sStatusRetrieveFtDays) is only scheduled once setup has reached WELCOME_DISPLAYED.
            if (getSetupState(c).ordinal() >= SetupState.WELCOME_DISPLAYED.ordinal() ) {
                setQueryFtNumOfDays(c, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked again after 15 seconds, so a later change to type 5
                        // or 6, which clears it, stops the service from starting.
                        if (needToQueryFtNumOfDays(VvmApplication.getInstance())) {
                            VvmService.startThisService(VvmApplication.getInstance(),
                                    2, null);
                        }
                    }
                }, 15000); //15s wait
            }

        } else if(subscriptionType == 5) {
            /* Leaving the free trial ends its alarm */
            if(currentSubsType == 7) {
                // The trial state only moves forward: OVER_ALERT and ENDED are left as they are,
                // and earlier states move to OVER_ALERT.
                if(getFTState(c).ordinal() < FTState.OVER_ALERT.ordinal()) {
                    setFTState(c, FTState.OVER_ALERT);
                }
                FreeTrialHelper.cancelFtAlarm(c);
            }
            setQueryFtNumOfDays(c, false);
            // The eligibility query runs only past the welcome step and only when the type changed
            // or a query was already pending. A 5 to 5 call with nothing pending does nothing,
            // while 6 to 5 schedules command 1.
            if(getSetupState(c).ordinal() >= SetupState.WELCOME_DISPLAYED.ordinal()) {
                /* Query eligibility on a change of subscription type or a pending query */
                if (currentSubsType != 5
                        || needToQueryCheckEligibility(c)) {
                    setQueryCheckEligibility(c, true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (needToQueryCheckEligibility(VvmApplication.getInstance())) {
                                VvmService.startThisService(VvmApplication.getInstance(),
                                        1, null);
                            }
                        }
                    }, 15000); /*15 second wait*/
                }
            }

        } else {
            // Leaving a trial for type 6 sets ENDED directly, skipping OVER_ALERT, and both
            // pending queries and both eligibilities are cleared.
            if( currentSubsType == 7 ){
                setFTState(c, FTState.ENDED);
                FreeTrialHelper.cancelFtAlarm(c);
            }
            setQueryCheckEligibility(c, false);
            setQueryFtNumOfDays(c, false);
            setFTEligibility(c, "NO");
            setPremiumEligibility(c, "NO");
        }
    }

    public static String getFTEligibility(Context c) {
        SharedPreferences prefs = prefs(c);
        // Defaults to "NO", which isEligibleForFreeTrial reads as not eligible.
        return prefs.getString(PREF_KEY_FREE_TRIAL_ELIGIBLE, "NO");
    }

    public static boolean isEligibleForFreeTrial(Context c) {
        // Only the exact, case-sensitive "NO" means not eligible, so "no" or any other string
        // counts as eligible.
        return !"NO".equals(getFTEligibility(c));
    }

    public static void setFTEligibility(Context c, String eligible) {
        editor(c).putString(PREF_KEY_FREE_TRIAL_ELIGIBLE, eligible).apply();
    }

    public static String getPremiumEligibility(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getString(PREF_KEY_PREMIUM_ELIGIBLE, "NO");
    }

    public static boolean isEligibleForPremium(Context c) {
        // Same rule as isEligibleForFreeTrial, applied to the premium key.
        return !"NO".equals(getPremiumEligibility(c));
    }

    public static void setPremiumEligibility(Context c, String eligible) {
        editor(c).putString(PREF_KEY_PREMIUM_ELIGIBLE, eligible).apply();
    }

    public static String getFTStartDay(Context c) {
        SharedPreferences prefs = prefs(c);
        // Start and end days are kept as the strings given, with no parsing; both are null when
        // unset.
        return prefs.getString(PREF_KEY_FT_START, null);
    }

    public static void setFTStartDay(Context c, String startDay) {
        editor(c).putString(PREF_KEY_FT_START, startDay).apply();
    }

    public static String getFTEndDay(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getString(PREF_KEY_FT_END, null);
    }

    public static void setFTEndDay(Context c, String endDay) {
        editor(c).putString(PREF_KEY_FT_END, endDay).apply();
    }

    public static int getFTNumOfDays(Context c) {
        SharedPreferences prefs = prefs(c);
        // Remaining trial days, 0 when never set.
        return prefs.getInt(PREF_KEY_FT_REMAINING_DAYS, 0);
    }

    public static void setFTNumOfDays(Context c, int noOfDays) {
        editor(c).putInt(PREF_KEY_FT_REMAINING_DAYS, noOfDays).apply();
    }

    public static boolean getIsSyncSMS(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getBoolean(PREF_KEY_IS_SYNC_SMS, false);
    }

    public static void setIsSyncSMS(Context c, boolean isFirstTimeSync) {
        editor(c).putBoolean(PREF_KEY_IS_SYNC_SMS, isFirstTimeSync).apply();
    }

    public static void setServerQuota(Context c, String quota) {
        SharedPreferences.Editor prefsEditor = editor(c);
        // Stored raw; checkMailBoxSpaceAndWarn splits it on spaces and reads fixed token
        // positions.
        prefsEditor.putString("quota", quota);
        prefsEditor.apply();
    }

    public static String getServerQuota(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getString("quota", null);
    }

    /**
     * Synchronized on the class together with setInboxOutofDate; isGreetingsOutofDate reads
     * without the lock.
     */
    public static synchronized void setGreetingsOutofDate(Context context,
            boolean b) {
        SharedPreferences.Editor e = editor(context);
        e.putBoolean("greetings_outof_date", b);
        e.apply();
    }

    public static boolean isInboxOutofDate(Context context) {
        SharedPreferences prefs = VvmSettings.prefs(context);
        return prefs.getBoolean("inbox_outof_date", false);
    }

    public static boolean isGreetingsOutofDate(Context context) {
        SharedPreferences prefs = VvmSettings.prefs(context);
        return prefs.getBoolean("greetings_outof_date",
                false);
    }

    public static int getMaxSyncAttempts(Context c) {
        SharedPreferences prefs = prefs(c);
        // Falls back to MAX_SYNC_ATTEMPTS (3), and the interval factor below falls back to 3 as
        // well.
        return prefs.getInt("maxSyncAttempts", MAX_SYNC_ATTEMPTS);
    }

    public static int getSyncIntervelFactor(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getInt("syncIntervelFactor", SYNC_INTERVEL_FACTOR);
    }

    public static void setLogin(Context c, String login) {
        // login must be non-null. It is stored Base64-encoded, and getLogin decodes it with the
        // same default charset.
        String e64 = Base64.encodeToString(login.getBytes(), Base64.DEFAULT);
        if (e64 != null) {
            SharedPreferences.Editor e = editor(c);
            e.putString("login", e64);
            e.apply();
        }
    }

    public static void setPassword(Context c, String password) {
        // Same Base64 storage as setLogin, read back by getPassword.
        String e64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
        if (e64 != null) {
            SharedPreferences.Editor e = editor(c);
            e.putString("password", e64);
            e.apply();
        }
    }

    public static int getNameGreetingLength(Context c) {
        SharedPreferences prefs = prefs(c);
        // Falls back to 10 for the name greeting and to 15 for the personal greeting below.
        return prefs.getInt("nameGreetingLen", MAX_VS_LEN);
    }

    public static int getPersonalGreetingLength(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getInt("personalGreetingLen", MAX_GREETING_LEN);
    }

    public static int getCDGGreetingLength(Context c) {
        SharedPreferences prefs = prefs(c);
        // Shares its default with the public MAX_CDG_LEN constant.
        return prefs.getInt("cdg_greeting_length", MAX_CDG_LEN);
    }

    public static void setCDGGreetingLength(Context c, int len) {
        SharedPreferences.Editor e = editor(c);
        e.putInt("cdg_greeting_length", len);
        e.apply();
    }

    public static String getVmsLanguages(Context c) {
        SharedPreferences prefs = prefs(c);
        String lang = prefs.getString("vms_languages", null);
        return lang;
    }

    public static void setVmsLanguages(Context c, String lang) {
        SharedPreferences.Editor e = editor(c);
        e.putString("vms_languages", lang);
        e.apply();
    }

    public static int getArchiveSortingOrder(Context c) {
        SharedPreferences prefs = prefs(c);
        // A separate index from getSortingOrder, passed through the same getSortingSelection
        // mapping; 0 means time order.
        int order = prefs.getInt("archive_sort_order", 0);
        return order;
    }

    public static void setArchiveSortingOrder(Context c, int order) {
        SharedPreferences.Editor e = editor(c);
        e.putInt("archive_sort_order", order);
        e.apply();
    }

    public static long getLastUpdatedTime(Context c) {
        SharedPreferences prefs = prefs(c);
        // 0 when no timestamp has been saved.
        return prefs.getLong(LAST_UPDATED_TIME, 0);
    }

    public static void setLastUpdatedTime(Context c, long timeStamp) {
        editor(c).putLong(LAST_UPDATED_TIME, timeStamp).apply();
    }

    public static boolean isCDGInfoNeeded(Context c) {
        SharedPreferences prefs = prefs(c);
        // Defaults to true, so CDG info is requested until setCDGInfoNotNeeded stores false; no
        // setter here can set it back to true.
        return prefs.getBoolean("CDG_INFO_NEEDED", true);
    }

    public static void setCDGInfoNotNeeded(Context c) {
        editor(c).putBoolean("CDG_INFO_NEEDED", false).apply();
    }

    public static void setFTOffered(Context c, boolean offered) {
        editor(c).putBoolean("ft_offered", offered).apply();
    }

    public static boolean isFTOffered(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getBoolean("ft_offered", false);
    }

    public static void setPremiumOffered(Context c, boolean offered) {
        editor(c).putBoolean("premium_offered", offered).apply();
    }

    public static boolean isPremiumOffered(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getBoolean("premium_offered", false);
    }

    public static boolean needToConnectToStagingServer(Context c) {
        SharedPreferences prefs = getConfigSharedPrefs(c);
        // Read from the config file, not the main one; false unless that file holds true.
        boolean isConnectedToStagingServer = prefs.getBoolean(CONNECT_TO_STAGING_SERVER, false);

        return isConnectedToStagingServer ;
    }

    public static String getStagingServerMDN(Context c) {
        SharedPreferences prefs = getConfigSharedPrefs(c);
        String mdn = prefs.getString("stagingServerMDN", null);
        return mdn;
    }

    /**
     * A stored URL takes priority over the staging switch, and the constants are used only when
     * the stored value is null or empty. getVmgUrl uses the opposite priority.
     */
    public static String getSpgUrl() {
        String spgUrl = VvmSettings.prefs(VvmApplication.getInstance()).getString(
                "vvm_spg_url", null);
        if (TextUtils.isEmpty(spgUrl)) {
            if (needToConnectToStagingServer(VvmApplication.getInstance())) {
                spgUrl = VvmSettings.VVM_STAGING_SPG_URL;

            } else {
                spgUrl = VvmSettings.VVM_PRODUCTION_SPG_URL;
            }
        }
        return spgUrl;
    }

    public static void setSpgUrl(String url) {
        SharedPreferences.Editor prefsEditor = editor(VvmApplication.getInstance());
        prefsEditor.putString("vvm_spg_url", url);
        prefsEditor.apply();
    }

    public static String getVmgUrl() {
        String vmgUrl;
        // When the staging switch is on, the staging constant wins and any stored URL is ignored;
        // the stored value only overrides production.
        if (needToConnectToStagingServer(VvmApplication.getInstance())) {
            vmgUrl = VVM_STAGING_VMG_URL;
        } else {
            vmgUrl = VvmSettings.prefs(VvmApplication.getInstance()).getString(
                    "vvm_vmg_url", null);
            if (TextUtils.isEmpty(vmgUrl)) {
                vmgUrl = VvmSettings.VVM_PRODUCTION_VMG_URL;
            }
        }
        return vmgUrl;
    }

    public static void setVmgUrl(String url) {
        SharedPreferences.Editor prefsEditor = editor(VvmApplication.getInstance());
        prefsEditor.putString("vvm_vmg_url", url);
        prefsEditor.apply();
    }

    public static FTState getFTState(Context c) {
        SharedPreferences p = VvmSettings.prefs(c);
        // Ordinal lookup under "ft_state", defaulting to NOT_STARTED.
        return FTState.values()[p.getInt("ft_state", FTState.NOT_STARTED.ordinal())];
    }

    public static void setFTState(Context c, FTState state) {
        if (DEBUG) Log.d(TAG, "Setting state to " + state);
        SharedPreferences.Editor e = editor(c);
        e.putInt("ft_state", state.ordinal());
        e.apply();
    }

    /**
     * In-memory status per command number 1 to 7, holding CmdStatus ordinals. They start at 0
     * (NOT_STARTED) and reset on every process restart.
     */
    private static int sStatusCheckEligibility = 0;
    private static int sStatusRetrieveFtDays = 0;
    private static int sStatusRetrieveTcVersion = 0;
    private static int sStatusRetrieveTcText = 0;
    private static int sStatusRetrieveSpgUrl = 0;
    private static int sStatusUpgradeDowngrade = 0;
    private static int sStatusLaunchWebview = 0;
    /**
     * Process-wide flags with no persistence, set and read through the accessors below.
     */
    private static boolean sCheckEligibilityOrFTNumOfDaysInProgress = false;
    private static boolean sContinueEvenIfVMGQueryNotCompleted = false;

    public static void setQueryCheckEligibility(Context c, boolean value) {
        // Persisted flag that the delayed task in setTypeOfSubscription reads again before it
        // starts command 1.
        editor(c).putBoolean("needToQueryCheckEligibility", value).apply();
    }

    public static boolean needToQueryCheckEligibility(Context c) {
        return prefs(c).getBoolean("needToQueryCheckEligibility", false);
    }

    /**
     * Maps command numbers 1 to 7 to their status fields. Any other number returns 0, which looks
     * the same as NOT_STARTED. Example: after setCommandStatus(2, IN_PROGRESS),
     * getCommandStatus(2) returns 1.
     */
    public static int getCommandStatus(int command) {
        int ret_val = 0;
        switch (command) {
            case 1:
                ret_val = sStatusCheckEligibility;
                break;

            case 2:
                ret_val = sStatusRetrieveFtDays;
                break;

            case 3:
                ret_val = sStatusRetrieveTcVersion;
                break;

            case 4:
                ret_val = sStatusRetrieveTcText;
                break;

            case 5:
                ret_val = sStatusRetrieveSpgUrl;
                break;

            case 6:
                ret_val = sStatusUpgradeDowngrade;
                break;
            case 7:
                ret_val = sStatusLaunchWebview;
                break;
        }
        return ret_val;
    }

    /**
     * Command numbers outside 1 to 7 are ignored without any error.
     */
    public static void setCommandStatus(int command, CmdStatus status) {
        switch (command) {
            case 1:
                sStatusCheckEligibility = status.ordinal();
                break;

            case 2:
                sStatusRetrieveFtDays = status.ordinal();
                break;

            case 3:
                sStatusRetrieveTcVersion = status.ordinal();
                break;

            case 4:
                sStatusRetrieveTcText = status.ordinal();
                break;

            case 5:
                sStatusRetrieveSpgUrl = status.ordinal();
                break;

            case 6:
                sStatusUpgradeDowngrade = status.ordinal();
                break;

            case 7:
                sStatusLaunchWebview = status.ordinal();
                break;
        }
    }

    public static void setTCVersion(Context c, String version) {
        editor(c).putString("tcversion", version). apply();
    }

    public static String getTCVersion(Context c) {
        return prefs(c).getString("tcversion", null);
    }

    public static void setTCTextSpanish(Context c, String text) {
        editor(c).putString("tctext_spanish", text). apply();
    }

    public static String getTCTextSpanish(Context c) {
        return prefs(c).getString("tctext_spanish", null);
    }

    public static void setTCTextEnglish(Context c, String text) {
        editor(c).putString("tctext_english", text). apply();
    }

    public static String getTCTextEnglish(Context c) {
        return prefs(c).getString("tctext_english", null);
    }

    /**
     * Splits at the literal separator, which holds no regex metacharacters, so String.split
     * matches it as plain text. The first part is always stored as English, even if it is empty.
     * Spanish is overwritten only when a non-empty second part exists, and any parts after that
     * are dropped. text must be non-null.
     */
    public static void saveTCText(Context c, String text) {
        String spanish_separator = "=&=&=&SPANISH&=&=&=";
        String[] tctext_lang = text.split(spanish_separator);
        if (DEBUG) Log.d(TAG, "TC Text English = "+ tctext_lang[0]);
        setTCTextEnglish(c, tctext_lang[0]);

        // Without this check, text with no separator would throw when reading index 1; it also
        // keeps an earlier Spanish text when the new one lacks it.
        if (tctext_lang.length > 1 && !TextUtils.isEmpty(tctext_lang[1])) {
            if (DEBUG) Log.d(TAG, "TC Text Spanish = " + tctext_lang[1]);
            setTCTextSpanish(c, tctext_lang[1]);
        }
    }

    public static int getLanguageSelected(Context c) {
        SharedPreferences prefs = prefs(c);
        // Falls back to a language constant when no language has been chosen.
        int lang = prefs.getInt("language_selected",
                VvmConstants.ENGLISH_STANDARD_NO_GUEST_PROMPT);
        return lang;
    }

    public static void setLanguageSelected(Context c, int lang) {
        SharedPreferences.Editor e = editor(c);
        e.putInt("language_selected", lang);
        e.apply();
    }

    public static void setQueryFtNumOfDays(Context c, boolean value) {
        editor(c).putBoolean("needToQueryFtNumOfDays", value).apply();
    }

    public static boolean needToQueryFtNumOfDays(Context c) {
        return prefs(c).getBoolean("needToQueryFtNumOfDays",false);
    }

    public static void setArchiveConfirmNotShow(Context c, boolean value) {
        editor(c).putBoolean("archiveConfirmDoNotShow", value).apply();
    }

    public static boolean getArchiveConfirmNotShow(Context c) {
        return prefs(c).getBoolean("archiveConfirmDoNotShow", false);
    }

    /**
     * Writes the same two keys as setFTOffered and setPremiumOffered, in one editor with a single
     * apply.
     */
    public static void setOfferScreensToOffered(Context c) {
        SharedPreferences.Editor edit = editor( c );
        edit.putBoolean("ft_offered", true);
        edit.putBoolean("premium_offered", true);
        edit.apply();
    }

    public static void setCheckEligibilityOrFTNumOfDaysProgress(boolean val) {
        // Kept only in memory, unlike the persisted OnDataConnected query flags below.
        sCheckEligibilityOrFTNumOfDaysInProgress = val;
    }

    public static boolean isCheckEligibilityOrFTNumOfDaysInProgress() {
        return sCheckEligibilityOrFTNumOfDaysInProgress;
    }

    public static void setContinueEvenIfVMGQueryNotCompleted(boolean val) {
        sContinueEvenIfVMGQueryNotCompleted = val;
    }

    public static boolean canContinueEvenIfVMGQueryNotCompleted() {
        return sContinueEvenIfVMGQueryNotCompleted;
    }

    public static void setQueryFtNumOfDaysOnDataConnected(Context c, boolean value) {
        // Persisted, so a query deferred until data comes up survives a process restart.
        editor(c).putBoolean("needToQueryFtNumOfDaysOnDataConnected", value).apply();
    }

    public static boolean needToQueryFtNumOfDaysOnDataConnected(Context c) {
        return prefs(c).getBoolean("needToQueryFtNumOfDaysOnDataConnected", false);
    }

    public static void setQueryCheckEligibilityOnDataConnected(Context c, boolean value) {
        editor(c).putBoolean("needToQueryCheckEligibilityOnDataConnected", value).apply();
    }

    public static boolean needToQueryCheckEligibilityOnDataConnected(Context c) {
        return prefs(c).getBoolean("needToQueryCheckEligibilityOnDataConnected", false);
    }

    public static void setPrefsIccId(Context c, String value) {
        SharedPreferences.Editor e = editor(c);
        e.putString("iccid", value);
        e.apply();
    }

    public static String getPrefsIccId(Context c) {
        SharedPreferences prefs = prefs(c);
        return prefs.getString("iccid", null);
    }

    public static void setReturnCode(Context c, int value) {
        editor(c).putInt("return_code", value).apply();
    }

    public static int getReturnCode(Context c) {
        return prefs(c).getInt("return_code", 0);
    }

    public static void setNewMsgCountFromSyncSms(Context c, int count) {
        editor(c).putInt("newMsgCountFromSyncSms", count).apply();
    }

    public static int getNewMsgCountFromSyncSms(Context c) {
        // Returns 0 when unset and logs the value when DEBUG is on.
        int count = prefs(c).getInt("newMsgCountFromSyncSms", 0);
        if (DEBUG) {
            Log.d(TAG,"getNewMsgCountFromSyncSms = " + count);
        }
        return count;
    }

    public static int getMaxIconSize(Context c) {
        // 0 means no icon size has been stored; both the maximum and the minimum use this default.
        return prefs(c).getInt("max_icon_size_px", 0);
    }

    public static int getMinIconSize(Context c) {
        return prefs(c).getInt("min_icon_size_px", 0);
    }

    public static void setMaxIconSize(Context c, int size) {
        editor(c).putInt("max_icon_size_px", size).apply();
    }

    public static void setMinIconSize(Context c, int size) {
        editor(c).putInt("min_icon_size_px", size).apply();
    }

    public static void setMandatoryPermissionsRequested(Context c, boolean req) {
        // Permission-request flags are recorded per kind; each defaults to false until set.
        editor(c).putBoolean("mandatory_permission_req", req).apply();
    }

    public static boolean isMandatoryPermissionsRequested(Context c) {
        return prefs(c).getBoolean("mandatory_permission_req", false);
    }

    public static void setRecordPermissionRequested(Context c, boolean req) {
        editor(c).putBoolean("record_permission_req", req).apply();
    }

    public static boolean isRecordPermissionRequested(Context c) {
        return prefs(c).getBoolean("record_permission_req", false);
    }

    public static void setSimChangePending(Context c, boolean simChange) {
        // Persisted so a pending SIM change stays known across restarts; false by default.
        editor(c).putBoolean("sim_change_pending", simChange).apply();
    }

    public static boolean isSimChangePending(Context c) {
        return prefs(c).getBoolean("sim_change_pending", false);
    }

    public static void setReadStoragePermissionRequested(Context c, boolean req) {
        editor(c).putBoolean("read_storage_permission_req", req).apply();
    }

    public static boolean isReadStoragePermissionRequested(Context c) {
        return prefs(c).getBoolean("read_storage_permission_req", false);
    }

    public static void setWriteStoragePermissionRequested(Context c, boolean req) {
        editor(c).putBoolean("write_storage_permission_req", req).apply();
    }

    public static boolean isWriteStoragePermissionRequested(Context c) {
        return prefs(c).getBoolean("write_storage_permission_req", false);
    }

    public static void setSdCardVoicemailsAddedToDb(Context c, boolean val) {
        // False until set, which marks that voicemails from external storage are not yet in the
        // database.
        editor(c).putBoolean("sdcard_vm_added_to_db", val).apply();
    }

    public static boolean isSdCardVoicemailsAddedToDb(Context c) {
        return prefs(c).getBoolean("sdcard_vm_added_to_db", false);
    }

    public static void setCloseNutSuccess(Context c, boolean closeNut) {
        // Records whether the close NUT command succeeded; false by default.
        editor(c).putBoolean("close_nut_command_success", closeNut).apply();
    }

    public static boolean isCloseNutSuccess(Context c) {
        return prefs(c).getBoolean("close_nut_command_success", false);
    }

    public static void setNeedToSyncOnDataConnectivityUp(Context c, boolean val) {
        // Persisted request to sync once data connectivity returns; false by default.
        editor(c).putBoolean("need_to_sync_on_data_connectivity_up", val).apply();
    }

    public static boolean needToSyncOnDataConnectivityUp(Context c) {
        return prefs(c).getBoolean("need_to_sync_on_data_connectivity_up", false);
    }

    public static void updateNotificationCount(Context ctx, int count) {
        // Negative counts are clamped, so a call with -2 stores 0; the urgent counter below does
        // the same.
        if (count < 0) {
            count =0;
        }
        SharedPreferences.Editor editor = editor(ctx);
        editor.putInt(KEY_VVM_NOTIFIED_COUNT, count);
        editor.apply();
    }

    public static void updateUrgentNotificationCount(Context ctx, int count) {
        if (count < 0) {
            count=0;
        }
        SharedPreferences.Editor editor = editor(ctx);
        editor.putInt(KEY_VVM_URGENT_COUNT, count);
        editor.apply();
    }

    /**
     * Returns 0 when no count has been stored; the urgent getter below behaves the same.
     */
    public static int getNoficationCount(Context ctx) {
        return prefs(ctx).getInt(KEY_VVM_NOTIFIED_COUNT, 0);
    }

    public static int getUrgentNotificationCount(Context ctx){
        return prefs(ctx).getInt(KEY_VVM_URGENT_COUNT, 0);
    }
}
