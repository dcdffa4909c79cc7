/*
 * Robolectric tests of subscription handling: eligibility, free-trial days and FTState stored from
 * server answers, the offer alert screen driven by its offer_alert_state extra, plan changes
 * chosen from the inbox menu whose answer page appears in VvmWebViewActivity, and error dialogs
 * for failed server replies. Tests change fields on host.account or host.server, then launch,
 * click, advance the clock or fire alarms. They then wait on VvmSettings values or on the next
 * activity. Some awaited queries complete only after the clock is advanced, as the 15 s steps and
 * waitWithClock show.
 */
package com.motorola.visualvoicemail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmSettings.CmdStatus;
import com.motorola.visualvoicemail.utils.VvmSettings.FTState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Subscriptions against the stand-in: eligibility and free-trial days from the VMG, the offer and
 * alert screen, plan changes through the SPG (unpaid unless a test says otherwise) and VMG errors.
 */
@RunWith(VvmHost.NewProcessRunner.class)
public class SubscriptionTest {
    /**
     * One day in milliseconds, 86,400,000, used to fire alarms days after
     * System.currentTimeMillis().
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private VvmHost host;

    @Before
    public void setUp() throws Exception {
        host = new VvmHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static LocalDate today(int plusDays) {
        // The current UTC date shifted by plusDays: today(10) is ten days ahead and today(-1) is
        // yesterday.
        return LocalDate.now(ZoneOffset.UTC).plusDays(plusDays);
    }

    /** Finishes the setup wizard, which ends on the offer screen for these accounts. */
    private OfferAlertActivity finishSetupToOffer() {
        host.walkSetupTo(SetupCompleteActivity.class).findViewById(R.id.continue_btn).performClick();
        return host.waitFor(OfferAlertActivity.class);
    }

    private void waitForTrialDays() {
        // Polls until the command status at index 2 equals CmdStatus.DONE's ordinal; statuses are
        // stored as ints, so the enum is compared by ordinal.
        host.waitUntil(() -> VvmSettings.getCommandStatus(2) == CmdStatus.DONE.ordinal());
    }

    private static int offerState(Activity offer) {
        // A missing extra reads as 0; the alert-states test starts the screen with 0 and clicks
        // nothing before expecting the inbox.
        return offer.getIntent().getIntExtra("offer_alert_state", 0);
    }

