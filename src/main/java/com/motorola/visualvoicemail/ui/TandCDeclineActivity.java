/*
 * Shows a screen whose single exit button only finishes the activity without setting a result, so
 * the caller gets the default RESULT_CANCELED.
 */
package com.motorola.visualvoicemail.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class TandCDeclineActivity extends BaseSetupActivity {
    private final String TAG = "VvmTandCDeclineActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged at info level whatever the value of VvmSettings.DEBUG, unlike the other logs
        // here.
        Log.i(TAG, "in onCreate()");

        // setup layout
        setContentView(R.layout.tandc_decline_layout);

        Button btnExit = (Button) findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "EXIT button clicked");
                }
                finish();
            }
        });
    }
}
