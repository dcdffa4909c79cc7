/*
 * Launches the main activity from the launcher with four phone permissions granted and one system
 * feature enabled. It checks that the activity starts ErrorDialogActivity with the action
 * SETUP_CHECK_CELLULAR_DATA. It then builds that activity from the same intent and compares the
 * message of the dialog it shows with the setup_no_data_text string.
 */
package com.motorola.visualvoicemail.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.VvmHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(VvmHost.NewProcessRunner.class)
public class VvmMainActivityTest {

    @Test
    public void launcherWithoutMobileDataShowsTheNoDataDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // The feature and the permissions are set before the activity is built, so that anything
        // setup checks already sees them.
        shadowOf(app.getPackageManager())
                .setSystemFeature("com.motorola.software.DirectedSMSProxy", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS);

        // setup() drives the activity through create, start and resume, so whatever it starts
        // during launch is recorded before the next line reads it.
        VvmMainActivity main = Robolectric.buildActivity(VvmMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup().get();

        // The next started intent comes from the shadow's queue, oldest first; if nothing was
        // started it is null and the following line throws.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ErrorDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SETUP_CHECK_CELLULAR_DATA", next.getAction());

        Robolectric.buildActivity(ErrorDialogActivity.class, next).setup();
        // The latest dialog in the process is the one ErrorDialogActivity showed while being set
        // up on the line above.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.setup_no_data_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
