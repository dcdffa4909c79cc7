/*
 * Sends the STATUS activation SMS to the voicemail destination number and tracks the activation
 * and deactivation attempts left in one shared instance. A request method sets the counter, calls
 * its send step, which lowers the counter by one, and schedules a SyncVvmService action 60 seconds
 * later. checkActivated and checkDeactivated re-enter with the counter as it then stands. Once the
 * counter is 0, the code gives up, resets the counter and reports the failure according to setup
 * state.
 */
package com.motorola.visualvoicemail.engine;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class SMSSender {
    /**
     * Traced with 1: activateRequest(c, 1) sends once and drops the count to 0, and the later
     * checkActivated calls activateRequest(c, 0), which gives up and resets the count to 1.
     */
    private static final int MAX_ATTEMPTS = 1;

    private static final String TAG = "SMSSender";
    private static SMSSender mInstance;

    /**
     * A value equal to MAX_ATTEMPTS means no request is waiting for its check; the new* methods
     * rely on that so they do not restart one.
     */
    private int mActivationAttemptsLeft = MAX_ATTEMPTS;
    private int mDeactivationAttemptsLeft = MAX_ATTEMPTS;

    public static SMSSender getInstance() {
        if (mInstance == null) {
            mInstance = new SMSSender();
        }
        return mInstance;
    }

    public void activateRequest(Context c) {
        activateRequest(c, MAX_ATTEMPTS);
    }

    /**
     * Ignored while an earlier activation is waiting for its check, since the count is then below
     * MAX_ATTEMPTS.
     */
    public void newActivateRequest(Context c) {
        if (mActivationAttemptsLeft == MAX_ATTEMPTS) {
            activateRequest(c, MAX_ATTEMPTS);
        }
    }

    private void activateRequest(Context c, int attempts) {
        mActivationAttemptsLeft = attempts;
        if (mActivationAttemptsLeft > 0) {
            sendActivateRequest(c);
            // Action 2 is scheduled 60000 ms, one minute, later; deactivation uses the same delay
            // with action 3.
            SyncVvmService.scheduleAction(c, 60000L,
                    2);
        } else {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "No more Activate attempts left, gave up");
            }
            // Reset before reporting, so a later request starts with a full count.
            mActivationAttemptsLeft = MAX_ATTEMPTS;
            // The report depends on setup state. After setup, inbox sync state 1 is set and
            // broadcast, and the greeting state is too when a password request was sent. During
            // NUT, the close-NUT failure notice is shown. Otherwise, the activation failure notice
            // is shown.
            if (VvmSettings.getSetupState(c) == VvmSettings.SetupState.SETUP_COMPLETE) {
                SyncVvmService.setInboxSyncStatus(1);
                Intent inboxSyncState = new Intent("com.motorola.visualvoicemail.ACTION_SYNC_VVM");
                inboxSyncState.putExtra("sync_state", 1);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(c);
                lbm.sendBroadcast(inboxSyncState);
                if (VvmSettings.passwordRequestSent(c)) {
                    SyncVvmService.setGreetingSyncStatus(1);
                    Intent greetingSyncState = new Intent("com.motorola.visualvoicemail.ACTION_SYNC_GREETINGS");
                    greetingSyncState.putExtra("sync_state", 1);
                    lbm.sendBroadcast(greetingSyncState);
                }
                SyncVvmService.sForeGroundSync = false;
            } else if (VvmSettings.getSetupState(c) == VvmSettings.SetupState.NUT_IN_PROGRESS) {
                VVMUtils.showNotification(c, VVMUtils.EOKNotificationType.CLOSE_NUT_FAILED);
            } else {
                VVMUtils.showNotification(c, VVMUtils.EOKNotificationType.ACTIVATION_FAILED);
            }
        }
    }

    public void deactivateRequest(Context c) {
        deactivateRequest(c, MAX_ATTEMPTS);
    }

    public void newDeactivateRequest(Context c) {
        if (mDeactivationAttemptsLeft == MAX_ATTEMPTS) {
            deactivateRequest(c, MAX_ATTEMPTS);
        }
    }

    private void deactivateRequest(Context c, int attempts) {
        mDeactivationAttemptsLeft = attempts;
        if (mDeactivationAttemptsLeft > 0) {
            sendDeactivateRequest(c);
            SyncVvmService.scheduleAction(c, 60000L,
                    3);
        } else {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "No more Deactivate attempts left, gave up");
            }
            // Giving up on deactivation also clears the auto-deactivated setting when it was set.
            mDeactivationAttemptsLeft = MAX_ATTEMPTS;
            if (VvmSettings.isVVMAutoDeactivated(c)) {
                VvmSettings.setVVMAutoDeactivated(c, false);
            }
        }
    }


    public void checkActivated(Context c) {
        activateRequest(c, mActivationAttemptsLeft);
    }

    public void checkDeactivated(Context c) {
        deactivateRequest(c, mDeactivationAttemptsLeft);
    }

    /**
     * Resets both counters, so a check that is still pending sends again rather than giving up.
     */
    public void resetAttempts() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Reset the attempts");
        }
        mActivationAttemptsLeft = MAX_ATTEMPTS;
        mDeactivationAttemptsLeft = MAX_ATTEMPTS;
    }

    private void sendActivateRequest(Context c) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Sending activate request SMS");
        }
        sendTextSmsToVoicemail(c, "STATUS");
        // Decremented after sending, so the count reflects requests already sent.
        mActivationAttemptsLeft--;
    }

    private void sendDeactivateRequest(Context c) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Sending deactivate request SMS");
        }
        mDeactivationAttemptsLeft--;
    }

    /**
     * Sends plain text to the destination number from settings, with no sent or delivery
     * callbacks; any exception from SmsManager is caught and only logged, so callers cannot tell
     * that the send failed.
     */
    public static void sendTextSmsToVoicemail(Context c, String smsText) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Sending \"" + smsText + "\"");
        }
        try {
            SmsManager sm = SmsManager.getDefault();
            sm.sendTextMessage(VvmSettings.getDestNumber(c), null, smsText, null, null);
        } catch (Exception e) {
            Log.e(TAG, "exception caught = " + e.getMessage());
        }
    }

}
