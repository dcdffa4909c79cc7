/*
 * Robolectric tests of the setup wizard started from the launcher, each checking where a step
 * leads, what the account on the host's server holds afterwards, and the SetupState saved in
 * VvmSettings. setUp clears free-trial and premium eligibility on the account before any test
 * launches the app. Happy-path tests use walkSetupTo to reach a wizard screen, then click its
 * widgets and wait for the next activity. Error-path tests change the telephony shadow, a
 * permission, or the account's status and return code before launching.
 */
package com.motorola.visualvoicemail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmSettings.SetupState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import vvmstub.Account;

/** The setup wizard, from the launcher, against the voicemail stand-in. */
@RunWith(VvmHost.NewProcessRunner.class)
public class SetupWizardTest {
    private VvmHost host;

    @Before
    public void setUp() throws Exception {
        host = new VvmHost();
        // Set here, before any launch or walk, so every test in this class starts from an account
        // with neither eligibility.
        host.account.ftEligible = false;
        host.account.premiumEligible = false;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Only sets the text and clicks nothing, so callers choose whether to save; the invalid-PIN
     * test relies on the field errors appearing from the text alone.
     */
    private static void enterPin(Activity screen, String pin, String confirmation) {
        ((EditText) screen.findViewById(R.id.password_field)).setText(pin);
        ((EditText) screen.findViewById(R.id.confirm_password_field)).setText(confirmation);
    }

    /**
     * Unlike the settings test's helper, this does not check that the dialog is still showing.
     */
    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void missingLineNumberShowsTheDataError() {
        // A null line-1 number on the telephony shadow makes setup end at the error dialog with
        // the no-data text and leaves the state UNINITIALISED.
        shadowOf(host.app.getSystemService(android.telephony.TelephonyManager.class))
                .setLine1Number(null);
        host.launch();
        host.waitFor(ErrorDialogActivity.class);
        assertEquals(host.app.getString(R.string.setup_no_data_text), dialogMessage());
        assertEquals(SetupState.UNINITIALISED, VvmSettings.getSetupState(host.app));
    }

    @Test
    public void termsShowTheServerTextAndAcceptLeadsToTheInstructions() {
        // Set on the account before the walk, so the terms screen shows this text.
        host.account.tcText = "Terms of the test carrier";
        TandCActivity terms = host.walkSetupTo(TandCActivity.class);
        assertEquals("Terms of the test carrier",
                ((TextView) terms.findViewById(R.id.tv_tandc_text)).getText().toString());
        terms.findViewById(R.id.btn_accept).performClick();
        host.waitFor(SetupInstructionActivity.class);
        assertEquals(SetupState.TANDC_ACCEPTED, VvmSettings.getSetupState(host.app));
    }

    @Test
    public void declinedTermsOpenTheDeclineScreenAndGoBackToActivated() {
        // Declining sends the saved state back to ACTIVATED rather than forward to TANDC_ACCEPTED.
        host.walkSetupTo(TandCActivity.class).findViewById(R.id.btn_decline).performClick();
        host.waitFor(TandCDeclineActivity.class);
        assertEquals(SetupState.ACTIVATED, VvmSettings.getSetupState(host.app));
    }

    @Test
    public void spanishMailboxLanguageIsStoredForThePromptStep() {
        LanguageSelectionActivity language = host.walkSetupTo(LanguageSelectionActivity.class);
        language.findViewById(R.id.radio_spanish).performClick();
        language.findViewById(R.id.next_btn).performClick();
        host.waitFor(ChangePasswordActivity.class);
        // The check is on the locally stored language value after the Spanish button, not on the
        // server account.
        assertEquals(6, VvmSettings.getLanguageSelected(host.app));
    }

    @Test
    public void newPinIsChangedOnTheServer() {
        ChangePasswordActivity pin = host.walkSetupTo(ChangePasswordActivity.class);
        enterPin(pin, "2580", "2580");
        pin.findViewById(R.id.save_password_button).performClick();
        host.waitFor(GreetingSelectionActivity.class);
        // The server account's PIN now holds the new value, so the change reached the server and
        // not just the screen.
        assertEquals("2580", host.account.pin);
    }

    @Test
    public void invalidPinsShowTheirMessageAndChangeNothing() {
        ChangePasswordActivity pin = host.walkSetupTo(ChangePasswordActivity.class);
        EditText field = pin.findViewById(R.id.password_field);
        // Each row pairs an input with the error expected on the PIN field: "12" is below the
        // minimum length of 4, "5557" gives the identical-digits message, and "1234" and "9876"
        // give the consecutive-digits message for rising and falling runs.
        String[][] cases = {
                {"12", pin.getString(R.string.password_minimum_length, 4)},
                {"5557", pin.getString(R.string.password_identical_digits)},
                {"1234", pin.getString(R.string.password_consecutive_digits)},
                {"9876", pin.getString(R.string.password_consecutive_digits)},
        };
        for (String[] c : cases) {
            field.setText(c[0]);
            // The input is the assertion message so a failure names the case; String.valueOf turns
            // a null error into "null", which fails the compare instead of throwing.
            assertEquals(c[0], c[1], String.valueOf(field.getError()));
            assertTrue(!pin.findViewById(R.id.save_password_button).isEnabled());
        }
        // Two PINs that differ put the mismatch error on the confirmation field, not on the first
        // field.
        enterPin(pin, "2580", "2581");
        assertEquals(pin.getString(R.string.password_mismatch), String.valueOf(
                ((EditText) pin.findViewById(R.id.confirm_password_field)).getError()));
        assertTrue(!pin.findViewById(R.id.save_password_button).isEnabled());
        // Save was never enabled, so the account still holds VvmHost.PIN.
        assertEquals(VvmHost.PIN, host.account.pin);
    }

    @Test
    public void recordedPersonalGreetingIsUploadedAndActivated() {
        GreetingSelectionActivity greeting = host.walkSetupTo(GreetingSelectionActivity.class);
        greeting.findViewById(R.id.radio_normal_gr).performClick();
        greeting.findViewById(R.id.button_next).performClick();
        GreetingRecorderActivity recorder = host.waitFor(GreetingRecorderActivity.class);
        ToggleButton record = recorder.findViewById(R.id.tbutton_record);
        record.performClick();
        // Lets the host run for 1500 between the press that starts recording and the press that
        // stops it.
        host.run(1500);
        record.performClick();
        // Polls until the update button is enabled rather than clicking it straight after
        // stopping.
        host.waitUntil(() -> recorder.findViewById(R.id.button_update).isEnabled());
        recorder.findViewById(R.id.button_update).performClick();
        host.waitFor(PromptSelectionActivity.class);

        // Exactly one message is in the greetings mailbox; it carries the $CNS-Greeting-On flag
        // and its data contains "normal-greeting".
        assertEquals(1, host.account.greetings.messages().size());
        Account.Message uploaded = host.account.greetings.messages().get(0);
        assertTrue(uploaded.flags().contains("$CNS-Greeting-On"));
        assertTrue(new String(uploaded.data).contains("normal-greeting"));
    }

    @Test
    public void wholeSetupWithThePhoneNumberGreetingOpensTheInbox() {
        PromptSelectionActivity prompt = host.walkSetupTo(PromptSelectionActivity.class);
        prompt.findViewById(R.id.radio_instructions).performClick();
        prompt.findViewById(R.id.next_btn).performClick();
        host.waitFor(SetupCompleteActivity.class).findViewById(R.id.continue_btn).performClick();
        host.waitFor(InboxActivity.class);

        // These read the server account after the whole wizard: language 1, status 'R', no
        // uploaded greeting, and the local state SETUP_COMPLETE.
        assertEquals(1, host.account.language);
        assertEquals('R', host.account.status);
        assertTrue(host.account.greetings.messages().isEmpty());
        assertEquals(SetupState.SETUP_COMPLETE, VvmSettings.getSetupState(host.app));
    }

    @Test
    public void missingPermissionLeadsToThePermissionScreenAndGrantingRestartsTheApp() {
        // With READ_CONTACTS denied before launch, the permission screen comes up first; after
        // continue and granting through the host, the app goes on to the welcome screen.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_CONTACTS);
        host.launch();
        PermissionScreenActivity permissions = host.waitFor(PermissionScreenActivity.class);
        permissions.findViewById(R.id.perm_continue).performClick();
        host.grantRequestedPermissions(permissions);
        host.waitFor(WelcomeScreenActivity.class);
    }

    @Test
    public void blockedUnknownAndProvisionedAccountsShowTheirError() {
        // Parallel arrays: index i pairs a status char with the ErrorDialogActivity action
        // expected for it, all sent with return code 6.
        char[] statuses = {'B', 'U', 'P'};
        String[] types = {"SUBSCRIBER_BLOCKED", "SUBSCRIBER_UNKNOWN", "SUBSCRIBER_PROVISIONED"};
        for (int i = 0; i < statuses.length; i++) {
            host.account.status = statuses[i];
            host.account.returnCode = 6;
            host.launch();
            ErrorDialogActivity error = host.waitFor(ErrorDialogActivity.class);
            assertEquals(types[i], error.getIntent().getAction());
            assertEquals(SetupState.UNINITIALISED, VvmSettings.getSetupState(host.app));
            // The error activity is finished and the host pumped so each pass starts without the
            // previous error screen.
            error.finish();
            host.pump();
        }
        // Although the setup state stayed UNINITIALISED on each pass, the VVM state has moved off
        // NEW by the end.
        assertNotEquals(VvmSettings.VVMState.NEW, VvmSettings.getState(host.app));
    }

    @Test
    public void incompatibleStatusOpensBasicOrIncompatibleSimScreen() {
        // The status stays 'U' and only the return code changes: 3 opens the basic-voicemail
        // screen and 2 the incompatible-SIM screen.
        host.account.status = 'U';
        host.account.returnCode = 3;
        host.launch();
        host.waitFor(BasicVoicemailActivity.class).finish();
        host.account.returnCode = 2;
        host.launch();
        host.waitFor(IncompatibleSimActivity.class);
        assertEquals(SetupState.UNINITIALISED, VvmSettings.getSetupState(host.app));
    }
}
