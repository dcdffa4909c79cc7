/*
 * Runs the first-time voicemail setup as a state machine driven by the setup state stored in
 * VvmSettings. continueClientInitialisation reads that state and either starts a background step
 * (activation SMS, greeting check or upload, PIN change, language change, closing NUT) behind
 * SpinnerActivity, or opens the next setup screen for a result. onActivityResult turns each
 * screen's result into the next stored state and calls continueClientInitialisation again, so the
 * activity moves through the flow one screen at a time. onCreate lets only a primary user with the
 * directed-SMS proxy feature or system-app status, in an accepted client state, start the flow.
 * Once setup is complete, optional eligibility or free-trial queries run through VvmService, then
 * an offer or alert screen or the inbox is shown.
 */
package com.motorola.visualvoicemail.ui;

import static com.motorola.visualvoicemail.utils.VvmSettings.DEBUG;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.engine.GreetingsManager;
import com.motorola.visualvoicemail.engine.NutManager;
import com.motorola.visualvoicemail.engine.SMSSender;
import com.motorola.visualvoicemail.engine.VvmSms;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.engine.controller.VvmService;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VVMUtils.EOKNotificationType;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmSettings.FTState;
import com.motorola.visualvoicemail.utils.VvmSettings.SetupState;
import com.motorola.visualvoicemail.utils.VvmSettings.VVMState;

/**
 * Main activity
 */
public class VvmMainActivity extends Activity {

    /**
     * Request codes for startActivityForResult. onActivityResult matches on them to tell which
     * screen has returned, so each value must stay distinct from the others.
     */
    private final int WELCOME_SCREEN = 1;
    private final int SPINNER = 2;
    private final int TANDC_SCREEN = 3;
    private final int RECORD_GREETING = 4;
    private final int SETUP_INSTRUCT = 5;
    private final int SETUP_LANG_CHANGE = 6;
    private final int SETUP_PIN_CHANGE = 7;
    private final int SETUP_PROMPT_CHANGE = 8;
    private final int SETUP_SUCCESS = 9;
    /**
     * A result code, not a request code. When the spinner returns it, the dispatch in
     * continueClientInitialisation runs again against whatever setup state is then stored.
     */
    private final int RESULT_SETUP_STATE = 10;
    private final String TAG = "VvmMainActivity";
    /**
     * Application context, set first in onCreate and used for every settings read and write and
     * for error intents. Every other method relies on it already being assigned.
     */
    private Context mAppContext;
    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = this.getApplicationContext();

