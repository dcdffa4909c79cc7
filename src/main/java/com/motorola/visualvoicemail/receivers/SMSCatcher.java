/*
 * Receives incoming text SMS, data SMS and app-directed SMS broadcasts, and handles each by its
 * action. Text and data messages are checked against legacy and other-format voicemail
 * notifications; a match updates the incompatible-SIM notification and resets the platform
 * voicemail counter. App-directed messages from the VVM3 sender addresses are parsed by VvmSms
 * into sync or status messages. Sync messages request inbox synchronization once setup is
 * complete. Status messages go to updateVvmStatus, which caches SIM identity on first use, stores
 * server settings through saveSettings, and then moves the client state and setup state kept in
 * VvmSettings. Any exception thrown inside onReceive is caught and logged rather than propagated.
 */
package com.motorola.visualvoicemail.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.VvmSms;
import com.motorola.visualvoicemail.engine.VvmSms.StatusSms;
import com.motorola.visualvoicemail.engine.VvmSms.SyncSms;
import com.motorola.visualvoicemail.engine.controller.NutService;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.ClearDataHandler;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmSettings.SetupState;
import com.motorola.visualvoicemail.utils.VvmSettings.VVMState;

import java.util.Arrays;

public class SMSCatcher extends BroadcastReceiver {

    private static final String TAG = "VvmSmsCatcher";

    /**
     * Sender suffix of legacy notifications; isNotificationFormatOtherThanVVM3 also requires it
     * when recognising other-format notifications.
     */
    private static final String LEGACY_VVM_FROM_ADDR = "900080002021";
    private static final String LEGACY_VVM_NOTIFICATION_TEXT = "Visual Voice Mail";

    /**
     * checkIfLegacyVvmSms reads a count only from a body that starts with this prefix and ends
     * with the suffix below, taking it from the third space-separated word.
     */
    private static final String LEGACY_VVM_NM_PREFIX = "You have";
    private static final String LEGACY_VVM_NM_SUFFIX = "Free Message from Verizon Wireless.";

    /**
     * All four status and sync suffixes are accepted together by isNotificationFromVVM3, so the
     * sender address never decides the message kind; VvmSms.parseSms does.
     */
    private static final String VVM3_STATUS_FROM_ADDR1 = "900080006201";
    private static final String VVM3_STATUS_FROM_ADDR2 = "900080006204";

    private static final String VVM3_SYNC_FROM_ADDR1 = "900080006202";
    private static final String VVM3_SYNC_FROM_ADDR2 = "900080006203";

