/*
 * Lets the user choose during setup whether instructions follow the greeting, then starts the
 * language change through NutManager and returns RESULT_OK. The choice works by rewriting the
 * stored language value in VvmSettings. Only the instructions option changes it, and only from the
 * two standard no-guest-prompt values.
 */
package com.motorola.visualvoicemail.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.NutManager;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class PromptSelectionActivity extends BaseSetupActivity {
    private final String TAG = "VvmPromptSelectionActivity";
    private RadioGroup mRadioGroup;
    private RadioButton mNoInstructions;
    private RadioButton mInstructionsAfterGreeting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Prompt Selection onCreate()");
        }
        setContentView(R.layout.change_prompt);
        mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        mNoInstructions = (RadioButton) findViewById(R.id.radio_no_instructions);
        mInstructionsAfterGreeting = (RadioButton) findViewById(R.id.radio_instructions);

        mNoInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // To do nothing
            }
        });

        mInstructionsAfterGreeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // To do nothing
            }
        });

        Button btnNext = (Button) findViewById(R.id.next_btn);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when nothing is checked, which falls to the
                // default case like the no-instructions option.
                int checkId = mRadioGroup.getCheckedRadioButtonId();
                int langSelected = VvmSettings.getLanguageSelected(PromptSelectionActivity.this);
                switch (checkId) {
                    case R.id.radio_instructions :
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG,  "Instructions for greeting selected");
                        }
                        // The English and Spanish standard values without the guest prompt become
                        // their guest-prompt counterparts. Any other stored language, including
                        // one that already has the prompt, is left as it is.
                        if (langSelected == VvmConstants.ENGLISH_STANDARD_NO_GUEST_PROMPT) {
                            VvmSettings.setLanguageSelected(getApplicationContext(),
                                    VvmConstants.ENGLISH_STANDARD_GUEST_PROMPT_STANDARD);
                        } else if (langSelected == VvmConstants.SPANISH_STANDARD_NO_GUEST_PROMPT) {
                            VvmSettings.setLanguageSelected(getApplicationContext(),
                                    VvmConstants.SPANISH_STANDARD_GUEST_PROMPT_STANDARD);
                        }
                        break;

                    // Leaves the stored language unchanged, so picking no instructions does not
                    // remove a guest prompt set earlier.
                    default :
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG,  "No Instructions selected");
                        }
                        break;
                }
                // Called for every choice, and only after the setting above has been written.
                NutManager.startChangeLanguage(getApplicationContext());
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
