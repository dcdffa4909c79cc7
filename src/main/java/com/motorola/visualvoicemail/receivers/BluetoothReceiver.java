/*
 * Turns headset and A2DP connection-state broadcasts into one app-local BLUETOOTH_STATE broadcast.
 * It also offers static checks of whether either profile is connected right now. The received
 * state value is only logged, so listeners get no payload and must call isBluetoothOn,
 * isA2DPSupported or isScoSupported to learn the current state. The broadcast goes through
 * LocalBroadcastManager on the application instance, so it stays inside this process.
 */
package com.motorola.visualvoicemail.receivers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class BluetoothReceiver extends BroadcastReceiver {
    private static final String TAG = "VvmBluetoothReceiver";
    /**
     * Action of the local broadcast; listeners must register for this string with
     * LocalBroadcastManager to be told of changes.
     */
    public static final String BLUETOOTH_STATE = "com.motorola.visualvoicemail.BLUETOOTH_STATE";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Received intent " + intent);
        }

        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
                .equals(intent.getAction())) {
            // The extra defaults to STATE_DISCONNECTED when it is absent. The value is only
            // logged, and the same broadcast is sent for every state, connect or disconnect.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "ACTION_AUDIO_STATE_CHANGED" + state);

            }
            sendBluetoothState();

        } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
                .equals(intent.getAction())) {
            int a2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Bluetooth A2DP connection state = " + a2dpState);
            }

            sendBluetoothState();
        }
    }

    /**
     * Returns true when either the A2DP or the headset profile reports STATE_CONNECTED. Here
     * "supported" in the variable names means connected at this moment, not a device capability.
     * For example, A2DP disconnected and headset connected gives true.
     */
    public static boolean isBluetoothOn() {
        BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter();
        boolean isA2DPSupported = btAdap
                .getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;

        boolean isHFPSupported = btAdap
                .getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        boolean isBTOn = isA2DPSupported || isHFPSupported;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "BT = " + isBTOn
                    + ", A2DP = " + isA2DPSupported);
        }
        return isBTOn;
    }

    /**
     * Package-private; it sends an intent with no extras, so receivers must query the adapter
     * again instead of reading a state from the broadcast.
     */
    void sendBluetoothState() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "sendBluetoothState");
        }
        // notify local listeners that the bluetooth state changed
        Intent send_intent = new Intent(BLUETOOTH_STATE);
        LocalBroadcastManager lbm = LocalBroadcastManager
                .getInstance(VvmApplication.getInstance());
        lbm.sendBroadcast(send_intent);

    }

    /**
     * Checks only the A2DP profile connection, with the same meaning of "supported" as
     * isBluetoothOn.
     */
    public static boolean isA2DPSupported() {
        BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter();
        boolean isA2DPSupported = btAdap
                .getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "A2DP = " + isA2DPSupported);
        }
        return isA2DPSupported;
    }

    /**
     * Checks only the headset (HFP) profile connection; no SCO link state is read despite the
     * name.
     */
    public static boolean isScoSupported() {
        BluetoothAdapter btAdap = BluetoothAdapter.getDefaultAdapter();
        boolean isHFPSupported = btAdap
                .getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "HFP = " + isHFPSupported);
        }
        return isHFPSupported;
    }
}
