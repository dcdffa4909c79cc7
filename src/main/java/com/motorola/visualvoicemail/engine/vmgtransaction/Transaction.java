/*
 * Runs one voicemail-gateway (VMG) or SPG command, chosen by the int "command" extra of the Intent
 * it was built with, and records the outcome in VvmSettings and notifications. process() starts a
 * thread that calls executeVvmCommand. That method first checks that the proxy or target host
 * resolves through the service's network. It then sends the command through VvmCmdExecuter and
 * passes the parsed response to the handler for that command. DNS and I/O failures go through
 * doRetryIfNeeded, which posts the whole command to mRetryHandler again, 5 seconds apart, up to
 * two more times; other failures are reported at once. The owning VvmService hears update(this)
 * only when no retry is pending, and its reference is then cleared.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.engine.controller.VvmService;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.FreeTrialHelper;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VVMUtils.EOKNotificationType;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Code to handle transaction related implementation
 *
 */
public class Transaction implements Runnable {
    private static final String TAG = "VvmTransaction";

    /**
     * Number of re-runs after the first failed attempt. mRetriesLeft counts down from this value:
     * 2 to 1 and 1 to 0 each schedule a retry, and 0 to -1 means the retries are used up, so a
     * command gets three attempts in all.
     */
    private static int MAX_NO_OF_RETRIES = 2;
    /**
     * Delay in milliseconds passed to sendEmptyMessageDelayed between one failed attempt and the
     * next.
     */
    private static int RETRY_INTERVAL = 5000;

    private final int mServiceId; // Service id identifies the transaction
    private VvmCmdExecuter mVvm;  // Executes the command
    private Intent mIntent;       // Store the data received

    /**
     * Decides whether ensureRouteToHost resolves the proxy address or the host of the command URL.
     */
    private ProxySettings mProxySettings;

    /**
     * Latest parsed response, read by the per-command handlers. handleRetrieveTCVersionResponse
     * replaces it with a T&C text response when it chains command 4.
     */
    private VmgResponse mVmgResponse;

    private VvmService mTransactionService; // Service notified when the transaction is done

    private ConnectivityManager mConnManager = null;

    /**
     * Shared by every attempt of this Transaction. It is put back to MAX_NO_OF_RETRIES after a
     * success or after a failure that is not retried, and the finally block in executeVvmCommand
     * treats that value, or -1, as the signal that the transaction is finished.
     */
    private int mRetriesLeft = MAX_NO_OF_RETRIES;

    /**
     * The service serves as the Context for settings calls, supplies the Network used for name
     * lookups, and receives the completion callback.
     */
    public Transaction(VvmService service, int serviceId, Intent intent) {
        mServiceId = serviceId;
        mIntent = intent;

        mTransactionService = service;
        mVvm = new VvmCmdExecuter();
        mProxySettings = new ProxySettings(mTransactionService);
    }

    public int getServiceId() {
        return mServiceId;
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * Compares only the concrete class and the service id; two transactions with different Intents
     * but the same id count as equivalent.
     */
    public boolean isEquivalent(Transaction transaction) {
        return this.getClass().equals(transaction.getClass())
                && (this.mServiceId == transaction.mServiceId);
    }

    /**
     * Each call starts a new thread for the first attempt. Retries do not use a new thread: they
     * run through mRetryHandler.
     */
    public void process() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        executeVvmCommand();
    }

    /**
    * This function makes sure that host is reachable before each
    * command is executed.
    * @throws UnknownHostException
    */
    public void ensureRouteToHost(String url) throws UnknownHostException {
        // When a proxy is configured, only the proxy address is resolved and url is not looked at;
        // otherwise only the host part of url is resolved. A failed lookup is raised as
        // UnknownHostException, which executeVvmCommand turns into a DNS-lookup error and a retry.
        if(VvmSettings.DEBUG) Log.d(TAG, "Ensuring route to: " + url);

            mConnManager = (ConnectivityManager)mTransactionService
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

        if(VvmSettings.DEBUG)
            Log.d(TAG, "isProxySet() : " + mProxySettings.isProxySet());

        if (mProxySettings.isProxySet()) {
            String proxyAddr = mProxySettings.getProxyAddress();
            if (!requestRouteAvailable(proxyAddr)) {
                if(VvmSettings.DEBUG)
                    Log.v(TAG, "requestRouteAvailable returning false");
                throw new UnknownHostException("Cannot establish connection to proxy: "
                        + proxyAddr);
            }
        } else {
            Uri tempUri = Uri.parse(url);
            String host = tempUri.getHost();
            if (!requestRouteAvailable(host)) {
                if(VvmSettings.DEBUG)
                    Log.v(TAG, "requestRouteAvailable returning false");
                throw new UnknownHostException("Cannot establish connection to " + host);
            }
        }
    }

