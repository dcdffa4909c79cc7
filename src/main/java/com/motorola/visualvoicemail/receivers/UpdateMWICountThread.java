/*
 * Resets the platform voicemail message count to zero on a separate thread. reset starts a thread
 * that uses reflection to find a method named updateVoiceMessageCount with one int parameter on
 * the runtime class of the default SmsManager, then invokes it with 0. A missing method only
 * writes a debug log, and any other throwable is printed, so callers never see a failure.
 */
package com.motorola.visualvoicemail.receivers;

import android.telephony.SmsManager;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmSettings;

import java.lang.reflect.Method;

public class UpdateMWICountThread {

    private static final String TAG = "UpdateMWIJob";

    private static final String METHOD_UPDATE_VM_COUNT = "updateVoiceMessageCount";

    public static void reset() {

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in update()");
        }

        new Thread() {
            public void run() {
                try {
                    // getDeclaredMethod searches only this runtime class, not its superclasses, so
                    // a method that is only inherited raises NoSuchMethodException.
                    Class smsMgrClass = SmsManager.getDefault().getClass();
                    @SuppressWarnings("unchecked")
                    Method updateVMCount = smsMgrClass.getDeclaredMethod(METHOD_UPDATE_VM_COUNT,
                            new Class[] {
                                int.class
                            });
                    if (updateVMCount != null) {
                        updateVMCount.invoke(SmsManager.getDefault(), 0);
                    }
                } catch (NoSuchMethodException e) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "udpateVoiceMessageCount not available");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            };
        }.start();
    }
}
