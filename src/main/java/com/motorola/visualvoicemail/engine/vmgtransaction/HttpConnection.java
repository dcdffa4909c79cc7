/*
 * Sends HTTP POST requests for the voicemail service. getResponseAsString posts an XML command to
 * the VMG URL, going through an authenticated HTTP proxy when the proxy settings have one. It
 * returns the body and records the Date header, which getResponseDate then reports.
 * executeUpgradeDowngrade sends its data as request headers to the SPG URL, clears the WebView
 * cookie store and saves any Set-Cookie values there for that URL. Non-200 replies are reported
 * through VvmCheckinSettings before either method gives up.
 */
package com.motorola.visualvoicemail.engine.vmgtransaction;

import android.util.Log;
import android.webkit.CookieManager;

import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.IOUtils;
import com.motorola.visualvoicemail.utils.VvmCheckinSettings;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpConnection {

    private final static String TAG = "VvmHttpConnection";
    private final static String CONNECTION_ESTABLISHMENT_FAILED = "Could not able to establish connection";
    
    /**
     * Read once at construction from the application context; every proxy decision and credential
     * comes from it.
     */
    private ProxySettings mProxySettings;
    /**
     * Set only by a successful getResponseAsString, so it is null until then and keeps the last
     * value after later failures.
     */
    private String mDate;

    public String getResponseDate() {
        return mDate;
    }
    
    private void setResponseDate(String mDate) {
        this.mDate = mDate;
    }

    public HttpConnection() {
        mProxySettings = new ProxySettings(VvmApplication.getInstance().getApplicationContext());
    }

    /**
     * Returns null instead of throwing on I/O failure or a non-200 status, since both end in the
     * IOException handler below.
     */
    public String getResponseAsString(String xmlPostString) throws IOException {

        String respString = null;
        HttpURLConnection httpPostConnection = null;

        try {
            URL VmgUrl = new URL(VvmSettings.getVmgUrl());
            if (isProxyEnabled()) {
                // Authenticator.setDefault is process-wide and applies to every URL connection in
                // the app. Credentials are read from the proxy settings when a proxy challenge arrives.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Only proxy challenges get credentials; a challenge from the server
                        // itself gets none.
                        if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                            return null;
                        }
                        return new PasswordAuthentication(getUserName(), getPassword().toCharArray());
                    }
                });

                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getProxyHost(),
                        getProxyPort()));
                httpPostConnection = (HttpURLConnection) VmgUrl.openConnection(proxy);

            }
            else {
                httpPostConnection = (HttpURLConnection) VmgUrl.openConnection();
            }

            httpPostConnection.setRequestMethod("POST");
            httpPostConnection.setConnectTimeout(VvmConstants.HTTP_CONNECTION_TIMEOUT);
            httpPostConnection.setDoInput(true);
            httpPostConnection.setDoOutput(true);

            OutputStream output = new BufferedOutputStream(httpPostConnection.getOutputStream());
            // getBytes() uses the platform default charset, UTF-8 on Android, matching the
            // encoding in the XML declaration.
            output.write(xmlPostString.getBytes());
            output.flush();

            // getOutputStream has already opened the connection, so this call has no further
            // effect.
            httpPostConnection.connect();

            int responseCode = httpPostConnection.getResponseCode();
            // Used only to label the error report below; it requires the body to contain an
            // operation element.
            String command = Commands.getCommandNameFromCommand(xmlPostString);

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "HTTP Response status code: " + responseCode);
            }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                VvmCheckinSettings.checkinServerErrorPostMessage(VvmSettings.getState(VvmApplication.getInstance()), -1, responseCode, CONNECTION_ESTABLISHMENT_FAILED, command);
                // Caught by the IOException handler below, so the caller sees a null return, not
                // this exception.
                throw new IOException(String.valueOf(responseCode));
            }

            setResponseDate(httpPostConnection.getHeaderField("Date"));

            InputStream inputStream = httpPostConnection.getInputStream();

            if (inputStream != null) {
                try {
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                            "UTF-8"));
                    // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    respString = sb.toString();
                } finally {

                    IOUtils.closeQuietly(inputStream);


                }
            }

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (httpPostConnection != null) {
                httpPostConnection.disconnect();
            }
        }

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "response " + respString);
        }
        return respString;
    }

    /**
     * Unlike getResponseAsString, this lets IOException, including the non-200 case, reach the
     * caller; only IllegalArgumentException is caught and turned into a null return.
     */
    public String executeUpgradeDowngrade(String service) throws IOException {

        String respString = null;
        HttpURLConnection httpPostConnection = null;

        try {

            URL spgUrl = new URL(VvmSettings.getSpgUrl());
            httpPostConnection = (HttpURLConnection) spgUrl.openConnection();

            httpPostConnection.setRequestMethod("POST");
            httpPostConnection.setConnectTimeout(VvmConstants.HTTP_CONNECTION_TIMEOUT);
            httpPostConnection.setDoInput(true);
            httpPostConnection.setDoOutput(true);
            httpPostConnection.setRequestProperty("VZW_MDN", VvmSettings.getPhoneMdn());
            httpPostConnection.setRequestProperty("VZW_SERVICE", service);
            httpPostConnection.setRequestProperty("DEVICE_MODEL", "DROID_4G");
            httpPostConnection.setRequestProperty("APP_TOKEN", "YOUR_APP_TOKEN");

            // Only the language is checked, so "es_US" sends SPANISH and any other language, e.g.
            // French, sends ENGLISH.
            if ("es".equals(Locale.getDefault().getLanguage())){
                httpPostConnection.setRequestProperty("LANGUAGE","SPANISH");
            }else{
                httpPostConnection.setRequestProperty("LANGUAGE","ENGLISH");
            }

            CookieManager cm = CookieManager.getInstance();
            // Clears every cookie in the WebView store before the request, with no callback, so
            // only cookies from this response are saved.
            cm.removeAllCookies(null);
            cm.acceptCookie();

            httpPostConnection.connect();

            int responseCode = httpPostConnection.getResponseCode();

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "HTTP Response status code: " + responseCode + "Service: " +service);
            }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                VvmCheckinSettings.checkinServerErrorPostMessage(VvmSettings.getState(VvmApplication.getInstance().getApplicationContext()), -1, responseCode, CONNECTION_ESTABLISHMENT_FAILED, service);
                throw new IOException(String.valueOf(responseCode));
            }

            InputStream inputStream = httpPostConnection.getInputStream();

            Map<String, List<String>> headers = httpPostConnection.getHeaderFields();
            // Each Set-Cookie value is stored separately because setCookie takes one cookie string
            // per call.
            List<String> cookieHeaderValue = headers.get("Set-Cookie");

            if (cookieHeaderValue != null) {
                for (String cookieValue : cookieHeaderValue) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Set-Cookie header received");
                    }
                    // Stored under the SPG URL so WebView requests to that URL send them back.
                    cm.setCookie(spgUrl.toString(), cookieValue);
                }
            }

            if (inputStream != null) {
                try {
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                            "UTF-8"));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    respString = sb.toString();
                } finally {

                    IOUtils.closeQuietly(inputStream);
                }
            }

        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (httpPostConnection != null) {
                httpPostConnection.disconnect();
            }
        }

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Upgrade/Downgrade response = " + respString);
        }

        return respString;
    }

    private boolean isProxyEnabled() {
        return mProxySettings.isProxySet();
    }

    private String getProxyHost() {
        return mProxySettings.getProxyAddress();
    }

    private int getProxyPort() {
        return mProxySettings.getProxyPort();

    }

    private String getUserName() {
        return mProxySettings.getUserName();
    }

    private String getPassword() {
        return mProxySettings.getPassword();
    }
}
