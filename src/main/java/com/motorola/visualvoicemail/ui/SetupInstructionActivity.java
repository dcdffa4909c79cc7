/*
 * Shows the setup instruction layout and finishes with RESULT_OK when its continue button is
 * pressed. A new intent sent to the running instance is only logged in debug builds and changes
 * nothing on screen.
 */
package com.motorola.visualvoicemail.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class SetupInstructionActivity extends BaseSetupActivity {
    private final String TAG = "SetupInstructionActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_instruct);

        Button btnContinue = (Button) findViewById(R.id.continue_btn);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not stored with setIntent, so getIntent still returns the one that
        // started the activity.
        super.onNewIntent(intent);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "In onNewIntent()");
        }
    }
}
