/*
 * Collects a new voicemail PIN twice, validates it as the user types, and sends the PIN change
 * when the save button is pressed. Each field gets its own TextWatcher, and both run the same
 * logic on every edit. That logic trims over-long input, runs the validators, and enables the
 * confirm field and the save button only once the first entry passes and both entries match. The
 * validators report a failure through the shared mErrorType field, which the watcher reads right
 * after a failed check to pick the error text. On save, the old PIN is derived from the stored or
 * telephony line number, and the activity finishes with RESULT_OK or RESULT_CANCELED.
 */
package com.motorola.visualvoicemail.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.NutManager;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class ChangePasswordActivity extends BaseSetupActivity {

    private static final String TAG = "ChangePasswordActivity";
    private EditText mPasswordField;
    private EditText mConfirmPasswordField;
    private Button mNextButton;
    /**
     * Set by whichever validator fails and never reset on success, so it only means something
     * right after isValidPassword returns false, which is the only point where the watcher reads
     * it.
     */
    private int mErrorType;
    private Context mContext;
    /**
     * Read once in onCreate; the minimum is enforced only by hasValidLength and the maximum only
     * by trimming in the watcher.
     */
    private int mMinPinLength;
    private int mMaxPinLength;
    private static final int ERROR_IDENTICAL_DIGITS = 1;
    private static final int ERROR_CONSECUTIVE_DIGITS = 2;
    private static final int ERROR_INVALID_LENGTH = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // maximum and minimum PIN length are read from Vvm Settings.
        mMinPinLength = VvmSettings.getMinPinLength(this);
        mMaxPinLength = VvmSettings.getMaxPinLength(this);

        setContentView(R.layout.change_password_layout);
        mContext = this;

        // Add note for minimum and maximum length
        TextView passwordLabel = (TextView) findViewById(R.id.enter_password);
        // The string resource receives the minimum and maximum as two format arguments, in that
        // order.
        passwordLabel.setText(String.format(
                getString(R.string.enter_password),
                mMinPinLength, mMaxPinLength));

        mPasswordField = (EditText) findViewById(R.id.password_field);
        mConfirmPasswordField = (EditText) findViewById(R.id.confirm_password_field);
        mNextButton = (Button) findViewById(R.id.save_password_button);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String newPassword = mPasswordField.getText().toString();
                String line1Number = VvmSettings.getPrefsMDN(getApplicationContext());

                if (VvmSettings.DEBUG) Log.v(TAG, "line1 number = " +  line1Number);

                // A stored number shorter than five characters is treated as unusable, so it is
                // replaced by the telephony line number, and whatever that returns is written back
                // to the preferences.
                if (line1Number == null || line1Number.length() < 5) {
                    if (VvmSettings.DEBUG) Log.v(TAG, "Get number from Tel Manager");
                    TelephonyManager telMgr = (TelephonyManager) getSystemService(
                            Context.TELEPHONY_SERVICE);
                    line1Number = telMgr.getLine1Number();
                    VvmSettings.setPrefsMDN(getApplicationContext(), line1Number);
                }

                // Only a number of five or more characters is used; otherwise no PIN request is
                // made and the caller gets RESULT_CANCELED.
                if (line1Number == null || line1Number.length() <= 4) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else {
                    // old PIN is "1" followed by the last 4 digits of the line number
                    int start = line1Number.length() - 4;
                    // For line number 5551234567, start is 6 and the old PIN becomes 14567.
                    String oldPassword = "1"+ line1Number.substring(start);

                    // The new PIN is not rechecked here because the watcher enables the button
                    // only after the first entry passed isValidPassword and both entries matched.
                    NutManager.performChangePin(getApplicationContext(), newPassword, oldPassword);
                    // finish the activity
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });

        // Add listener to enable/disable next button
        mPasswordField.addTextChangedListener(createTextWatcher());

        // The first field gets focus because the confirm field starts disabled.
        mPasswordField.requestFocus();
        mConfirmPasswordField.addTextChangedListener(createTextWatcher());
        // Stays disabled until the watcher finds a valid first entry, so a PIN cannot be confirmed
        // before it is acceptable.
        mConfirmPasswordField.setEnabled(false);

        // clear password field error when confirm password field is selected
        mConfirmPasswordField.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mPasswordField.setError(null);
                }
            }
        });
    }

    /**
     * <p>Checks that the basic requirements are encountered for the password. </p>
     * <p>Password should have:</p>
     * <ul>
     *  <li>no 3 identical digits in a row</li>
     *  <li>no 3 ascending or descending digits in a row</li>
     *  <li>at least the minimum PIN length</li>
     * </ul>
     * @param password
     * @return
     */
    private boolean isValidPassword(String password) {
        // The checks run in this order and stop at the first failure, so mErrorType names the
        // first failing rule: for 111 with a minimum length of 4, isIdentical fires and the
        // identical-digits message wins over the length message.
        if (isIdentical(password) || hasAscendingSeries(password)
                || hasDescendingSeries(password) || !hasValidLength(password)) {
            return false;
        }

        return true;
    }

    private boolean hasValidLength(String password) {
        // Null counts as too short, and no maximum is checked here because the watcher trims input
        // to mMaxPinLength before validating.
        if (password == null || password.length() < mMinPinLength) {
            mErrorType = ERROR_INVALID_LENGTH;
            return false;
        }

        return true;
    }

    /**
     * Check if there are 3 or more consecutive ascending digits
     * @param password
     * @return
     */
    private boolean hasAscendingSeries(String password) {
        int tempNumber;
        int length = 0;
        String tempString;

        if (password != null) {
            length = password.length();
        }

        if (length >= 3) {
            char tempChar = password.charAt(0);
            // Values come from Character.getNumericValue, so characters other than 0-9 are
            // compared by that value too.
            int previous = Character.getNumericValue(tempChar);
            tempString = String.valueOf(tempChar);

            for (int i = 1; i < length; i++) {
                tempChar = password.charAt(i);
                tempNumber = Character.getNumericValue(tempChar);
                // tempString holds the current run of +1 steps and restarts at the current
                // character on any break; 1245 builds 12, restarts at 4, builds 45 and passes,
                // while 1235 reaches 123 and fails.
                if (tempNumber != previous+1) {
                    tempString = String.valueOf(tempChar);
                } else {
                    tempString = tempString + String.valueOf(tempChar);
                    if (tempString.length() == 3) {
                        if (VvmSettings.DEBUG)
                            Log.d(TAG, "series detected");
                        mErrorType = ERROR_CONSECUTIVE_DIGITS;
                        return true;
                    }
                }

                previous = tempNumber;
            }

            if (VvmSettings.DEBUG)
                Log.d(TAG, "Valid series");
        }

        return false;
    }

    /**
     * Check if there are 3 or more consecutive descending digits
     * @param password
     * @return
     */
    private boolean hasDescendingSeries(String password) {
        int tempNumber;
        int length = 0;
        String tempString;

        if (password != null) {
            length = password.length();
        }

        if (length >= 3) {
            char tempChar = password.charAt(0);
            int previous = Character.getNumericValue(tempChar);
            tempString = String.valueOf(tempChar);

            for (int i = 1; i < length; i++) {
                tempChar = password.charAt(i);
                tempNumber = Character.getNumericValue(tempChar);
                // Same scan as the ascending check with steps of -1: 9874 reaches 987 and fails,
                // while 9786 never builds a run of three.
                if (previous != tempNumber+1) {
                    tempString = String.valueOf(tempChar);
                } else {
                    tempString = tempString + String.valueOf(tempChar);
                    if (tempString.length() == 3) {
                        if (VvmSettings.DEBUG)
                            Log.d(TAG, "series detected");
                        mErrorType = ERROR_CONSECUTIVE_DIGITS;
                        return true;
                    }
                }

                previous = tempNumber;
            }

            if (VvmSettings.DEBUG)
                Log.d(TAG, "Valid series");
        }

        return false;
    }

    /**
     * Check if there are 3 or more consecutive identical digits
     * @param password
     * @return
     */
    private boolean isIdentical(String password) {
        int lengthOfSequence = 1;
        int length = 0;

        if (password != null) {
            length = password.length();
        }

        if (length >= 3) {
            char previous = password.charAt(0);

            for (int i = 1; i < length; i++) {
                char current = password.charAt(i);

                // Compares raw characters, not numeric values, and the counter restarts at 1 on
                // every change, so 1121 passes while 1112 fails at its third character.
                if (previous == current) {
                    lengthOfSequence++;

                    if (lengthOfSequence == 3) {
                        if (VvmSettings.DEBUG)
                            Log.d(TAG, "3 identical digits found");
                        mErrorType = ERROR_IDENTICAL_DIGITS;
                        return true;
                    }
                } else {
                    lengthOfSequence = 1;
                }

                previous = current;
            }
        }

        return false;
    }

    /**
     * Returns a new watcher on each call; whichever field changed, it re-evaluates both fields.
     */
    private TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "on Text Changed:" + s);

                // Check for number of characters and trim it if > mMaxPinLength
                if (mPasswordField.getText().toString().length() > mMaxPinLength) {
                    mPasswordField.setText(mPasswordField.getText().toString().substring(0,mMaxPinLength));
                    mPasswordField.setSelection(mMaxPinLength);
                    mPasswordField.setError(String.format(getString(R.string.password_maximum_length), mMaxPinLength));
                } else if (mConfirmPasswordField.getText().toString().length() > mMaxPinLength) {
                    mConfirmPasswordField.setText(mConfirmPasswordField.getText().toString().substring(0,mMaxPinLength));
                    mConfirmPasswordField.setSelection(mMaxPinLength);
                } else if (isValidPassword(mPasswordField.getText().toString())) {
                    mPasswordField.setError(null);

                    // now enable confirm password field
                    mConfirmPasswordField.setEnabled(true);

                    // Equal entries are the only state that enables the save button.
                    if (mPasswordField.getText().toString().equals(mConfirmPasswordField.
                            getText().toString())) {
                        mNextButton.setEnabled(true);
                        mConfirmPasswordField.setError(null);
                    } else {
                        mNextButton.setEnabled(false);
                        int length = mPasswordField.getText().toString().length();
                        int confirmLength = mConfirmPasswordField.getText().toString().length();
                        // This groups as (confirm is not a prefix of the password) or (confirm is
                        // longer), so a confirm entry that is still a prefix shows no error while
                        // typing: with password 24680, confirm 246 shows none, while 247 or
                        // anything longer than the password shows the mismatch text.
                        if ((confirmLength <= length) && (!mPasswordField.getText().toString().
                                substring(0,confirmLength).equals(mConfirmPasswordField.getText().
                                        toString())) || (length < confirmLength)) {
                            mConfirmPasswordField.setError(getString(R.string.password_mismatch));
                        } else {
                            mConfirmPasswordField.setError(null);
                        }
                    }
                } else {
                    // reset and disable confirm password field
                    if (mConfirmPasswordField.getText().toString().length() > 0) {
                        // Clearing the confirm text re-enters this watcher, so it is skipped when
                        // the field is already empty.
                        mConfirmPasswordField.setText("");
                    }
                    mConfirmPasswordField.setEnabled(false);
                    mConfirmPasswordField.setError(null);
                    mNextButton.setEnabled(false);
                    // The message is chosen from mErrorType, which the failed isValidPassword call
                    // just set.
                    if (mErrorType == ERROR_CONSECUTIVE_DIGITS) {
                        mPasswordField.setError(getString(R.string.password_consecutive_digits));
                    } else if (mErrorType == ERROR_IDENTICAL_DIGITS) {
                        mPasswordField.setError(getString(R.string.password_identical_digits));
                    } else if (mErrorType == ERROR_INVALID_LENGTH) {
                        // An empty first field also fails on length but shows no warning, so
                        // clearing the field leaves no error behind.
                        if (mPasswordField.getText().toString().length() > 0) {
                            mPasswordField.setError(String.format(getString(R.string.password_minimum_length), mMinPinLength));
                        } else {
                            mPasswordField.setError(null);
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}