    /**
     * Resolves the name through the service's Network, so the lookup uses that network rather than
     * the default one. It returns false when the service has no Network or when resolution throws
     * UnknownHostException; the exception is logged and not passed on.
     */
    private boolean requestRouteAvailable(String url) {
        boolean result = false;
        if (mTransactionService.getNetwork() != null) {
            try {
                InetAddress inetAddress = mTransactionService.
                        getNetwork().getByName(url);
                if (null != inetAddress) {
                    if(VvmSettings.DEBUG)
                        Log.d(TAG, String.format("Route to %s is established: %s",
                                        url, inetAddress.toString()));
                    result = true;
                }
            } catch (UnknownHostException e) {
                if(VvmSettings.DEBUG)
                    Log.d(TAG, e.getMessage());
            }
        }
        return result;
    }

    private void executeVvmCommand() {
        // The command is read from the Intent on every attempt, so a retry repeats exactly the
        // same command; a missing extra gives -1.
        int inputCmd = mIntent.getIntExtra("command", -1);

        if(VvmSettings.DEBUG) Log.d(TAG, "executeVvmCommand(), Command = " + inputCmd);

        try {
            // Commands that VVMUtils.isSpg accepts are checked against the SPG URL, and of those
            // only command 6 does further work here. All others go to the VMG URL and the response
            // handlers below.
            if (VVMUtils.isSpg(inputCmd)) {
                ensureRouteToHost(VvmSettings.getSpgUrl());

                if (inputCmd == 6) {
                    String service = mIntent.getStringExtra("param");
                    // The raw reply is kept in a static VvmSettings field for other code to read.
                    // TextUtils.isEmpty counts both null and "" as failure.
                    VvmSettings.sUpgradeDowngradeResponse = mVvm.executeUpgradeDowngrade(service);

                    if (!TextUtils.isEmpty(VvmSettings.sUpgradeDowngradeResponse)) {
                        VvmNotification.notifySuccess(inputCmd);
                    } else {
                        VvmNotification.notifyError(inputCmd, VvmConstants.ERROR_CONNECTION_ISSUE_SPG);
                    }
                }
            } else {
                ensureRouteToHost(VvmSettings.getVmgUrl());

                mVmgResponse = mVvm.executeCmd(inputCmd);

                // Codes 201–203 make handleCommonError throw, so they reach the generic Exception
                // catch and are reported without any retry.
                if (mVmgResponse.isCommonError()) {
                    handleCommonError();
                } else {
                    switch (inputCmd) {
                        case 1:
                            handleCheckEligibilityResponse();
                            break;
                        case 2:
                            handleRetrieveFTDaysResponse();
                            break;
                        case 3:
                            handleRetrieveTCVersionResponse();
                            break;
                        case 4:
                            handleRetrieveTCTextResponse();
                            break;
                        case 5:
                            handleRetrieveSpgUrlResponse();
                            break;
                        default:
                            Log.e(TAG, "Invalid command : " + inputCmd);
                            throw new Exception("Invalid command");
                    }
                }
            }

            // A successful attempt puts the counter back so that the finally block reports
            // completion.
            mRetriesLeft = MAX_NO_OF_RETRIES;

        } catch (UnknownHostException uhe) {
            // UnknownHostException is a subclass of IOException, so this catch has to come before
            // the IOException one; otherwise DNS failures would get the no-response error code.
            Log.e(TAG, "UnknownHostException " + uhe.getMessage());
            int errorCode = VvmConstants.ERROR_DNS_LOOKUP_VMG;
            if (VVMUtils.isSpg(inputCmd)) {
                errorCode = VvmConstants.ERROR_DNS_LOOKUP_SPG;
            }
            doRetryIfNeeded(inputCmd, errorCode);
        } catch (IOException e) {
            Log.e(TAG, "IOException " + e.getMessage());
            // I/O failures, including the "response is null" IOException from VvmCmdExecuter, are
            // retried with the VMG no-response error code.
            doRetryIfNeeded(inputCmd, VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMG);
        } catch (Exception e) {
            // Reached for common-error codes, wrong response types, handler failures and any other
            // exception. None of these is retried.
            Log.e(TAG, "Exception " + e.getMessage());

            e.printStackTrace();

            int errorCode = VvmConstants.ERROR_CONNECTION_ISSUE_VMG;
            if (VVMUtils.isSpg(inputCmd)) {
                errorCode = VvmConstants.ERROR_CONNECTION_ISSUE_SPG;
            }

            // Commands 3 and 4 are handled as a pair: both are marked DONE, so neither one stays
            // pending, and the initial-query failure notification is shown.
            if (inputCmd == 3
                    || inputCmd == 4) {
                VvmSettings.setCommandStatus(3,
                        VvmSettings.CmdStatus.DONE);
                VvmSettings.setCommandStatus(4,
                        VvmSettings.CmdStatus.DONE);

                VVMUtils.showNotification(mTransactionService,
                        EOKNotificationType.INITIAL_VMG_QUERY_FAILED);
            } else {
                // While the eligibility or free-trial-days query is in progress, the failed
                // command is marked DONE and the matching query flag (command 1 or 2) is set to
                // true, so that query is still recorded as needed. The in-progress notification is
                // then refreshed in place of an error.
                if (VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) {
                    VvmSettings.setCommandStatus(inputCmd, VvmSettings.CmdStatus.DONE);
                    VvmSettings.setContinueEvenIfVMGQueryNotCompleted(false);

                    if (inputCmd == 1) {
                        VvmSettings.setQueryCheckEligibility(VvmApplication.getInstance(), true);
                    } else if (inputCmd == 2) {
                        VvmSettings.setQueryFtNumOfDays(VvmApplication.getInstance(), true);
                    }

                    VVMUtils.showNotification(VvmApplication.getInstance(),
                            EOKNotificationType.QUERY_CHECKELIGIBILITY_FTNUMOFDAYS);
                } else {
                    VvmNotification.notifyError(inputCmd, errorCode);
                }
            }
            // A failure that is not retried also puts the counter back, so the finally block
            // reports it as finished.
            mRetriesLeft = MAX_NO_OF_RETRIES;
        } finally {
            // Report completion unless a retry is still pending
            if (mRetriesLeft == MAX_NO_OF_RETRIES || mRetriesLeft == -1) {
                // The counter is MAX_NO_OF_RETRIES after a success or a failure that was not
                // retried, and -1 after the last retry has failed. At 1 or 0 a retry message is
                // queued, so the service must not be told yet.
                mTransactionService.update(this);
                mTransactionService = null;
            }
        }
    }

