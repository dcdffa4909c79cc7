/*
 * Sends each broadcast receiver its broadcast or alarm through a VvmHost: boot, time and time-zone
 * changes, the trial and check-in alarms, a SIM change, a channel unblock, Bluetooth headset and
 * A2DP connections, and incoming text and data SMS. Each test gets a fresh host in setUp, which
 * tearDown stops. The helpers read results back through the voicemail content provider, the active
 * notifications and Robolectric's shadow alarm manager. Waits go through host.waitUntil with a
 * condition, so each check sees a state the app reaches in the background, not one fixed in time.
 */
package com.motorola.visualvoicemail.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.controller.NutService;
import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.ui.BasicVoicemailActivity;
import com.motorola.visualvoicemail.ui.PromptSelectionActivity;
import com.motorola.visualvoicemail.ui.VvmPlayerScreen;
import com.motorola.visualvoicemail.ui.WelcomeScreenActivity;
import com.motorola.visualvoicemail.utils.VvmCheckinSettings;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmSettings.FTState;
import com.motorola.visualvoicemail.utils.VvmSettings.SetupState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/** The broadcast receivers, each sent its broadcast or alarm as the platform sends it. */
@RunWith(VvmHost.NewProcessRunner.class)
public class ReceiversTest {
    /**
     * One day in milliseconds, added to the current time to fire alarms whole days ahead.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    /**
     * Caller number passed to every voicemail deposited in these tests.
     */
    private static final String CALLER = "5559876543";