        // The guest check runs before the SMS-proxy check, so a non-primary user always gets the
        // GUEST_USER error, even on a device that would also fail the second check.
        if (!VVMUtils.isPrimaryUser(this)) {
            VVMUtils.EOKNotificationType eokType = EOKNotificationType.GUEST_USER;
            // The error type travels as the intent action (the enum's string form), with no data
            // URI, to ErrorDialogActivity.
            Intent guestIntent = new Intent(eokType.toString(), null, mAppContext,
                    ErrorDialogActivity.class);
            startActivity(guestIntent);
            finish();
        } else if (!isAppDirectedSmsProxyAvailable() && !VVMUtils.isSysApp(this)) {
            VVMUtils.EOKNotificationType eokType = EOKNotificationType.APP_DIRECTED_SMS_ABSENT;
            Intent guestIntent = new Intent(eokType.toString(), null, mAppContext,
                    ErrorDialogActivity.class);
            startActivity(guestIntent);
            finish();
        } else {
            // When the activity is recreated, onCreate launches nothing. The flow only resumes
            // through results delivered to onActivityResult.
            if (savedInstanceState != null) {
                if (DEBUG) Log.d(TAG,"in onCreate(), bundle not null");
            } else {
                if (DEBUG)
                    Log.d(TAG, "VVM Client State =" + VvmSettings.getState(mAppContext));
                // Only these client states enter the setup flow. Any other VVM state closes the
                // activity without showing anything.
                switch (VvmSettings.getState(this.mAppContext)) {
                    case UNKNOWN:
                    case PROVISIONED:
                    case NEW:
                    case READY:
                    case BLOCKED:
                        continueClientInitialisation();
                        break;
                    default:
                        finish();
                        break;
                }
            }
        }
    }

    /**
     * Each branch records what the returned screen achieved as the next setup state, then
     * re-enters continueClientInitialisation to pick the following step. A cancel or unexpected
     * result usually finishes the activity. Several branches leave SETUP_CLOSING untouched, so the
     * next dispatch still shows SetupCompleteActivity instead of moving the flow back to an
     * earlier step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WELCOME_SCREEN) {
            if (DEBUG)
                Log.d(TAG, "onActivityResult for WelcomeScreenActivity");
            if (resultCode == RESULT_OK) {
                if (DEBUG)
                    Log.v(TAG, "RESULT_OK, Display Spinner");
                VvmSettings.setSetupState(mAppContext, VvmSettings.SetupState.WELCOME_DISPLAYED);
                continueClientInitialisation();
            } else {
                if (DEBUG)
                    Log.d(TAG, "Exit the Main activity");
                finish();
            }
        } else if (requestCode == SPINNER) {
            if (DEBUG)
                Log.v(TAG, "onActivityResult for Spinner");
            // The spinner ends the activity on both OK and CANCELED. Any result code other than
            // these and RESULT_SETUP_STATE is ignored, and the activity stays open with nothing
            // launched.
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                if (DEBUG)
                    Log.v(TAG, "RESULT_OK Spinner");
                finish();
            } else if (resultCode == RESULT_SETUP_STATE) {
                continueClientInitialisation();
            }
        } else if (requestCode == RECORD_GREETING) {
            if (DEBUG)
                Log.v(TAG, "onActivityResult for Record Greeting");
            if (resultCode == RESULT_OK) {
                if (DEBUG)
                    Log.v(TAG, "RESULT_OK, start greeting spinner");
                if (VvmSettings.getSetupState(mAppContext)
                        != SetupState.SETUP_CLOSING) {
                    VvmSettings
                            .setSetupState(mAppContext, SetupState.GREETING_RECORDED);
                }
                continueClientInitialisation();
            } else if (resultCode == 11) {
                if (VvmSettings.getSetupState(mAppContext)
                        != SetupState.SETUP_CLOSING) {
                    VvmSettings
                            .setSetupState(mAppContext, SetupState.GREETING_UPLOADED);
                }
                continueClientInitialisation();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == SETUP_SUCCESS) {
            if (DEBUG)
                Log.v(TAG, "onActivityResult for Success screen");
            if (resultCode == RESULT_OK) {
                if (DEBUG)
                    Log.v(TAG, "RESULT_OK, Launch Voicemail folder");
                // Setup is marked complete before re-entering, so the dispatch lands in the
                // SETUP_COMPLETE branch (optional queries, then offers or inbox).
                VvmSettings.setSetupState(mAppContext, SetupState.SETUP_COMPLETE);
                // Subscription type 5 is left out of marking the offer screens as offered, so
                // checkForOffersAndAlerts can still present its offers later.
                if(VvmSettings.getTypeOfSubscription(this) != 5) {
                    VvmSettings.setOfferScreensToOffered(this);
                }
                continueClientInitialisation();
            } else {
                finish();
            }
        } else if (requestCode == SETUP_INSTRUCT) {
            if (DEBUG)
                Log.v(TAG, "onActivityResult for Instruction screen");
            if (resultCode == RESULT_OK) {
                if (VvmSettings.getSetupState(mAppContext)
                        != SetupState.SETUP_CLOSING) {
                    VvmSettings.setSetupState(mAppContext, SetupState.SETUP_INSTRUCTION_DISPLAYED);
                }
                continueClientInitialisation();
            } else {
                finish();
            }
        } else if (requestCode == SETUP_LANG_CHANGE) {
            if (DEBUG)
                Log.v(TAG, "onActivityResult for Language Selection");
            if (resultCode == RESULT_OK) {
                if (VvmSettings.getSetupState(mAppContext)
                        != SetupState.SETUP_CLOSING) {
                    VvmSettings.setSetupState(mAppContext, SetupState.LANGUAGE_SELECTED);
                }
                continueClientInitialisation();
            } else {
                finish();
            }
        } else if (requestCode == SETUP_PROMPT_CHANGE) {
            if (DEBUG)
                Log.v(TAG, "onActivityResult for Change Prompt");
            if (resultCode == RESULT_OK) {
                if (VvmSettings.getSetupState(mAppContext)
                        != SetupState.SETUP_CLOSING) {
                    // Returning from the prompt screen stores CHANGE_LANGUAGE_IN_PROGRESS, which
                    // the dispatch handles by showing the spinner again.
                    VvmSettings.setSetupState(mAppContext,
                            SetupState.CHANGE_LANGUAGE_IN_PROGRESS);
                }
                continueClientInitialisation();
            } else {
                finish();
            }
        } else if (requestCode == SETUP_PIN_CHANGE) {
            if (DEBUG)
                Log.v(TAG, "onActivityResult for Change Pin");
            if (resultCode == RESULT_OK) {
                if (VvmSettings.getSetupState(mAppContext)
                        != SetupState.SETUP_CLOSING) {
                    VvmSettings.setSetupState(mAppContext, SetupState.CHANGE_PIN_IN_PROGRESS);
                }
                continueClientInitialisation();
            } else {
                finish();
            }
        } else if (requestCode == TANDC_SCREEN) {
            if (DEBUG)
                Log.v(TAG, "onActivityResult for TandC screen, resultCode = " + resultCode);
            // Result 101 stores TANDC_ACCEPTED and continues. Result 102 resets the state to
            // ACTIVATED and shows TandCDeclineActivity, so the next launch starts again at the
            // welcome screen. Any other result just finishes.
            if (resultCode == 101) {
                VvmSettings.setSetupState(this, VvmSettings.SetupState.TANDC_ACCEPTED);
                continueClientInitialisation();
            } else if (resultCode == 102) {
                VvmSettings.setSetupState(this, VvmSettings.SetupState.ACTIVATED);
                Intent declineIntent = new Intent(this, TandCDeclineActivity.class);
                startActivity(declineIntent);
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * Reuses this activity's own launch intent, retargeted to InboxActivity, so any extras or data
     * it was started with reach the inbox. FLAG_ACTIVITY_CLEAR_TOP replaces the flags the intent
     * carried.
     */
    private void startInbox() {
        Intent inboxActivity = getIntent();
        inboxActivity.setClass(this, InboxActivity.class);
        inboxActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(inboxActivity);
    }

    /**
     * Central dispatcher: it inspects the stored setup state and performs exactly one step,
     * usually launching one activity for a result that brings control back through
     * onActivityResult. It is also called from onCreate, from onActivityResult and, in the
     * TANDC_ACCEPTED branch, recursively from itself.
     */
    private void continueClientInitialisation() {
        if (DEBUG)
            Log.v(TAG, "Setup state = " + VvmSettings.getSetupState(mAppContext));
        // A non-null list of required permissions sends the user to the permissions screen and
        // ends this activity before any setup step runs.
        if (VVMUtils.getPermissionsRequired(this) != null) {
            VVMUtils.launchPermissionsScreen(this);
            finish();
        } else {
            // The pending flag is cleared before verification so the check is not repeated on the
            // next entry. If verification reports that data was cleared, the activity ends without
            // dispatching.
            if (VvmSettings.isSimChangePending(mAppContext)) {
                VvmSettings.setSimChangePending(mAppContext, false);
                if (VVMUtils.verifySimChangeAndClearData(mAppContext)) {
                    finish();
                    return;
                }
            }
            VVMUtils.clearNotification(mAppContext, 2);
            switch (VvmSettings.getSetupState(mAppContext)) {
                case UNINITIALISED:
                    // Activation needs mobile data. Without it the user sees
                    // SETUP_CHECK_CELLULAR_DATA and the stored state stays UNINITIALISED, so the
                    // next launch tries again.
                    if (VVMUtils.isMobileDataAvailable(mAppContext) == false) {
                        if (DEBUG)
                            Log.d(TAG, "VvmMainActivity : No cellular data");
                        EOKNotificationType eokType = EOKNotificationType.SETUP_CHECK_CELLULAR_DATA;
                        Intent dataIntent = new Intent(eokType.toString(), null, mAppContext,
                                ErrorDialogActivity.class);
                        startActivity(dataIntent);
                        finish();
                        return;
                    }
                    TelephonyManager telManager = (TelephonyManager)
                            getSystemService(Context.TELEPHONY_SERVICE);
                    String subscriberExtnId = telManager.getSimSerialNumber();
                    String mdn = telManager.getLine1Number();

                    // Both the SIM serial and the line number are required. If either is null or
                    // empty, the same cellular-data error is shown instead of sending the
                    // activation SMS.
                    if (TextUtils.isEmpty(subscriberExtnId)
                            || TextUtils.isEmpty(mdn)) {
                        if (DEBUG)
                            Log.d(TAG, "VvmMainActivity : MDN or subscriberID null");
                        EOKNotificationType eokType = EOKNotificationType.SETUP_CHECK_CELLULAR_DATA;
                        Intent dataIntent = new Intent(eokType.toString(), null, mAppContext,
                                ErrorDialogActivity.class);
                        startActivity(dataIntent);
                        finish();
                    } else {
                        VvmSettings.setPrefsIccId(mAppContext, subscriberExtnId);
                        VvmSettings.setPrefsMDN(mAppContext, mdn);
                        if (DEBUG)
                            Log.d(TAG, "Tel num= " + telManager.getLine1Number() + " Send activate SMS");
                        // The state is stored as ACTIVATE_IN_PROGRESS before the SMS is sent, so
                        // if the activity is relaunched mid-request the dispatch only shows the
                        // spinner and does not send a second request.
                        VvmSettings.setSetupState(mAppContext, SetupState.ACTIVATE_IN_PROGRESS);
                        SMSSender.getInstance().newActivateRequest(mAppContext);
                        startActivityForResult(new Intent(this, SpinnerActivity.class),
                                SPINNER);
                    }
                    break;
                case INCOMPATIBLE_STATUS:
                    /**
                     * Launch basic voicemail or incompatible sim activity
                     */
                    Intent incompatibleIntent = null;
                    // The stored return code is compared with the ordinal of MAILBOX_UNKNOWN. A
                    // match opens BasicVoicemailActivity; any other code opens
                    // IncompatibleSimActivity.
                    if (VvmSettings.getReturnCode(this)
                            == VvmSms.StatusSms.ERetCode.MAILBOX_UNKNOWN
                            .ordinal()) {
                        incompatibleIntent = new Intent(this,
                                BasicVoicemailActivity.class);
                    } else {
                        incompatibleIntent = new Intent(
                                this, IncompatibleSimActivity.class);
                    }
                    startActivity(incompatibleIntent);
                    // The state is reset to UNINITIALISED after the screen is launched, so a later
                    // launch starts activation from the beginning.
                    VvmSettings.setSetupState(this, VvmSettings.SetupState.UNINITIALISED);
                    finish();
                    break;
                case ACTIVATED:
                    startActivityForResult(new Intent(this, WelcomeScreenActivity.class),
                            WELCOME_SCREEN);
                    break;
                case WELCOME_DISPLAYED:
                    // On a missing data connection the helper has already shown the error and
                    // finished, so the branch only stops.
                    if(displayDataConnectionError()) {
                        break;
                    }
                    // Subscription type 5 flags an eligibility query and type 7 flags a free-trial
                    // days query. Both flags are read later by startVMGQueryIfNeeded once setup is
                    // complete.
                    if(VvmSettings.getTypeOfSubscription(this) == 5) {
                        VvmSettings.setQueryCheckEligibility(this, true);
                    } else if(VvmSettings.getTypeOfSubscription(this) == 7){
                        VvmSettings.setQueryFtNumOfDays(this, true);
                    }
                    VvmSettings.setSetupState(mAppContext, SetupState.VMG_QUERY_IN_PROGRESS);
                    VVMUtils.startInitialVmgQuery(this);
                    startActivityForResult(new Intent(this, SpinnerActivity.class),
                            SPINNER);
                    break;
                case VMG_QUERY_COMPLETE:
                    startActivityForResult(new Intent(this, TandCActivity.class),
                            TANDC_SCREEN);
                    break;
                case TANDC_ACCEPTED:
                    // A NEW client goes through the full setup sequence starting with the
                    // instructions. Any other client marks setup complete, requests an inbox sync
                    // and re-enters, so the recursive call lands in the SETUP_COMPLETE branch.
                    if (VvmSettings.getState(mAppContext) == VVMState.NEW) {
                        /**
                         * this is the first time activation. Display the Setup instructions prior to NUT flow.
                         */
                        startActivityForResult(new Intent(this, SetupInstructionActivity.class),
                                SETUP_INSTRUCT);
                    } else {
                        /**
                         * Synchronize inbox
                         */
                        VvmSettings.setSetupState(mAppContext, SetupState.SETUP_COMPLETE);
                        if(VvmSettings.getTypeOfSubscription(this) != 5) {
                            VvmSettings.setOfferScreensToOffered(this);
                        }
                        SyncVvmService.requestInboxSynchronization(mAppContext);
                        continueClientInitialisation();
                    }
                    break;
                case SETUP_INSTRUCTION_DISPLAYED:
                    if (DEBUG)
                        Log.d(TAG, "Setup Instruction Displayed. Display Change Language");
                    startActivityForResult(new Intent(this, LanguageSelectionActivity.class),
                            SETUP_LANG_CHANGE);
                    break;
                case LANGUAGE_SELECTED:
                    if(displayDataConnectionError()) {
                        break;
                    }
                    if (DEBUG) Log.d(TAG, "Language Selected. Check whether PIN has been modified");
                    // CHECK_PIN_IN_PROGRESS is stored before the PIN request, so a relaunch during
                    // the request only shows the spinner.
                    VvmSettings.setSetupState(mAppContext,
                            SetupState.CHECK_PIN_IN_PROGRESS);
                    String line1 = VvmSettings.getPrefsMDN(mAppContext);
                    if (DEBUG) Log.v(TAG, "line1 number = " + line1);
                    // A stored MDN shorter than five characters is refreshed from TelephonyManager
                    // and saved back, even if the fresh value is also null or short.
                    if ((line1 == null) || (line1.length() < 5)) {
                        if (DEBUG) Log.v(TAG, "Get number from Tel Manager");
                        TelephonyManager telMgr = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);
                        line1 = telMgr.getLine1Number();
                        VvmSettings.setPrefsMDN(mAppContext, line1);
                    }
                    // The PIN is "1" followed by the MDN's last four digits, passed as both old
                    // and new PIN. For example, MDN "5551234567" has length 10, substring(6) gives
                    // "4567", and the PIN is "14567". With no usable MDN the activity finishes,
                    // and the stored state is left at CHECK_PIN_IN_PROGRESS.
                    if ((line1 != null) && (line1.length() > 4)) {
                        int length = line1.length() - 4;
                        String repCode = "1" + line1.substring(length);
                        if (DEBUG) Log.v(TAG, "4 digits of MDN taken for PIN");
                        NutManager.performChangePin(mAppContext, repCode, repCode);
                        startActivityForResult(new Intent(this, SpinnerActivity.class),
                                SPINNER);
                    } else {
                        finish();
                    }
                    break;
                case CHECK_PIN_COMPLETE:
                    if (DEBUG)
                        Log.d(TAG, "Check Pin complete. Display Change Pin screen");
                    startActivityForResult(new Intent(this, ChangePasswordActivity.class),
                            SETUP_PIN_CHANGE);
                    break;
                case CHANGE_PIN_COMPLETE:
                    if(displayDataConnectionError()) {
                        break;
                    }
                    // The greeting check starts before the state is stored and the spinner is
                    // shown. The spinner's result then drives the next step.
                    GreetingsManager.checkIfGreetingRecorded(mAppContext);
                    VvmSettings.setSetupState(mAppContext, SetupState.GREETING_CHECK_IN_PROGRESS);
                    startActivityForResult(new Intent(this, SpinnerActivity.class),
                            SPINNER);
                    break;
                case GREETING_ABSENT:
                    if(displayDataConnectionError()) {
                        break;
                    }
                    /*** call the Greetings screen ***/
                    Intent greetingIntent = new Intent(this, GreetingSelectionActivity.class);
                    // The nut_setup extra is set to true when GreetingSelectionActivity is opened
                    // from this setup flow.
                    greetingIntent.putExtra("nut_setup", true);
                    startActivityForResult(greetingIntent, RECORD_GREETING);
                    break;
                case GREETING_RECORDED:
                    if(displayDataConnectionError()) {
                        break;
                    }
                    /**
                     * Fetch File path from greeting cursor
                     */
                    Cursor cursor = getContentResolver().query(VvmProvider.Greetings.CONTENT_URI,
                            new String[]{ "_file_ref2", "_type"},
                            "_type=1000 OR _type=1001",
                            null, null);
                    String filePath = null;
                    // Rows are scanned until one has a file path. Rows with a null path are
                    // skipped, so filePath stays null only if no row has a path. An empty or null
                    // cursor also leaves it null.
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        do {
                            if (DEBUG) Log.d(TAG, "Get the file reference for greeting");
                            filePath = cursor.getString(cursor
                                            .getColumnIndex("_file_ref2"));
                            int type = cursor.getInt(cursor
                                    .getColumnIndex("_type"));
                            if (DEBUG) Log.d(TAG, "File path of greeting= " + filePath
                                    + " Type = " + type);
                            if (filePath != null) {
                                GreetingsManager.activateGreeting(mAppContext,
                                        filePath, type);
                                VvmSettings
                                        .setSetupState(mAppContext,
                                                SetupState.GREETING_UPLOAD_IN_PROGRESS);
                                startActivityForResult(
                                        new Intent(this, SpinnerActivity.class),
                                        SPINNER);
                                // This break leaves only the do-while loop, not the switch, so the
                                // cursor is still closed below and the fallback is skipped because
                                // filePath is non-null.
                                break;
                            }
                        }
                        while (cursor.moveToNext());
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // With no usable greeting file, the state falls back to GREETING_ABSENT and
                    // the greeting screen opens again, as in the GREETING_ABSENT branch.
                    if (filePath == null) {
                        /**
                         * There is no greeting available. Get greeting from user
                         * for upload
                         */
                        VvmSettings.setSetupState(mAppContext, SetupState.GREETING_ABSENT);
                        /*** call the Greetings screen ***/
                        Intent greetingIntentTemp = new Intent(this, GreetingSelectionActivity.class);
                        greetingIntentTemp.putExtra("nut_setup", true);
                        startActivityForResult(greetingIntentTemp, RECORD_GREETING);
                    }
                    break;
                case GREETING_UPLOADED:
                    if (DEBUG)
                        Log.d(TAG, "Greeting upload complete. Display Change Prompt screen");
                    startActivityForResult(new Intent(this, PromptSelectionActivity.class),
                            SETUP_PROMPT_CHANGE);
                    break;
                case GUEST_PROMPT_SELECTED:
                    if(displayDataConnectionError()) {
                        break;
                    }
                    if (DEBUG)
                        Log.d(TAG, "Guest Prompt selected. Change Language");
                    VvmSettings.setSetupState(mAppContext,
                            SetupState.CHANGE_LANGUAGE_IN_PROGRESS);
                    NutManager.startChangeLanguage(mAppContext);
                    startActivityForResult(new Intent(this, SpinnerActivity.class),
                            SPINNER);
                    break;
                case CHANGE_LANGUAGE_COMPLETE:
                    if(displayDataConnectionError()) {
                        break;
                    }
                    if (DEBUG)
                        Log.d(TAG, "Change Language Complete. Close NUT");
                    VvmSettings.setSetupState(mAppContext, SetupState.NUT_IN_PROGRESS);
                    // If closing NUT has not yet succeeded, the close request is sent. Otherwise a
                    // new activation SMS is sent instead. Either way the spinner waits for the
                    // outcome.
                    if (!VvmSettings.isCloseNutSuccess(mAppContext)) {
                        VVMUtils.closeNUT(mAppContext);
                    } else {
                        SMSSender.getInstance().newActivateRequest(mAppContext);
                    }
                    startActivityForResult(new Intent(this, SpinnerActivity.class),
                            SPINNER);
                    break;
                // Background steps already running: the spinner is shown again without resending
                // anything, so relaunching the activity mid-step is harmless to the flow.
                case ACTIVATE_IN_PROGRESS:
                case GREETING_CHECK_IN_PROGRESS:
                case GREETING_UPLOAD_IN_PROGRESS:
                case CHANGE_LANGUAGE_IN_PROGRESS:
                case CHECK_PIN_IN_PROGRESS:
                case CHANGE_PIN_IN_PROGRESS:
                case NUT_IN_PROGRESS:
                case VMG_QUERY_IN_PROGRESS:
                    if (DEBUG)
                        Log.d(TAG, "Display Spinner");
                    startActivityForResult(new Intent(this, SpinnerActivity.class),
                            SPINNER);
                    break;
                case SETUP_CLOSING:
                    if (DEBUG) Log.v(TAG, "Display Setup Closing");
                    startActivityForResult(new Intent(this, SetupCompleteActivity.class),
                            SETUP_SUCCESS);
                    break;
                case SETUP_COMPLETE:
                    /**
                     * Display the Main Inbox folder now.
                     */
                    if(VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) {
                        if((VvmSettings.canContinueEvenIfVMGQueryNotCompleted())
                                ||((VvmSettings.getCommandStatus(1)
                                        != VvmSettings.CmdStatus.IN_PROGRESS.ordinal())
                                && (VvmSettings.getCommandStatus(2)
                                        != VvmSettings.CmdStatus.IN_PROGRESS.ordinal()))) {
                            VvmSettings.setCheckEligibilityOrFTNumOfDaysProgress(false);
                            checkForOffersAndAlerts();
                        } else {
                            startActivityForResult(new Intent(this, SpinnerActivity.class),
                                    SPINNER);
                        }
                    } else {
                        // With no query running, a query may be started now. If none is needed,
                        // this goes straight to offers or the inbox.
                        startVMGQueryIfNeeded();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true and shows SETUP_CONTINUE_CHECK_CELLULAR_DATA when mobile data is unavailable.
     * Because == binds tighter than =, result holds the comparison outcome. Callers must stop
     * their branch on true because the activity is already finishing.
     */
    private boolean displayDataConnectionError() {
        boolean result;
        if (result = VVMUtils.isMobileDataAvailable(mAppContext) == false) {
            if (DEBUG) Log.d(TAG, "VvmMainActivity : No cellular data");
            EOKNotificationType eokType = EOKNotificationType.SETUP_CONTINUE_CHECK_CELLULAR_DATA;
            Intent dataIntent = new Intent(eokType.toString(), null, mAppContext,
                    ErrorDialogActivity.class);
            startActivity(dataIntent);
            finish();
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks conditions in a fixed order and launches OfferAlertActivity for the first match,
     * returning without finishing this activity. Subscription type 5 checks the OVER_ALERT trial
     * state first, then unoffered free-trial eligibility, then unoffered premium eligibility. Type
     * 7 checks ENDING_ALERT, then OVER_ALERT. If nothing matches, the inbox opens and this
     * activity finishes.
     */
    private void checkForOffersAndAlerts() {
        if(VvmSettings.getTypeOfSubscription(mAppContext) == 5) {
            if(VvmSettings.getFTState(mAppContext) == FTState.OVER_ALERT) {
                OfferAlertActivity.instantiate(this, 3);
                return;
            }
            // Eligibility strings are compared with "YES" through a constant-first equals, so a
            // null value counts as not eligible without throwing.
            if(("YES".equals(VvmSettings.getFTEligibility(mAppContext)))
                    && (!VvmSettings.isFTOffered(mAppContext))) {
                OfferAlertActivity.instantiate(this, 1);
                return;
            }
            if(("YES".equals(VvmSettings.getPremiumEligibility(mAppContext)))
                    && (!VvmSettings.isPremiumOffered(mAppContext))) {
                OfferAlertActivity.instantiate(this, 4);
                return;
            }
        } else if(VvmSettings.getTypeOfSubscription(mAppContext) == 7) {
            if(VvmSettings.getFTState(mAppContext) == FTState.ENDING_ALERT) {
                OfferAlertActivity.instantiate(this, 2);
                return;
            } else if(VvmSettings.getFTState(mAppContext) == FTState.OVER_ALERT) {
                OfferAlertActivity.instantiate(this, 3);
                return;
            }
        }
        startInbox();
        finish();
    }

    /**
     * For subscription type 5 with an eligibility query pending, or type 7 with a trial-days query
     * pending, this starts VvmService with command 1 or 2, sets the in-progress flag and shows the
     * spinner. The flag sends the next SETUP_COMPLETE dispatch into the waiting branch. Otherwise
     * it falls through to offers or the inbox.
     */
    private void startVMGQueryIfNeeded() {
        if(VvmSettings.getTypeOfSubscription(mAppContext) == 5) {
            if(VvmSettings.needToQueryCheckEligibility(this)) {
                startActivityForResult(new Intent(this, SpinnerActivity.class),
                        SPINNER);
                VvmSettings.setCheckEligibilityOrFTNumOfDaysProgress(true);
                VvmService.startThisService(VvmApplication.getInstance(), 1,
                        null);
                return;
            }
        } else if(VvmSettings.getTypeOfSubscription(mAppContext) == 7) {
            if(VvmSettings.needToQueryFtNumOfDays(mAppContext)) {
                VvmService.startThisService(VvmApplication.getInstance(),
                        2, null);
                VvmSettings.setCheckEligibilityOrFTNumOfDaysProgress(true);
                startActivityForResult(new Intent(this, SpinnerActivity.class),
                        SPINNER);
                return;
            }
        }
        checkForOffersAndAlerts();
    }

    /**
     * Reports whether the platform declares the DirectedSMSProxy system feature. A null
     * PackageManager counts as the feature being absent.
     */
    private boolean isAppDirectedSmsProxyAvailable() {
        PackageManager pm = getPackageManager();
        boolean hasDirectSMSProxyFeature = false;
        if (pm != null && pm.hasSystemFeature("com.motorola.software.DirectedSMSProxy")) {
            hasDirectSMSProxyFeature = true;
            if (DEBUG) {
                Log.d(TAG, "VvmMainActivity : AppDirectedSMSProxy feature exists");
            }
        }
        return hasDirectSMSProxyFeature;
    }
}