    /**
     * Turns the server's code and description into a plain Exception so the generic catch in
     * executeVvmCommand handles it. The same path is used when the response has an unexpected
     * type.
     */
    private void handleCommonError() throws Exception {
        throw new Exception("Error code: " + mVmgResponse.getResponseCode() +
                "; Error Message: " + mVmgResponse.getResponseDesc());
    }

    /**
     * Maps the response code to free-trial and premium eligibility ("YES"/"NO") and decides
     * whether the eligibility query stays pending (true) or is settled (false). For example, 405
     * stores FT "NO" and premium "YES" and settles the query, while an unlisted code such as 500
     * changes neither eligibility value and leaves the query pending.
     */
    private void handleCheckEligibilityResponse() throws Exception {
        if (mVmgResponse instanceof CheckEligibilityResponse) {
            CheckEligibilityResponse ceResponse =
                    (CheckEligibilityResponse) mVmgResponse;
            switch (ceResponse.getResponseCode()) {
                case 200:
                    // On 200 the server's own eligibility values are stored, together with the SPG
                    // URL from the response, which later SPG commands use.
                    VvmSettings.setFTEligibility(mTransactionService,
                            ceResponse.getFTEligibility());
                    VvmSettings.setPremiumEligibility(mTransactionService,
                            ceResponse.getPremiumEligibility());
                    VvmSettings.setSpgUrl(ceResponse.getSpgUrl());

                    VvmSettings.setQueryCheckEligibility(mTransactionService, false);
                    break;

                // Not eligible; query again later only for subscription type 5
                case 401:
                case 402:
                    VvmSettings.setFTEligibility(mTransactionService,
                            "NO");
                    VvmSettings.setPremiumEligibility(mTransactionService,
                            "NO");

                    if (VvmSettings.getTypeOfSubscription(mTransactionService) ==
                            5) {
                        VvmSettings.setQueryCheckEligibility(mTransactionService, true);
                    } else {
                        VvmSettings.setQueryCheckEligibility(mTransactionService, false);
                    }

                    Log.e(TAG, "Error in CheckEligibility response: " + ceResponse);
                    break;

                case 404:
                case 406:
                    VvmSettings.setFTEligibility(mTransactionService,
                            "NO");
                    VvmSettings.setPremiumEligibility(mTransactionService,
                            "NO");
                    VvmSettings.setQueryCheckEligibility(mTransactionService, false);
                    Log.e(TAG, "Error in CheckEligibility response: " + ceResponse);
                    break;

                // Not eligible for free trial, but eligible for premium
                case 405:
                    VvmSettings.setFTEligibility(mTransactionService,
                            "NO");
                    VvmSettings.setPremiumEligibility(mTransactionService,
                            "YES");
                    VvmSettings.setQueryCheckEligibility(mTransactionService, false);
                    Log.e(TAG, "Error in CheckEligibility response: " + ceResponse);
                    break;
                // Any code not listed keeps the query pending and leaves the eligibility values as
                // they were.
                default:
                    VvmSettings.setQueryCheckEligibility(mTransactionService, true);
                    Log.e(TAG, "Error in CheckEligibility response: " + ceResponse);
                    break;
            }

            // Whatever the code was, command 1 is marked DONE and the continue flag is cleared
            // before the notification is refreshed.
            VvmSettings.setCommandStatus(
                    1, VvmSettings.CmdStatus.DONE);

            VvmSettings.setContinueEvenIfVMGQueryNotCompleted(false);
            if (VvmSettings
                    .isCheckEligibilityOrFTNumOfDaysInProgress()) {
                VVMUtils.showNotification(VvmApplication.getInstance(),
                        EOKNotificationType.QUERY_CHECKELIGIBILITY_FTNUMOFDAYS);
            }
        } else {
            handleCommonError();
        }
    }

