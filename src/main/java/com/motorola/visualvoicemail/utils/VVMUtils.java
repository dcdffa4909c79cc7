/*
 * Static helpers for the visual voicemail client, grouped around a few flows. Setup progress is
 * kept as a SetupState in VvmSettings: showNotification posts a status notification for an
 * EOKNotificationType event and then either broadcasts SETUP_STATE_CHANGE locally or hands the
 * event to changeClientInitialisationState, which moves the state forward or back and broadcasts.
 * resetVVMSetupState rolls an interrupted in-progress state back to the same targets the failure
 * events use. Other helpers query contacts and the voicemail provider, pick external storage roots
 * for archived voicemails, diagnose and wait out network loss through alarms, jobs and network
 * callbacks, and wipe app data when the SIM changes. The cached SIM country code is the only
 * mutable static field.
 */
package com.motorola.visualvoicemail.utils;

import static com.motorola.visualvoicemail.utils.VvmSettings.DEBUG;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.graphics.Palette;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.NutManager;
import com.motorola.visualvoicemail.engine.SMSSender;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.engine.controller.VvmService;
import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.receivers.ConnectivityReceiver;
import com.motorola.visualvoicemail.receivers.IdleModeEndedJobService;
import com.motorola.visualvoicemail.ui.ErrorDialogActivity;
import com.motorola.visualvoicemail.ui.NotificationHandlerActivity;
import com.motorola.visualvoicemail.ui.PermissionScreenActivity;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.ui.VvmMainActivity;
import com.motorola.visualvoicemail.utils.VvmSettings.SetupState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class VVMUtils {
    /**
     * Id accepted by showInCallToast; any other id shows nothing.
     */
    public static final int RECORD_TOAST = 1;
    /**
     * Deadline in milliseconds (10 seconds) by which the idle-mode job runs at the latest; the job
     * sets no other constraint.
     */
    private static final long JOB_SCHEDULE_DEADLINE_FOR_DEVICE_IDLE_MODE = 10000;

    /**
     * Cause of missing connectivity as ranked by getNetworkFailureType; NO_DATA is the fallback
     * when none of the other conditions is detected.
     */
    public enum NetworkFailureType {
        DEVICE_IDLE_MODE,
        APP_BACKGROUND_DATA_RESTRICTED,
        APP_STANDBY_MODE,
        NO_DATA
    }

    /**
     * Setup and error events. showNotification maps each one to notification text and the activity
     * it opens, and changeClientInitialisationState maps it to a SetupState. A value not listed in
     * a method's cases takes that method's default branch, which opens ErrorDialogActivity with
     * the value's name as action, or resets setup to UNINITIALISED.
     */
    public enum EOKNotificationType {
        SUBSCRIBER_BLOCKED,
        SUBSCRIBER_UNKNOWN,
        SUBSCRIBER_PROVISIONED,
        ACTIVATION_SUCCESS,
        ACTIVATION_FAILED,
        SET_PIN_SUCCESS,
        SET_PIN_FAILED,
        SET_PIN_NOT_REQUIRED,
        GREETING_CHECK_FAILED,
        GREETING_CHECK_SUCCESS,
        GREETING_UPLOAD_FAILED,
        GREETING_UPLOAD_SUCCESS,
        CHANGE_LANGUAGE_FAILED,
        CHANGE_LANGUAGE_COMPLETE,
        CLOSE_NUT_FAILED,
        SETUP_CLOSING,
        CONTINUE_SETUP,
        SETUP_CHECK_CELLULAR_DATA,
        SETUP_CONTINUE_CHECK_CELLULAR_DATA,
        NO_SIM_ERROR,
        OTHER_ERROR,
        INITIAL_VMG_QUERY_SUCCESS,
        INITIAL_VMG_QUERY_FAILED,
        INCOMPATIBLE_STATUS,
        QUERY_CHECKELIGIBILITY_FTNUMOFDAYS,
        APP_DIRECTED_SMS_ABSENT,
        GUEST_USER,
    }

    /**
     * Local broadcast action sent after setup state changes; failure events add a "type" extra
     * naming the error dialog to show.
     */
    public final static String SETUP_STATE_CHANGE = "com.motorola.android.vvm.SETUP_STATE_CHANGE";

    public static final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI;
    public static final Uri PHONE_LOOKUP_URI = PhoneLookup.CONTENT_FILTER_URI;
    /**
     * Columns read from phone lookup rows, in this order, by callers of
     * getContactCursorByPhoneNumber.
     */
    public static final String[] PHONE_LOOKUP_PROJ = new String[] {PhoneLookup._ID,
            PhoneLookup.DISPLAY_NAME, PhoneLookup.LABEL, PhoneLookup.TYPE};
    public static final String[] EMAIL_PROJECTION = new String[] { Email.CONTACT_ID, Email.DATA };

    private static final String TAG = "VVMUtils";
    /**
     * SIM country ISO, read on the first formatPhoneNumber call and reused for the life of the
     * process, so a later SIM swap does not change the formatting region.
     */
    private static String sSimCountryIso=null;

    /**
     * Permissions checked by getPermissionsRequired; each one not granted is returned so it can be
     * requested.
     */
    private static final String MANDATORY_PERMISSIONS[] = { Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS };

    /**
     * Returns true only when this call sent a new activate request. For VMS_INVALID_PASSWORD a
     * stored flag alternates: the first failure sets it and sends the request, the next
     * consecutive failure clears it and returns false, so one activate request goes out per pair
     * of failures instead of one per failure. Any other status clears the flag, so the next
     * invalid password sends again.
     */
    public static boolean handleImapAuthenticationError(Context context, int statusCode) {
        boolean activateRequest = false;
        switch (statusCode) {
            case VvmConstants.VMS_INVALID_PASSWORD:
                if (VvmSettings.passwordRequestSent(context)) {
                    VvmSettings.setPasswordRequestSent(context, false);
                    break;
                }
                else {
                    VvmSettings.setPasswordRequestSent(context, true);
                    SMSSender.getInstance().newActivateRequest(context);
                    activateRequest = true;
                    break;
                }
            default:
                VvmSettings.setPasswordRequestSent(context, false);
        }
        return activateRequest;
    }

    /**
     * Returns true for the listed account and provisioning statuses and false for anything else.
     * VMS_INVALID_PASSWORD first sends an activate request and then falls through to the shared
     * break, so it also returns true.
     */
    public static boolean handleNUTImapAuthenticationError(Context context, int statusCode) {
        boolean sendClientRequest = true;
        switch (statusCode) {
            case VvmConstants.VMS_INVALID_PASSWORD:
                SMSSender.getInstance().newActivateRequest(context);
            case VvmConstants.VMS_UNKNOWN_USER:
            case VvmConstants.VMS_UNKNOWN_DEVICE:
            case VvmConstants.VMS_MAILBOX_NOT_INITIALIZED:
            case VvmConstants.VMS_SERVICE_NOT_PROVISIONED:
            case VvmConstants.VMS_SERVICE_NOT_ACTIVATED:
                break;
            default:
                sendClientRequest = false;
        }
        return sendClientRequest;
    }

    /**
     * Rolls an interrupted in-progress setup state back to the completed state before that step,
     * so setup can resume there. The targets match the failure branches of
     * changeClientInitialisationState and ACTIVATE_IN_PROGRESS matches its default; keep both in
     * step. States that are not in progress are left as they are.
     */
    public static void resetVVMSetupState(Context context) {
        SetupState state = VvmSettings.getSetupState(context);
        switch (state) {
            case ACTIVATE_IN_PROGRESS:
                VvmSettings.setSetupState(context, SetupState.UNINITIALISED);
                break;
            case GREETING_CHECK_IN_PROGRESS:
                VvmSettings.setSetupState(context, SetupState.CHANGE_PIN_COMPLETE);
                break;
            case GREETING_UPLOAD_IN_PROGRESS:
                VvmSettings.setSetupState(context, SetupState.GREETING_RECORDED);
                break;
            case NUT_IN_PROGRESS:
                VvmSettings.setSetupState(context, SetupState.CHANGE_LANGUAGE_COMPLETE);
                break;
            case CHANGE_LANGUAGE_IN_PROGRESS:
                VvmSettings.setSetupState(context, SetupState.GUEST_PROMPT_SELECTED);
                break;
            case CHANGE_PIN_IN_PROGRESS:
                VvmSettings.setSetupState(context, SetupState.CHECK_PIN_COMPLETE);
                break;
            case CHECK_PIN_IN_PROGRESS:
                VvmSettings.setSetupState(context, SetupState.LANGUAGE_SELECTED);
                break;
            case VMG_QUERY_IN_PROGRESS:
                VvmSettings.setSetupState(context, SetupState.WELCOME_DISPLAYED);
                break;
            default:
        }
    }

    /**
     * Returns the text after the last dot, defaulting to "amr" for a null name or one without a
     * dot: "greeting.wav" gives "wav" and "greeting" gives "amr". A trailing dot, as in
     * "greeting.", passes the length check and yields an empty string.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "amr";
        }
        int dotInd = fileName.lastIndexOf('.');
        return (dotInd < 0 || fileName.length() <= dotInd) ? "amr" : fileName.substring(dotInd + 1);
    }

    public static void showInCallToast(int id, Context ctx) {
        switch (id) {
            case RECORD_TOAST:
                Toast.makeText(ctx, R.string.cannot_record_during_call, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Returns null without querying when READ_CONTACTS is not granted; otherwise a PhoneLookup
     * cursor with the PHONE_LOOKUP_PROJ columns, which the caller must close. The permission is
     * checked on the application instance while the query runs through the given context.
     */
    public static Cursor getContactCursorByPhoneNumber(Context c, String phoneNum) {
        Cursor cursor = null;
        if (VvmApplication.getInstance().checkSelfPermission(
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Uri phoneLookUpUri = Uri.withAppendedPath(PHONE_LOOKUP_URI, phoneNum);
            cursor = c.getContentResolver().query(phoneLookUpUri, PHONE_LOOKUP_PROJ, null, null,
                    null);
        }
        return cursor;
    }

    public static boolean hasValidName(Context c, String id, String name) {
        boolean ret = false;
        // Matches rows of the contact whose structured-name display name or nickname equals the
        // name. Only the MIME type constants are inlined as SQL literals; the id and name are
        // bound through the placeholders, the name twice, once for each alternative.
        String selection =
                RawContacts.CONTACT_ID + " = ? "
                        + " AND ( " +
                        " ( " + ContactsContract.Data.MIMETYPE + " = '"
                        + StructuredName.CONTENT_ITEM_TYPE + "' AND "
                        + StructuredName.DISPLAY_NAME + " = ? ) OR " + " ( "
                        + ContactsContract.Data.MIMETYPE + " = '"
                        + Nickname.CONTENT_ITEM_TYPE + "' AND "
                        + Nickname.NAME + " = ? ) " + " ) ";
        String[] selectionArgs = new String[] {
                id,
                name,
                name
        };

        Cursor cur = null;
        // Any query failure is logged and counted as a match, so the method returns true on error;
        // a null cursor or zero rows gives false.
        try {
            cur = c.getContentResolver().query(
                    RawContactsEntity.CONTENT_URI, new String[] { RawContacts._ID }, selection,
                    selectionArgs, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    ret = true;
                }
            }
        }
        catch (Exception e) {
            ret = true;
            Log.e(TAG, e.toString());
        }
        finally {
            if (cur != null) {
                cur.close();
            }
        }
        return ret;
    }

    /**
     * Collects every email address of the contact into an array sized from the cursor count, or
     * returns null, not an empty array, when the contact has none or the query gives no cursor.
     * The cursor is closed before returning.
     */
    public static String[] getEmailCursorByContactId(Context context, long contactId) {
        String selection = Email.CONTACT_ID + "=" + contactId;
        Cursor c = context.getContentResolver().query(Email.CONTENT_URI, EMAIL_PROJECTION,
                selection, null, null);
        String emailAddresses[] = null;
        if (c != null && c.moveToFirst()) {
            int i = 0;
            emailAddresses = new String[c.getCount()];
            do {
                emailAddresses[i++] = c.getString(c.getColumnIndex(Email.DATA));
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return emailAddresses;
    }

    /**
     * Asks VvmService to run the command passed in the "command" extra. An IllegalStateException,
     * which the platform throws when a service start is not allowed, for example from the
     * background, is logged and the command is dropped.
     */
    public static void startCommand(Context context, int command) {
        Intent intent = new Intent();
        intent.setClass(context, VvmService.class);
        intent.putExtra("command", command);
        if (DEBUG)
            Log.v(TAG, "command " + command);
        try {
            context.startService(intent);
        }
        catch (IllegalStateException ex) {
            Log.e(TAG, "Exception while starting VvmService: " + ex.getMessage());
        }
    }

    /**
     * Deletes every database and private file of the app, then clears the settings preferences;
     * commit writes the cleared preferences synchronously before returning.
     */
    public static void removeVVMData(Context c) {
        if (DEBUG)
            Log.v(TAG, "In removeVVMData, mdn : ");
        String[] databases = c.databaseList();
        for (String db : databases) {
            c.deleteDatabase(db);
        }

        String[] files = c.fileList();
        for (String f : files) {
            c.deleteFile(f);
        }
        SharedPreferences.Editor sharedPrefEditor = VvmSettings.editor(c);
        sharedPrefEditor.clear();
        sharedPrefEditor.commit();

    }

    /**
     * Returns true when a call is off hook and also when no TelephonyManager is available; an idle
     * or ringing line counts as not active.
     */
    public static boolean isCallActive() {
        boolean active = false;
        TelephonyManager tm = (TelephonyManager)VvmApplication.getInstance().
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                if (DEBUG)
                    Log.v(TAG, "isCallActive return false");
                return false;
            }
            else if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends a pause command as the music service command broadcast; any player listening for that
     * action pauses, and nothing happens if none listens.
     */
    public static void pauseMusic(Context ctx) {
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command","pause");
        ctx.sendBroadcast(i);
    }

    public static boolean isServerError(int statusCode) {
        return false;
    }

    /**
     * False when no AudioManager is available.
     */
    public static boolean isSpeakerOn() {
        AudioManager am = (AudioManager)VvmApplication.getInstance().
                getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            return am.isSpeakerphoneOn();
        }
        return false;
    }

    /**
     * Shows the activity's progress dialog before starting the service so the user sees feedback
     * while the command runs.
     */
    public static void doUpgradeDowngrade(NotificationHandlerActivity activity, int command,
            String version) {
        activity.showProgressDialog();
        VvmService.startThisService(activity, command, version);
    }

    public static int lookupHost(String hostname) {
        InetAddress inetAddress = null;
        try {
            for (InetAddress candidate : InetAddress.getAllByName(hostname)) {
                if (candidate.getAddress().length == 4) {
                    inetAddress = candidate;
                    break;
                }
            }
        }
        catch (UnknownHostException e) {
            return -1;
        }
        if (inetAddress == null) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        // Each byte is masked with 0xff to undo sign extension before shifting; without it a byte
        // such as 200, stored as -56, would set all higher bits.
        addr = ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                | (addrBytes[0] & 0xff);
        return addr;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // The setting defaults to 0, meaning off, when absent; any value above 0 counts as on.
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) > 0;
    }

    /**
     * True only for command values 6 and 7.
     */
    public static boolean isSpg(int command) {
        boolean result = false;
        if (command == 6 || command == 7) {
            result = true;
        }
        return result;
    }

    /**
     * Requires airplane mode off, a ready SIM, mobile data enabled and a connected network,
     * checked in that order and stopping at the first failure. The last check accepts any active
     * network, so an active Wi-Fi connection counts when the other conditions hold.
     */
    public static boolean isMobileDataAvailable(Context context) {
        TelephonyManager tm = (TelephonyManager)(context.getSystemService(
                Context.TELEPHONY_SERVICE));
        return (!isAirplaneModeOn(context)) &&
                tm.getSimState() == TelephonyManager.SIM_STATE_READY &&
                tm.isDataEnabled() && isDataConnected(context);
    }

    public static boolean isDataConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A null result means no network is active, which counts as not connected.
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Failures to queue the close transaction are only logged; changeClientInitialisationState has
     * already set NUT_IN_PROGRESS before calling this, and resetVVMSetupState rolls that state
     * back.
     */
    public static void closeNUT(Context c) {
        try {
            NutManager.performCloseNUT(c);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to add Close NUT transaction: " + ex.toString());
        }
    }

    /**
     * Cancels the notification with this id; does nothing when no NotificationManager is
     * available.
     */
    public static void clearNotification(Context c, int id) {
        NotificationManager nm = (NotificationManager)c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }

    /**
     * Posts the setup notification for an event and then updates setup. The first switch picks
     * what a tap opens: success-like events reopen VvmMainActivity clearing its task, failure
     * events open ErrorDialogActivity with an action chosen by data availability, and all others
     * open it with the event name as action. The second switch picks the title and text; every
     * branch uses the same icon and notification id 2, so each new event replaces the previous
     * notification.
     */
    public static void showNotification(Context c, EOKNotificationType type) {

        NotificationManager notificationManager = (NotificationManager)c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        Intent intent;
        switch (type) {
            case ACTIVATION_SUCCESS:
            case SETUP_CLOSING:
            case INITIAL_VMG_QUERY_SUCCESS:
            case SET_PIN_NOT_REQUIRED:
            case SET_PIN_SUCCESS:
            case GREETING_CHECK_SUCCESS:
            case GREETING_UPLOAD_SUCCESS:
            case INCOMPATIBLE_STATUS:
            case CONTINUE_SETUP:
            case QUERY_CHECKELIGIBILITY_FTNUMOFDAYS:
                intent = new Intent(c, VvmMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if(DEBUG) {
                    Log.d(TAG, "Set VvmMainActivity in the intent");
                }
                break;
            case GREETING_CHECK_FAILED:
            case GREETING_UPLOAD_FAILED:
            case CHANGE_LANGUAGE_FAILED:
            case CLOSE_NUT_FAILED:
            case INITIAL_VMG_QUERY_FAILED:
            case SET_PIN_FAILED:
                // Evaluated now, so the dialog reflects whether mobile data was available when the
                // notification was posted, not when it is tapped.
                EOKNotificationType t = getErrorDialogType(c);
                // The action string tells ErrorDialogActivity which dialog to show; distinct
                // actions also keep the pending intents for different errors apart.
                intent = new Intent(t.toString(), null, c, ErrorDialogActivity.class);
                break;
            default:
                intent = new Intent(type.toString(), null, c, ErrorDialogActivity.class);
        }

        // Request code 0 and no flags: an existing PendingIntent matching this intent is reused
        // unchanged.
        contentIntent = PendingIntent.getActivity(c, 0, intent, 0);

        switch(type) {
            case ACTIVATION_SUCCESS:
            case INITIAL_VMG_QUERY_SUCCESS:
            case SET_PIN_NOT_REQUIRED:
            case SET_PIN_SUCCESS:
            case GREETING_CHECK_SUCCESS:
            case GREETING_UPLOAD_SUCCESS:
            case QUERY_CHECKELIGIBILITY_FTNUMOFDAYS:
                VvmNotification.setNotification(c.getString(R.string.vvm),
                        c.getString(R.string.tap_to_continue), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;
            case SETUP_CLOSING:
                VvmNotification.setNotification(c.getString(R.string.setup_complete_notif_title),
                c.getString(R.string.tap_here_for_info_subtitle), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;

            case INCOMPATIBLE_STATUS:
                VvmNotification.setNotification(c.getString(R.string.vvm),
                        c.getString(R.string.tap_here_for_info_subtitle), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;

            case CONTINUE_SETUP:
                VvmNotification.setNotification(c.getString(R.string.vvm),
                        c.getString(R.string.please_finish_setup), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                // Returns early, so CONTINUE_SETUP posts the reminder without broadcasting or
                // changing the setup state.
                return;
	        case GREETING_CHECK_FAILED:
            case GREETING_UPLOAD_FAILED:
            case CHANGE_LANGUAGE_FAILED:
            case CLOSE_NUT_FAILED:
            case SET_PIN_FAILED:
            VvmNotification.setNotification(c.getString(R.string.vvm),
                    c.getString(R.string.tap_here_for_info_subtitle), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;
            case INITIAL_VMG_QUERY_FAILED:
                VvmNotification.setNotification(c.getString(R.string.vvm),
                        c.getString(R.string.tap_here_for_info_subtitle), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;
            case SUBSCRIBER_BLOCKED:
                VvmNotification.setNotification(c.getString(R.string.vvm),
                        c.getString(R.string.tap_here_for_info_subtitle), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;
            case SUBSCRIBER_UNKNOWN:
                VvmNotification.setNotification(c.getString(R.string.vvm),
                        c.getString(R.string.tap_here_for_info_subtitle), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;
            case SUBSCRIBER_PROVISIONED:
                VvmNotification.setNotification(c.getString(R.string.vvm),
                        c.getString(R.string.tap_here_for_info_subtitle), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;
            case ACTIVATION_FAILED:
                VvmNotification.setNotification(c.getString(R.string.vvm),
                        c.getString(R.string.tap_here_for_info_subtitle), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;
            default:
                VvmNotification.setNotification(c.getString(R.string.vvm),
                        c.getString(R.string.tap_here_for_info_subtitle), R.drawable.stat_notify_voicemail,
                        contentIntent, 2);
                break;
        }

        // While isCheckEligibilityOrFTNumOfDaysInProgress reports true, listeners only get a plain
        // SETUP_STATE_CHANGE without a type extra and the stored setup state is not touched.
        if(VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) {
            Intent setup_intent = new Intent(VVMUtils.SETUP_STATE_CHANGE);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(c);
            lbm.sendBroadcast(setup_intent);
            if(DEBUG) {
                Log.d(TAG, "Broadcast sent");
            }
        }
        else {
            changeClientInitialisationState(c, type);
        }
    }

    /**
     * Moves the stored setup state for an event and broadcasts SETUP_STATE_CHANGE. Successes step
     * forward; failures roll back to the state before the failed step, as resetVVMSetupState does,
     * and put the error dialog type in the "type" extra. Once setup is complete nothing is changed
     * or broadcast.
     */
    public static void changeClientInitialisationState(Context c, EOKNotificationType type){
        if (VvmSettings.getSetupState(c) == SetupState.SETUP_COMPLETE) {
            return;
        }
        Intent setup_intent = new Intent(VVMUtils.SETUP_STATE_CHANGE);
        // Chosen up front as SETUP_CONTINUE_CHECK_CELLULAR_DATA when mobile data is unavailable,
        // otherwise OTHER_ERROR; only the failure branches put it into the intent.
        EOKNotificationType t = getErrorDialogType(c);
        switch(type) {
            case ACTIVATION_SUCCESS:
                VvmSettings.setSetupState(c, SetupState.ACTIVATED);
                break;
            case SETUP_CLOSING:
                VvmSettings.setSetupState(c, SetupState.SETUP_CLOSING);
                break;
            case INITIAL_VMG_QUERY_SUCCESS:
                VvmSettings.setSetupState(c, SetupState.VMG_QUERY_COMPLETE);
                break;
            case SET_PIN_NOT_REQUIRED:
                VvmSettings.setSetupState(c, SetupState.CHANGE_PIN_COMPLETE);
                break;
            case SET_PIN_SUCCESS:
                // The same event ends both PIN steps, so the current state decides which one
                // completed; in any other state nothing changes but the broadcast is still sent.
                if (VvmSettings.getSetupState(c) == SetupState.CHECK_PIN_IN_PROGRESS) {
                    VvmSettings.setSetupState(c, SetupState.CHECK_PIN_COMPLETE);
                } else if (VvmSettings.getSetupState(c) == SetupState.CHANGE_PIN_IN_PROGRESS) {
                    VvmSettings.setSetupState(c, SetupState.CHANGE_PIN_COMPLETE);
                }
                break;
            case GREETING_CHECK_SUCCESS:
                VvmSettings.setSetupState(c, SetupState.GREETING_ABSENT);
                break;
            case GREETING_UPLOAD_SUCCESS:
                VvmSettings.setSetupState(c, SetupState.GREETING_UPLOADED);
                break;
            case INCOMPATIBLE_STATUS:
                VvmSettings.setSetupState(c, SetupState.INCOMPATIBLE_STATUS);
                break;
            case GREETING_CHECK_FAILED:
                setup_intent.putExtra("type", t.toString());
                VvmSettings.setSetupState(c, SetupState.CHANGE_PIN_COMPLETE);
                break;
            case GREETING_UPLOAD_FAILED:
                setup_intent.putExtra("type", t.toString());
                VvmSettings.setSetupState(c, SetupState.GREETING_RECORDED);
                break;
            case CHANGE_LANGUAGE_FAILED:
                setup_intent.putExtra("type", t.toString());
                VvmSettings.setSetupState(c, SetupState.GUEST_PROMPT_SELECTED);
                break;
            case CLOSE_NUT_FAILED:
                setup_intent.putExtra("type", t.toString());
                VvmSettings.setSetupState(c, SetupState.CHANGE_LANGUAGE_COMPLETE);
                break;
            case INITIAL_VMG_QUERY_FAILED:
                setup_intent.putExtra("type", t.toString());
                VvmSettings.setSetupState(c, SetupState.WELCOME_DISPLAYED);
                break;
            case SET_PIN_FAILED:
                setup_intent.putExtra("type", t.toString());
                // Rolls back to the state before whichever PIN step failed; any other state is
                // left unchanged while the broadcast with the type extra still goes out.
                if (VvmSettings.getSetupState(c) == SetupState.CHECK_PIN_IN_PROGRESS) {
                    VvmSettings.setSetupState(c, SetupState.LANGUAGE_SELECTED);
                } else if (VvmSettings.getSetupState(c) == SetupState.CHANGE_PIN_IN_PROGRESS) {
                    VvmSettings.setSetupState(c, SetupState.CHECK_PIN_COMPLETE);
                }
                break;
            case CHANGE_LANGUAGE_COMPLETE:
                // Starts the close transaction and returns before the broadcast, so listeners are
                // not notified of this step.
                VvmSettings.setSetupState(c, SetupState.NUT_IN_PROGRESS);
                closeNUT(c);
                return;
            default:
                // Remaining events, such as subscriber or activation failures, restart setup from
                // UNINITIALISED and pass the event's own name as the dialog type.
                setup_intent.putExtra("type", type.toString());
                VvmSettings.setSetupState(c, SetupState.UNINITIALISED);
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(c);
        lbm.sendBroadcast(setup_intent);
    }

    /**
     * Picks the error dialog: the cellular data prompt when isMobileDataAvailable is false,
     * otherwise the generic error.
     */
    private static EOKNotificationType getErrorDialogType(Context c){
        EOKNotificationType type = EOKNotificationType.OTHER_ERROR;
        if (!isMobileDataAvailable(c)) {
            type = EOKNotificationType.SETUP_CONTINUE_CHECK_CELLULAR_DATA;
        }
        return type;
    }

    public static void startInitialVmgQuery(Context c) {
        // Starts VvmService with command 3 through the application instance.
        VvmService.startThisService(VvmApplication.getInstance(), 3, null);
    }

    /**
     * Returns the volume root of each external files directory, skipping the null entries the
     * platform gives for volumes that are not available.
     */
    public static ArrayList<File> getParentDirs(Context c) {

        File fileArray[] = c.getExternalFilesDirs(null);
        ArrayList<File> returnArray = new ArrayList<File>();
        for (int i = 0; i < fileArray.length; i++) {
            if (fileArray[i] != null) {
                returnArray.add(new File(getStorageRootDirPath(fileArray[i])));
            }
        }
        return returnArray;
    }


    /**
     * Picks the root of the first removable volume with more than 512000 bytes free, or of the
     * first removable volume at all when skipStorageCheck is set. With one or no external files
     * directory, or no match, it falls back to the primary external storage directory.
     */
    public static File getParentDir(Context c, boolean skipStorageCheck) {
        File fileArray[] = c.getExternalFilesDirs(null);
        File parentDir = Environment.getExternalStorageDirectory();
        if (fileArray.length > 1) {
            for (int i = 0; i < fileArray.length; i++) {
                if (fileArray[i] != null) {
                    StatFs stat = new StatFs(fileArray[i].getAbsolutePath());
                    boolean hasSpace = stat.getAvailableBytes() > 512000;
                    if ((skipStorageCheck || hasSpace)
                            && Environment.isExternalStorageRemovable(fileArray[i])) {
                        parentDir = new File(getStorageRootDirPath(fileArray[i]));
                        break;
                    }
                }
            }
        }
        return parentDir;
    }

    /**
     * Cuts the app-specific "/Android/data/.../files" suffix off a files directory to get its
     * volume root, so "/storage/card" followed by that suffix gives "/storage/card". If the suffix
     * is absent or starts the path, the full path is returned unchanged.
     */
    public static String getStorageRootDirPath(File filePath) {
        String appPath = "/Android/data/com.motorola.visualvoicemail/files";
        String fullPath = filePath.getAbsolutePath();
        String path = fullPath;
        int endIndex = fullPath.indexOf(appPath);
        if (endIndex > 0) {
            path = fullPath.substring(0, endIndex);
        }
        return path;
    }

    /**
     * Builds the user-facing archive location: always the internal storage label, plus a second
     * line for the card when getParentDir picks a removable volume and a Voicemails folder exists
     * on the first removable files directory.
     */
    public static String getArchivePathForSettings(Context c) {
        File parentDir = getParentDir(c, true);
        String path = c.getResources().getString(R.string.internal_storage) + "Voicemails";

        if (Environment.isExternalStorageRemovable(parentDir)) {

            String externalSDCard = c.getResources().getString(R.string.external_storage) + "Voicemails";
            File fileArray[] = c.getExternalFilesDirs(null);
            if (fileArray.length > 1) {
                for (int i = 0; i < fileArray.length; i++) {

                    if (fileArray[i] != null) {

                        if (Environment.isExternalStorageRemovable(fileArray[i])) {
                            File file = new File(getStorageRootDirPath(fileArray[i]),
                                    "Voicemails");
                            if (file.exists()) {
                                path = path + "\n" + externalSDCard;
                            }
                            break;
                        }

                    }
                }
            }
        }

        return path;
    }

    /**
     * Builds "<number>_<name or uid>". For example a number reducing to 5551234 with no name and
     * uid 42 gives "5551234_42", or "dsn5551234_42" for a DSN message. The dsn prefix is added
     * before the empty check, so an empty number becomes "vm_42" only for other message types and
     * "dsn_42" for DSN.
     */
    public static String getArchiveFilename(String number, String name, long uid, int msgType) {
        StringBuilder filename = new StringBuilder();
        String mdn = VvmSettings.stripLeadingOneFromDestination(number);

        if (msgType == VoiceMails.TYPE_DSN) {
            mdn = "dsn" + mdn;
        }

        if (TextUtils.isEmpty(mdn)) {
            mdn = "vm";
        }

        filename.append(mdn).append('_');
        filename.append(TextUtils.isEmpty(name) ? uid : name);

        return filename.toString();
    }

    public static void saveVoicemail(Context c, String audioId[], String filename,
            long msgId, ISaveCompleteListener listener) {

        // Starts the save by sending empty message 1 to a new SaveResponseHandler built with the
        // audio ids, target name, message id and listener.
        new SaveResponseHandler(c, audioId, filename, msgId, listener).sendEmptyMessage(1);

    }

    /*
     * Formats the phone number according to the SIM country iso.
     */
    public static String formatPhoneNumber(Context c, String str) {
        // Separators are removed first so formatting starts from plain digits; when formatNumber
        // returns null for a number it cannot format, the stripped form is returned instead.
        String strippedNumber = PhoneNumberUtils.stripSeparators(str);
        TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
        if(sSimCountryIso == null) {
            sSimCountryIso = tm.getSimCountryIso();
        }
        String formattedNumber = PhoneNumberUtils.formatNumber(strippedNumber,
                                             sSimCountryIso.toUpperCase());
        if(DEBUG) {
            Log.d(TAG, "formatted number = " + formattedNumber);
        }
        return (formattedNumber != null)?formattedNumber:strippedNumber;
    }


    /**
     * Builds, but does not show, a dialog whose single OK button just dismisses it.
     */
    public static AlertDialog getOkAlertDialog(Context context, String title, String m) {
        AlertDialog.Builder d = new AlertDialog.Builder(context);
        d.setTitle(title);
        d.setMessage(m);
        d.setPositiveButton(android.R.string.ok,null);
        return d.create();
    }

    /*
     * Trim all the leading zero's in ipaddress string
     */
    public static String trimV4AddrZeros(String addr) {
        if (addr == null)
            return null;
        String[] octet = addr.split("\\.");
        if (octet.length != 4) {
            return addr;
        }
        StringBuilder builder = new StringBuilder(16);
        for (int i = 0; i < 4; i++) {
            try {
                if (octet[i].length() > 3) {
                    return addr;
                }

                builder.append(Integer.parseInt(octet[i]));
            } catch (NumberFormatException e) {
                return addr;
            }
            if (i < 3)
                builder.append('.');
        }
        return builder.toString();
    }

    public static Drawable getCircularDrawable(Context context, Bitmap bitmap){
        // Half the shorter side as corner radius turns a square image into a circle; a 120x80
        // bitmap gets a radius of 40.
        int radius = Math.min(bitmap.getHeight(), bitmap.getWidth());
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(
                context.getResources(), bitmap);
        drawable.setAntiAlias(true);
        drawable.setCornerRadius(radius / 2);
        return drawable;
    }

    /**
     * True only when the mandatory permission request has not been made yet and RECEIVE_SMS or
     * READ_PHONE_STATE is still not granted.
     */
    public static boolean shouldShowPermissionNotification(Context context) {
        boolean showDialog = false;
        if (!VvmSettings.isMandatoryPermissionsRequested(context) &&
                (VvmApplication.getInstance().checkSelfPermission(
                        Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                        VvmApplication.getInstance().checkSelfPermission(
                                Manifest.permission.READ_PHONE_STATE) != PackageManager
                                .PERMISSION_GRANTED)) {
            showDialog = true;
        }
        return showDialog;
    }


    public static Bitmap getCircularBitmap(Context context, Bitmap bitmap){
        // The result is a square whose side is the shorter bitmap side, so a 120x80 bitmap gives
        // an 80x80 result with the rounded drawable drawn into it.
        int radius = Math.min(bitmap.getHeight(), bitmap.getWidth());
        Rect r = new Rect(0,0,radius, radius);
        RoundedBitmapDrawable drawable = (RoundedBitmapDrawable) getCircularDrawable(context, bitmap);
        Bitmap raw = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(raw);
        drawable.setBounds(r);
        drawable.draw(canvas);
        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null);
        return raw;
    }

    public static AlertDialog showPositiveAlertDialog(Context activity, String title, String msg, boolean isCancelable,
            DialogInterface.OnClickListener positiveClickListener) {
        // show() runs before the lookup because the message TextView exists only once the dialog
        // has been shown.
        AlertDialog dialog =  new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(getHtmlFormatted(msg))
                .setCancelable(isCancelable)
                .setPositiveButton(R.string.button_ok, positiveClickListener)
                .show();
        TextView tv = (TextView)dialog.findViewById(android.R.id.message);
        // Makes links in the HTML message respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return dialog;
    }

    public static boolean isPackageAvailable(Context context, String pkgeName) {
        boolean available = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null ) {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves the result false.
            try {
                pm.getPackageInfo(pkgeName, 0);
                available = true;
            }catch (PackageManager.NameNotFoundException e) {

            }
        }
        return available;
    }

    public static boolean isPrimaryUser(Context context) {
        UserHandle userHandle  = Process.myUserHandle();
        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
        // Only serial number 0 counts as the primary user.
        long serialNumber = um.getSerialNumberForUser(userHandle);
        return serialNumber == 0 ? true : false;
    }

    public static boolean isSysApp(Context context) {
        // Tests the system flag on this app's own ApplicationInfo.
        boolean flag = (context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_SYSTEM) != 0;
        if (DEBUG) {
            if(flag)
            Log.d(TAG,"System App");
        }
        return flag;
    }

    public static int getPrimaryColorFromBitmap(Bitmap bitmap){
        if (DEBUG)
            Log.d(TAG, "Enter - getPrimaryColorFromBitmap");

        int bitmapColor = 0;
        // Builds a palette of up to 24 colours and returns the vibrant swatch's RGB, or 0 when
        // there is no palette or no vibrant swatch; getMaterialPalette treats 0 as no colour.
        Palette palette = Palette.generate(bitmap, 24);
        if (palette != null && palette.getVibrantSwatch() != null) {
            bitmapColor = palette.getVibrantSwatch().getRgb();
        }

        if (DEBUG)
            Log.d(TAG, "Exit - getPrimaryColorFromBitmap");

        return bitmapColor;
    }

    public static MaterialColorMapUtils.MaterialPalette getMaterialPalette(Context context, int bitmapColor) {
        if (DEBUG)
            Log.d(TAG, "Enter - getSecondaryColor");

        MaterialColorMapUtils materialColorMapUtils = new MaterialColorMapUtils(context
                .getResources());
        MaterialColorMapUtils.MaterialPalette materialPalette = null;
        // 0 means no colour was extracted, so the default primary and secondary colours are used.
        if (bitmapColor != 0) {
            materialPalette = materialColorMapUtils
                    .calculatePrimaryAndSecondaryColor(bitmapColor);
        }
        else {
            materialPalette = MaterialColorMapUtils.getDefaultPrimaryAndSecondaryColors(context);
        }
        return materialPalette;
    }

    /**
     * Method to verify if SIM has been changed based on ICCID and MDN,
     * delete user data if SIM is changed
     *
     * @return true if user data gets cleared, false otherwise
     */
    public static boolean verifySimChangeAndClearData(Context context) {
        boolean isSimChanged = false;
        String oldMdn = VvmSettings.getPrefsMDN(context);
        if (DEBUG) {
            Log.v(TAG, "OLD MDN = " + oldMdn);
        }

        // Only runs when an MDN was saved before; without one there is nothing to compare and
        // false is returned.
        if (oldMdn != null) {
            String oldSubscriberId = VvmSettings.getPrefsIccId(context);
            if (DEBUG) {
                Log.v(TAG, "OLD ICCID = " + oldSubscriberId);
            }

            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String newSubscriberId = tm.getSimSerialNumber();
            String newMdn = tm.getLine1Number();

            if (DEBUG) {
                Log.v(TAG, "NEW ICCID = " + newSubscriberId + ", NEW MDN = " + newMdn);
            }

            // When the SIM reports neither serial nor number no decision is made. Each value is
            // compared only when available: the ICCID when both old and new exist, the MDN when a
            // new one exists, using PhoneNumberUtils.compare, which tolerates formatting
            // differences. For example the same ICCID with a different number counts as a change,
            // while the same ICCID with no new number does not.
            if (!(newSubscriberId == null && newMdn == null)) {
                boolean compareSubscriberId = true;
                boolean compareMdn = true;
                if (newSubscriberId != null && oldSubscriberId != null) {
                    compareSubscriberId = newSubscriberId.equals(oldSubscriberId);
                }
                if (newMdn != null) {
                    compareMdn = PhoneNumberUtils.compare(oldMdn, newMdn);
                }
                if (compareSubscriberId && compareMdn) {
                    if (DEBUG) {
                        Log.d(TAG, "Neither subscriber ID nor MDN changed");
                    }
                    // Stores the current ICCID when none was saved, so later checks can compare
                    // it.
                    if(oldSubscriberId == null) {
                        VvmSettings.setPrefsIccId(context, newSubscriberId);
                    }
                }
                else {
                    // Clearing is posted to ClearDataHandler as message 0 rather than done here;
                    // the true result only reports that it was requested.
                    ClearDataHandler cdh = new ClearDataHandler();
                    cdh.sendEmptyMessage(0);
                    isSimChanged = true;
                }
            }
        }

        return isSimChanged;
    }

    /**
     * Returns the mandatory permissions still missing, in list order, or null rather than an empty
     * array when all are granted.
     */
    public static String[] getPermissionsRequired(Context context) {
        ArrayList<String> permissionsRequiredList = new ArrayList<String>();
        String[] permissionsRequiredArray = null;
        for (String permission : MANDATORY_PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequiredList.add(permission);
            }
        }

        if (!permissionsRequiredList.isEmpty()) {
            permissionsRequiredArray = new String[permissionsRequiredList.size()];
            permissionsRequiredList.toArray(permissionsRequiredArray);
        }

        return permissionsRequiredArray;
    }

    public static void launchPermissionsScreen(Activity activity) {
        // NEW_TASK with CLEAR_TASK replaces the existing task, so the permission screen becomes
        // its only activity.
        final Intent permissionRequestIntent = new Intent(activity, PermissionScreenActivity.class);
        permissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(permissionRequestIntent);
    }

    /**
     * Reads the file as text with the platform default charset. readLine drops line terminators
     * and none are added back, so a file holding "a", a newline and "b" is returned as "ab".
     * Returns null when the file is missing or unreadable; the reader is closed in every case,
     * after the return value is built.
     */
    public static String readFileToString(String filePath) {
        StringBuilder fileData = new StringBuilder();
        File vm2cVitalsFile = new File(filePath);
        BufferedReader reader = null;
        String line = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(vm2cVitalsFile)));

            while ((line = reader.readLine()) != null) {
                fileData.append(line);
            }
            return fileData.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static Dialog showPermissionDeniedDialog(final Activity activity, String msg) {
        // The Settings button opens this app's details screen, where denied permissions can be
        // granted; Cancel just dismisses the dialog.
        AlertDialog.Builder deniedPermissionBuilder = new AlertDialog.Builder(activity)
                .setMessage(getHtmlFormatted(msg));
        deniedPermissionBuilder.setPositiveButton(R.string.btn_label_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchAppInfo(activity);
                    }
                });
        deniedPermissionBuilder.setNegativeButton(R.string.button_cancel, null);
        return deniedPermissionBuilder.show();
    }

    public static void launchAppInfo(Activity activity) {
        Intent appInfoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's details page.
        appInfoIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(appInfoIntent);
    }

    /**
     * Sets the _downloading column to 1 for the row with this id and returns the number of rows
     * updated, 0 when no row has that id.
     */
    public static int markMessageAsSeen(int msgId) {
        Context context = VvmApplication.getInstance();
        ContentValues values = new ContentValues();
        values.put("_downloading", 1);
        return context.getContentResolver().update (VoiceMails.CONTENT_URI, values,
                "_id=" + msgId, null);
    }

    /**
     * Sets _downloading to 1 on every row where it is still 0 and returns how many rows changed.
     */
    public static int markAllMessagesAsSeen() {
        if (DEBUG) {
            Log.d(TAG, "in markAllMessagesAsSeen()");
        }
        Context context = VvmApplication.getInstance();
        ContentValues values = new ContentValues();
        values.put("_downloading", 1);
        return context.getContentResolver().update(VoiceMails.CONTENT_URI, values,
                "_downloading=0", null);
    }

    /**
     * Rows with both _downloading and _seen_flag at 0, so rows already marked by markMessageAsSeen
     * or markAllMessagesAsSeen are left out; the caller must close the cursor, which may be null.
     */
    public static Cursor getAllUnseenMessages() {
        if (DEBUG) {
            Log.d(TAG, "in getAllUnseenMessages()");
        }
        Context context = VvmApplication.getInstance();
        return context.getContentResolver().query(VoiceMails.CONTENT_URI, null,
                "_downloading=0 AND _seen_flag=0", null, null);
    }

    /**
     * Counts through a full cursor and closes it; 0 when the query gives no cursor.
     */
    public static int getAllUnseenMsgCount() {
        int count = 0;
        Cursor cursor = getAllUnseenMessages();
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        if (DEBUG) {
            Log.d(TAG, "in getAllUnseenMsgCount(), count = " + count);
        }
        return count;
    }

    /**
     * Unlike getAllUnseenMessages this ignores _downloading and returns every row with _seen_flag
     * 0; the caller must close the cursor.
     */
    public static Cursor getAllUnreadMessages() {
        if (DEBUG) {
            Log.d(TAG, "in getAllUnreadMessages()");
        }
        Context context = VvmApplication.getInstance();
        return context.getContentResolver().query(VoiceMails.CONTENT_URI, null,
                "_seen_flag=0", null, null);
    }

    public static int getAllUnreadMsgCount() {
        int count = 0;
        Cursor cursor = getAllUnreadMessages();
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        if (DEBUG) {
            Log.d(TAG, "getAllUnreadMsgCount: " +count);
        }
        return count;
    }

    /**
     * True only for the DNS lookup, connection and no-response errors.
     */
    public static boolean isVMSLocalError (int errorCode) {
        return (errorCode == VvmConstants.ERROR_DNS_LOOKUP_VMS ||
                errorCode == VvmConstants.ERROR_CONNECTION_ISSUE_VMS ||
                errorCode == VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS);
    }

    /**
     * Deletes every database, the top-level files in the mails and greetings directories and then
     * those directories, and clears two named preference files and the default preferences. Only
     * direct entries are deleted, and File.delete removes a directory only when it is empty.
     */
    public static void clearAllAppData(Context context) {
        if (DEBUG) {
            Log.d(TAG, "in clearAllAppData()");
        }

        String[] databases = context.databaseList();
        for (String database : databases) {
            if (DEBUG) {
                Log.d(TAG, "database = " + database);
            }
            context.deleteDatabase(database);
        }

        // getDir creates the directory when missing, so the isDirectory check normally passes and
        // an empty directory is deleted right away.
        File mailsDir = context.getDir("mails", 0);
        if (DEBUG) {
            Log.d(TAG, "mails directory = " + mailsDir.getAbsolutePath());
        }
        if (mailsDir.isDirectory()) {
            for (File fileEntry : mailsDir.listFiles()) {
                if (DEBUG) {
                    Log.d(TAG, "mail = " + fileEntry.getAbsolutePath());
                }
                fileEntry.delete();
            }
            mailsDir.delete();
        }

        File greetingsDir = context.getDir("greetings", 0);
        if (DEBUG) {
            Log.d(TAG, "Greetings directory = " + greetingsDir.getAbsolutePath());
        }
        if (greetingsDir.isDirectory()) {
            for (File fileEntry : greetingsDir.listFiles()) {
                if (DEBUG) {
                    Log.d(TAG, "greeting = " + fileEntry.getAbsolutePath());
                }
                fileEntry.delete();
            }
            greetingsDir.delete();
        }

        // commit writes each clear synchronously, so the preferences are empty when this method
        // returns.
        context.getSharedPreferences("com.motorola.vzw.vvm_preferences", Context.MODE_PRIVATE)
            .edit().clear().commit();

        context.getSharedPreferences("com.motorola.vzw.vvm_checkin", Context.MODE_PRIVATE)
                .edit().clear().commit();

        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    /**
     * Asks the system to send ConnectivityReceiver a broadcast when a network matching
     * VvmConstants.NETWORK_REQUEST becomes available. FLAG_CANCEL_CURRENT cancels any earlier
     * PendingIntent with request code 0 for that receiver and creates a new one.
     */
    public static void registerForNetwork(Context context) {
        if (DEBUG) {
            Log.d(TAG, "in registerForNetwork()");
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent networkRequestIntent = new Intent(context, ConnectivityReceiver.class);
        PendingIntent networkRequestOperation = PendingIntent.getBroadcast(context, 0,
                networkRequestIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        cm.registerNetworkCallback(VvmConstants.NETWORK_REQUEST, networkRequestOperation);
    }

    /**
     * Starts VvmService with the command about 5 seconds from now, waking the device if needed.
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a second call replaces
     * the command extra and the pending alarm rather than adding another.
     */
    public static void scheduleAlarmForVvmService(Context context, int command) {
        if (DEBUG) {
            Log.d(TAG, "in scheduleAlarmForVvmService()");
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, VvmService.class);
        intent.putExtra("command", command);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.setExact(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 5000L,
                pendingIntent);
    }

    public static void scheduleDeviceIdleModeEndJob(Context context) {
        if (DEBUG) {
            Log.d(TAG, "in scheduleDeviceIdleModeEndJob()");
        }

        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each job takes a fresh id from the application so earlier jobs are not replaced; with no
        // constraints it runs by the 10-second override deadline at the latest.
        JobInfo job = new JobInfo.Builder(VvmApplication.getInstance().getNextJobId(),
                new ComponentName(context, IdleModeEndedJobService.class))
                .setOverrideDeadline(JOB_SCHEDULE_DEADLINE_FOR_DEVICE_IDLE_MODE)
                .build();
        int jobId = js.schedule(job);
        if (DEBUG) {
            Log.d(TAG, "Job id = " + jobId);
        }
    }

    /**
     * Diagnoses why data is missing, checked in order: device idle mode first, then restricted
     * background data while the app is not in the foreground, then app standby. If none applies
     * the answer stays NO_DATA.
     */
    public static NetworkFailureType getNetworkFailureType(Context context) {
        NetworkFailureType type = NetworkFailureType.NO_DATA;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (DEBUG) {
            Log.d(TAG, "Is device in IDLE mode = " + pm.isDeviceIdleMode());
        }

        if (pm.isDeviceIdleMode()) {
            type = NetworkFailureType.DEVICE_IDLE_MODE;
        }
        else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            int backgroundDataStatus = cm.getRestrictBackgroundStatus();
            if (DEBUG) {
                Log.d(TAG, "backgroundDataStatus = " + backgroundDataStatus + ", isAppForeGround = " +
                        NotificationHandlerActivity.isAppForeground());
            }

            if (backgroundDataStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED &&
                    !NotificationHandlerActivity.isAppForeground()) {
                type = NetworkFailureType.APP_BACKGROUND_DATA_RESTRICTED;
            }
            else {
                // check if app is in standby mode
                UsageStatsManager usm = (UsageStatsManager) context.getSystemService(
                        Context.USAGE_STATS_SERVICE);
                if (DEBUG) {
                    Log.d(TAG, "Is app in standby mode = " +
                            usm.isAppInactive(context.getPackageName()));
                }
                if (usm.isAppInactive(context.getPackageName())) {
                    type = NetworkFailureType.APP_STANDBY_MODE;
                }
            }
        }
        return type;
    }

    /**
     * Sends a reply through ReplyForwardUtil to the caller's number, adding the contact's email
     * addresses when the caller is a known contact.
     */
    public static void replyVoicemail(Context ctx, int msgId, long personId, String phoneNumber) {
        if (DEBUG) {
            Log.d(TAG, "in replyVoicemail(): " + msgId + ", " + phoneNumber + ", " + personId);
        }

        if (DEBUG) {
            Log.d(TAG, "phone number = " + phoneNumber);
        }
        ReplyForwardUtil replyUtil = new ReplyForwardUtil(ctx);
        replyUtil.setReplyNumber(phoneNumber);
        replyUtil.setEmailId(null);
        // -1 means no contact, so only the number is set and the email list stays null; for a
        // contact getEmailCursorByContactId may still give null.
        if (personId != -1) {
            String emails[] = VVMUtils.getEmailCursorByContactId(ctx, personId);
            replyUtil.setEmailId(emails);
        }
        replyUtil.sendMessage();
    }

    public static void closeNotificationCurtain(Context ctx) {
        // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade and closes
        // other system dialogs.
        Intent closeNotificationCurtain = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        ctx.sendBroadcast(closeNotificationCurtain);
    }

    public static Spanned getHtmlFormatted(String str) {
        // Legacy mode keeps the older fromHtml spacing between block elements.
        return (Spanned) Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Reads the saved server quota string, splits it on single spaces and treats fields 1 and 2 as
     * used and allowed size and fields 4 and 5 as used and allowed message count. True when either
     * ratio reaches 90 percent: fields "q 100 1000 q 90 100" give 10 percent of size but 90
     * percent of count, so true. An empty or unset quota gives false.
     */
    private static boolean isServerMailboxReachedQuotaWarning(Context context) {
        if (DEBUG) {
            Log.d(TAG, "in isMailboxReachedQuotaWarning()");
        }

        String quota = VvmSettings.getServerQuota(context);
        if (!TextUtils.isEmpty(quota)) {

            String count[] = quota.split(" ");
            int mailsCount = Integer.parseInt(count[4]);
            int allowedMailsCount = Integer.parseInt(count[5]);
            int mailsSize = Integer.parseInt(count[1]);
            int allowedMailsSize = Integer.parseInt(count[2]);

            if (DEBUG) {
                Log.v(TAG, "mailsSize: " + mailsSize);
            }

            if (DEBUG) {
                Log.v(TAG, "mailsCount : " + mailsCount);
            }

            if (DEBUG) {
                Log.v(TAG, "allowedMailsSize: " + allowedMailsSize);
            }

            if (DEBUG) {
                Log.v(TAG, "allowedMailsCount: " + allowedMailsCount);
            }

            // Float division: an allowed value of 0 with a nonzero used value gives infinity,
            // which passes, while 0/0 gives NaN, which does not.
            if ((mailsCount * 100.0F / allowedMailsCount) >= 90.0F ||
                    (mailsSize * 100.0F / allowedMailsSize) >= 90.0F) {
                if (DEBUG) {
                    Log.v(TAG, "Inside : mailbox reached warning level");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when background data is restricted and the mailbox is near its quota. With mobile
     * data available it requests a sync now; otherwise it records that a sync is owed once data
     * returns and registers for a network callback.
     */
    public static void commitClientActionsIfNeeded(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        int backgroundDataStatus = cm.getRestrictBackgroundStatus();

        if (backgroundDataStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED &&
                isServerMailboxReachedQuotaWarning(context)) {
            if (isMobileDataAvailable(context)) {
                SyncVvmService.requestSynchronization(VvmApplication.getInstance());
            }
            else {
                VvmSettings.setNeedToSyncOnDataConnectivityUp(context, true);
                registerForNetwork(context.getApplicationContext());
            }
        }
    }

    public static boolean checkIfPlaystoreAvailable() {
        boolean available = true;

        // Counts as available when at least one activity resolves a market: search intent with
        // MATCH_DEFAULT_ONLY.
        List<ResolveInfo> playstoreInfo = VvmApplication.getInstance().getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://search?q=pdf reader&c=apps")),
                        PackageManager.MATCH_DEFAULT_ONLY);

        if (playstoreInfo == null || playstoreInfo.isEmpty()) {
            available = false;
        }

        if (DEBUG) {
            Log.d(TAG, "checkIfPlaystoreAvailable: " + available);
        }
        return available;
    }

    public static void showNoSupportedAppToast() {
        Toast.makeText(VvmApplication.getInstance(), R.string.fwd_reply_noapp, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the activity and returns true, or returns false after logging failureMsg when no
     * activity can handle the intent, with a toast when showToast is set.
     */
    public static boolean startActivity(Context context, Intent intent, String failureMsg,
            boolean showToast) {
        try {
            // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, failureMsg + ": " + e.getMessage());
            if (showToast) {
                showNoSupportedAppToast();
            }
        }
        return false;
    }

    public static boolean isActiveNetworkWifi(Context context) {
        boolean retVal = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and has the Wi-Fi transport; with no active
        // network the capabilities are null and the result is false.
        if(cm != null) {
            NetworkCapabilities capabilities = cm
                    .getNetworkCapabilities(cm.getActiveNetwork());
            if (capabilities != null &&
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
               return true;
            }
        }
        return retVal;
    }
}
