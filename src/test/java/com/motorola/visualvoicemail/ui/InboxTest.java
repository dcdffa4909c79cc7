package com.motorola.visualvoicemail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VvmSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The inbox jobs, with setup complete, against the voicemail stand-in. */
@RunWith(VvmHost.NewProcessRunner.class)
public class InboxTest {
    static final String CALLER = "5557654321";
    private VvmHost host;

    @Before
    public void setUp() throws Exception {
        host = new VvmHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** An AMR-NB recording of the given length: its header and silent 20 ms frames. */
    static byte[] amr(int millis) {
        byte[] data = new byte[6 + millis / 20 * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
        for (int i = 6; i < data.length; i += 32) {
            data[i] = 0x3c;
        }
        return data;
    }

    private Cursor rows(String selection) {
        return host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI, null,
                selection, null, "_id");
    }

    private int count(String selection) {
        try (Cursor c = rows(selection)) {
            return c.getCount();
        }
    }

    /** Deposits a voicemail and runs the host until the app has stored it. */
    private long deposit(String caller, String transcript) {
        long uid = host.server.depositVoicemail(VvmHost.MDN, caller, amr(3000), transcript, null);
        host.waitUntil(() -> count("_uid=" + uid) == 1);
        return uid;
    }

    private ListView list(InboxActivity inbox) {
        host.waitUntil(() -> ((ListView) inbox.findViewById(R.id.vvmList)).getCount()
                == count(null));
        return inbox.findViewById(R.id.vvmList);
    }

    @Test
    public void newVoicemailIsStoredWithItsFilesQuotaAndNotificationAndLeavesWhenDeletedOnServer() {
        host.completeSetup();
        long uid = deposit(CALLER, "Call me back");

        try (Cursor c = rows(null)) {
            c.moveToFirst();
            assertEquals(uid, c.getLong(c.getColumnIndex("_uid")));
            assertTrue(new File(c.getString(c.getColumnIndex("_data"))).isFile());
            assertEquals("Call me back", c.getString(c.getColumnIndex("_vm2t_text")));
        }
        assertTrue(VvmSettings.getServerQuota(host.app).startsWith("STORAGE"));
        host.waitUntil(() -> {
            for (android.service.notification.StatusBarNotification n : host.app
                    .getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (String.valueOf(n.getNotification().extras
                        .get(Notification.EXTRA_TITLE)).contains(CALLER)) {
                    return true;
                }
            }
            return false;
        });

        host.server.deleteVoicemail(VvmHost.MDN, uid);
        host.waitUntil(() -> count(null) == 0);
    }

    @Test
    public void inboxListsVoicemailsWithCountsAndRefreshesFromItsMenu() {
        InboxActivity inbox = host.completeSetup();
        deposit(CALLER, null);
        deposit("5550001111", null);

        ListView list = list(inbox);
        java.util.Set<String> callers = new java.util.HashSet<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            callers.add(((TextView) row.findViewById(R.id.contact_name)).getText().toString());
            assertEquals("0 mins 3 secs",
                    ((TextView) row.findViewById(R.id.message_duration)).getText().toString());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(CALLER, "5550001111")),
                callers);
        assertEquals(inbox.getString(R.string.inbox_detailed, 2, 2),
                inbox.getActionBar().getSubtitle().toString());

        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(inbox).clickMenuItem(android.view.Menu.FIRST + 7);
        assertEquals("STATUS",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void mailboxFullAndAlmostFullShowTheirWarning() {
        host.account.messageLimit = 2;
        host.completeSetup().finish();
        deposit(CALLER, null);
        deposit(CALLER, null);
        host.launch();
        InboxActivity inbox = host.waitFor(InboxActivity.class);
        host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(inbox.getString(R.string.mailbox_full), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Room for a third message, after which the storage is over 90 % used.
        int usedByTwo = Integer.parseInt(VvmSettings.getServerQuota(host.app).split(" ")[1]);
        host.account.messageLimit = 40;
        host.account.storageLimitKb = usedByTwo * 3 / 2 + 2;
        deposit(CALLER, null);
        inbox.finish();
        host.launch();
        host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString().equals(inbox.getString(R.string.mailbox_almost_full, 3, 40)));
    }
}
