/*
 * Shows a spinner that keys cannot close while voicemail setup runs, then finishes with a result
 * code that tells the caller what happened. onCreate takes one of three paths. It can finish at
 * once with RESULT_SETUP_STATE, or open ErrorDialogActivity and finish with RESULT_OK, or register
 * a local receiver and show the spinner. On a setup-state-change broadcast, SetupReceiver picks
 * the result from the "type" extra and from mOnPause, which onStart and onStop maintain. onDestroy
 * undoes what onCreate set up.
 */
package com.motorola.visualvoicemail.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class SpinnerActivity extends BaseSetupActivity {
    private ProgressDialog setupDialog = null;
    private final BroadcastReceiver mReceiver = new SetupReceiver();

    private final String TAG = "SpinnerActivity";

    /**
     * True only between an onStop with the screen interactive and the next onStart; SetupReceiver
     * reports RESULT_CANCELED while it is set.
     */
    private boolean mOnPause = false;
    /**
     * Tracks registration because two of the onCreate paths finish without registering the
     * receiver.
     */
    private boolean mReceiverRegistered = false;

    /**
     * Custom result code, distinct from RESULT_OK and RESULT_CANCELED, sent when onCreate exits
     * early or a broadcast carries no "type" extra.
     */
    private final int RESULT_SETUP_STATE = 10;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onCreate()");
        }

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Early exit: the eligibility check is in progress but neither command 1 nor command 2 is
        // IN_PROGRESS, so nothing is shown.
        if ((VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) &&
                (VvmSettings.getCommandStatus(1) !=
                    VvmSettings.CmdStatus.IN_PROGRESS.ordinal()) &&
                (VvmSettings.getCommandStatus(2) !=
                    VvmSettings.CmdStatus.IN_PROGRESS.ordinal())) {
            setResult(RESULT_SETUP_STATE);
            finish();
        } else {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "SetupState = " + VvmSettings.getSetupState(this));
            }
            if (VvmSettings.getSetupState(this) == VvmSettings.SetupState.WELCOME_DISPLAYED) {
                // Invalid state, display generic error message
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Invalid state, finishing the activity");
                }
                // The error type name becomes the intent action for ErrorDialogActivity, the same
                // pattern SetupReceiver uses with the broadcast's "type" extra.
                Intent notif_intent = new Intent(
                        VVMUtils.EOKNotificationType.OTHER_ERROR.toString(),
                        null, this, ErrorDialogActivity.class);
                startActivity(notif_intent);

                VVMUtils.clearNotification(this, 2);

                setResult(RESULT_OK);
                finish();
            } else {
                IntentFilter inf = new IntentFilter();
                inf.addAction("com.motorola.android.vvm.SETUP_STATE_CHANGE");
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                lbm.registerReceiver(mReceiver, inf);
                mReceiverRegistered = true;

                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Receiver registered");
                }
                setupDialog = createProgressDialog();
                setupDialog.show();
            }
        }
    }

    /**
     * Builds the dialog lazily and returns the cached instance on later calls. Outside touches are
     * ignored and the key listener swallows Back, Menu and Search, so none of these close it.
     */
    protected ProgressDialog createProgressDialog() {
        if (setupDialog == null) {
            setupDialog = new ProgressDialog(this);

            setupDialog.setTitle(getString(R.string.vvm));
            setupDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            setupDialog.setCancelable(true);
            setupDialog.setCanceledOnTouchOutside(false);
            VvmSettings.getSetupState(getApplicationContext()).ordinal();
            setupDialog.setMessage(getString(R.string.setup_start_text));
            setupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true marks the key as handled so the dialog never acts on it;
                        // any other key returns false and gets default handling.
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_SEARCH:
                            case KeyEvent.KEYCODE_MENU:
                            case KeyEvent.KEYCODE_BACK: {
                                // eat the keys
                                return true;
                            }
                        }
                        return false;
                    }
                });
        }
        return setupDialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mOnPause = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If stopping happened because the screen went off, mOnPause stays false, so a broadcast
        // arriving then is handled as if the activity were in front. Without a PowerManager the
        // screen counts as on.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = true;
        if (pm != null) {
            isScreenOn = pm.isInteractive();
        }
        if (VvmSettings.DEBUG)
            Log.v(TAG, "isScreenOn: " + isScreenOn);
        if (isScreenOn) {
            mOnPause = true;
        } else {
            mOnPause = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onDestroy of SpinnerActivity");
        }

        // Guarded so the early-exit paths, which never registered the receiver, skip
        // unregistering.
        if (mReceiverRegistered) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        if (setupDialog != null) {
            setupDialog.dismiss();
            setupDialog = null;
        }
    }

    /**
     * Every matching broadcast finishes the activity. The result is RESULT_CANCELED if stopped
     * with the screen on, RESULT_OK after opening the error dialog named by "type", or
     * RESULT_SETUP_STATE when that extra is absent.
     */
    private class SetupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.motorola.android.vvm.SETUP_STATE_CHANGE")) {
                if (mOnPause == false) {
                    String notif_type = intent.getStringExtra("type");
                    if (notif_type != null) {
                        Intent notif_intent = new Intent(notif_type, null,
                            context, ErrorDialogActivity.class);
                        startActivity(notif_intent);

                        VVMUtils.clearNotification(context, 2);

                        SpinnerActivity.this.setResult(RESULT_OK);
                    } else {
                        SpinnerActivity.this.setResult(RESULT_SETUP_STATE);
                    }
                } else {
                    SpinnerActivity.this.setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }
        }
    }
}