    private VvmHost host;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new VvmHost();
        // Fetched once per test; notified and the assertions all read active notifications from
        // it.
        notifications = host.app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Setup's one-minute wait for its last STATUS text stays set when the stand-in's answer came
     * before the wait began. Lets it run out first, with the sync the STATUS it asks for again
     * brings, so that later alarms come alone.
     */
    static void letSetupsStatusWaitRunOut(VvmHost host) {
        // Looks through every scheduled alarm, canceled ones included, for one whose intent names
        // NutService.
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Canceled alarms are skipped, so only a wait still armed counts.
            if (NutService.class.getName().equals(intent.getComponent().getClassName())
                    && !shadowOf(alarm.operation).isCanceled()) {
                // Taken before firing so that the wait below ends only once a sync after the alarm
                // has stored a newer time.
                long synced = VvmSettings.getLastUpdatedTime(host.app);
                // Fires whatever is due within one minute of now, the length of the wait that is
                // let run out.
                host.fireAlarms(System.currentTimeMillis() + 60 * 1000);
                host.waitUntil(() -> VvmSettings.getLastUpdatedTime(host.app) > synced);
                // Stops at the first matching alarm; with none pending the method returns without
                // firing anything.
                return;
            }
        }
    }

    private int voicemailRows() {
        // Counts every row in the voicemail table; try-with-resources closes the cursor.
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    private void depositAndWait(String transcript) {
        // The count is taken before depositing so the wait is for exactly one more row: with 1 row
        // before, it waits until there are 2.
        int rows = voicemailRows();
        host.server.depositVoicemail(VvmHost.MDN, CALLER, VvmHost.amr(2000), transcript, null);
        host.waitUntil(() -> voicemailRows() == rows + 1);
    }

    /** Whether a notification shows the given text (a voicemail's shows its transcript). */
    private boolean notified(String text) {
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            // Only the big-text extra is read, and the match is a substring, so "hello" also
            // matches a body of "hello there".
            CharSequence body = n.getNotification().extras
                    .getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (body != null && body.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the trial days query has given the days left and is done. */
    private void waitForTrialDays(int days) {
        // Both must hold together, so a day count stored by an earlier query does not end the wait
        // while command 2 is not yet DONE.
        host.waitUntil(() -> VvmSettings.getFTNumOfDays(host.app) == days
                && VvmSettings.getCommandStatus(2) == VvmSettings.CmdStatus.DONE.ordinal());
    }

    private List<Intent> pendingAlarms(String action) {
        // Collects the saved intents of alarms whose action matches exactly and that are not
        // canceled; tests use its size to count the alarms of one kind.
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction()) && !shadowOf(alarm.operation).isCanceled()) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void bootWithoutNetworkRepostsTheNotificationThenSyncsAndQueriesTheTrialOnceOnline() {
        host.account.subscriptionType = 7;
        host.account.trialEnd = LocalDate.now(ZoneOffset.UTC).plusDays(20);
        // Setup with a trial ending 20 days from today; the first voicemail must be stored,
        // notified and the trial query answered with 20 before the restart.
        host.completeSetup();
        depositAndWait("first message");
        host.waitUntil(() -> notified("first message"));
        waitForTrialDays(20);
        // While the phone is off, a second voicemail comes whose SYNC text is late, and the
        // trial is shortened.
        host.server.setSmsDelayMillis(3600_000L);
        host.server.depositVoicemail(VvmHost.MDN, CALLER, VvmHost.amr(2000), "second message",
                null);
        // The trial end moves to 12 days so the query after reconnecting can be told apart from
        // the one before.
        host.account.trialEnd = LocalDate.now(ZoneOffset.UTC).plusDays(12);

        // The phone restarts without coverage: the notifications are gone.
        notifications.cancelAll();
        host.setNetworkConnected(false);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Offline after boot, the notification for the voicemail already stored is posted again
        // from local data.
        host.waitUntil(() -> notified("first message"));
        host.run(500);
        // After the host runs a further 500, there is still one row, so no sync ran without a
        // network.
        assertEquals(1, voicemailRows());

        host.setNetworkConnected(true);
        // Reconnecting alone brings in the second voicemail, even though its text is delayed by an
        // hour.
        host.waitUntil(() -> voicemailRows() == 2);
        // Firing what is due within five seconds brings the trial query, which must now answer 12.
        host.fireAlarms(System.currentTimeMillis() + 5000);
        waitForTrialDays(12);
    }

    @Test
    public void bootDuringSetupRollsBackTheStepInProgress() {
        // With neither trial nor premium eligibility, walkSetupTo can reach the prompt selection
        // screen.
        host.account.ftEligible = false;
        host.account.premiumEligible = false;
        host.walkSetupTo(PromptSelectionActivity.class);
        // The voicemail system's STATUS text that ends setup will be late.
        host.server.setSmsDelayMillis(3600_000L);
        // Next starts the setup step; with the STATUS text held back, the state stays
        // NUT_IN_PROGRESS.
        host.top().findViewById(R.id.next_btn).performClick();
        host.waitUntil(() -> VvmSettings.getSetupState(host.app) == SetupState.NUT_IN_PROGRESS);

        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        // Boot must move the state back to the step before, CHANGE_LANGUAGE_COMPLETE, and leave no
        // network callback registered by pending intent.
        assertEquals(SetupState.CHANGE_LANGUAGE_COMPLETE, VvmSettings.getSetupState(host.app));
        assertTrue(shadowOf(host.app.getSystemService(android.net.ConnectivityManager.class))
                .getNetworkCallbackPendingIntents().isEmpty());
    }

    @Test
    public void timeChangesAndTheTrialAlarmQueryTheTrialDays() {
        host.account.subscriptionType = 7;
        host.account.trialEnd = LocalDate.now(ZoneOffset.UTC).plusDays(20);
        host.completeSetup();
        // Setup's own wait is let run out first so the only alarms left to fire later are the
        // trial's.
        letSetupsStatusWaitRunOut(host);
        assertEquals(FTState.STARTED, VvmSettings.getFTState(host.app));
        // Exactly one trial alert alarm is armed once setup is done.
        assertEquals(1, pendingAlarms("com.motorola.visualvoicemail.FreeTrialAlert").size());

        // Before each broadcast the trial end moves, 20 to 18 to 17, so each wait can only end on
        // the answer to that broadcast's query.
        host.account.trialEnd = LocalDate.now(ZoneOffset.UTC).plusDays(18);
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        waitForTrialDays(18);
        host.account.trialEnd = LocalDate.now(ZoneOffset.UTC).plusDays(17);
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        waitForTrialDays(17);

        // The trial alarm comes when five days are left; the days left then set the alert.
        host.account.trialEnd = LocalDate.now(ZoneOffset.UTC).plusDays(5);
        // Twelve days ahead of 17 days left is 5 left, the moment the trial alarm is due.
        host.fireAlarms(System.currentTimeMillis() + 12 * DAY);
        waitForTrialDays(5);
        assertEquals(FTState.ENDING_ALERT, VvmSettings.getFTState(host.app));
        // After the alert the trial alarm is armed again, still only once.
        assertEquals(1, pendingAlarms("com.motorola.visualvoicemail.FreeTrialAlert").size());
    }

    @Test
    public void dailyCheckinAlarmSendsAndResetsTheCountsFromItsSecondRunInAProcess() {
        host.launch();
        host.waitFor(WelcomeScreenActivity.class);
        // The check-in alarm is armed by the time the welcome screen shows.
        assertEquals(1, pendingAlarms("com.motorola.visualvoicemail.CheckinAlarm").size());
        // A call through VvmSettings raises the callback count the check-in keeps to 1.
        VvmSettings.call(host.app, "5550001111");
        host.waitUntil(() -> VvmCheckinSettings.getCheckinPrefsValue("vvm_callback_count") == 1);

        // The first midnight in this process only clears its flag.
        host.fireAlarms(System.currentTimeMillis() + DAY);
        host.run(200);
        // The count is untouched after the first alarm.
        assertEquals(1, VvmCheckinSettings.getCheckinPrefsValue("vvm_callback_count"));
        // The next one sends the day's stats (dropped here: the vendor's check-in framework is
        // not on the machine) and resets them.
        host.fireAlarms(System.currentTimeMillis() + 2 * DAY);
        host.waitUntil(() -> VvmCheckinSettings.getCheckinPrefsValue("vvm_callback_count") == 0);
        // After the reset the check-in alarm is armed again, still only once.
        assertEquals(1, pendingAlarms("com.motorola.visualvoicemail.CheckinAlarm").size());
    }

    @Test
    public void anotherSimClearsTheAppDataAndEndsTheProcess() {
        host.completeSetup();
        depositAndWait("hello");
        host.waitUntil(() -> notified("hello"));
        // The database file exists before the SIM change, so its absence later shows it was
        // deleted.
        assertTrue(host.app.getDatabasePath("vvmstorage.dat").exists());

        // A SIM serial different from the one setup ran with, then reported LOADED through the
        // "ss" extra.
        shadowOf(host.app.getSystemService(TelephonyManager.class))
                .setSimSerialNumber("8901410000000000999");
        host.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED"));
        host.pump();

        // The receiver ends the process, removes the database, resets the setup state and clears
        // every notification.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(host.app.getDatabasePath("vvmstorage.dat").exists());
        assertEquals(SetupState.UNINITIALISED, VvmSettings.getSetupState(host.app));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void unblockingTheVoicemailChannelRepostsTheNotification() {
        // Both channels already exist once the host is created, before setup runs.
        NotificationChannel channel =
                notifications.getNotificationChannel("new_voicemail_notification_channel");
        assertNotNull(channel);
        assertTrue(channel.canShowBadge());
        assertNotNull(notifications.getNotificationChannel("secondary_notification_channel_id"));

        host.completeSetup();
        depositAndWait("please call back");
        host.waitUntil(() -> notified("please call back"));

        // The user blocks the channel (its notifications go), then unblocks it.
        notifications.cancelAll();
        // The broadcast is limited to the app's package and says the voicemail channel is no
        // longer blocked.
        host.app.sendBroadcast(new Intent(
                NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED)
                .setPackage(host.app.getPackageName())
                .putExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID, channel.getId())
                .putExtra(NotificationManager.EXTRA_BLOCKED_STATE, false));
        // The voicemail notification must come back with its transcript.
        host.waitUntil(() -> notified("please call back"));
    }

    @Test
    public void headsetAndA2dpConnectionsRouteThePlayerToBluetooth() {
        host.completeSetup();
        depositAndWait("hello");
        long id;
        // The only voicemail row gives the id the player screen is opened with.
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                new String[] {"_id"}, null, null, null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        host.app.startActivity(new Intent(host.app, VvmPlayerScreen.class).putExtra("vvm_id", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        ToggleButton speaker = player.findViewById(R.id.speaker);
        // The speaker is turned on first so that a change to off after the broadcast can be seen.
        speaker.performClick();
        assertTrue(speaker.isChecked());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter's profile state and the broadcast extra both say connected, so they agree.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET,
                BluetoothProfile.STATE_CONNECTED);
        host.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        host.pump();
        assertFalse(speaker.isChecked());

        // The speaker is turned on again so the A2DP broadcast can be checked the same way.
        speaker.performClick();
        assertTrue(speaker.isChecked());
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP,
                BluetoothProfile.STATE_CONNECTED);
        host.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        host.pump();
        assertFalse(speaker.isChecked());
    }

    /** A GSM SMS-DELIVER PDU, with a UDH when a port is given (a data message). */
    private static byte[] smsPdu(String from, byte[] userData, boolean ucs2, int port) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre address
        // The first byte depends only on whether a port, and so a header, is given.
        pdu.write(port > 0 ? 0x44 : 0x04);
        // The address length counts digits, not bytes: a 12-digit number writes 12.
        pdu.write(from.length());
        pdu.write(0x81);
        // An odd number of digits is padded with F so they pair up: "12345" becomes "12345F".
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its digits swapped: "12" is parsed as hex "21", giving
            // 0x21, and "5F" gives 0xF5.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // protocol identifier
        // The coding byte is chosen by ucs2; callers pass UTF-16BE bytes when it is true and ASCII
        // bytes when it is false.
        pdu.write(ucs2 ? 0x08 : 0x04);
        // Seven fixed bytes, the same in every PDU built here.
        pdu.write(new byte[] {0x62, 0x21, 0x71, 0x51, 0x00, 0x00, 0x00}, 0, 7);
        // The port goes in high byte first: 5499 is 0x157B, giving 0x15 then 0x7B.
        byte[] header = port > 0 ? new byte[] {0x06, 0x05, 0x04, (byte) (port >> 8),
                (byte) port, 0x00, 0x00} : new byte[0];
        // One byte holds the length of header and data together, so they must stay below 256 bytes
        // between them.
        pdu.write(header.length + userData.length);
        pdu.write(header, 0, header.length);
        pdu.write(userData, 0, userData.length);
        return pdu.toByteArray();
    }

    @Test
    public void legacyVoicemailTextShowsTheIncompatibleSimNotificationThatOpensTheBasicScreen()
            throws Exception {
        // An incompatible SIM: the app was opened, and the voicemail system never answered.
        host.server.setSmsDelayMillis(3600_000L);
        host.launch();
        String text = "You have 3 new Visual Voice Mail. Free Message from Verizon Wireless.";
        // A text message, so the port is 0 and no header is written; the body is UTF-16BE to match
        // ucs2 true.
        host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {smsPdu("900080002021",
                        text.getBytes(StandardCharsets.UTF_16BE), true, 0)})
                .putExtra("format", "3gpp"));
        host.pump();

        StatusBarNotification[] shown = notifications.getActiveNotifications();
        // Exactly one notification, whose title and text both carry the count 3 taken from the
        // message.
        assertEquals(1, shown.length);
        Notification notification = shown[0].getNotification();
        assertEquals(host.app.getString(R.string.new_voicemails, 3),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(host.app.getString(R.string.incompatible_sim_newvm_messages, 3),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent, as a tap would, must open the basic voicemail screen with
        // the same count.
        notification.contentIntent.send();
        BasicVoicemailActivity basic = host.waitFor(BasicVoicemailActivity.class);
        assertTrue(((TextView) basic.findViewById(R.id.tv_new_vm)).getText().toString()
                .startsWith(host.app.getString(R.string.new_voicemails, 3)));
    }

    @Test
    public void iphoneMailboxDataTextShowsTheIncompatibleSimNotificationWithItsCount() {
        // A data message whose port in the URI and in the PDU header is the same, 5499; the app is
        // not launched first.
        host.broadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED",
                Uri.parse("sms://localhost:5499"))
                .putExtra("pdus", new Object[] {smsPdu("900080002021",
                        "MBOXUPDATE?m=2;cid=34".getBytes(StandardCharsets.US_ASCII), false,
                        5499)})
                .putExtra("format", "3gpp"));

        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(1, shown.length);
        // The title carries the count 2 taken from the message's m field.
        assertEquals(host.app.getString(R.string.new_voicemails, 2), shown[0].getNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