    private static final String TEXT_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * App-directed broadcasts carry the body in the "parameters" extra and the sender in
     * "originator", and are only handled when addressed to this package.
     */
    private static final String APP_DIRECTED_SMS = "verizon.intent.action.DIRECTED_SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, a null action or an unknown action falls through with no effect.
        if (intent != null) {
            try {
                String action = intent.getAction();
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Action = " + action);
                }

                if (action != null) {
                    if (TEXT_SMS_RECEIVED.equals(action)) {

                        Bundle bundle = intent.getExtras();

                        if (bundle != null) {
                            String format = (String) bundle.get("format");
                            Object[] pdusObj = (Object[]) bundle.get("pdus");

                            if (pdusObj != null) {
                                // Builds the message from the first PDU in the bundle, passing the
                                // "format" extra through so the decoder matches the radio format.
                                SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdusObj[0],
                                        format);
                                // -1 means the SMS is not a voicemail notification; 0 or more is a
                                // message count. A count of 0 is still a match, so it updates the
                                // notification and clears the counter.
                                int count = msg != null ? checkIfLegacyVvmSms(msg) : -1;
                                if (count != -1) {
                                    VvmNotification.updateIncompatibleSimSyncNotification(count);
                                    // clear the VM notification
                                    clearNormalVMCount();
                                }
                            }

                        }
                    } else if ("android.intent.action.DATA_SMS_RECEIVED".equals(action)) {
                        Bundle bundle = intent.getExtras();

                        if (bundle != null) {
                            Object[] pdusObj = (Object[]) bundle.get("pdus");
                            if (pdusObj == null) {
                                if (VvmSettings.DEBUG) {
                                    Log.d(TAG, "Data sms pdu is null");
                                }
                            } else {
                                // The data SMS user data is turned into text with the platform
                                // default charset before the string checks below.
                                byte[] body = SmsMessage.createFromPdu((byte[]) pdusObj[0],
                                        (String) bundle.get("format")).getUserData();
                                final String newData = new String(body);
                                if (VvmSettings.DEBUG) {
                                    Log.d(TAG, "Body = " + newData);
                                }
                                if (newData != null) {
                                    // The status check runs first, so a body that passes it is
                                    // never read as a sync message.
                                    if (checkIfIphoneStatusSms(newData)) {
                                        if (VvmSettings.DEBUG) {
                                            Log.d(TAG, "checkIfIphoneStatusSms returned true");
                                        }
                                        SetupState eCurrentState = VvmSettings
                                                .getSetupState(VvmApplication.getInstance());
                                        // Only during activation does a status reply lead to the
                                        // incompatible-status notification and a rescheduled sync
                                        // action. In every state the voicemail counter is still
                                        // cleared.
                                        if (eCurrentState == SetupState.ACTIVATE_IN_PROGRESS) {
                                            if (VvmSettings.DEBUG) {
                                                Log.v(TAG, "setup in progress");
                                            }

                                            VVMUtils.showNotification(VvmApplication.getInstance(),
                                                    VVMUtils.EOKNotificationType.INCOMPATIBLE_STATUS);
                                            SyncVvmService.scheduleAction(
                                                    VvmApplication.getInstance(),
                                                    0,
                                                    -1);
                                        }
                                        // clear the VM notification
                                        clearNormalVMCount();
                                    } else {
                                        // A result of 0 covers both a non-matching body and a sync
                                        // body with m=0, and both are ignored here. For example,
                                        // "MBOXUPDATE?m=3;cid=23" gives 3.
                                        int count = checkIfIphoneSyncSms(newData);
                                        if (count > 0) {
                                            if (VvmSettings.DEBUG) {
                                                Log.d(TAG, "iPhone Sync SMS, count = " + count);
                                            }
                                            VvmNotification.updateIncompatibleSimSyncNotification(count);
                                            // clear the VM notification
                                            clearNormalVMCount();
                                        }
                                    }
                                }
                            }
                        }
                    } else if (APP_DIRECTED_SMS.equals(action)) {
                        // check package name
                        String packageName = intent.getPackage();

                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Package name = " + packageName);
                        }

                        // Ignores directed broadcasts whose target package is not this app,
                        // including those with no package set.
                        if (context.getPackageName().equals(packageName)) {
                            final String body = intent.getStringExtra("parameters");
                            if (VvmSettings.DEBUG) {
                                // parameters may carry credentials, so only their presence is logged
                                Log.d(TAG, "Parameters empty = " + TextUtils.isEmpty(body));
                            }

                            // An empty or missing body is dropped before the sender is read.
                            if (!TextUtils.isEmpty(body)) {
                                // check SMS originator to make sure its from
                                // trusted sender.
                                final String originatingAddress = intent
                                        .getStringExtra("originator");
                                if (VvmSettings.DEBUG) {
                                    Log.d(TAG, "Originator = " + originatingAddress);
                                }

                                if (originatingAddress != null) {
                                    // Runs before the VVM3 sender check. A known other-format body
                                    // from the legacy sender only updates the notification with
                                    // count 0 and never reaches parseSms.
                                    if(isNotificationFormatOtherThanVVM3(body, originatingAddress)) {
                                        VvmNotification.updateIncompatibleSimSyncNotification(0);
                                    } else if (!isNotificationFromVVM3(originatingAddress)) {
                                        if (VvmSettings.DEBUG) {
                                            Log.d(TAG, "Notification not from VVM3 server");
                                        }
                                    } else {

                                        // An unparsable body returns from onReceive at once; the
                                        // surrounding catch does not apply.
                                        VvmSms sms = VvmSms.parseSms(body);
                                        if (sms == null) {
                                            Log.e(TAG, "Unrecognized sms");
                                            return;
                                        }

                                        if (sms instanceof SyncSms) {
                                            if (VvmSettings.DEBUG) {
                                                Log.d(TAG, "Sync sms received");
                                            }
                                            // sync sms...
                                            if (VvmSettings.getSetupState(context) == SetupState.SETUP_COMPLETE) {
                                                SyncSms syncSms = (SyncSms)sms;
                                                // For a new-message event, the sync flag and the
                                                // server's new-message count are stored before the
                                                // synchronization request. Event types other than
                                                // these two are ignored.
                                                if (syncSms.evType == SyncSms.EEvType.NEW_MESSAGE) {
                                                    //new message, not necessarily a new voicemail
                                                    VvmSettings.setIsSyncSMS(context, true);
                                                    //store syncSms.numNewMessages
                                                    VvmSettings.setNewMsgCountFromSyncSms(context,
                                                            syncSms.numNewMessages);
                                                    SyncVvmService.requestInboxSynchronization(context);
                                                } else if (syncSms.evType == SyncSms.EEvType.MAILBOX_UPDATE) {
                                                    //mailbox update does not necessarily mean there is a new voicemail
                                                    SyncVvmService.requestInboxSynchronization(context);
                                                }
                                            } else {
                                                VVMUtils.showNotification(context,
                                                        VVMUtils.EOKNotificationType.CONTINUE_SETUP);
                                            }
                                        } else if (sms instanceof StatusSms) {
                                            if (VvmSettings.DEBUG) {
                                                Log.d(TAG, "Status sms received");
                                            }
                                            // status sms, VVM state has changed
                                            StatusSms statSms = (StatusSms)sms;
                                            // Status handling may rewrite credentials and states;
                                            // see updateVvmStatus.
                                            updateVvmStatus(context, statSms);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "exception: " + e.toString() + " " + e.getMessage());
            }

        }
    }

    /**
     * Applies a status SMS. It reschedules both background services, caches SIM identity when
     * setup is uninitialised, writes every settings field the SMS carries, and then picks
     * notifications and state changes from the reported status combined with the current setup
     * state. prevState is read before anything is written, so the NEW and READY cases can tell a
     * repeated status from a changed one.
     */
    private void updateVvmStatus(Context context, StatusSms sms) {
        VVMState prevState = VvmSettings.getState(context);
        SetupState setupState;
        SetupState eCurrentState;
        // Both services are rescheduled before any check, so this happens even when the method
        // later returns early for a missing permission or missing SIM data.
        SyncVvmService.scheduleAction(context, 0, -1);
        NutService.scheduleAction(context, -1, null);
        
        // On first setup, the SIM serial and line number must both be readable and non-empty.
        // Otherwise the method returns before saveSettings, so nothing from the SMS is stored and
        // no state changes.
        if (VvmSettings.getSetupState(context) == SetupState.UNINITIALISED )
        {
            int hasPermission = context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            	return;
            }
            TelephonyManager tMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // cache IccId and MDN
            String iccId = tMgr.getSimSerialNumber();
            String mdn = tMgr.getLine1Number();
            if (iccId != null && !TextUtils.isEmpty(iccId) && mdn != null && !TextUtils.isEmpty(mdn))
            {
                VvmSettings.setPrefsIccId(context, iccId);
                VvmSettings.setPrefsMDN(context, mdn);
            }
            else
            	return;
        }
        // save common NUT(Msgstore) settings...
        saveSettings(context, sms);

        // A status value without a case leaves the client state as it was, although the settings
        // have already been saved above.
        switch (sms.status) {
            case NEW:

                // A repeated NEW status returns with no notification or state write; the settings
                // are still refreshed by saveSettings above.
                if (prevState == VVMState.NEW) {
                    // we already have imap and smtp credentials,
                    // no need to show another notification here
                    return;
                }
                VVMUtils.clearNotification(context, 2);

                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "VVM Client state is NEW");
                }

                VvmSettings.setState(context, VVMState.NEW);
                // need to trigger log on again
                VvmSettings.setCloseNutSuccess(context, false);
                // NEW arriving after setup is complete shows a toast and posts message 0 to a
                // ClearDataHandler after a 2000 ms delay. Before completion, activation success is
                // shown instead.
                if (VvmSettings.getSetupState(context) == SetupState.SETUP_COMPLETE) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "NEW state again");
                    }
                    Toast.makeText(context, R.string.need_to_initialise, Toast.LENGTH_LONG).show();
                    ClearDataHandler handler = new ClearDataHandler();
                    handler.sendEmptyMessageDelayed(0, 2000);
                } else {
                    VVMUtils.showNotification(context,
                            VVMUtils.EOKNotificationType.ACTIVATION_SUCCESS);
                }
                break;

            case READY:

                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "VVM Client state is READY");
                }

                // The state is written before comparing with prevState, which holds the value from
                // before this SMS.
                VvmSettings.setState(context, VVMState.READY);
                // A repeated READY only resynchronizes the inbox, and only when setup is complete.
                if (prevState == VVMState.READY) {
                    // we already have imap and smtp credentials,
                    // no need to show another notification here
                    setupState = VvmSettings.getSetupState(context);
                    if (setupState == SetupState.SETUP_COMPLETE) {
                        // Sync inbox
                        SyncVvmService.requestInboxSynchronization(context);
                    }

                    return;
                } else {
                    eCurrentState = VvmSettings.getSetupState(context);

                    // A setup that is already complete gets no notification here on a new READY.
                    if (eCurrentState != SetupState.SETUP_COMPLETE) {

                        VVMUtils.clearNotification(context, 2);

                        // Relies on the declaration order of SetupState. States at or after
                        // TANDC_ACCEPTED get the closing notification and a sync, states before
                        // ACTIVATED get activation success, and states in between get neither. The
                        // normal voicemail counter is cleared in all three cases.
                        if (VvmSettings.getSetupState(context).ordinal() >= SetupState.TANDC_ACCEPTED
                                .ordinal()) {
                            VVMUtils.showNotification(context,
                                    VVMUtils.EOKNotificationType.SETUP_CLOSING);
                            // trigger sync inbox if T&C is already accepted
                            SyncVvmService.requestInboxSynchronization(context);
                        } else if (VvmSettings.getSetupState(context).ordinal() < SetupState.ACTIVATED
                                .ordinal()) {
                            VVMUtils.showNotification(context,
                                    VVMUtils.EOKNotificationType.ACTIVATION_SUCCESS);
                        }
                        // Clear the normal voicemail notification when show the
                        // activation success notification.
                        clearNormalVMCount();
                    }
                }

                break;

            case BLOCKED:

                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "VVM Client BLOCKED STATE");
                }

                VvmSettings.setState(context, VVMState.BLOCKED);

                eCurrentState = VvmSettings.getSetupState(context);
                // During early setup a block sends setup back to UNINITIALISED and shows the
                // blocked notification. After completion the inbox is synced. Other setup states
                // only record BLOCKED.
                if (eCurrentState == SetupState.UNINITIALISED
                        || eCurrentState == SetupState.ACTIVATE_IN_PROGRESS) {
                    // If we are in the Activate in progress step then moving back
                    // to the uninitialised setup state
                    VvmSettings.setSetupState(context, SetupState.UNINITIALISED);
                    VVMUtils.showNotification(context,
                            VVMUtils.EOKNotificationType.SUBSCRIBER_BLOCKED);
                } else if (eCurrentState == SetupState.SETUP_COMPLETE) {
                    // Sync inbox
                    SyncVvmService.requestInboxSynchronization(context);
                }
                break;
            case PROVISIONED:
                eCurrentState = VvmSettings.getSetupState(context);
                // During early setup, setup is reset and the provisioned notification is shown. In
                // any later state the user gets the same reinitialise toast and delayed
                // ClearDataHandler message as the NEW case.
                if (eCurrentState == SetupState.UNINITIALISED
                        || eCurrentState == SetupState.ACTIVATE_IN_PROGRESS) {
                    // If we are in the "Activate In progress" setup state then moving back to
                    // the uninitialised setup state
                    VvmSettings.setSetupState(context, SetupState.UNINITIALISED);
                    int returnCode = sms.retCode.ordinal();
                    VVMUtils.showNotification(context,
                            VVMUtils.EOKNotificationType.SUBSCRIBER_PROVISIONED);
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "VVM3 state PROVISIONED");
                    }
                } else {
                    // prompt user to reinitialise
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Provisioned state again");
                    }
                    Toast.makeText(context, R.string.need_to_initialise, Toast.LENGTH_LONG).show();
                    ClearDataHandler handler = new ClearDataHandler();
                    handler.sendEmptyMessageDelayed(0, 2000);
                }
                // Unlike the other cases, the PROVISIONED state is written only after the branch
                // above has read the setup state.
                VvmSettings.setState(context, VVMState.PROVISIONED);

                break;

            case UNKNOWN:
                VvmSettings.setState(context, VVMState.UNKNOWN);
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "STATUS SMS rc =" + sms.retCode);
                }
                eCurrentState = VvmSettings.getSetupState(context);
                // Mirrors PROVISIONED, with the notification chosen by the return code. Subscriber
                // errors and unknown mailboxes notify only when activation was in progress, so
                // from UNINITIALISED they show nothing. Every other code shows the
                // subscriber-unknown notification.
                if (eCurrentState == SetupState.UNINITIALISED
                        || eCurrentState == SetupState.ACTIVATE_IN_PROGRESS) {
                    switch (sms.retCode) {
                        case SUBSCRIBER_ERROR:
                        case MAILBOX_UNKNOWN:
                            // if the previous state is "Activate In progress" then
                            // show the incompatible status notification.
                            if(eCurrentState == SetupState.ACTIVATE_IN_PROGRESS) {
                                VVMUtils.showNotification(context,
                                        VVMUtils.EOKNotificationType.INCOMPATIBLE_STATUS);
                            }
                            break;
                        default:
                            VVMUtils.showNotification(context,
                                VVMUtils.EOKNotificationType.SUBSCRIBER_UNKNOWN);
                            break;
                    }
                } else {
                    // prompt user to reinitialise
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Unknown state again");
                    }
                    Toast.makeText(context, R.string.need_to_initialise, Toast.LENGTH_LONG).show();
                    ClearDataHandler handler = new ClearDataHandler();
                    handler.sendEmptyMessageDelayed(0, 2000);
                }
                break;
        }

    }

    /**
     * Writes each field only when the SMS carries it, so a partial status SMS keeps earlier
     * values. Strings are tested for null, most numbers for 0, and PIN lengths for -1 as their
     * absent marker. The return code is always written, as its enum ordinal.
     */
    private void saveSettings(Context context, StatusSms sms) {

        // Only write the settings present in the sms

        if (sms.serverIP != null) {
            VvmSettings.setHost(context, sms.serverIP);
        }

        if (sms.imapLogin != null) {
            VvmSettings.setLogin(context, sms.imapLogin);
        }

        if (sms.imapPassword != null) {
            VvmSettings.setPassword(context, sms.imapPassword);
        }

        if (sms.imapPort != 0) {
            VvmSettings.setPort(context, sms.imapPort);
        }

        if (sms.smtpLogin != null) {
            VvmSettings.setSmtpUsername(context, sms.smtpLogin);
        }

        if (sms.smtpPassword != null) {
            VvmSettings.setSmtpPassword(context, sms.smtpPassword);
        }

        if (sms.smtpPort != 0) {
            VvmSettings.setSmtpPort(context, sms.smtpPort);
        }

        if (sms.maxGreetingLength != 0) {
            VvmSettings.setPersonalGreetingLength(context, sms.maxGreetingLength);
        }

        if (sms.maxVSLength != 0) {
            VvmSettings.setNameGreetingLength(context, sms.maxVSLength);
        }

        if (sms.minTUIPinLength != -1) {
            VvmSettings.setMinPinLength(context, sms.minTUIPinLength);
        }
        if (sms.maxTUIPinLength != -1) {
            VvmSettings.setMaxPinLength(context, sms.maxTUIPinLength);
        }

        if (sms.destNumber != null) {
            VvmSettings.setDestNumber(context, sms.destNumber);
        }

        if (sms.tuiAccessNumber != 0) {
            VvmSettings.setTUIAccessNumber(context, sms.tuiAccessNumber);
        }

        if (sms.webURL != null) {
            VvmSettings.setWebUrl(context, sms.webURL);
        }

        if (sms.vmgURL != null) {
            VvmSettings.setVmgUrl(sms.vmgURL);
        }

        if (sms.vmsLanguages != null) {
            VvmSettings.setVmsLanguages(context, sms.vmsLanguages);
        }

        if (sms.cdgLength != 0) {
            VvmSettings.setCDGGreetingLength(context, sms.cdgLength);
        }

        if (sms.devSub != 0) {
            VvmSettings.setTypeOfSubscription(context, sms.devSub);
        }

        // The stored value depends on the declaration order of the return-code enum.
        VvmSettings.setReturnCode(context, sms.retCode.ordinal());
    }

    /**
     * Returns -1 when the SMS is not a legacy voicemail notification, 0 for a recognised
     * notification without a readable count, or the parsed count.
     */
    private int checkIfLegacyVvmSms(SmsMessage msg) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "checkIfLegacyVvmSms");
        }
        int count = -1;
        String originatingAddress = msg.getDisplayOriginatingAddress();
        if (originatingAddress != null) {
            // Dashes are removed from the sender before the suffix match, so a dashed display
            // address still matches.
            String fromAddr = originatingAddress.replaceAll("-", "");
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "From Address" + originatingAddress);
            }
            String body = msg.getDisplayMessageBody();
            // The suffix match accepts any leading digits on the sender address.
            if (fromAddr.endsWith(LEGACY_VVM_FROM_ADDR) && body != null) {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "Body: " + body);
                }
                if (body.contains(LEGACY_VVM_NOTIFICATION_TEXT)) {
                    count = 0;
                    if (body.startsWith(LEGACY_VVM_NM_PREFIX) &&
                            body.endsWith(LEGACY_VVM_NM_SUFFIX)) {
                        try {
                            // For a body "You have 2 ...", splitting on spaces gives ["You",
                            // "have", "2", ...], so index 2 yields 2. On a parse failure the count
                            // stays 0.
                            count = Integer.parseInt(body.split(" ")[2].trim());
                            if (VvmSettings.DEBUG) {
                                Log.v(TAG, "Number of new Visual Voice Mails is" + count);
                            }
                        } catch (NumberFormatException nfe) {
                            Log.e(TAG, "NumberFormatException: " + body.split(" ")[2].trim()
                                    + ", Message: " + nfe.getMessage());
                            nfe.printStackTrace();
                        }
                    }
                } else {
                    //Just checking if the notification is of any other format from VVM3 server
                    // and consume it if it is from VVM3server.
                    if(isNotificationFormatOtherThanVVM3(body, fromAddr)) {
                        count = 0;
                    }

                }

            }
        }
        return count;
    }

    /*
     * Sample iphone sync SMS's
     *
     * `MBOXUPDATE??m=1;cid=34" `MBOXUPDATE??m=0;cid=34" It there are no
     * messages in the inbox, configuration or setup necessary messages, it
     * generated a sms to update the MWI counter as follows MBOXUPDATE?m=0;cid=23
     */

    private int checkIfIphoneSyncSms(String body) {

        int count = 0;
        String[] splitByQMark = body.split("\\?");
        if ("MBOXUPDATE".equals(splitByQMark[0].trim())) {
            String[] splitBySemicolon = splitByQMark[1].split(";");
            String[] splitByEq = splitBySemicolon[0].split("=");
            if ("m".equals(splitByEq[0].trim())) {
                try {
                    count = Integer.parseInt(splitByEq[1].trim());
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "NumberFormatException: " + splitByEq[1] +
                            ", Message: " + nfe.getMessage());
                    nfe.printStackTrace();
                }
            }
        }
        return count;
    }

    /**
     * True only for a body of the form "UNRECOGNIZED?cmd=STATUS", with whitespace around each part
     * trimmed. For example, "UNRECOGNIZED ? cmd = STATUS" passes. An extra "?" or "=" changes the
     * split length and fails, and "UNRECOGNIZED?" fails because split drops the trailing empty
     * string and leaves one element.
     */
    private boolean checkIfIphoneStatusSms(String body) {

        boolean retVal = true;
        String[] splitByQMark = body.split("\\?");
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "split ?: " + Arrays.toString(splitByQMark));
        }
        if (splitByQMark == null || splitByQMark.length != 2) {
            retVal = false;
        } else {

            if ("UNRECOGNIZED".equals(splitByQMark[0].trim())) {
                String[] splitByEq = splitByQMark[1].split("=");

                if (splitByEq == null || splitByEq.length != 2) {
                    retVal = false;
                }else{
                if ("cmd".equals(splitByEq[0].trim()) == false
                        || "STATUS".equals(splitByEq[1].trim()) == false) {
                    retVal = false;
                }
                }

            } else {
                retVal = false;
            }

        }
        return retVal;
    }

    /**
     * Returns at once; the reset runs on its own thread, so no delivery path waits for it.
     */
    private void clearNormalVMCount() {
        UpdateMWICountThread.reset();
    }

    /**
     * Needs both the legacy sender suffix and one of four body prefixes. Both callers pass a
     * non-null body.
     */
    private boolean isNotificationFormatOtherThanVVM3(String body, String originatingAddress) {
        boolean retVal = false;
        if(originatingAddress != null &&
                originatingAddress.endsWith(LEGACY_VVM_FROM_ADDR) &&
                (body.startsWith("BB5001:VVM") || body.startsWith("WP:VVM") ||
                body.startsWith("ADR:VVM") || body.startsWith("//VWMVVMBB5001:VVM"))) {

            retVal = true;
        }

        return retVal;

    }

    /**
     * A suffix match on any of the four VVM3 addresses, so leading digits before the address are
     * accepted. A null address gives false.
     */
    private boolean isNotificationFromVVM3(String originatingAddress) {

        boolean retVal = false;
        if(originatingAddress != null) {
            if(originatingAddress.endsWith(VVM3_STATUS_FROM_ADDR1) ||
                    originatingAddress.endsWith(VVM3_STATUS_FROM_ADDR2) ||
                    originatingAddress.endsWith(VVM3_SYNC_FROM_ADDR1) ||
                    originatingAddress.endsWith(VVM3_SYNC_FROM_ADDR2)) {

                retVal = true;
            }
        }

        return retVal;

    }


}