    private List<String> menu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a null title into "null" instead of throwing.
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    private void choose(Activity activity, int title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Matches by title text, not by id, and calls onOptionsItemSelected directly before
            // pumping; if no title matches, the error lists the titles that were present.
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
                host.pump();
                return;
            }
        }
        throw new AssertionError(activity.getString(title) + " not in " + menu(activity));
    }

    private String shownPage() {
        VvmWebViewActivity web = host.waitFor(VvmWebViewActivity.class);
        WebView view = web.findViewById(R.id.webview);
        // Polls until the web view has had a loadData call and returns that data, so the page must
        // have been set through loadData.
        host.waitUntil(() -> shadowOf(view).getLastLoadData() != null);
        return shadowOf(view).getLastLoadData().data;
    }

    /** Runs until the condition holds, the platform clock moving 1 s a pass (retries wait 5 s). */
    private void waitWithClock(java.util.function.BooleanSupplier condition) {
        host.waitUntil(() -> {
            // The clock moves 1000 before each check, so a retry that waits 5 s becomes due after
            // about five polls.
            host.advanceClock(1000);
            return condition.getAsBoolean();
        });
    }

    private String errorDialogText() {
        // Waits until some visible text contains "Error code", then joins all visible texts with
        // newlines, so a code can be matched together with its line end.
        waitWithClock(() -> host.visibleTexts().stream().anyMatch(t -> t.contains("Error code")));
        return String.join("\n", host.visibleTexts());
    }

    @Test
    public void trialDaysFollowTheTypeChangeAndTheTrialEndAlarm() {
        host.completeSetup();
        // Type 7 with a trial end ten days out is set on the account; sendStatus pushes a STATUS
        // for the MDN so the app picks up the new type.
        host.account.subscriptionType = 7;
        host.account.trialEnd = today(10);
        host.server.sendStatus(VvmHost.MDN);
        host.waitUntil(() -> VvmSettings.getTypeOfSubscription(host.app) == 7);
        // The clock is moved 15 s before the trial-days query is awaited, the same delay the
        // paid-change test waits after a type change.
        host.advanceClock(15000);
        waitForTrialDays();
        // Ten days left gives STARTED; below, five days left gives ENDING_ALERT and an end date in
        // the past gives OVER_ALERT.
        assertEquals(10, VvmSettings.getFTNumOfDays(host.app));
        assertEquals(FTState.STARTED, VvmSettings.getFTState(host.app));

        // Five days on, the trial alarm has the VMG asked again: 5 days left is the ending alert.
        host.account.trialEnd = today(5);
        // The account's end date is moved first, then alarms due within five days fire, so the
        // answer to the new query reports 5 days.
        host.fireAlarms(System.currentTimeMillis() + 5 * DAY);
        waitForTrialDays();
        assertEquals(5, VvmSettings.getFTNumOfDays(host.app));
        assertEquals(FTState.ENDING_ALERT, VvmSettings.getFTState(host.app));

        // The next day's alarm finds the trial over.
        host.account.trialEnd = today(-1);
        host.fireAlarms(System.currentTimeMillis() + 6 * DAY);
        waitForTrialDays();
        assertEquals(FTState.OVER_ALERT, VvmSettings.getFTState(host.app));

        // After OVER_ALERT, a launch opens the offer screen in state 3, the state the alert-states
        // test maps to continue-to-inbox recording ENDED.
        host.launch();
        assertEquals(3, offerState(host.waitFor(OfferAlertActivity.class)));
    }

    @Test
    public void eligibilityAtSetupEndOffersTheTrialOnceAndNoThanksOpensTheInbox() {
        OfferAlertActivity offer = finishSetupToOffer();
        // State 1 offers the trial: both eligibilities read "YES", the SPG address is the server's
        // own, and the second button reads btn_begin_ft.
        assertEquals(1, offerState(offer));
        assertEquals("YES", VvmSettings.getFTEligibility(host.app));
        assertEquals("YES", VvmSettings.getPremiumEligibility(host.app));
        assertEquals(host.server.getSpgUrl(), VvmSettings.getSpgUrl());
        assertEquals(offer.getString(R.string.btn_begin_ft),
                ((TextView) offer.findViewById(R.id.btn_offer_alert2)).getText().toString());

        // The first button declines; a later launch opens the inbox directly, so this offer is
        // shown only once.
        offer.findViewById(R.id.btn_offer_alert1).performClick();
        host.waitFor(InboxActivity.class);
        host.launch();
        host.waitFor(InboxActivity.class);
        assertFalse(host.top() instanceof OfferAlertActivity);
    }

    @Test
    public void alertStatesRecordTheUsersChoiceAndOtherStatesOpenTheInbox() {
        host.completeSetup();
        // Each row holds an offer state, the expected first-button text, and the FTState expected
        // after clicking it, with null meaning the state is not checked. For state 0 the test
        // clicks nothing and still expects a new inbox.
        Object[][] cases = {
                {2, R.string.btn_continue_inbox, FTState.ENDING_ALERTED},
                {3, R.string.btn_continue_inbox, FTState.ENDED},
                {4, R.string.btn_no_thanks, null},
                {0, 0, null},
        };
        for (Object[] c : cases) {
            Activity before = host.top();
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
            // context, not from an activity.
            host.app.startActivity(new Intent(host.app, OfferAlertActivity.class)
                    .putExtra("offer_alert_state", (int) c[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            host.pump();
            if ((int) c[0] != 0) {
                OfferAlertActivity offer = host.waitFor(OfferAlertActivity.class);
                TextView button = offer.findViewById(R.id.btn_offer_alert1);
                assertEquals(offer.getString((int) c[1]), button.getText().toString());
                // The third button is shown only for state 2.
                assertEquals((int) c[0] == 2, offer.findViewById(R.id.btn_offer_alert3).isShown());
                button.performClick();
            }
            // assertNotSame against the activity on top before the start shows a new inbox
            // instance came up on each pass.
            assertNotSame(before, host.waitFor(InboxActivity.class));
            if (c[2] != null) {
                assertEquals(c[2], VvmSettings.getFTState(host.app));
            }
        }
        assertTrue(VvmSettings.isPremiumOffered(host.app));
    }

    @Test
    public void beginFreeTrialShowsTheUnpaidSpgAnswerAndChangesNothing() {
        OfferAlertActivity offer = finishSetupToOffer();
        // The SPG's default billing in these tests answers unpaid, so the type stays 5 on the
        // account and in the app, and the trial still counts as offered.
        offer.findViewById(R.id.btn_offer_alert2).performClick();
        String page = shownPage();
        assertTrue(page, page.contains("Payment required"));
        assertTrue(page, page.contains("free trial"));
        assertEquals(5, host.account.subscriptionType);
        assertEquals(5, VvmSettings.getTypeOfSubscription(host.app));
        assertTrue(VvmSettings.isFTOffered(host.app));
    }

    @Test
    public void inboxMenuFollowsTheTypeAndAPaidChangeReachesTheApp() {
        host.account.ftEligible = false;
        // Paid billing, in the test alone: the change is made and the new STATUS texted.
        host.server.setBilling((account, service) -> {
            boolean trial = "PVVM_FT".equals(service);
            if (trial) {
                account.trialStart = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
                account.trialEnd = account.trialStart.plusDays(30);
                account.ftEligible = false;
            }
            account.subscriptionType = trial ? 7 : "PVVM".equals(service) ? 6 : 5;
            host.server.sendStatus(account.mdn);
            return "<html><body>Your service is now " + (trial ? "the free trial"
                    : account.subscriptionType == 6 ? "Premium Visual Voicemail"
                    : "Basic Visual Voicemail") + ".</body></html>";
        });
        OfferAlertActivity offer = finishSetupToOffer();
        // With only the free trial made ineligible, the offer screen opens in state 4 and the
        // inbox menu has no start-trial item.
        assertEquals(4, offerState(offer));
        offer.findViewById(R.id.btn_offer_alert1).performClick();
        InboxActivity inbox = host.waitFor(InboxActivity.class);
        assertFalse(menu(inbox).contains(inbox.getString(R.string.start_ft_premium)));

        choose(inbox, R.string.subscribe_to_premium);
        assertTrue(shownPage().contains("Premium Visual Voicemail"));
        // The app's type changes only once the STATUS sent by the billing hook arrives, hence the
        // wait rather than a direct check.
        host.waitUntil(() -> VvmSettings.getTypeOfSubscription(host.app) == 6);
        assertEquals(6, host.account.subscriptionType);

        host.launch();
        inbox = host.waitFor(InboxActivity.class);
        // A relaunch rebuilds the inbox menu: on type 6 the subscribe item is gone, and choose
        // would fail if unsubscribe were not there.
        assertFalse(menu(inbox).contains(inbox.getString(R.string.subscribe_to_premium)));
        // Eligibility is turned back on before unsubscribing so the query asked after the move
        // back to basic answers "YES".
        host.account.ftEligible = true;
        choose(inbox, R.string.unsubscribe_from_premium);
        assertTrue(shownPage().contains("Basic Visual Voicemail"));
        host.waitUntil(() -> VvmSettings.getTypeOfSubscription(host.app) == 5);
        // Back on basic, the eligibility is asked again 15 s later.
        host.advanceClock(15000);
        host.waitUntil(() -> "YES".equals(VvmSettings.getFTEligibility(host.app)));

        host.launch();
        inbox = host.waitFor(InboxActivity.class);
        choose(inbox, R.string.start_ft_premium);
        assertTrue(shownPage().contains("free trial"));
        host.waitUntil(() -> VvmSettings.getTypeOfSubscription(host.app) == 7);
        host.launch();
        inbox = host.waitFor(InboxActivity.class);
        // On type 7 the menu offers both ending the trial and subscribing to premium.
        assertTrue(menu(inbox).contains(inbox.getString(R.string.end_ft)));
        assertTrue(menu(inbox).contains(inbox.getString(R.string.subscribe_to_premium)));
    }

    @Test
    public void incompatibleSimUpdateBringsUpCellularOnWifiAndShowsTheSpgAnswer() {
        host.account.status = 'U';
        host.account.returnCode = 2;
        host.launch();
        IncompatibleSimActivity sim = host.waitFor(IncompatibleSimActivity.class);
        // This path asks the VMG nothing, so the SPG address is the carrier's built-in one; here
        // the setting points it at the stand-in.
        VvmSettings.setSpgUrl(host.server.getSpgUrl());
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // Wi-Fi is made the active, connected network with Wi-Fi transport capability, so the
        // update is started while the device is on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        sim.findViewById(R.id.btn_update_subscribe).performClick();
        String page = shownPage();
        assertTrue(page, page.contains("Basic Visual Voicemail"));
        // Command status index 7 reaching DONE is what this test takes as the update having
        // finished.
        assertEquals(CmdStatus.DONE.ordinal(), VvmSettings.getCommandStatus(7));
    }

    @Test
    public void failedVmgQueriesStayDueAndVmgErrorsEndInTheirDialog() {
        host.account.ftEligible = false;
        // The walk stops on the complete screen so the HTTP status can be set to 500 before
        // continue is clicked.
        host.walkSetupTo(SetupCompleteActivity.class);
        // The eligibility query fails: setup goes on to the inbox and the query stays due.
        host.account.vmgHttpStatus = 500;
        host.top().findViewById(R.id.continue_btn).performClick();
        host.waitFor(InboxActivity.class);
        // Command 1 reaches DONE even though the query failed; afterwards the eligibility query is
        // still due and premium eligibility reads "NO".
        waitWithClock(() -> VvmSettings.getCommandStatus(1) == CmdStatus.DONE.ordinal());
        assertTrue(VvmSettings.needToQueryCheckEligibility(host.app));
        assertEquals("NO", VvmSettings.getPremiumEligibility(host.app));

        // The next start asks again, and premium is offered.
        host.account.vmgHttpStatus = 200;
        host.launch();
        OfferAlertActivity offer = host.waitFor(OfferAlertActivity.class);
        assertEquals(4, offerState(offer));
        offer.findViewById(R.id.btn_offer_alert1).performClick();
        InboxActivity inbox = host.waitFor(InboxActivity.class);

        // Each row holds the VMG response code (null for none), the HTTP status (null means 200)
        // and the error code expected in the dialog: 203 gives 9005, 404 gives 404, and HTTP 500
        // gives 9008.
        Object[][] cases = {{203, null, 9005}, {404, null, 404}, {null, 500, 9008}};
        for (Object[] c : cases) {
            host.account.vmgResponseCode = (Integer) c[0];
            host.account.vmgHttpStatus = c[1] == null ? 200 : (Integer) c[1];
            choose(inbox, R.string.subscribe_to_premium);
            // Requiring "\n" after the code stops 404 from matching inside a longer number such as
            // 4040.
            assertTrue(errorDialogText().contains("Error code: " + c[2] + "\n"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                    .performClick();
        }
        // After three failed attempts the account is still on type 5.
        assertEquals(5, host.account.subscriptionType);
    }
}