    /**
     * On 200 this stores the remaining days and the start and end dates, and arms the free-trial
     * alert from the remaining days and the response date, which VvmCmdExecuter took from the HTTP
     * response. Any other code keeps the days query pending.
     */
    private void handleRetrieveFTDaysResponse() throws Exception {
        if (mVmgResponse instanceof FTNumOfDaysResponse) {
            FTNumOfDaysResponse ftDaysResponse = (FTNumOfDaysResponse) mVmgResponse;

            switch (ftDaysResponse.getResponseCode()) {
                case 200:
                    VvmSettings.setFTNumOfDays(mTransactionService, ftDaysResponse.getFTRemainingDays());
                    VvmSettings.setFTStartDay(mTransactionService, ftDaysResponse.getFTStartDate());
                    VvmSettings.setFTEndDay(mTransactionService, ftDaysResponse.getFTEndDate());

                    // Set the number as no. of days left to hit alert alarm
                    FreeTrialHelper.handleAlertTimer(VvmApplication.getInstance(),
                            ftDaysResponse.getFTRemainingDays(), ftDaysResponse.getDate());

                    VvmSettings.setQueryFtNumOfDays(mTransactionService, false);
                    break;

                default:
                    Log.e(TAG, "Error in RetrieveFTNumOfDays response: " + ftDaysResponse);

                    VvmSettings.setQueryFtNumOfDays(mTransactionService, true);
                    break;
            }

            VvmSettings.setCommandStatus(
                    2, VvmSettings.CmdStatus.DONE);
            VvmSettings.setContinueEvenIfVMGQueryNotCompleted(false);

            if (VvmSettings
                    .isCheckEligibilityOrFTNumOfDaysInProgress()) {
                VVMUtils.showNotification(VvmApplication.getInstance(),
                        EOKNotificationType.QUERY_CHECKELIGIBILITY_FTNUMOFDAYS);
            }
        } else {
            handleCommonError();
        }
    }

