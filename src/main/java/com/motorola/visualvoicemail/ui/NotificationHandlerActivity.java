/*
 * Base activity that counts how many of its subclass activities are started, listens for local
 * "com.motorola.visualvoicemail.ServiceResponse" broadcasts while resumed, and turns each reported
 * error code and command into a success callback or an error dialog. onResume registers the
 * receiver only after the setup and permission checks pass, and sets mIsOnResumeInvoked, which
 * onPause and onStop read to decide whether to unregister and whether to start a sync. When the
 * started count falls to zero a sync is requested at once if mobile data is available, or flagged
 * for when connectivity returns. Responses flow receiver, notifyResponse, mServiceResponseHandler;
 * showing dialogs survive recreation through flags saved in onSaveInstanceState and read in
 * onCreate.
 */
package com.motorola.visualvoicemail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class NotificationHandlerActivity extends FragmentActivity 
{
    private static final String TAG = "NotificationHandler";

    /**
     * Last reported error code; the handler treats 1 as success.
     */
    protected int mErrorCode;
    /**
     * Command the last response refers to; decides routing in notifyResponse and forced exit in
     * the handler.
     */
    protected int mCommand;
    
    public ProgressDialog mProgressDialog;
    public AlertDialog mResponseDialog;
    public Dialog mDialog;

    /**
     * Static and shared by every subclass instance: incremented in onStart, decremented in onStop.
     */
    private static int sActivityCount = 0;
    /**
     * Reset to false whenever the started count reaches zero after a completed resume.
     */
    private static boolean sIsInboxLaunched = false; 
    /**
     * True only between a successful onResume and the next onStop; guards unregistering and the
     * sync trigger.
     */
    private boolean mIsOnResumeInvoked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A showing progress dialog wins when both flags are saved; a response dialog is rebuilt
        // by posting to the handler with the saved code and command, where a missing code defaults
        // to 0 and so is not handled as success.
        if(savedInstanceState != null){
            if(savedInstanceState.getBoolean("progress_dialog", false)){
                showProgressDialog();
            } else if(savedInstanceState.getBoolean("response_dialog", false)){
                mErrorCode = savedInstanceState.getInt("error_code", 0); 
                mCommand = savedInstanceState.getInt("command");
                mServiceResponseHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (VvmSettings.DEBUG) Log.d(TAG, "in onStart()");
        sActivityCount++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        VvmSettings.SetupState setupstate = VvmSettings.getSetupState(this);
        if (VvmSettings.DEBUG) Log.d(TAG, "in onResume(), setup state = " + setupstate);
        
        // Unset-up app with no stored number: finish before registering anything.
        if ((setupstate == VvmSettings.SetupState.UNINITIALISED) && VvmSettings.getPrefsMDN(this) == null) {
            finish();
            return;
        }
        // Ask for missing permissions if necessary
        if (VVMUtils.getPermissionsRequired(this) != null) {
            // The flag is cleared so onPause skips unregistering a receiver that was never
            // registered and onStop starts no sync.
            VVMUtils.launchPermissionsScreen(this);
            mIsOnResumeInvoked = false;
            finish();
        } else {
            // Register to listen to service responses
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.motorola.visualvoicemail.ServiceResponse");
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.registerReceiver(mServiceResponseReceiver, filter);
            mIsOnResumeInvoked = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (VvmSettings.DEBUG) Log.d(TAG, "in onPause()");
        
        // Unregisters only what onResume actually registered.
        if (mIsOnResumeInvoked) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(mServiceResponseReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();        
        if (VvmSettings.DEBUG) Log.d(TAG, "in onStop(), onResumeInvoked = "  + mIsOnResumeInvoked);
        
        // Android starts the next activity before stopping the previous one, so going from inbox
        // to note gives counts 2 then 1; only stopping the last one reaches 0.
        sActivityCount--;
        // Needs a completed resume too, so an activity that finished inside onResume does not
        // start a sync.
        if (sActivityCount == 0 && mIsOnResumeInvoked) {
            if(VVMUtils.isMobileDataAvailable(this)) {
                SyncVvmService.requestSynchronization(VvmApplication.getInstance());
            }else{
                VvmSettings.setNeedToSyncOnDataConnectivityUp(this, true);
                VVMUtils.registerForNetwork(getApplicationContext());
            }
            sIsInboxLaunched = false;
        }
        if (mIsOnResumeInvoked) {
            mIsOnResumeInvoked = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (VvmSettings.DEBUG) Log.d(TAG, "in onDestroy()");
        
        // Dismisses every tracked dialog so none outlives the activity window.
        clearDialogs();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Only showing dialogs are recorded; onCreate rebuilds them from these keys.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            outState.putBoolean("progress_dialog", true);
        }
        if(mResponseDialog != null && mResponseDialog.isShowing()){
            outState.putBoolean("response_dialog", true);
            outState.putInt("error_code", mErrorCode);
            outState.putInt("command", mCommand);
        }
    }

    /**
     * Broadcast receiver for service responses
     */
    private BroadcastReceiver mServiceResponseReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (VvmSettings.DEBUG) Log.d(TAG, "in onReceive(), Intent = " + intent);
            
            if ((intent != null) && ("com.motorola.visualvoicemail.ServiceResponse".equals(intent.getAction()))) {
                // A missing "errorCode" defaults to 1, so such a broadcast is handled as success;
                // a missing command defaults to 0.
                mErrorCode = intent.getIntExtra("errorCode", 1);
                mCommand = intent.getIntExtra("command", 0);
                notifyResponse();
            }
        }
    };

    /**
     * Created during activity construction, so it is bound to the main thread's looper and its
     * dialogs are built on the UI thread.
     */
    public Handler mServiceResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any earlier dialog is removed first, so a new response replaces it.
            clearDialogs();

            if (mErrorCode == 1) {
                handleSuccess(mCommand);
            } else {
            
                String[] titleAndMsg = getErrorTitleAndMessage();
                String title = titleAndMsg[0];
                String errorMessage = titleAndMsg[1];
                // Command value 9 forces the exit dialog whatever needToExit returned; no dialog
                // appears when the title or message is empty.
                boolean needToExit = VvmNotification.needToExit(mErrorCode);
                if (!TextUtils.isEmpty(title)
                        && !TextUtils.isEmpty(errorMessage)) {
                    if(mCommand == 9){
                        needToExit = true;
                    }
                    if (needToExit) {
                        showNeutralDialogAndExit(title, errorMessage);
                    } else {
                        showNeutralDialog(title, errorMessage, true);
                    }
                }
            }
        }
    };

    /**
     * Handles commands that executed without errors. Override 
     * this method in child class to perform actions on success.
     * 
     * @param cmd The command which was executed
     */
    protected void handleSuccess(int cmd) {
    }

    /**
     * Can be overridden in child class to send other special errors
     * to the calling activity
     * 
     * @param cmd The type of command that was executed
     * @param errorCode The error code of the response
     */
    protected void handleError(int cmd, int errorCode) {
    }
    
    /**
     * Show a very basic dialog with positive button and finish the
     * activity when the button is clicked
     * 
     * @param title the string that is shown as the title of the dialog
     * @param message the string that is shown as the message of the dialog
     */
    protected void showNeutralDialogAndFinish(String title, String message) {
        // Dismisses any previous response dialog so only one is tracked; the new dialog is not
        // cancelable and finishes the activity when confirmed.
        if (mResponseDialog != null) {
            mResponseDialog.dismiss();
            mResponseDialog = null;
        }
        mResponseDialog = VVMUtils.showPositiveAlertDialog(this, title, message, 
                false, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
        });
    }
    
    /**
     * Show a very basic dialog with positive button and exit the process
     * when the button is clicked 
     * 
     * @param title the string that is shown as the title of the dialog
     * @param message the string that is shown as the message of the dialog
     */
    protected void showNeutralDialogAndExit(String title, String message) {
        if (mResponseDialog != null) {
            mResponseDialog.dismiss();
            mResponseDialog = null;
        }
        mResponseDialog = VVMUtils.showPositiveAlertDialog(this, title, message, 
                false, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole app process, not just this activity.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
        });
    }
    
    /**
     * Show a very basic dialog with positive button
     * 
     * @param title the string that is shown as the title of the dialog
     * @param message the string that is shown as the message of the dialog
     */
    protected void showNeutralDialog(String title, String message, boolean cancelable) {
        if (mResponseDialog != null) {
            mResponseDialog.dismiss();
            mResponseDialog = null;
        }
        // The dialog returned by the helper is then shown explicitly here.
        mResponseDialog = VVMUtils.showPositiveAlertDialog(this, title, message, cancelable, null);
        mResponseDialog.show();
    }

    /**
     * Clears the UI resources such as dialogs that are visible
     */
    public void clearDialogs() {
        // Each reference is nulled after dismissal so later checks skip it.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mResponseDialog != null) {
            mResponseDialog.dismiss();
            mResponseDialog = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Shows the "Please wait..." progress dialog
     */
    public void showProgressDialog() {
        // Clears other dialogs first; the progress dialog is indeterminate and cannot be cancelled
        // by the user.
        clearDialogs();
        mProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.processing), true, false);
    }

    /**
     * Clears the "Please wait..." progress dialog
     */
    public void clearProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Handle the commands sent from the service. 
     * This can be overridden but should be called by the derived class
     * using super.notifyResponse()
     */
    protected void notifyResponse() {
        if (VvmSettings.DEBUG) Log.d(TAG, " in notifyResponse(), Error code = " + mErrorCode);

        // Greetings-sync responses are ignored; inbox-sync responses go only to handleError and
        // never show a dialog; every other command posts to the handler.
        if(mCommand != VvmConstants.CMD_GREETINGS_SYNC){
            if(mCommand == VvmConstants.CMD_INBOX_SYNC){
                handleError(mCommand, mErrorCode);
            }else {
                mServiceResponseHandler.sendEmptyMessage(0);
            }
        }
    }
    
    /**
     * get Error Title And Message
     * @return String[]
     */
    protected String[] getErrorTitleAndMessage() {
        // Returns a two-element array, title at index 0 and message at index 1; the title starts
        // as R.string.vvm and each case may replace it.
        String[] titleAndMsg = new String[2];
        StringBuilder message = new StringBuilder();
        String title = getString(R.string.vvm);
        String callCenterNumber = getString(R.string.VVM_defaultCallCenterNb);
        // HTML tel: link to the call-center number, passed with mErrorCode as the format arguments
        // of most messages below.
        String urlCallCenter = "<a href=\"tel:" + callCenterNumber
                + "\">" + callCenterNumber + "</a>";
        switch (mErrorCode) {
        case VvmConstants.NO_DATA_CONNECTION:
            title = getString(R.string.network_error);
            message.append(getString(R.string.nodata_connection_error));
            break;
        case VvmConstants.AIRPLANE_MODE:
            message.append(getString(R.string.airplane_mode_notif));
            title = getString(R.string.airplane_mode_title);
            break;
        // These literal codes share one message that takes no link or code argument, and keep the
        // default title.
        case 101:
        case 102:
        case 103:
        case 202:
        case 203:
        case 301:
        case 407:
        case 601:
        case 602:
            message.append(getString(R.string.vvm_not_opening));
            break;
        // Example: a DNS lookup error gives the "wrong" title and network_connection_timeout
        // formatted with the link and the numeric code.
        case VvmConstants.ERROR_DNS_LOOKUP_VMS:
        case VvmConstants.ERROR_DNS_LOOKUP_VMG:
        case VvmConstants.ERROR_DNS_LOOKUP_SPG:
            title = getString(R.string.error_dialog_title_wrong);
            message.append(getString(R.string.network_connection_timeout,
                    urlCallCenter, mErrorCode));
            break;

        case VvmConstants.ERROR_CONNECTION_ISSUE_VMS:
        case VvmConstants.ERROR_CONNECTION_ISSUE_VMG:
        case VvmConstants.ERROR_CONNECTION_ISSUE_SPG:
            title = getString(R.string.error_dialog_title_cant_connect);
            message.append(getString(R.string.network_connection_failure,
                    urlCallCenter, mErrorCode));
            break;
        case VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS:
        case VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMG:
            title = getString(R.string.error_dialog_title_wrong);
            message.append(getString(R.string.network_connection_timeout,
                    urlCallCenter, mErrorCode));
            break;
        case VvmConstants.ERROR_NO_RESPONSE_IN_TIME_STATUS_SMS:
            title = getString(R.string.error_dialog_title_wrong);
            message.append(getString(R.string.trouble_setting_service,
                    urlCallCenter, mErrorCode));
            break;

        case VvmConstants.VMS_INTERNAL_ERROR:
        case VvmConstants.VMS_INVALID_PASSWORD:
        case VvmConstants.VMS_GETQUOTA_ERROR:
        case VvmConstants.VMS_USER_BLOCKED:
        case VvmConstants.VMS_APP_SYSTEM_ERROR:
            title = getString(R.string.error_dialog_title_wrong);
            message.append(getString(R.string.try_again_later, urlCallCenter,
                    mErrorCode));
            break;

        case VvmConstants.VMS_SUBSCRIBER_BLOCKED:
            title = getString(R.string.error_dialog_title_cant_connect);
            message.append(getString(R.string.mailbox_not_accessible,
                    urlCallCenter, mErrorCode));
            break;

        case VvmConstants.VMS_UNKNOWN_USER:
            title = getString(R.string.error_dialog_title_vm_setup);
            message.append(getString(R.string.voicemail_not_setup,
                    urlCallCenter, mErrorCode));
            break;

        case VvmConstants.VMS_UNKNOWN_DEVICE:
            title = getString(R.string.app_name);
            message.append(getString(R.string.vvm_cant_be_used, urlCallCenter,
                    mErrorCode));
            break;

        // These keep the default title; only the message changes.
        case VvmConstants.VMS_MAILBOX_NOT_INITIALIZED:
        case VvmConstants.VMS_SERVICE_NOT_PROVISIONED:
            message.append(getString(R.string.vvm_setup_not_completed,
                    urlCallCenter, mErrorCode));
            break;
        case VvmConstants.VMS_SERVICE_NOT_ACTIVATED:
            message.append(getString(R.string.vvm_inactive, urlCallCenter,
                    mErrorCode));
            break;

        // Unlisted codes fall back to try_again_later with the default title.
        default:
            message.append(getString(R.string.try_again_later, urlCallCenter,
                    mErrorCode));
        }
        String errorMessage = message.toString();
        titleAndMsg[0] = title;
        titleAndMsg[1] = errorMessage;
        if (VvmSettings.DEBUG)
            Log.d(TAG, "in getgetErrorTitleAndMessage(), " + title + "; "
                + errorMessage);

        return titleAndMsg;
    }
    
    /**
     * True while at least one subclass activity is between onStart and onStop.
     */
    public static boolean isAppForeground() {
        return sActivityCount > 0;
    }

    public static boolean isIsInboxLaunched() {
        return sIsInboxLaunched;
    }

    public static void setInboxLaunched(boolean launched) {
        sIsInboxLaunched = launched;
    }
}
