/*
 * Lets the user pick English or Spanish for voicemail prompts during setup. It preselects a button
 * from the device locale and saves the checked choice through VvmSettings when Next is pressed. It
 * then returns RESULT_OK and closes.
 */
package com.motorola.visualvoicemail.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.Locale;

public class LanguageSelectionActivity extends BaseSetupActivity {

	private final String TAG = "VvmLanguageSelectionActivity";

	private RadioButton mRadioEnglish;
	private RadioButton mRadioSpanish;
	private RadioGroup mRadioGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (VvmSettings.DEBUG) {
			Log.d(TAG, "Language Selection onCreate()");
		}
		setContentView(R.layout.change_language);
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		mRadioEnglish = (RadioButton) findViewById(R.id.radio_english);
		mRadioSpanish = (RadioButton) findViewById(R.id.radio_spanish);
		// The click listeners are empty, so choosing a button only changes the group's checked
		// state; nothing is saved until Next.
		mRadioEnglish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mRadioSpanish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Compares only the language code, so any locale with language "es" preselects Spanish and
		// every other language preselects English.
		if (Locale.getDefault().getLanguage().equals("es")) {
			if (VvmSettings.DEBUG) { Log.d(TAG, "Spanish language set as default"); }
			mRadioGroup.check(R.id.radio_spanish);
		} else {
			mRadioGroup.check(R.id.radio_english);
		}
		final Button btnNext = (Button) findViewById(R.id.next_btn);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int selectedId = mRadioGroup.getCheckedRadioButtonId();
				// Anything other than the Spanish id takes the English path. That includes -1,
				// returned when no button is checked.
				switch(selectedId) {
				case R.id.radio_spanish:
					if (VvmSettings.DEBUG) { Log.d(TAG, "Spanish language selected"); }
					VvmSettings.setLanguageSelected(LanguageSelectionActivity.this,
							VvmConstants.SPANISH_STANDARD_NO_GUEST_PROMPT);
					break;
				case R.id.radio_english:
				default:
					if (VvmSettings.DEBUG) { Log.d(TAG, "English language selected"); }
					VvmSettings.setLanguageSelected(LanguageSelectionActivity.this,
							VvmConstants.ENGLISH_STANDARD_NO_GUEST_PROMPT);
					break;
				}
				// RESULT_OK is set for every path here, since a language is always saved before
				// it.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}

}
