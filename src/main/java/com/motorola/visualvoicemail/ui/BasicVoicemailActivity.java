/*
 * Shows a simple voicemail screen built from launch-intent extras: a count of new voicemails, a
 * last-updated time, and a button that dials a fixed number and then closes the screen. A null
 * intent closes the screen at once.
 */
package com.motorola.visualvoicemail.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmTimeUtils;

public class BasicVoicemailActivity extends NotificationHandlerActivity {

    private static final String TAG = "VvmBVMActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onCreate()");
        }
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            setContentView(R.layout.basic_voicemail_layout);
            // A count of -1 means the extra is absent. In that case the text view is hidden
            // instead of showing a count.
            int count = intent.getIntExtra("newVoicemailCount",-1);
            long updateTime = intent.getLongExtra("last_updated_time", 0);
            TextView tvNewVMText = (TextView) findViewById(R.id.tv_new_vm);
            StringBuilder sb = new StringBuilder();
            // A count of 0 uses the wording without a number, 1 uses the singular string, and
            // anything higher fills the number into the plural string; for example, 3 gives the
            // "new voicemails" text with 3.
            if (count >= 0) {
                if (count == 0) {
                    sb.append(getString(R.string.new_voicemails_without_count));
                } else if (count == 1) {
                    sb.append(getString(R.string.new_voicemail));
                } else {
                    sb.append(getString(R.string.new_voicemails, count));
                }
                sb.append("\n");
                // The time comes from the "last_updated_time" extra and falls back to 0 if
                // missing. It is formatted with the pattern "MM/dd/yyyy hh:mm a".
                sb.append(getString(R.string.last_updated,
                                    VvmTimeUtils.convertUtcToText(updateTime,"MM/dd/yyyy hh:mm a",null)));
                tvNewVMText.setText(sb.toString());
            } else {
                tvNewVMText.setVisibility(View.GONE);
            }

            Button call_voicemail = (Button) findViewById(R.id.call_voicemail);
            call_voicemail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                  // The activity finishes right after the dial request, so it does not stay on the
                  // back stack.
                  VvmSettings.call(BasicVoicemailActivity.this, "*86");
                  finish();
                }
            });

        }
    }
}
