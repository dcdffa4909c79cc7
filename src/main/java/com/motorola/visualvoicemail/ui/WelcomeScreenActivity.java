/*
 * Shows the welcome layout and, when the continue button is tapped, sets RESULT_OK and finishes,
 * so a caller waiting for a result can move on.
 */
package com.motorola.visualvoicemail.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VvmSettings;

/**
 * Welcome screen of the setup flow; continuing returns RESULT_OK.
 */

public class WelcomeScreenActivity extends BaseSetupActivity {

    private final String TAG = "WelcomeScreenActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen);

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onCreate of Welcome screen");
        }

        Button btnContinue = (Button) findViewById(R.id.continue_btn);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result must be set before finish() for the caller to receive it.
                setResult(RESULT_OK);
                finish();
            }
        });

    }

}
