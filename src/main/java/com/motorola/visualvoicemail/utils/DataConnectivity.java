package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Holds a cellular network with internet capability for one IMAP connection, requested the same
 * way VvmService does for its VMG/SPG transactions.
 */
public class DataConnectivity {
    private static final String TAG = "DataConnectivity";

    /**
     * 60000 ms to wait for the requested cellular network, as in VvmService.
     */
    private static final long NETWORK_WAIT_TIMEOUT = DateUtils.MINUTE_IN_MILLIS;

    private ConnectivityManager mConnMgr;
    private NetworkCallback mNetworkCallback;
    private Network mNetwork;
    private final Object mLock = new Object();

    public DataConnectivity(Context context) {
        mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Files the network request, if not done yet, and blocks until the network is available.
     * The callbacks come on the ConnectivityManager thread, so the caller needs no Looper.
     */
    public void waitForConnection() throws IOException {
        synchronized (mLock) {
            if (mNetworkCallback == null) {
                mNetworkCallback = new DataNetworkCallback();
                mConnMgr.requestNetwork(VvmConstants.NETWORK_REQUEST, mNetworkCallback);
            }
            long deadline = SystemClock.elapsedRealtime() + NETWORK_WAIT_TIMEOUT;
            while (mNetwork == null) {
                long left = deadline - SystemClock.elapsedRealtime();
                if (left <= 0) {
                    throw new IOException("Timed out waiting for the cellular network");
                }
                try {
                    mLock.wait(left);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Interrupted waiting for the cellular network");
                }
            }
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "waitForConnection: network = " + mNetwork);
        }
    }

    /**
     * Resolves the host on the requested network. Returns null when there is no network, which
     * the caller reports through getNetwork().
     */
    public InetAddress ensureRouteToHost(String host) throws UnknownHostException {
        Network network = getNetwork();
        if (network == null) {
            return null;
        }
        InetAddress inetAddress = network.getByName(host);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, String.format("Route to %s is established: %s", host, inetAddress));
        }
        return inetAddress;
    }

    public Network getNetwork() {
        synchronized (mLock) {
            return mNetwork;
        }
    }

    /**
     * Unregisters the callback, which releases the cellular request. It may be called repeatedly.
     */
    public void endDataConnectivity() {
        synchronized (mLock) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "endDataConnectivity, mNetwork = " + mNetwork);
            }
            if (mNetworkCallback != null) {
                mConnMgr.unregisterNetworkCallback(mNetworkCallback);
                mNetworkCallback = null;
            }
            mNetwork = null;
        }
    }

    private class DataNetworkCallback extends NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            Log.d(TAG, "NetworkCallbackListener.onAvailable: network=" + network);
            synchronized (mLock) {
                // A late callback after endDataConnectivity is ignored.
                if (mNetworkCallback == this) {
                    mNetwork = network;
                    mLock.notifyAll();
                }
            }
        }

        @Override
        public void onLost(Network network) {
            Log.d(TAG, "NetworkCallbackListener.onLost: network=" + network);
            synchronized (mLock) {
                if (network.equals(mNetwork)) {
                    mNetwork = null;
                }
            }
        }
    }
}
