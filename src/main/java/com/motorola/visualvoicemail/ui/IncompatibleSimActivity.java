/*
 * Lets the user answer an incompatible-SIM prompt with one of two buttons. One button starts an
 * upgrade/downgrade request through VVMUtils with command 6 and "BVVM". The other dials "*86" and
 * closes the screen. When the screen resumes with the inherited progress dialog still showing, it
 * checks shared state in VvmSettings. A stored upgrade response clears the dialogs and opens that
 * response in a web view. Otherwise, once neither command 6 nor 5 is in progress, it just clears
 * the dialogs.
 */
package com.motorola.visualvoicemail.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class IncompatibleSimActivity extends NotificationHandlerActivity{
    private static final String TAG = "VvmICSimActivity";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onCreate()");
        }
        setContentView(R.layout.incompatible_sim_layout);
        Button btnSubscBasic = (Button) findViewById(R.id.btn_update_subscribe);
        btnSubscBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not finish here, so onResume can later pick up the result while this
                // activity is still on the stack.
                VVMUtils.doUpgradeDowngrade(
                        IncompatibleSimActivity.this,
                        6,
                        "BVVM");
            }
        });
        Button call_voicemail = (Button) findViewById(R.id.btn_dont_update);
        call_voicemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VvmSettings.call(IncompatibleSimActivity.this, "*86");
                // Finishing right after the dial keeps this prompt from showing again when the
                // user comes back.
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onResume()");
        }
        // Only acts while a progress dialog is up; with no dialog, resuming changes nothing.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            if(VvmSettings.sUpgradeDowngradeResponse != null)
            {
                clearDialogs();
                handleSuccess(6);
            }else if(VvmSettings.getCommandStatus(6) != VvmSettings.CmdStatus.IN_PROGRESS.ordinal() && VvmSettings.getCommandStatus(5) != VvmSettings.CmdStatus.IN_PROGRESS.ordinal()){
                clearDialogs();
            }
        }
    }

    @Override
    public void handleSuccess(int command) {
        // Only command 6 has a case; any other value falls through and does nothing.
        switch(command){
        case 6:
            VvmWebViewActivity.instantiate(this, VvmSettings.sUpgradeDowngradeResponse, true, false);//show the upgrade response in a web view
            break;
        }
    }
}
