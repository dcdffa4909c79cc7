/*
 * Base activity for setup screens. Each time the screen resumes, it sends the user to the
 * permissions screen and closes itself if VVMUtils reports that permissions are still required.
 * Back presses are swallowed.
 */
package com.motorola.visualvoicemail.ui;

import android.app.Activity;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class BaseSetupActivity extends Activity {
    private static final String TAG = "VvmBaseSetupActivity";

    @Override
    protected void onResume() {
        super.onResume();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, this.getClass().getName() + ", onResume()");
        }

        // if permissions not granted go to Permission screen
        if (VVMUtils.getPermissionsRequired(this) != null) {
            VVMUtils.launchPermissionsScreen(this);
            // Finishing here keeps the setup screen from staying under the permissions screen.
            finish();
        }
    }

    /**
     * super is not called, so the back key has no effect on any screen that extends this class.
     */
    @Override
    public void onBackPressed() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Back is disabled");
        }
        //disable back
    }
}
