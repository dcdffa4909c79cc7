/*
 * Runs voicemail command transactions over a cellular data network as a started Android service.
 * startThisService marks a command IN_PROGRESS and starts the service. onStartCommand checks
 * mobile data and posts the request to ServiceHandler, which runs every step one after another on
 * its own HandlerThread. If a network is already held, the transaction runs at once; if not, it
 * waits in mPending while a cellular network is requested and a one-minute watchdog is armed.
 * VvmNetworkCallback.onAvailable posts a data-state event that binds the process to that network
 * and starts the queued work, and update, given a finished transaction, moves on to the next
 * pending one or releases the network. The mProcessing monitor guards both lists, and the service
 * stops itself only when both are empty.
 */
package com.motorola.visualvoicemail.engine.controller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.visualvoicemail.engine.vmgtransaction.Transaction;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VVMUtils.EOKNotificationType;
import com.motorola.visualvoicemail.utils.VvmCheckinSettings;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmSettings.CmdStatus;

import java.io.IOException;
import java.util.ArrayList;

public class VvmService extends Service {
    private static final String TAG = "VvmService";

    /**
     * How long beginDataConnectivity waits for the requested network before EVENT_WAIT_APN_SWITCH
     * fails every pending transaction: 60000 ms, stored as an int.
     */
    private static final int APN_SWITCH_WAIT_TIMEOUT = (int) DateUtils.MINUTE_IN_MILLIS; // 1 min
    /**
     * Period between keep-alive EVENT_CONTINUE_DATA_CONNECTIVITY messages: 30000 ms, which is half
     * of the switch timeout.
     */
    private static final int APN_EXTENSION_WAIT = (int) (DateUtils.SECOND_IN_MILLIS * 30);// 30 seconds

    /**
     * NETWORK_REQUEST with cellular transport type.
     */
    public static final NetworkRequest NETWORK_REQUEST = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();

    /**
     * Message codes handled by ServiceHandler.handleMessage; any other code is only logged.
     */
    private static final int EVENT_TRANSACTION_REQUEST = 1;
    // Used when receive Network connectivity change broadcast
    private static final int EVENT_DATA_STATE_CHANGED = 2;
    /**
     * Keep-alive tick that re-checks the network while any transaction is still queued or running.
     */
    private static final int EVENT_CONTINUE_DATA_CONNECTIVITY = 3;
    private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 4;
    private static final int EVENT_WAIT_APN_SWITCH = 5; // Device timeout, command not started
    /**
     * arg1 carries the start id that is passed to stopSelfIfIdle.
     */
    private static final int EVENT_STOP_SELF_IF_IDLE = 6;

    /**
     * Unregisters the network callback and quits the handler's looper.
     */
    private static final int EVENT_QUIT = 100;

    /**
     * Results of beginDataConnectivity: REQUEST_STARTED means the network will arrive later
     * through the callback, so the caller must defer the transaction; ALREADY_ACTIVE means it can
     * run now.
     */
    static final int PHONE_APN_REQUEST_STARTED = 1;
    static final int PHONE_APN_ALREADY_ACTIVE = 0;

    private static boolean mIsWifiOn = false;
    private ServiceHandler mServiceHandler = null;
    /**
     * Transactions that have started and are waiting for update; its monitor also guards mPending.
     */
    private final ArrayList<Transaction> mProcessing = new ArrayList<Transaction>();
    /**
     * Transactions waiting for a network, handled first in, first out by removing index 0.
     */
    private final ArrayList<Transaction> mPending = new ArrayList<Transaction>();

    private ConnectivityManager mConnMgr;
    /**
     * Static, so it lasts across service instances in the process. The watchdog sets it, and while
     * it is true processTransaction stops queueing deferred transactions. A successful data-state
     * event or onDestroy clears it.
     */
    private static boolean mIsTimeOutHappened = false;
    /**
     * mLock covers the network lookup and process binding in EVENT_DATA_STATE_CHANGED; mLock1
     * makes the check-and-clear in unregisterNetworkRecvr atomic.
     */
    private Object mLock = new Object();
    private Object mLock1 = new Object();

    private NetworkInfo mNetworkInfo = null;
    /**
     * Set by onAvailable and cleared by onLost and endDataConnectivity; a non-null value makes
     * beginDataConnectivity report ALREADY_ACTIVE.
     */
    private Network mNetwork;
    private Looper mServiceLooper;

    private VvmNetworkCallback mNetworkCallback;