    private void handleRetrieveTCVersionResponse() throws Exception {
        if (mVmgResponse instanceof RetrieveTCVersionResponse) {
            RetrieveTCVersionResponse tcvResponse =
                    (RetrieveTCVersionResponse) mVmgResponse;
            switch (tcvResponse.getResponseCode()) {
                case 200:
                    // The stored version must be read before setTCVersion overwrites it, or the
                    // change check below would always see the two versions as equal.
                    String oldVersion = VvmSettings.getTCVersion(mTransactionService);
                    String curVersion = tcvResponse.getTCVersion();

                    VvmSettings.setSpgUrl(tcvResponse.getSpgUrl());

                    VvmSettings.setTCVersion(mTransactionService, curVersion);

                    boolean queryTcText = false;

                    // Versions "1.0" and "1.1" never fetch the text. Any other version fetches it
                    // when it differs from the stored one or when the stored English text is
                    // empty. For example, stored "2.0" and received "2.0" with text present means
                    // no fetch and a success notification, while received "2.1" means a fetch.
                    if (!"1.0".equals(curVersion) &&
                            !"1.1".equals(curVersion) &&
                            (!curVersion.equals(oldVersion) ||
                                    (TextUtils.isEmpty(VvmSettings
                                    .getTCTextEnglish(mTransactionService))))) {
                        queryTcText = true;
                    }

                    if (queryTcText) {
                        // Command 4 runs synchronously inside this attempt. If it throws, the
                        // exception reaches executeVvmCommand with command 3, so command 3 is the
                        // one that is retried or reported.
                        mVmgResponse = mVvm.executeCmd(4);

                        handleRetrieveTCTextResponse();
                    } else {
                        VVMUtils.showNotification(VvmApplication.getInstance(),
                                EOKNotificationType.INITIAL_VMG_QUERY_SUCCESS);
                    }

                    break;
                default:
                    Log.e(TAG, "Error in RetrieveTCVersion response: " + tcvResponse);

                    // The failing server code is kept in a static field for other code to read
                    // after the failure notification.
                    VvmSettings.sVmgErrorCode = mVmgResponse.getResponseCode();

                    VVMUtils.showNotification(VvmApplication.getInstance(),
                            EOKNotificationType.INITIAL_VMG_QUERY_FAILED);
                    break;
            }

            // Command 3 is marked DONE for every response code handled here; when the text was
            // fetched, the text handler also marks command 4.
            VvmSettings.setCommandStatus(
                    3, VvmSettings.CmdStatus.DONE);
        } else {
            handleCommonError();
        }
    }

    private void handleRetrieveTCTextResponse() throws Exception {
        if (mVmgResponse instanceof RetrieveTCTextResponse) {
            RetrieveTCTextResponse tctResponse =
                    (RetrieveTCTextResponse) mVmgResponse;

            switch (tctResponse.getResponseCode()) {
                case 200:
                    VvmSettings.saveTCText(mTransactionService, tctResponse.getTCText());
                    // The version from the text response is stored after the one saved by the
                    // version handler, so when both run, this value is the one kept.
                    VvmSettings.setTCVersion(mTransactionService, tctResponse.getTCVersion());

                    VVMUtils.showNotification(VvmApplication.getInstance(),
                            EOKNotificationType.INITIAL_VMG_QUERY_SUCCESS);
                    break;
                default:
                    Log.e(TAG, "Error in RetrieveTCText response: " + tctResponse);

                    VvmSettings.sVmgErrorCode = mVmgResponse.getResponseCode();

                    VVMUtils
                            .showNotification(VvmApplication.getInstance(),
                                    EOKNotificationType.INITIAL_VMG_QUERY_FAILED);
                    break;
            }

            VvmSettings.setCommandStatus(
                    4, VvmSettings.CmdStatus.DONE);
        } else {
            handleCommonError();
        }
    }

