/*
 * Shows a screen where the user types a phone number, checks it, and hands it back to the calling
 * activity. A valid number is returned with RESULT_OK under the "CONTACT_NUMBER" extra. An invalid
 * number clears the field and shows a toast, and the screen stays open. Cancel and the action-bar
 * Up button just finish, so the caller gets the default canceled result.
 */
package com.motorola.visualvoicemail.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VVMUtils;

public class AddContactActivity extends NotificationHandlerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(R.string.add_number);

        setContentView(R.layout.activity_add_contact);
        final EditText editPhNum = (EditText) findViewById(R.id.contact_number);
        final Button btnDone = (Button) findViewById(R.id.ok);
        final Button btnCancel = (Button) findViewById(R.id.cancel);
        editPhNum.setText("");
        // The field gets focus first so that the keyboard request below targets it.
        editPhNum.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editPhNum, 1);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phNum = editPhNum.getText().toString();
                // On failure the activity does not finish; the user can correct the number and try
                // again.
                if (isPhoneAcceptable(phNum)) {
                    Intent data = new Intent();
                    data.putExtra("CONTACT_NUMBER", phNum);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    editPhNum.setText("");
                    Toast.makeText(getBaseContext(), R.string.enter_valid, Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // Up (android.R.id.home) closes the screen without setting a result; every other item goes
        // to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Trims the input, then removes separators; for example, "(555) 123-4567" becomes
     * "5551234567". The number is rejected if nothing is left or if VVMUtils.formatPhoneNumber
     * returns null. After that, every remaining character must pass isReallyDialable, which
     * accepts digits, '*', '#' and '+'. A null input returns false.
     */
    private boolean isPhoneAcceptable(String phone) {
        boolean retVal = false;
        if (phone != null) {
            phone = phone.trim();
            String strippedNumber = PhoneNumberUtils.stripSeparators(phone);
            if (strippedNumber == null || strippedNumber.length() == 0) {
                retVal = false;
            } else {
                String formattedPhoneNo = VVMUtils.formatPhoneNumber(
                        this.getApplicationContext(), strippedNumber);
                if (formattedPhoneNo == null) {
                    return false;
                }
                for (int i = 0; i < strippedNumber.length(); i++) {
                    if (!PhoneNumberUtils.isReallyDialable(strippedNumber.charAt(i))) {
                        // retVal is still false here, so a single non-dialable character rejects
                        // the whole number.
                        return retVal;
                    }
                }
                retVal = true;
            }
        }
        return retVal;
    }
}
