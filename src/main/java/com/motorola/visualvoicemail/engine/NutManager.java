/*
 * Runs three server-side account changes in the same pattern: closing the NUT, changing the
 * language and changing the PIN. A perform method resets that operation's retry counter on
 * NutService and starts the service with type code 3, 4 or 5. A start method runs the matching
 * process method on a new thread. Each process method opens a MailServerConnection and makes the
 * change; on a MailServerException it either shows a failure notification, when the error is
 * handled as an authentication error, or schedules a retry through NutService with the same code.
 * It then logs out if a connection was made, and it stops NutService.
 */
package com.motorola.visualvoicemail.engine;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.visualvoicemail.engine.controller.NutService;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class NutManager {
    private static final String TAG = "NutManager";

    public static void performCloseNUT(final Context context) {
        // The counter is a static on NutService and is reset here, so a fresh request starts its
        // count at zero.
        NutService.sCloseNUTRetries = 0;
        Intent startServiceIntent = new Intent(context, NutService.class);
        // Type 3 is the same code processCloseNUT passes to scheduleAction when it retries.
        startServiceIntent.putExtra("type", 3);
        context.startService(startServiceIntent);
    }

    public static void startCloseNUT(final Context context) {
        // The work opens a server connection, so it runs on its own thread and the caller returns
        // at once.
        Thread closeNUTThread = new Thread(new Runnable(){
            @Override
            public void run() {
                processCloseNUT(context);
            }
        });
        closeNUTThread.start();
    }

    private static void processCloseNUT(final Context context) {
        MailServerConnection conn = null;
        try {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "processCloseNUT");
            }
            conn = new MailServerConnection(context);
            conn.tryClosingNUT(context);

            // mark NUT as successful
            VvmSettings.setCloseNutSuccess(context, true);
            Intent i = new Intent(context, NutService.class);
            // On success a different code, 6, is scheduled rather than the retry code 3.
            NutService.scheduleAction(context, 6, i);
        }
        catch (MailServerException mps){
            // When the error is handled as an authentication error, the user is told and no retry
            // is scheduled; any other server error is retried.
            if (VVMUtils.handleNUTImapAuthenticationError(context, mps.getError())) {
                VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.CLOSE_NUT_FAILED);
            } else {
                // Handle other error cases.
                Intent i = new Intent(context, NutService.class);
                NutService.scheduleAction(context, 3, i);
                Log.e(TAG, "processCloseNUT() failed: " + mps.getMessage());
            }
        }
        finally{
            // conn is null only when the MailServerConnection constructor threw, and then there is
            // no session to log out.
            if (conn != null) {
                conn.logout();
            }
            Intent stopServiceIntent = new Intent(context, NutService.class);
            // This runs after success and failure alike, so each attempt ends the service; a
            // scheduled retry comes later through scheduleAction.
            context.stopService(stopServiceIntent);
        }
    }

    public static void performChangeLanguage(final Context context) {
        NutService.sChangeLanguageRetries = 0;
        Intent startServiceIntent = new Intent(context, NutService.class);
        startServiceIntent.putExtra("type", 4);
        context.startService(startServiceIntent);
    }

    public static void startChangeLanguage(final Context context){
        Thread changeLanguageThread = new Thread(new Runnable(){
            @Override
            public void run() {
                processChangeLanguage(context);
            }
        });
        changeLanguageThread.start();
    }

    private static void processChangeLanguage(final Context context) {
        MailServerConnection conn = null;
        try {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "processChangeLanguage");
            }
            conn = new MailServerConnection(context);
            // The language is read from settings at run time, not passed in by the caller.
            conn.changeLanguage(context, VvmSettings.getLanguageSelected(context));

            // Report the language change as complete
            VVMUtils.changeClientInitialisationState(context, VVMUtils.EOKNotificationType.CHANGE_LANGUAGE_COMPLETE);
        }
        catch (MailServerException mps){
            if (VVMUtils.handleNUTImapAuthenticationError(context, mps.getError())) {
                VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.CHANGE_LANGUAGE_FAILED);
            } else {
                // Handle other error cases.
                Intent i = new Intent(context, NutService.class);
                NutService.scheduleAction(context, 4, i);
                Log.e(TAG, "processChangeLanguage() failed: " + mps.getMessage());
            }
        }
        finally{
            if (conn != null) {
                conn.logout();
            }
            Intent stopServiceIntent = new Intent(context, NutService.class);
            context.stopService(stopServiceIntent);
        }
    }

    public static void performChangePin(final Context context, final String newPin, final String oldPin) {
        NutService.sChangePinRetries = 0;
        Intent startServiceIntent = new Intent(context, NutService.class);
        startServiceIntent.putExtra("type", 5);
        // Both PINs go with the intent, as they also do on the retry intent in processChangePin.
        startServiceIntent.putExtra("newPin", newPin);
        startServiceIntent.putExtra("oldPin", oldPin);
        context.startService(startServiceIntent);
    }

    public static void startChangePin(final Context context, final String newPin, final String oldPin) {
        Thread setPinThread = new Thread(new Runnable(){
            @Override
            public void run(){
                processChangePin(context, newPin, oldPin);
            }
        });
        setPinThread.start();
    }

    private static void processChangePin(final Context context, final String newPin, final String oldPin){
        MailServerConnection conn = null;
        try {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "processChangePin");
            }
            conn = new MailServerConnection(context);
            conn.setPin(context, newPin, oldPin);

            VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.SET_PIN_SUCCESS);
        }
        catch(MailServerException mps){
            // An old password mismatch is reported separately from other failures
            String message = mps.getMessage();

            // The text is trimmed and compared without regard to case, so " no OLD password
            // mismatch " also matches; this case shows SET_PIN_NOT_REQUIRED and is never retried.
            if (message.trim().equalsIgnoreCase("NO old password mismatch")) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Old password mismatch");
                }
                VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.SET_PIN_NOT_REQUIRED);
            }
            else{
                if (VVMUtils.handleNUTImapAuthenticationError(context, mps.getError())) {
                    VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.SET_PIN_FAILED);
                } else {
                    // Handle other error cases.
                    Intent i = new Intent(context, NutService.class);
                    // The retry intent carries the same PINs, so the retry repeats this exact
                    // change.
                    i.putExtra("newPin", newPin);
                    i.putExtra("oldPin", oldPin);
                    NutService.scheduleAction(context, 5, i);
                    Log.e(TAG, "processChangePin() failed: " + mps.getMessage());
                }
            }
        }
        finally{
            if (conn != null) {
                conn.logout();
            }
            Intent stopServiceIntent = new Intent(context, NutService.class);
            context.stopService(stopServiceIntent);
        }
    }
}
