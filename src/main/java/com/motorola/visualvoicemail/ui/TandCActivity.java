/*
 * Shows the terms text and returns the user's choice as RESULT_CODE_ACCEPT or RESULT_CODE_DECLINE,
 * with each button setting its code and then finishing. The text is chosen and linkified in
 * onResume, so it is re-read from VvmSettings each time the screen comes to the front.
 */
package com.motorola.visualvoicemail.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.Locale;

public class TandCActivity extends BaseSetupActivity {
    private final String TAG = "VvmTandCActivity";

    /**
     * Returned to the caller; leaving with Back instead yields the default RESULT_CANCELED.
     */
    public static final int RESULT_CODE_ACCEPT  = 101;
    public static final int RESULT_CODE_DECLINE = 102;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onCreate()");
        }

        // setup layout
        setContentView(R.layout.tandclayout);

        Button btnDecline = (Button) findViewById(R.id.btn_decline);
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_DECLINE);
                finish();
            }
        });

        Button btnAccept = (Button) findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_ACCEPT);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onResume()");
        }
        TextView tvTCText = (TextView) findViewById(R.id.tv_tandc_text);
        Locale locale = Locale.getDefault();
        String text = "";
        String tcVersion = VvmSettings.getTCVersion(this);
        // A null, "1.0" or "1.1" version uses the bundled string; any other version uses stored
        // text. For example, with version "2.0", language "es" and empty Spanish text,
        // TextUtils.isEmpty falls back to the English text.
        if (tcVersion == null ||
            "1.0".equals(tcVersion) ||
            "1.1".equals(tcVersion)) {
            text = getString(R.string.initial_tc_text);
        } else {
            if ("es".equals(locale.getLanguage())) {
                text = VvmSettings.getTCTextSpanish(this);
            }
            if (TextUtils.isEmpty(text)) {
                text = VvmSettings.getTCTextEnglish(this);
            }
        }
        tvTCText.setText(text);
        Linkify.addLinks(tvTCText, Patterns.WEB_URL, "http://");
    }
}
