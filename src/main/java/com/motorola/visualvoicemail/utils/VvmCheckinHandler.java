/*
 * Moves checkin logging off the caller's thread. getInstance lazily creates one handler bound to a
 * low-priority background HandlerThread, and callers send it Messages. Each Message's what code
 * picks one VvmCheckinSettings call, and its obj is a MessageObj that carries that call's
 * arguments. handleMessage runs on the background thread and reads only the fields each code
 * needs. Codes with no case, such as 5, are ignored.
 */
package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class VvmCheckinHandler extends Handler {

    private static final String TAG = "VvmCheckinHandler";
    private static VvmCheckinHandler smCheckinhandler = null;

    public VvmCheckinHandler(Looper looper) {
        super(looper);
    }

    /**
     * Synchronized so two threads calling this at the same time cannot both start a thread and
     * handler; later calls get the same instance.
     */
    public static synchronized VvmCheckinHandler getInstance() {
        if (smCheckinhandler == null) {
            HandlerThread handlerThread = new HandlerThread("VvmCheckinLogs");

            // If setPriority rejects the value, the exception is caught and the thread still
            // starts at its default priority.
            try {
                handlerThread.setPriority(Thread.MIN_PRIORITY);
            } catch (IllegalArgumentException ie) {
                Log.e("TAG", "IllegalArgumentException: " + ie.getMessage());
            }
            handlerThread.start();

            // getLooper waits until the started thread has prepared its looper, so the handler is
            // bound to a looper that is already running.
            final Looper looper = handlerThread.getLooper();
            smCheckinhandler = new VvmCheckinHandler(looper);
        }
        return smCheckinhandler;
    }

    @Override
    public void handleMessage(Message msg) {

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Handling incoming message: " + msg);
        }

        MessageObj obj;
        // Codes 1 to 17 cast msg.obj to MessageObj and read its fields, so a message without one
        // fails at field access on this thread. Code 18 reads no payload.
        switch (msg.what) {
            // Code 1 reads c and key; code 2 reads only key and duration.
            case 1: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings
                        .checkinIncrementCount(obj.c, obj.key);
                break;
            }
            case 2: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings
                        .checkinDurationCount(obj.key, obj.duration);
                break;
            }
            case 3: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinActivityEvent(obj.c, obj.segId,
                        obj.extra);
                break;
            }
            case 4: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinClearDataEvent(obj.c,
                        obj.isClearData);
                break;
            }
            case 6: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinEndFreeTrial(obj.c,
                        obj.endReason);
                break;
            }
            case 7: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinQuotaSizeError(obj.c,
                        obj.errorMsg);
                break;
            }
            case 8: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinMediaPlayerError(obj.c,
                        obj.errorReason, obj.errorMsg);
                break;
            }
            case 9: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinMediaRecorderError(obj.c, obj.errorReason,
                        obj.errorMsg);
                break;
            }
            // Code 10 needs only errorMsg, so a MessageObj with just that field set is enough.
            case 10: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinSaveVoicemailError(obj.errorMsg);
                break;
            }
            case 11: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinNetworkApnError(obj.errCode,
                        obj.errorMsg, obj.cmd, obj.result);
                break;
            }
            // Code 12 reads the most fields: appState, cmd, errCode, errorMsg and cmdInStr.
            case 12: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinServerError(obj.appState, obj.cmd,
                        obj.errCode, obj.errorMsg, obj.cmdInStr);
                break;
            }
            case 13: {
                obj = (MessageObj) msg.obj;
                VvmCheckinSettings.checkinAutoRetry(obj.cmd,
                        obj.errCode, obj.count);
                break;
            }
            case 14: {
                obj = (MessageObj)msg.obj;
                VvmCheckinSettings.checkinSendingVvmError(obj.c, obj.cmd,
                        obj.errCode, obj.errorMsg);
                break;
            }
            // Code 15 reads count together with errorReason, cmd and errCode.
            case 15: {
                obj = (MessageObj)msg.obj;
                VvmCheckinSettings.checkinManiActivityErrorDuration(obj.c, obj.errorReason,
                        obj.cmd, obj.errCode, obj.count);
                break;
            }
            case 16: {
                obj = (MessageObj)msg.obj;
                VvmCheckinSettings.checkinLocalnetworkError(obj.cmd,obj.errCode,obj.errorMsg);
                break;
            }
            case 17: {
                obj = (MessageObj)msg.obj;
                VvmCheckinSettings.checkinNoOfMessageError(obj.cmd, obj.errCode, obj.count);
                break;
            }
            // Code 18 can be sent with a null obj because no fields are read.
            case 18: {
                VvmCheckinSettings.checkinSendDailyStat();
                break;
            }
            // Unknown codes are dropped without logging beyond the debug line above.
            default:
                break;
        }
    }

    /**
     * Plain holder of arguments with package-level fields, filled by the sender. Each message code
     * reads only its own subset, and the rest stay at their Java defaults.
     */
    public static class MessageObj {
        String key;

        String extra;

        long duration;

        String errorMsg;

        Context c;

        boolean isAdded;

        String endReason;

        VvmSettings.VVMState appState;

        /**
         * cmd and errCode are shared by codes 11 through 17. result is read only by code 11.
         */
        int cmd, errCode, result;

        String cmdInStr;

        /**
         * Read as a retry or item count by codes 13, 15 and 17.
         */
        int count;

        boolean isClearData;

        String errorReason;

        String segId;
    }
}
