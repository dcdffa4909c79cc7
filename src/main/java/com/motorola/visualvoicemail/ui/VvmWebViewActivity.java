/*
 * Shows a page passed in the launching intent in a WebView, either as an inline HTML string or as
 * a URL. instantiate builds that intent with the content, isContent and canBeLaunchedOnWifi extras
 * and finishes the caller. onCreate either loads the page at once or, when Wi-Fi is active and the
 * caller did not allow Wi-Fi, shows a progress dialog and starts VvmService with command 7
 * instead. In that case the page loads later in handleSuccess(7), which onResume also calls once
 * VvmSettings reports the link is up. onDestroy resets command 7's status and stops the service.
 */
package com.motorola.visualvoicemail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.controller.VvmService;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

/**
 * displays the Welcome or upgrade message to the visual voicemail user, either
 * as HTML content or as a URL.
 */
public class VvmWebViewActivity extends NotificationHandlerActivity {
    private final String TAG = VvmWebViewActivity.class.getSimpleName();

    private WebView mWebView = null;

    /**
     * Holds HTML markup or a URL, depending on mIsContent; when the extra is absent it stays null
     * and onCreate finishes at once.
     */
    private String mUrl = null;

    /**
     * When true the page goes through loadData, otherwise through loadUrl; it defaults to true
     * when the extra is absent.
     */
    private boolean mIsContent;

    private boolean mIsRegisterReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onCreate");
        }

        // get the welcome message url or content
        Intent intent = getIntent();
        mUrl = intent.getStringExtra("content");
        if (VvmSettings.DEBUG)
            Log.d(TAG, "Content = " + mUrl);

        // Finishing here skips the rest of setup, so mWebView stays null and onResume returns
        // early because isFinishing() is true.
        if (null == mUrl) {
            finish();
        } else {
            // reset the status response since trying to view it.
            VvmSettings.sUpgradeDowngradeResponse = null;

            mIsContent = getIntent()
                    .getBooleanExtra("isContent", true);

            setContentView(R.layout.vvm_webview);
            mWebView = (WebView) findViewById(R.id.webview);

            WebSettings webSettings = mWebView.getSettings();
            // No file access and no cache, so each visit fetches the page fresh from the network.
            webSettings.setAllowFileAccess(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Consuming BACK closes the screen instead of stepping back through WebView history;
            // other keys return false and reach the WebView.
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;

                    // if back is pressed in the WebView
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        // close webview
                        finish();

                        result = true;
                    }
                    return result;
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {
                public void onReceivedError(WebView view,
                        WebResourceRequest request, WebResourceError error) {
                    if (VvmSettings.DEBUG)
                        Log.d(TAG, "onReceivedError(): ErrorCode = "
                                + error.getErrorCode() + ", Description = "
                                + error.getDescription() + ", failing URL = "
                                + request.getUrl());
                    // Any load error replaces open dialogs with the same fixed message dialog; the
                    // description is only logged by showErrorDialog.
                    showErrorDialog(error.getDescription().toString());
                }
            });

            /*
             * if we may not be launched on Wi-Fi and Wi-Fi is active, bring up
             * cellular data first; otherwise load right away.
             */
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // The wait path needs all three: a ConnectivityManager, no true canBeLaunchedOnWifi
            // extra, and Wi-Fi reported active. Example: flag false and Wi-Fi active, so a
            // progress dialog is shown and nothing loads yet. With the flag true, or Wi-Fi
            // inactive, the page loads directly.
            if (connMgr != null
                    && !getIntent().getBooleanExtra(
                            "canBeLaunchedOnWifi",
                            false)) {
                if (VVMUtils.isActiveNetworkWifi(this)) {
                    if (VvmSettings.DEBUG)
                        Log.d(TAG, "Wi-Fi is active ");

                    // show dialog while waiting for APN to connect to cellular.
                    showProgressDialog();

                    // Nothing is loaded on this path; the WebView stays empty until handleSuccess
                    // receives 7.
                    VvmService.startThisService(this,
                            7, null);
                } else {
                    // Others. Use cellular data to view the Welcome or upgrade
                    // page.
                    if (mIsContent) {
                        mWebView.loadData(mUrl, "text/html", null);
                    } else {
                        mWebView.loadUrl(mUrl);
                    }
                }
            } else {
                if (mIsContent) {
                    mWebView.loadData(mUrl, "text/html", null);
                } else {
                    mWebView.loadUrl(mUrl);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onStart()");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onResume()");
        }

        if (isFinishing()) {
            return;
        }

        // Acts only while the Wi-Fi wait dialog is still showing. If sIsApnUp became true
        // meanwhile, the dialog closes and the page loads; if command 7 is no longer IN_PROGRESS,
        // the dialog just closes and the WebView stays empty.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            if (VvmSettings.sIsApnUp) {
                clearDialogs();
                handleSuccess(7);
            } else {
                if (VvmSettings.getCommandStatus(7) != VvmSettings.CmdStatus.IN_PROGRESS
                        .ordinal()) {
                    clearDialogs();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, including when the page loaded directly and the service was never
        // started here.
        VvmSettings.setCommandStatus(7,
                VvmSettings.CmdStatus.NOT_STARTED);
        stopService(new Intent(this, VvmService.class));

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onDestroy(), destroying mWebView");
        }

        // Null when onCreate finished early for missing content.
        if (null != mWebView) {
            mWebView.destroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in OnStop()");
        }
    }

    /**
     * The desc argument is used only for logging; pressing OK finishes the activity.
     */
    public void showErrorDialog(String desc) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in showErrorDialog(): desc = " + desc);
        }

        clearDialogs();

        mDialog = new AlertDialog.Builder(this).setTitle(R.string.vvm)
                .setMessage(R.string.no_mobile_data)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        }).show();
    }

    /**
     * The caller is finished right after the start, so this screen takes its place; passing null
     * content makes the new screen close at once.
     */
    public static void instantiate(Activity activity, String contentUrl,
            boolean isContent, boolean canBeLaunchedInWifi) {
        Intent intent = new Intent(activity, VvmWebViewActivity.class);
        intent.putExtra("content", contentUrl);
        intent.putExtra("isContent", isContent);
        intent.putExtra("canBeLaunchedOnWifi", canBeLaunchedInWifi);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void handleSuccess(int msgId) {
        // Only message 7 is handled, loading the stored page the same way onCreate would; any
        // other id is ignored.
        switch (msgId) {
        case 7:
            // Cellular data is up
            if (mIsContent) {
                mWebView.loadData(mUrl, "text/html", null);
            } else {
                mWebView.loadUrl(mUrl);
            }

            break;
        default:
            break;
        }
    }   
}
