/*
 * Reads the MMS proxy host, port and credentials of the current APN from the telephony carriers
 * provider and keeps them for the getters. The constructor stores nothing; values appear only
 * after queryProxyDetails runs, and until then the address is null and the port 0.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class ProxySettings {

    private static final String TAG = "VvmProxySettings";
    private String mProxyAddress = null;
    private int mProxyPort;
    private String mUserName;
    private String mPassword;

    public ProxySettings(Context context) {}

    /**
     * Every row of the current APN is visited and each one overwrites mProxyAddress, so the last
     * row's address is what remains; port, user and password are only taken from rows with a
     * non-empty proxy.
     */
    void queryProxyDetails(Context context) {
        // MMS specific APNs are retrieved from APN table
        Uri uri = Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current");
        final String[] PROJECTION = { "type", "mmsproxy", "mmsport",
                "user", "password" };
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null,
                null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    mProxyAddress = VVMUtils.trimV4AddrZeros(cursor.getString(cursor
                            .getColumnIndex("mmsproxy")));
                    if (isProxySet()) {
                        String port = cursor.getString(cursor.getColumnIndex("mmsport"));
                        // A null or blank port leaves mProxyPort unchanged; " 8080 " is trimmed to
                        // 8080, while non-numeric text throws NumberFormatException out of the
                        // method after the cursor is closed.
                        if(port != null && !TextUtils.isEmpty(port.trim())) {
                            mProxyPort = Integer.parseInt(port.trim());
                        }
                        mUserName = cursor.getString(cursor.getColumnIndex("user"));
                        // A null user or password becomes an empty string, so once a proxy is set
                        // callers get no null credentials.
                        if(mUserName != null) {
                            mUserName = mUserName.trim();
                        } else {
                            mUserName = "";
                        }
                        mPassword = cursor.getString(cursor.getColumnIndex("password"));
                        if(mPassword != null) {
                            mPassword = mPassword.trim();
                        } else {
                            mPassword = "";
                        }
                    }

                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, String.format(" %s : %d", mProxyAddress, mProxyPort));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getProxyAddress() {
        return mProxyAddress;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * False for both a null and an empty address.
     */
    public boolean isProxySet() {
        return !TextUtils.isEmpty(mProxyAddress);
    }
}
