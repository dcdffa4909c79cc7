/*
 * Shows one alert dialog describing a voicemail setup or account problem, chosen by the
 * notification type carried in the intent's action. onCreate and onNewIntent share one path: any
 * dialog already showing is dismissed, createAlertDialog builds the title, message and positive
 * button for the type, and the dialog is shown with tappable links. The positive button clears
 * notification 2 and finishes the activity; for the error and subscriber-state types it dials *86
 * first. onResume hands off to the permissions screen while permissions are still required, and
 * onDestroy dismisses the dialog.
 */
package com.motorola.visualvoicemail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VVMUtils.EOKNotificationType;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class ErrorDialogActivity extends Activity {

    private AlertDialog mAlertDialog = null;
    private final String TAG = "ErrorDialogActivity";
    private Context mAppContext;
    private EOKNotificationType mType = EOKNotificationType.OTHER_ERROR;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (VvmSettings.DEBUG) Log.v(TAG, "onCreate of ErrorDialog");
        // Window features have to be requested before any content is added, so this comes before
        // onNewIntent builds the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The first launch goes through the same path as later intents.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (VvmSettings.DEBUG) Log.v(TAG, "onNewIntent");
        // Keeps getIntent() returning the latest intent rather than the one that first started the
        // activity.
        setIntent(intent);

        // The intent action carries the notification type name.
        EOKNotificationType type = VVMUtils.EOKNotificationType.valueOf(intent.getAction());
        mAppContext = getApplicationContext();
        // Only one dialog is kept, so an earlier one is dismissed before a new type replaces it.
        if (mAlertDialog != null) {
            if (VvmSettings.DEBUG) Log.v(TAG, "Dismiss existing dialog");
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        mAlertDialog = createAlertDialog(type);
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
        // Looked up after show(), when the dialog's views exist; LinkMovementMethod makes the tel:
        // anchor in the HTML messages tappable.
        TextView tv = (TextView)mAlertDialog.findViewById(android.R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (VvmSettings.DEBUG)
            Log.d(TAG, this.getClass().getName() + ", onResume()");

        // A non-null result means permissions are missing: the permissions screen opens and this
        // activity closes.
        if (VVMUtils.getPermissionsRequired(this) != null) {
            VVMUtils.launchPermissionsScreen(this);
            this.finish();
        }
    }

    protected AlertDialog createAlertDialog(EOKNotificationType type) {
        String otherTextFormat;
        String blockedTextFormat;
        String statusTimeoutTextFormat;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                switch (keyCode) {
                    // Back finishes the activity, then falls through so it is reported consumed
                    // along with menu and search; any other key returns false and is left to the
                    // dialog.
                    case KeyEvent.KEYCODE_BACK:
                        finish();
                        // back key is consumed as well
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_SEARCH:
                        consumed = true;
                        break;
                    default:
                        break;
                }
                return consumed;
            }
        });

        mType = type;
        // These three types get a button that dials *86 before clearing notification 2 and
        // finishing; every other type gets an OK button that only clears the notification and
        // finishes.
        switch (type) {
            case OTHER_ERROR:
            case SUBSCRIBER_PROVISIONED:
            case SUBSCRIBER_UNKNOWN:
                builder.setPositiveButton(R.string.call_voicemail,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VvmSettings.call(ErrorDialogActivity.this, "*86");
                                VVMUtils.clearNotification(ErrorDialogActivity.this.
                                        getApplicationContext(), 2);
                                ErrorDialogActivity.this.finish();
                            }
                        });
                break;
            default:
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VVMUtils.clearNotification(mAppContext, 2);
                        ErrorDialogActivity.this.finish();
                    }
                });
                break;
        }

        String callCenterNumber = getString(R.string.VVM_defaultCallCenterNb);
        // An HTML anchor with a tel: link, used as the first format argument of the blocked and
        // activation-failed messages.
        String urlCallCenter = "<a href=\"tel:" + callCenterNumber + "\">" + callCenterNumber + "</a>";
        switch (type) {
            case OTHER_ERROR:
            case SUBSCRIBER_PROVISIONED:
            case SUBSCRIBER_UNKNOWN:
                otherTextFormat = getApplicationContext().getString(R.string.other_error);
                builder.setTitle(R.string.vvm);
                builder.setMessage(otherTextFormat);
                break;
            case SUBSCRIBER_BLOCKED:
                blockedTextFormat = getApplicationContext().getString(R.string.blocked_state);
                String blockedText = String.format(blockedTextFormat, urlCallCenter, VvmConstants.VMS_SUBSCRIBER_BLOCKED); // error code 9990
                builder.setTitle(R.string.error_dialog_title_cant_connect);
                builder.setMessage(VVMUtils.getHtmlFormatted(blockedText));
                break;
            case ACTIVATION_FAILED:
                statusTimeoutTextFormat = getApplicationContext().getString(R.string.status_sms_timeout);
                String statusTimeoutText = String.format(statusTimeoutTextFormat, urlCallCenter,
                        VvmConstants.ERROR_NO_RESPONSE_IN_TIME_STATUS_SMS); // error code 9009
                builder.setTitle(R.string.error_dialog_title_wrong);
                builder.setMessage(VVMUtils.getHtmlFormatted(statusTimeoutText));
                break;
            case CONTINUE_SETUP:

                builder.setTitle(R.string.vvm);
                builder.setMessage(R.string.please_finish_setup);

                break;
            case SETUP_CHECK_CELLULAR_DATA:

                builder.setTitle(R.string.vvm);
                builder.setMessage(R.string.setup_no_data_text);

                break;
            case SETUP_CONTINUE_CHECK_CELLULAR_DATA:

                builder.setTitle(R.string.vvm);
                builder.setMessage(R.string.setup_continue_no_data_text);

                break;
            case INITIAL_VMG_QUERY_FAILED:
                    builder.setTitle(R.string.vvm);
                    // Reads the static VvmSettings.sVmgErrorCode, so the message reflects whatever
                    // code was stored there when this dialog is built.
                    builder.setMessage(VvmNotification.getErrorMessage(this,
                            VvmSettings.sVmgErrorCode));

                break;
            case APP_DIRECTED_SMS_ABSENT:

                builder.setTitle(R.string.vvm);
                builder.setMessage(R.string.missing_app_warning);

                break;
            case GUEST_USER:
                builder.setTitle(R.string.vvm);
                builder.setMessage(R.string.error_guest_user);

                break;
            // Types not listed get no title or message, only the OK button.
            default:
                break;
        }
        return builder.create();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy() so the dialog does not outlive the activity's window.
        if (mAlertDialog != null) {
            if (VvmSettings.DEBUG) Log.v(TAG, "onDestroy dismiss dialog");
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        super.onDestroy();
    }

}