    /**
     * A command whose status is already IN_PROGRESS is ignored, so repeated requests never start a
     * second run. The status is set only after startService returns. If the start throws, commands
     * 2 and 1 record a query flag instead, and other commands keep their earlier status.
     */
    public static void startThisService(Context context, int what, String extraInfo) {
        int commandStatus =  VvmSettings.getCommandStatus(what);
        if(commandStatus != CmdStatus.IN_PROGRESS.ordinal()){
            // For commands 6 and 5, any stored upgrade/downgrade response is cleared before the
            // new request starts.
            if (what == 6 || what == 5){
                VvmSettings.sUpgradeDowngradeResponse = null;
            }
            Intent intent = new Intent(context, VvmService.class);
            intent.putExtra("command", what);
            intent.putExtra("param",extraInfo);
            try {
                context.startService(intent);
                VvmSettings.setCommandStatus(what, CmdStatus.IN_PROGRESS);
            } catch (IllegalStateException e) {
                // Context.startService can throw IllegalStateException if in background
                // Log the exception instead of crashing the app
                Log.e(TAG,"Exception while starting VvmService: " + e.getMessage());
                if (what == 2) {
                    VvmSettings.setQueryFtNumOfDays(context,true);
                } else if (what == 1) {
                    VvmSettings.setQueryCheckEligibility(context,true);
                }
            }
        }
    }

    /**
     * Every message for this service is handled in order on this background thread, so handler
     * code never runs in parallel with itself. If no looper can be obtained, the service stops at
     * once.
     */
    @Override
    public void onCreate() {
        if (VvmSettings.DEBUG)
            Log.v(TAG, "Creating VvmService");
        mConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final HandlerThread thread = new HandlerThread("VvmService");
        thread.start();
        mServiceLooper = thread.getLooper();
        if (mServiceLooper == null) {
           this.stopSelf();
        } else {
             mServiceHandler = new ServiceHandler(mServiceLooper);
             // A fresh instance holds no network and no outstanding request.
             mNetwork = null;
             mNetworkCallback = null;
        }
    }

