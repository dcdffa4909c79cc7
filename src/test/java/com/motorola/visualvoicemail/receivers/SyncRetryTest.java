/*
 * Completes setup, stops a sync in one way, deposits a voicemail on the server and waits for a
 * settings flag or a retry alarm to show the sync was held back, then lifts the block and waits
 * for the voicemail row. retryAlarms counts the armed alarms for SyncVvmService's scheduled sync,
 * which the refusal tests use to check that a retry is or is not pending. Two tests share
 * ReceiversTest.letSetupsStatusWaitRunOut so setup's own resync does not mix with the sync under
 * test.
 */
package com.motorola.visualvoicemail.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;

import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.ui.InboxActivity;
import com.motorola.visualvoicemail.utils.VvmSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A sync that could not run waits for what stopped it to pass: the network, Doze, Data Saver, or
 * the time of its retry alarm.
 */
@RunWith(VvmHost.NewProcessRunner.class)
public class SyncRetryTest {
    private static final String CALLER = "5559876543";

    private VvmHost host;

    @Before
    public void setUp() throws Exception {
        host = new VvmHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private int voicemailRows() {
        // Counts every row in the voicemail table; try-with-resources closes the cursor.
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    private void deposit(String transcript) {
        // Deposits without waiting, since in most tests the sync is meant to be held back.
        host.server.depositVoicemail(VvmHost.MDN, CALLER, VvmHost.amr(2000),
                transcript, null);
    }

    /** The pending sync retries: alarms for SyncVvmService's scheduled sync. */
    private int retryAlarms() {
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm :
                shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Counted only when action and type both match and the alarm is not canceled.
            if (SyncVvmService.ACTION_SYNC.equals(intent.getAction())
                    && intent.getIntExtra(SyncVvmService.ACTION_TYPE, 0)
                    == SyncVvmService.ACTION_SCHEDULED_SYNC
                    && !shadowOf(alarm.operation).isCanceled()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void syncThatFoundNoNetworkRunsWhenTheNetworkReturns() {
        host.completeSetup();
        host.setNetworkConnected(false);
        deposit("hello");
        // The flag shows the sync gave up for lack of a network; there are no rows yet.
        host.waitUntil(() -> VvmSettings.needToSyncOnDataConnectivityUp(host.app));
        assertEquals(0, voicemailRows());

        host.setNetworkConnected(true);
        host.waitUntil(() -> voicemailRows() == 1);
    }

    @Test
    public void syncCutOffByDozeRunsWhenDozeEnds() {
        host.completeSetup();
        // Doze begins as the sync the SYNC text starts asks for its network.
        host.setDeviceIdle(true, true);
        deposit("hello");
        host.waitUntil(() -> VvmSettings.needToSyncOnDataConnectivityUp(host.app));
        // The host runs a further 500 so a late sync would show up before the row count is
        // checked.
        host.run(500);
        assertEquals(0, voicemailRows());

        host.setDeviceIdle(false, false);
        host.waitUntil(() -> voicemailRows() == 1);
    }

    @Test
    public void backgroundSyncBlockedByDataSaverRunsWhenDataSaverIsTurnedOff() {
        InboxActivity inbox = host.completeSetup();
        // Going back and pumping puts the app in the background, where Data Saver blocks its data.
        inbox.onBackPressed();
        host.pump();
        host.setDataSaver(true);
        deposit("hello");
        host.waitUntil(() -> VvmSettings.needToSyncOnDataConnectivityUp(host.app));
        host.run(500);
        assertEquals(0, voicemailRows());

        host.setDataSaver(false);
        host.waitUntil(() -> voicemailRows() == 1);
    }

    @Test
    public void refusedSyncIsRetriedWhenItsAlarmComes() {
        host.completeSetup();
        ReceiversTest.letSetupsStatusWaitRunOut(host);

        // The voicemail system refuses the login (it expects another server name).
        host.server.setSrvHost("elsewhere");
        deposit("hello");
        // A refused login arms exactly one retry alarm.
        host.waitUntil(() -> retryAlarms() == 1);
        // The server name is restored before the alarm fires so that the retry can log in.
        host.server.setSrvHost("imap");
        assertEquals(0, voicemailRows());

        // Fires what is due within five minutes; the retry must then fetch the voicemail.
        host.fireAlarms(System.currentTimeMillis() + 5 * 60 * 1000);
        host.waitUntil(() -> voicemailRows() == 1);
    }

    @Test
    public void firstPasswordFailureAsksForTheAccountAgainInsteadOfRetrying() {
        host.completeSetup();
        ReceiversTest.letSetupsStatusWaitRunOut(host);

        // The account's password no longer matches the one the app stored.
        host.account.password = "changed";
        deposit("hello");
        // The answer to the STATUS request that the failed login sends stays away.
        host.server.setSmsDelayMillis(3600 * 1000);
        host.waitUntil(() -> VvmSettings.passwordRequestSent(host.app));
        host.run(1000);
        // After the host runs a further 1000, no retry alarm has been armed.
        assertEquals(0, retryAlarms());
    }

    @Test
    public void syncStartedByASyncTextCancelsThePendingRetry() {
        host.completeSetup();
        host.server.setSrvHost("elsewhere");
        deposit("first");
        // The first, refused sync leaves one retry alarm armed.
        host.waitUntil(() -> retryAlarms() == 1);
        host.server.setSrvHost("imap");

        deposit("second");
        host.waitUntil(() -> voicemailRows() == 2);
        // The sync started by the second deposit fetches both voicemails and leaves no retry alarm
        // armed.
        assertEquals(0, retryAlarms());
    }
}