    /**
     * On 200 this saves the SPG URL, checks that the route to it resolves, and then performs the
     * same upgrade/downgrade as command 6, with success or failure reported under command 6. Any
     * other code is reported under command 5, using the server's response code as the error code.
     */
    private void handleRetrieveSpgUrlResponse() throws UnknownHostException, Exception {
        if (mVmgResponse instanceof RetrieveSpgUrlResponse) {
            RetrieveSpgUrlResponse retrieveSpgUrlResponse =
                    (RetrieveSpgUrlResponse)mVmgResponse;

            switch (retrieveSpgUrlResponse.getResponseCode()) {
                case 200:

                    VvmSettings.setSpgUrl(retrieveSpgUrlResponse.getSpgUrl());

                    ensureRouteToHost(VvmSettings.getSpgUrl());

                    String service = mIntent.getStringExtra("param");
                    VvmSettings.sUpgradeDowngradeResponse = mVvm.executeUpgradeDowngrade(service);

                    if (!TextUtils.isEmpty(VvmSettings.sUpgradeDowngradeResponse)) {
                        VvmNotification
                                .notifySuccess(6);
                    } else {
                        VvmNotification
                                .notifyError(6,
                                        VvmConstants.ERROR_CONNECTION_ISSUE_SPG);
                    }
                    break;
                default:
                    Log.e(TAG, "Error in RetrieveSpgUrl response: " + retrieveSpgUrlResponse);

                    VvmNotification
                            .notifyError(5,
                                    retrieveSpgUrlResponse.getResponseCode());
                    break;
            }

            VvmSettings.setCommandStatus(
                    5, VvmSettings.CmdStatus.DONE);
        } else {
            handleCommonError();
        }
    }

    private void doRetryIfNeeded(int command, int errorCode) {
        // Only on the first failure (counter still at its maximum), and only while the eligibility
        // or free-trial-days query is in progress, the continue flag is set and the in-progress
        // notification is refreshed.
        if (mRetriesLeft == MAX_NO_OF_RETRIES &&
                VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) {
            VvmSettings.setContinueEvenIfVMGQueryNotCompleted(true);
            VVMUtils.showNotification(VvmApplication.getInstance(),
                    EOKNotificationType.QUERY_CHECKELIGIBILITY_FTNUMOFDAYS);
        }

        // Example: first failure 2→1 schedules retry 1, second failure 1→0 schedules retry 2,
        // third failure 0→-1 gives up. The logged attempt number is MAX_NO_OF_RETRIES minus the
        // count left.
        mRetriesLeft --;
        if (mRetriesLeft >= 0) {
            if (VvmSettings.DEBUG)
                Log.d(TAG, "Retrying the vmg command, retry attempt = " +
                        (MAX_NO_OF_RETRIES-mRetriesLeft));
            // The message's content is ignored; the handler simply runs executeVvmCommand again.
            mRetryHandler.sendEmptyMessageDelayed(0, RETRY_INTERVAL);
        } else {
            // When retries are used up, T&C commands mark both 3 and 4 as DONE and store the error
            // code for the failure notification. Other commands clear the continue flag and report
            // the error under their own number.
            if (command == 3 ||
                    command == 4) {
                VvmSettings.setCommandStatus(
                        3, VvmSettings.CmdStatus.DONE);
                VvmSettings.setCommandStatus(
                        4, VvmSettings.CmdStatus.DONE);

                VvmSettings.sVmgErrorCode = errorCode;

                VVMUtils.showNotification(VvmApplication.getInstance(),
                        EOKNotificationType.INITIAL_VMG_QUERY_FAILED);
            } else {
                VvmSettings.setContinueEvenIfVMGQueryNotCompleted(false);
                VvmNotification.notifyError(command, errorCode);
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this Transaction;
     * Android throws if that thread has none. Retries therefore run on that thread, not on the
     * thread started by process().
     */
    private Handler mRetryHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            executeVvmCommand();
        }
    };
}
