/*
 * Shows a one-screen offer or alert. An integer state from 1 to 4, passed by instantiate in the
 * offer_alert_state extra, picks its text and button actions. setUpViews inflates the layout and
 * wires three buttons whose handlers switch on mState. It then calls one of four layout helpers to
 * fill in the texts; any other state goes straight to the inbox. The first button saves a state
 * through VvmSettings and opens the inbox, while the other two save a state and start
 * VVMUtils.doUpgradeDowngrade. When command type 6 succeeds, handleSuccess opens
 * VvmWebViewActivity with the response held in VvmSettings.sUpgradeDowngradeResponse.
 */
package com.motorola.visualvoicemail.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class OfferAlertActivity extends NotificationHandlerActivity {
    public static final String TAG = "VvmOfferAlertActivity";

    /**
     * Defaults to 0 when the extra is missing; 0 or any value outside 1 to 4 makes setUpViews open
     * the inbox and finish.
     */
    private int mState = 0;
    private Button mBtn1, mBtn2, mBtn3;
    private TextView mTvInfo, mTvFtOffer, mTvVvmOfferHeader;

    /**
     * Finishing the caller right after starting this screen removes it from the back stack, so
     * leaving the offer does not return to it.
     */
    public static void instantiate(Activity parent, int offerState) {
        Intent intent = new Intent(parent, OfferAlertActivity.class);
        intent.putExtra("offer_alert_state", offerState);
        parent.startActivity(intent);
        parent.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onCreate()");
        }

        getActionBar();

        mState = getIntent().getIntExtra("offer_alert_state", 0);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in offer alert state = " + mState);
        }
        setUpViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onResume()");
        }
        // setUpViews may already have called startInbox during onCreate for an unmatched state,
        // and then nothing below should run.
        if (isFinishing()) {
            return;
        }

        // A progress dialog still showing is checked against command type 6, the type that the
        // second button sends for states 1 and 4. A stored response is handled as its success and
        // opens the web view. Otherwise the dialog stays while that command is IN_PROGRESS and is
        // removed once it is not.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (VvmSettings.sUpgradeDowngradeResponse != null) {
                clearDialogs();
                handleSuccess(6);
            } else if (VvmSettings.getCommandStatus(6)
                    != VvmSettings.CmdStatus.IN_PROGRESS.ordinal()) {
                clearDialogs();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in OnStop()");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearDialogs();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onConfigurationChanged()");
        }
        // Rebuilding the whole screen re-inflates the layout for the new configuration and
        // reapplies the texts and listeners for the current mState.
        setUpViews();
    }

    // Setup the text and button layout based on offer state
    private void setUpViews() {
        setContentView(R.layout.offer_alert_layout);
        mBtn1 = (Button) findViewById(R.id.btn_offer_alert1);
        mBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "in onClick(), Option chosen: " + button.getText());
                }
                // States 1 and 4 mark the offer screens as offered, and states 2 and 3 store a
                // trial state. In every case, including a state that matches none, the inbox is
                // opened next.
                switch (mState) {
                    case 1 :
                        VvmSettings.setOfferScreensToOffered(OfferAlertActivity.this);
                        break;

                    case 2 :
                        VvmSettings.setFTState(OfferAlertActivity.this,
                                VvmSettings.FTState.ENDING_ALERTED);
                        break;

                    case 3 :
                        VvmSettings.setFTState(OfferAlertActivity.this, VvmSettings.FTState.ENDED);
                        break;

                    case 4 :
                        VvmSettings.setOfferScreensToOffered(OfferAlertActivity.this);
                        break;
                }
                // start the inbox
                startInbox();
            }
        });

        mBtn2 = (Button) findViewById(R.id.btn_offer_alert2);
        mBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "in onClick(), Option chosen: " + button.getText());
                }
                // Each state stores the same setting as the first button and then also asks for an
                // upgrade or downgrade. States 1 and 4 send command type 6 and states 2 and 3 send
                // type 5, each with its own string argument.
                switch (mState) {
                    case 1 :
                        VvmSettings.setOfferScreensToOffered(OfferAlertActivity.this);
                        VVMUtils.doUpgradeDowngrade(OfferAlertActivity.this,
                                6,
                                "PVVM_FT");
                        break;

                    case 2 :
                        VvmSettings.setFTState(OfferAlertActivity.this,
                                VvmSettings.FTState.ENDING_ALERTED);
                        VVMUtils.doUpgradeDowngrade(OfferAlertActivity.this,
                                5,
                                "BVVM");
                        break;

                    case 3 :
                        VvmSettings.setFTState(OfferAlertActivity.this, VvmSettings.FTState.ENDED);
                        VVMUtils.doUpgradeDowngrade(OfferAlertActivity.this,
                                5,
                                "PVVM");
                        break;

                    case 4:
                        VvmSettings.setOfferScreensToOffered(OfferAlertActivity.this);
                        VVMUtils.doUpgradeDowngrade(OfferAlertActivity.this,
                                6,
                                "PVVM");
                        break;
                }
            }
        });

        mBtn3 = (Button) findViewById(R.id.btn_offer_alert3);
        mBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button button = (Button) v;
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "in onClick(), Option chosen: " + button.getText());
                }
                // Only state 2 gives this button an action, and setFtEndingAlertLayout is the only
                // helper that makes it visible.
                switch (mState) {
                    case 2 :
                        VvmSettings.setFTState(OfferAlertActivity.this,
                                VvmSettings.FTState.ENDING_ALERTED);
                        VVMUtils.doUpgradeDowngrade(OfferAlertActivity.this,
                                5,
                                "PVVM");
                        break;
                }
            }
        });

        mTvVvmOfferHeader = (TextView) findViewById(R.id.tv_vvm_offer_heading);
        mTvInfo = (TextView) findViewById(R.id.tv_info1);
        mTvFtOffer = (TextView) findViewById(R.id.tv_ft_offer);
        // Texts and visibilities are set only after all three listeners exist; an unmatched state
        // sends the user to the inbox instead.
        switch (mState) {
            case 1 : {
                setFreeTrialOfferLayout();
                break;
            }

            case 2 : {
                setFtEndingAlertLayout();
            }
            break;

            case 3 : {
                setFtOverAlertLayout();
                break;
            }

            case 4 : {
                setPremiumOfferLayout();
                break;
            }

            default :
                startInbox();
        }
    }

    private void setFreeTrialOfferLayout() {
        mTvVvmOfferHeader.setVisibility(View.VISIBLE);
        mTvInfo.setText(R.string.vvm_offer_info);
        // Only this helper makes mTvFtOffer visible; the header is shown here and in
        // setPremiumOfferLayout only.
        mTvFtOffer.setVisibility(View.VISIBLE);
        mBtn1.setText(R.string.btn_no_thanks);
        mBtn2.setText(R.string.btn_begin_ft);
    }

    private void setPremiumOfferLayout() {
        mTvVvmOfferHeader.setVisibility(View.VISIBLE);
        mTvInfo.setText(R.string.vvm_offer_info);
        mBtn1.setText(R.string.btn_no_thanks);
        mBtn2.setText(R.string.subscribe_to_premium);
    }

    private void setFtEndingAlertLayout() {
        int ftRemainingDays = VvmSettings.getFTNumOfDays(this);
        String reminderText = "";
        // The reminder depends on the remaining days: 5 gives ft_alert_info_other formatted with
        // 5, 1 gives ft_alert_info_one and 0 gives ft_alert_info_zero. A negative count leaves the
        // reminder empty, so the text starts with the two line breaks.
        if (ftRemainingDays > 1) {
            reminderText = getString(R.string.ft_alert_info_other, ftRemainingDays);
        } else if (ftRemainingDays == 1) {
            reminderText = getString(R.string.ft_alert_info_one);
        } else if (ftRemainingDays == 0) {
            reminderText = getString(R.string.ft_alert_info_zero);
        }
        // The parts are joined with HTML line breaks, so the text has to go through
        // getHtmlFormatted rather than be set as plain text.
        String text = reminderText + "<br/><br/>" +
                getString(R.string.ft_alert_info2);
        mTvInfo.setText(VVMUtils.getHtmlFormatted(text));
        mBtn1.setText(R.string.btn_continue_inbox);
        mBtn2.setText(R.string.btn_end_ft);
        mBtn3.setText(R.string.subscribe_to_premium);
        mBtn3.setVisibility(View.VISIBLE);
    }

    private void setFtOverAlertLayout() {
        mTvInfo.setText(R.string.ft_over_info);
        mBtn1.setText(R.string.btn_continue_inbox);
        mBtn2.setText(R.string.subscribe_to_premium);
    }

    private void startInbox() {
        Intent intent = new Intent(this, InboxActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Finishing after the start means returning from the inbox does not land back on this
        // screen.
        finish();
    }

    @Override
    public void handleSuccess(int cmdType) {
        // Only command type 6 is handled; any other type leaves the screen as it is.
        switch (cmdType) {
            case 6 :
                VvmWebViewActivity.instantiate(this, VvmSettings.sUpgradeDowngradeResponse,true,false);
                break;
        }
    }
}
