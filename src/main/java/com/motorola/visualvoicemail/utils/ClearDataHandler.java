package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.webkit.CookieManager;

import com.motorola.visualvoicemail.ui.VvmApplication;

/**
 *  Handler that clears notifications, cookies and app data, then kills the process
 */
public class ClearDataHandler extends Handler {
    /**
     * Any message triggers the full wipe, whatever its what value.
     */
    @Override
    public void handleMessage(Message msg){
        Context c = VvmApplication.getInstance();
        // Cancel all notifications first
        NotificationManagerCompat.from(c).cancelAll();
        // Empty the cookie manager cache
        CookieManager cookieManager = CookieManager.getInstance();
        // A null callback means no notice when the asynchronous removal finishes.
        cookieManager.removeAllCookies(null);
        // Functionally clear all user data
        VVMUtils.clearAllAppData(c);
        // Kill the app process
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