    /**
     * START_NOT_STICKY keeps the system from recreating the service after it is killed unless
     * starts are still pending, so the null-intent branch only covers unusual deliveries.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getExtras() == null) {
           if(VvmSettings.DEBUG) Log.d(TAG,"intent or intent.getExtras() is null, stopping service");
           stopSelfIfIdle(startId);
        } else {
           Message msg;
           if(VvmSettings.DEBUG) Log.d(TAG, "onStart " + startId + ": " + intent.getExtras() + " intent =" + intent );

           // A missing extra gives command 0, which passes through the same path as any other
           // command.
           final int what = intent.getIntExtra("command", 0);
           if(VvmSettings.DEBUG) Log.d(TAG,"service started with command = "+ what);

           boolean networkNotAvailable = false;
           // Without mobile data the command fails at once through handleNetworkError and is never
           // queued.
           if (!VVMUtils.isMobileDataAvailable(this)) {
               networkNotAvailable = true;
           }
           if (VvmSettings.DEBUG) {
                Log.v(TAG, "networkAvailable=" + !networkNotAvailable);
           }
           if(networkNotAvailable){
              handleNetworkError(what);
              stopSelfIfIdle(startId);
           } else {
              // Commands 1 and 2 clear their "run when data connects" flag because they are
              // running now; handleNetworkError sets that flag when the network is missing.
              if (what == 1) {
                VvmSettings.setQueryCheckEligibilityOnDataConnected(VvmApplication.getInstance(), false);
              } else if (what == 2) {
                 VvmSettings.setQueryFtNumOfDaysOnDataConnected(VvmApplication.getInstance(), false);
              }
              // The start id travels in arg1, so the Transaction gets it as its service id and
              // stopSelfIfIdle can later use it.
              msg = mServiceHandler.obtainMessage(EVENT_TRANSACTION_REQUEST);
              msg.arg1 = startId;
              msg.obj = intent;
              if (VvmSettings.DEBUG)
                 Log.v(TAG, "launch VvmService: sending message " + msg);
              mServiceHandler.sendMessage(msg);
          }
       }
        return Service.START_NOT_STICKY;
    }

    /**
     * stopSelf(startId) stops the service only if startId is the most recent start, so a start
     * that arrives later keeps the service alive. Both lists are checked under the mProcessing
     * monitor so a transaction being added cannot be missed.
     */
    private void stopSelfIfIdle(int startId) {
        if(VvmSettings.DEBUG) Log.d(TAG,"stopSelfIfIdle() with startid"+ startId);
        synchronized (mProcessing) {
            if (mProcessing.isEmpty() && mPending.isEmpty()) {
                // No transaction in process: stop the service
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "stopSelfIfIdle: STOP!");
                }
                this.stopSelf(startId);
            }
        }
    }

    /**
     * Releases the network, resets the static timeout flag, drops all queued messages and quits
     * the handler thread.
     */
    @Override
    public void onDestroy() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Destroying VvmService");
        }
        if (!mPending.isEmpty()) {
            Log.w(TAG, "VvmService exiting with transaction still pending");
        }
        // Release data connectivity
        endDataConnectivity();
        mNetworkInfo = null;
        mIsTimeOutHappened = false;
        if(mServiceHandler != null) {
           mServiceHandler.removeCallbacksAndMessages(null);
           mServiceHandler.removeMessages(EVENT_TRANSACTION_REQUEST);
           mServiceHandler.removeMessages(EVENT_DATA_STATE_CHANGED);
           mServiceHandler.removeMessages(EVENT_CONTINUE_DATA_CONNECTIVITY);
           mServiceHandler.removeMessages(EVENT_HANDLE_NEXT_PENDING_TRANSACTION);
           mServiceHandler.removeMessages(EVENT_WAIT_APN_SWITCH);
           mServiceHandler.removeMessages(EVENT_STOP_SELF_IF_IDLE);

           // Quitting the looper throws away any messages still queued. mServiceHandler is nulled,
           // so update builds a new thread if a transaction finishes later and pending work
           // remains.
           if (mServiceHandler.getLooper() != null)
               mServiceHandler.getLooper().quit();
            // Force cleanup in case the handler didn't finish its job
           mServiceHandler = null;
        }
    }

    // We don't support binding to this service, only starting the service.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent){
        return super.onUnbind(intent);
    }

    /**
     * Called with a finished transaction. It removes that transaction from mProcessing, then posts
     * EVENT_HANDLE_NEXT_PENDING_TRANSACTION if work is still queued. Otherwise, once nothing is
     * running, it releases the network. The finally block calls stopSelfIfIdle with the
     * transaction's service id on every path, including the early return.
     */
    public void update(Transaction transaction) {
        final int serviceId = transaction.getServiceId();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Start : update , serviceId: " + serviceId);
        }
        // Indicate that we're done processing this transaction
        try {
            synchronized (mProcessing) {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "Before removing mProcessing size " + mProcessing.size());
                }
                mProcessing.remove(transaction);
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "After removing mProcessing size " + mProcessing.size());
                }
                //Monitor connectivity change for 'mPending' transactions (if any)
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "mPending size " + mPending.size());
                }
                if (mPending.size() > 0) {
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "update: handle next pending transaction...");
                    }
                   // The handler can be gone after onDestroy, so a new thread and handler are
                   // created so the queued transactions can still be handled.
                   if (mServiceHandler == null) {
                        final HandlerThread thread = new HandlerThread("VvmService");
                        thread.start();
                        mServiceLooper = thread.getLooper();
                        if (mServiceLooper == null) {
                            this.stopSelf(serviceId);
                            return;
                        }
                        mServiceHandler = new ServiceHandler(mServiceLooper);
                    }
                    final Message msg =
                            mServiceHandler.obtainMessage(EVENT_HANDLE_NEXT_PENDING_TRANSACTION);
                    mServiceHandler.sendMessage(msg);
                } else if (mProcessing.size() == 0) {
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "update: endDataConnectivity");
                    }
                    endDataConnectivity();
                }
            }
        } finally {
            stopSelfIfIdle(serviceId);
        }
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "End : update "  );
        }
    }

    /**
     * Restarts the one-minute watchdog. Removing the old message first leaves a single timeout,
     * counted from the latest request.
     */
    private void handleApnSwitchAccepted() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Request to start VVM connectivity accepted");
        }
        if (mServiceHandler != null) {
            // Remove old datawatchdog msg if available
            mServiceHandler.removeMessages(EVENT_WAIT_APN_SWITCH);
            // Schedule a timeout in case the requested network never becomes available
            final Message msg = mServiceHandler.obtainMessage(EVENT_WAIT_APN_SWITCH);
            mServiceHandler.sendMessageDelayed(msg, APN_SWITCH_WAIT_TIMEOUT);
        }
    }

    /**
     * When a network is held, it returns ALREADY_ACTIVE at once. Otherwise it unregisters any
     * earlier callback, which releases its request, registers a fresh callback for a cellular
     * internet network, and arms the watchdog. In that case it returns REQUEST_STARTED, and the
     * outcome arrives later in onAvailable or as the watchdog timeout.
     */
    protected int beginDataConnectivity() {
        int connResult = PHONE_APN_REQUEST_STARTED;
        Log.d(TAG,"in beginDataConnectivity(), mNetwork = "+ mNetwork);
        if (mNetwork != null) {
            VvmSettings.sIsApnUp = true;
            connResult = PHONE_APN_ALREADY_ACTIVE;
        } else {
            if (mNetworkCallback != null) {
                mConnMgr.unregisterNetworkCallback(mNetworkCallback);
                mNetworkCallback = null;
            }
            mNetworkCallback = new VvmNetworkCallback();
            mConnMgr.requestNetwork(NETWORK_REQUEST, mNetworkCallback);
            handleApnSwitchAccepted();
        }
        return connResult;
    }

    /**
     * Stops the keep-alive ticks and unregisters the callback, which releases the network request.
     * It then clears the held network and passes null to bindProcessToNetwork, so the process's
     * sockets use the default network again.
     */
    protected void endDataConnectivity() {
            // Release data connectivity
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "endDataConnectivity, mNetwork = "+ mNetwork);
        }
        if (mServiceHandler != null)
            mServiceHandler.removeMessages(EVENT_CONTINUE_DATA_CONNECTIVITY);
        unregisterNetworkRecvr();
        mNetwork = null;
        VvmSettings.sIsApnUp = false;
        mConnMgr.bindProcessToNetwork(null);
    }

    /**
     * Picks an error code: 7 when the phone is not idle, else 3 when airplane mode is on, else 2.
     * The call state is checked first, so an active call wins even in airplane mode; for example,
     * an idle phone in airplane mode gives 3. The command's status is reset to NOT_STARTED so
     * startThisService will accept it again. It returns true only for the call case.
     */
    public boolean handleNetworkError(int requestType) {
        boolean notStartedDueToCallInProgress = false;
        boolean notStartedDueToAirplaneMode = false;

        int errorCode;
        TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            notStartedDueToCallInProgress = true;
        } else {
            if (Settings.Global.getInt(getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) > 0) {
                notStartedDueToAirplaneMode = true;
            }
        }
        if (notStartedDueToCallInProgress) {
            errorCode = 7;
        } else if (notStartedDueToAirplaneMode) {
                errorCode = 3;
        } else {
                errorCode = 2;
        }
        //Network not connected reset the status of the command.
        VvmSettings.setCommandStatus(requestType,CmdStatus.NOT_STARTED);

       //VMG query case error notification should be given to user.
        if(requestType == 3){
            VvmSettings.sVmgErrorCode = errorCode;
            VVMUtils.showNotification(VvmApplication.getInstance(),EOKNotificationType.INITIAL_VMG_QUERY_FAILED);
       }
       else if(requestType == 1){
            // Commands 1 and 2 are marked to run when data connects, a network listener is
            // registered and the immediate query flag is cleared. The notification appears only
            // while a check-eligibility or FT query is in progress.
            VvmSettings.setQueryCheckEligibilityOnDataConnected(VvmApplication.getInstance(), true);
            VVMUtils.registerForNetwork(getApplicationContext());
            VvmSettings.setQueryCheckEligibility(VvmApplication.getInstance(), false);
            if(VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) {
                VVMUtils.showNotification(VvmApplication.getInstance(),EOKNotificationType.QUERY_CHECKELIGIBILITY_FTNUMOFDAYS);
            }
        } else if(requestType == 2){
            VvmSettings.setQueryFtNumOfDaysOnDataConnected(VvmApplication.getInstance(), true);
            VVMUtils.registerForNetwork(getApplicationContext());
            VvmSettings.setQueryFtNumOfDays(VvmApplication.getInstance(), false);
            if(VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) {
                VVMUtils.showNotification(VvmApplication.getInstance(),EOKNotificationType.QUERY_CHECKELIGIBILITY_FTNUMOFDAYS);
            }
        } else {
          // All other commands report the chosen code through notifyError.
          VvmNotification.notifyError(requestType, errorCode);
        }
        return notStartedDueToCallInProgress;
    }

    /**
     * Called from the handler thread and from onLost. The mLock1 block makes the null check and
     * the clear one step for these callers, so the same callback is not unregistered twice, which
     * ConnectivityManager rejects with IllegalArgumentException.
     */
    private void unregisterNetworkRecvr() {
        if (VvmSettings.DEBUG) {
           Log.v(TAG,  "Inside unregisterNetworkRecvr, callback = " +mNetworkCallback );
        }
        synchronized (mLock1) {
            if (mNetworkCallback != null) {
                mConnMgr.unregisterNetworkCallback(mNetworkCallback);
                mNetworkCallback = null;
            }
        }
    }

    /**
     * Its callbacks arrive on ConnectivityManager's thread, not the handler's. onAvailable only
     * records the network and posts a message, so binding and transaction work stay on the handler
     * thread.
     */
    private class VvmNetworkCallback extends NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            Log.d(TAG, "NetworkCallbackListener.onAvailable: network=" + network);
            mNetwork = network;
            VvmSettings.sIsApnUp = true;
            // Any earlier data-state message still queued is dropped, so repeated onAvailable
            // calls leave just one.
            mServiceHandler.removeMessages(EVENT_DATA_STATE_CHANGED);
            final Message msg =
                    mServiceHandler.obtainMessage(EVENT_DATA_STATE_CHANGED);
            mServiceHandler.sendMessage(msg);
        }

        @Override
        public void onLost(Network network) {
            // Unregistering drops the request, so the next beginDataConnectivity makes a new one
            // and arms the watchdog again.
            super.onLost(network);
            Log.d(TAG, "NetworkCallbackListener.onLost: network=" + network);
            unregisterNetworkRecvr();
            //onDestroy or unregisterNetworkRecvr can be called without reseting mNetwork
            mNetwork = null;
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "Handling incoming message: " + msg);
            }
            Transaction transaction = null;
            switch (msg.what) {
                // Builds a Transaction from the start id and intent and hands it to
                // processTransaction. If an exception is thrown, the transaction is removed from
                // mProcessing and the failure is reported for its command. The finally block then
                // releases the network and stops the service when nothing remains.
                case EVENT_TRANSACTION_REQUEST:
                    int transactionArg1 = msg.arg1;
                    Intent intent = (Intent) msg.obj;
                    int cmd = 0;
                    try {
                          transaction = new Transaction(VvmService.this, msg.arg1, intent);
                          if (!processTransaction(transaction)) {
                              transaction = null;
                          } else if (VvmSettings.DEBUG) {
                              Log.v(TAG, "Started processing of incoming message: " + msg);
                          }
                    } catch (Exception e) {
                          if (VvmSettings.DEBUG)
                             Log.d(TAG, "Exception occurred while handling message: " + msg, e);
                          // Dropping the failed transaction keeps a dead entry from holding the
                          // service and the network open.
                          if (transaction != null) {
                              // Drop the failed transaction from the processing list
                              try {
                                  if (mProcessing.contains(transaction)) {
                                      synchronized (mProcessing) {
                                          mProcessing.remove(transaction);
                                      }
                                  }
                              } catch (Throwable t) {
                                  Log.e(TAG, "Unexpected Throwable.", t);
                              }
                              transaction = null;
                          }
                          // The command is read again from the intent to choose the failure
                          // report: command 3 uses the initial-query notification, and 1 and 2
                          // re-arm their query flags while a query is in progress.
                          cmd = intent.getIntExtra("command", 0);

                          if (cmd == 3) {
                             VvmSettings.setCommandStatus(cmd,CmdStatus.NOT_STARTED);
                             VvmSettings.sVmgErrorCode = VvmConstants.ERROR_CONNECTION_ISSUE_VMG;
                             VVMUtils.showNotification(VvmApplication.getInstance(), EOKNotificationType.INITIAL_VMG_QUERY_FAILED);
                          } else {
                            if (VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) {
                                  VvmSettings.setCommandStatus(cmd,CmdStatus.NOT_STARTED);
                                  if (cmd == 1) {
                                      VvmSettings.setQueryCheckEligibility(VvmApplication.getInstance(), true);
                                  } else if (cmd == 2){
                                      VvmSettings.setQueryFtNumOfDays(VvmApplication.getInstance(), true);
                                  }
                                  VVMUtils.showNotification(VvmApplication.getInstance(),EOKNotificationType.QUERY_CHECKELIGIBILITY_FTNUMOFDAYS);
                              } else {
                                   VvmNotification.notifyError(cmd, VvmConstants.ERROR_CONNECTION_ISSUE_VMG);
                              }
                          }
                          VvmCheckinSettings.checkinLocalnetworkErrorPostMessage(cmd, VvmConstants.ERROR_CONNECTION_ISSUE_VMG, null);
                    } finally {
                        // transaction is null here only if it failed. Successful or deferred
                        // transactions keep the service running until update or the watchdog
                        // handles them.
                        if (transaction == null) {
                            if (VvmSettings.DEBUG) {
                                Log.v(TAG, "Transaction was null. Stopping self: " + transactionArg1);
                            }
                            synchronized (mProcessing) {
                                if (mProcessing.isEmpty() && mPending.isEmpty()) {
                                    endDataConnectivity();
                                }
                            }
                            stopSelfIfIdle(transactionArg1);
                        }
                    }
                    return;
                // Posted by onAvailable. If the network has since been lost, has no info, or
                // cannot be bound, the handler returns and pending transactions stay queued until
                // the watchdog fires. Binding sends this process's sockets over the cellular
                // network.
                case EVENT_DATA_STATE_CHANGED:
                    String apn = null;
                    NetworkInfo info = null;
                    synchronized (mLock) {
                        if (mNetwork == null) {
                            if(VvmSettings.DEBUG){
                              Log.v(TAG, "mNetwork is NULL");
                            }
                            return;
                        }
                        info = mConnMgr.getNetworkInfo(mNetwork);
                        if(VvmSettings.DEBUG){
                          Log.d(TAG, "Event info: " + info);
                        }
                        if(info == null){
                          if(VvmSettings.DEBUG){
                            Log.v(TAG, "handleMessage - Network is not DATA");
                          }
                          return;
                        }
                        apn = info.getExtraInfo();
                        if (!mConnMgr.bindProcessToNetwork(mNetwork)) {
                          if(VvmSettings.DEBUG){
                            Log.v(TAG,"bindProcessToNetwork failed");
                          }
                          return;
                        }
                    }
                    // Clearing the flag lets later transactions be queued again. Removing the
                    // watchdog message cancels the pending timeout.
                    if (mIsTimeOutHappened){
                      mIsTimeOutHappened = false;
                    }
                    // Remove the watchdog message
                    removeMessages(EVENT_WAIT_APN_SWITCH);

                    if (VvmSettings.DEBUG) {
                          Log.d(TAG, "DATA-STATUS - DATA APN connected, apn=" + apn + " transaction: "+ transaction);
                    }
                     //After APN is connected, delay 30 secs to leave 'mobile data' enabled
                    sendMessageDelayed(obtainMessage(EVENT_CONTINUE_DATA_CONNECTIVITY),
                    APN_EXTENSION_WAIT);
                    // transaction is still null here, so processPendingTransaction takes the head
                    // of mPending. With mNetwork now set, that transaction moves into mProcessing
                    // and runs. Only one starts here; the rest follow as update posts
                    // EVENT_HANDLE_NEXT_PENDING_TRANSACTION.
                    processPendingTransaction(transaction);
                    return;

                // Posted by update after a transaction finishes while others are queued.
                case EVENT_HANDLE_NEXT_PENDING_TRANSACTION:
                        processPendingTransaction(transaction);
                    return;

                // The keep-alive chain ends once both lists are empty. If the network has been
                // lost, beginDataConnectivity requests a new one and arms the watchdog without
                // rescheduling. The chain starts again from EVENT_DATA_STATE_CHANGED when the
                // network returns.
                case EVENT_CONTINUE_DATA_CONNECTIVITY:
                    synchronized (mProcessing) {
                        if (mProcessing.isEmpty() && mPending.isEmpty()) {
                            return;
                        }
                    }
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "handle EVENT_CONTINUE_DATA_CONNECTIVITY event...");
                    }
                    int connResult = beginDataConnectivity();
                    if(connResult != PHONE_APN_ALREADY_ACTIVE){
                       if (VvmSettings.DEBUG) {
                          Log.v(TAG, "Extending DATA connectivity returned " + connResult
                                         + " instead of APN_ALREADY_ACTIVE");
                       }
                    } else {
                       // The tick is removed before it is sent again, so only one keep-alive from
                       // this branch is outstanding.
                       removeMessages(EVENT_CONTINUE_DATA_CONNECTIVITY);
                       // Generate a timeout message, in case we don't receive a new data APN notification
                       sendMessageDelayed(obtainMessage(EVENT_CONTINUE_DATA_CONNECTIVITY),
                         APN_EXTENSION_WAIT);
                    }
                    return;

              // Device timeout, command not started
              case EVENT_WAIT_APN_SWITCH:
                    // No usable network arrived within a minute, so every pending transaction is
                    // removed in order. Each one's failure is reported by command, the timeout
                    // flag is set, connectivity is ended, and stopSelfIfIdle gets that
                    // transaction's id. For example, with pending ids 4 and 5 and nothing running,
                    // the call for 4 still sees one pending and does nothing; after 5 is removed,
                    // stopSelf(5) stops the service.
                    Log.w(TAG, "Switch APN request timeout");
                    while (mPending.size() != 0) {
                        synchronized (mProcessing) {
                            // The removal is done under the list monitor; the size check in the
                            // while condition is not.
                            transaction = mPending.remove(0);
                        }
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Switch APN request timeout " + transaction + " Pending queue Size: " + mPending.size());
                        }
                        int command = transaction.getIntent().getIntExtra("command", 0);
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Command that was present in the pending List: " + command);
                        }
                        if (command == 3) {
                            VvmSettings.setCommandStatus(command,CmdStatus.NOT_STARTED);
                            VvmSettings.sVmgErrorCode = VvmConstants.ERROR_CONNECTION_ISSUE_VMG;
                            VVMUtils
                                    .showNotification(VvmApplication.getInstance(),
                                            EOKNotificationType.INITIAL_VMG_QUERY_FAILED);
                        } else {
                            if (VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) {
                                VvmSettings.setCommandStatus(command, CmdStatus.NOT_STARTED);
                                if (command == 1) {
                                    VvmSettings.setQueryCheckEligibility(
                                            VvmApplication.getInstance(), true);
                                } else if (command == 2) {
                                    VvmSettings.setQueryFtNumOfDays(
                                            VvmApplication.getInstance(), true);
                                }
                                VVMUtils.showNotification(VvmApplication.getInstance(),
                                        EOKNotificationType.QUERY_CHECKELIGIBILITY_FTNUMOFDAYS);
                            } else {
                                VvmNotification.notifyError(command, VvmConstants.ERROR_CONNECTION_ISSUE_VMG);
                            }
                        }
                        // While this flag stays true, processTransaction neither queues nor runs
                        // transactions that would have to wait for the network.
                        mIsTimeOutHappened = true;
                        //End Connectivity upon timeout.
                        endDataConnectivity();
                        VvmCheckinSettings.checkinNetworkApnErrorPostMessage(
                                VvmConstants.ERROR_CONNECTION_ISSUE_VMG,
                                "TimeOut Happened: ", command,
                                -11);
                        stopSelfIfIdle(transaction.getServiceId());
                    }

                    return;

                // arg1 is the start id passed on to stopSelfIfIdle.
                case EVENT_STOP_SELF_IF_IDLE:
                    stopSelfIfIdle(msg.arg1);
                    return;
                // The callback is unregistered before the looper quits, so no data-state event is
                // posted to a handler that has stopped.
                case EVENT_QUIT:
                    if(VvmSettings.DEBUG){
                       Log.v(TAG, "Unregistering the ConnectivityListener in handleMessage");
                    }
                    unregisterNetworkRecvr();
                    if (getLooper() != null)
                       getLooper().quit();
                    return;
                default:
                    Log.w(TAG, "what=" + msg.what);
             }
        }

        /**
         * An equivalent transaction already pending or running makes it return true without adding
         * the new one. Otherwise it calls beginDataConnectivity. For REQUEST_STARTED it queues the
         * transaction in mPending and returns, and the same transaction comes back here once
         * onAvailable fires. For ALREADY_ACTIVE it adds the transaction to mProcessing, schedules
         * a keep-alive and runs it; an IOException from process() reaches the caller.
         */
        private boolean processTransaction(Transaction transaction) throws IOException {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "Start : processTransaction");
            }

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "mProcessing size " + mProcessing.size());
            }
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "mPending size " + mPending.size());
            }
            synchronized (mProcessing) {
               for (Transaction pendingTransaction : mPending) {
                    if (pendingTransaction.isEquivalent(transaction)) {
                         if (VvmSettings.DEBUG){
                              Log.v(TAG, "Transaction already pending: "
                                + transaction.getServiceId());
                         }
                         return true;
                    }
               }
               for (Transaction processingTransaction : mProcessing) {
                    if (processingTransaction.isEquivalent(transaction)) {
                        if (VvmSettings.DEBUG){
                             Log.v(TAG, "Duplicated transaction: " + transaction.getServiceId());
                        }
                        return true;
                    }
               }
               if (VvmSettings.DEBUG) {
                   Log.v(TAG, "processTransaction: call beginDataConnectivity...");
               }
               final int connResult = beginDataConnectivity();
               if (VvmSettings.DEBUG) {
                Log.v(TAG, "connectivityResult " + connResult);
               }
               // With the timeout flag set, the transaction is not queued, yet true is still
               // returned, so the caller neither stops the service nor ends connectivity for it.
               if (connResult == PHONE_APN_REQUEST_STARTED) {
                   if (!mIsTimeOutHappened) {
                      // Defer processing transaction until DATA connectivity is established
                      if (VvmSettings.DEBUG)
                         Log.d(TAG, "Adding transaction to 'mPending' list: " + transaction);
                         mPending.add(transaction);
                   }
                   if (VvmSettings.DEBUG) {
                       Log.v(TAG, "processTransaction: connResult=APN_REQUEST_STARTED, " +
                                          "defer transaction pending DATA connectivity");
                   }
                   //Networkcallback returns asynchronous call
                  // transaction is not loaded into mprocessing list.
                   return true;
               }
               if (VvmSettings.DEBUG)
                   Log.d(TAG, "Adding transaction to 'mProcessing' list: " + transaction);
                   // The transaction is added before process() runs, so update can find and remove
                   // it whenever it reports completion.
                   mProcessing.add(transaction);
            }
            // Keep DATA connectivity alive while this transaction is being processed.
            sendMessageDelayed(obtainMessage(EVENT_CONTINUE_DATA_CONNECTIVITY),APN_EXTENSION_WAIT);

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "processTransaction: starting transaction " + transaction);
            }
            // Command 7 only sends a success notification; every other command runs
            // Transaction.process().
            int cmd = transaction.getIntent().getIntExtra("command", 0);
                if (cmd == 7) {
                   if (VvmSettings.DEBUG) {
                       Log.v(TAG, "Send BroadCast to launch WebviewActivity");
                   }
                  VvmNotification.notifySuccess(7);
                } else {
                  transaction.process();
                }
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "End : processTransaction");
            }
            return true;
        }

    /**
     * Takes the head of mPending, first in, first out. If nothing is queued, it falls back to the
     * argument, which the shown callers always pass as null. When there is no transaction and
     * nothing is running, it releases the network. An IOException is reported by command and then
     * passed to update.
     */
    private void processPendingTransaction(Transaction transaction){
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Start : processPendingTransaction" );
        }
        int numProcessTransaction;
        if (VvmSettings.DEBUG) {
           Log.d(TAG, "processPendingTxn: transaction=" + transaction);
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "mPending.size " + mPending.size());
        }
        synchronized (mProcessing) {
            // Take first pending transaction and try to process it
            if (mPending.size() != 0) {
                transaction = mPending.remove(0);
            }
            // The count is read under the same lock as the removal, so it matches the queue state
            // that was just seen.
            numProcessTransaction = mProcessing.size();
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "numProcessTransaction " + numProcessTransaction);
        }
        if (transaction != null) {
            final int transactionId = transaction.getServiceId();
            try {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "processPendingTxn: process " + transactionId);
                }
                if (processTransaction(transaction)) {
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "Started deferred processing of transaction  "
                        + transaction);
                    }
                } else {
                    transaction = null;
                    stopSelfIfIdle(transactionId);
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                int cmd = transaction.getIntent().getIntExtra("command", 0);
                if(cmd == 3){
                    VvmSettings.setCommandStatus(cmd,CmdStatus.NOT_STARTED);
                    VvmSettings.sVmgErrorCode = VvmConstants.ERROR_CONNECTION_ISSUE_VMG;
                    VVMUtils.showNotification(VvmApplication.getInstance(),EOKNotificationType.INITIAL_VMG_QUERY_FAILED);
                }else {
                   if (VvmSettings.isCheckEligibilityOrFTNumOfDaysInProgress()) {
                         VvmSettings.setCommandStatus(cmd,CmdStatus.NOT_STARTED);
                         if (cmd == 1) {
                             VvmSettings.setQueryCheckEligibility(VvmApplication.getInstance(), true);
                         } else if (cmd == 2){
                             VvmSettings.setQueryFtNumOfDays(VvmApplication.getInstance(), true);
                         }
                         VVMUtils.showNotification(VvmApplication.getInstance(),EOKNotificationType.QUERY_CHECKELIGIBILITY_FTNUMOFDAYS);
                    }else{
                             VvmNotification.notifyError(cmd,VvmConstants.ERROR_CONNECTION_ISSUE_VMG);
                    }
                }
              // The failed transaction is already in mProcessing, so update removes it, posts the
              // next pending transaction or ends connectivity, and stops the service if it is
              // idle.
              update(transaction);
            }
        } else if (numProcessTransaction == 0) {
            if (VvmSettings.DEBUG) {
                  Log.v(TAG, "processPendingTxn: no more transaction, endDataConnectivity");
            }
            endDataConnectivity();
        }
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "End : processPendingTransaction");
        }
    }
 }

    /**
     * Returns the network currently held, or null if none has arrived or it was released;
     * onAvailable and onLost set it from ConnectivityManager's thread.
     */
    public Network getNetwork() {
        return mNetwork;
    }
}
