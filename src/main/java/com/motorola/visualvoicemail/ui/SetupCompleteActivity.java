/*
 * Shows the setup-complete layout, and when its continue button is pressed, finishes with
 * RESULT_OK for the caller.
 */
package com.motorola.visualvoicemail.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.motorola.visualvoicemail.R;

public class SetupCompleteActivity extends BaseSetupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_complete);

        Button btnContinue = (Button) findViewById(R.id.continue_btn);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is set before finish so that it is the result delivered to the caller.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
