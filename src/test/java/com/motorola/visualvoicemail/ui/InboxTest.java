/*
 * Exercises the inbox side of the app against the account and server held by a VvmHost: voicemail
 * download and removal, quota warnings, notifications, playback, deletion, selection, sorting and
 * search. One test parses a sync SMS, and another checks IMAP login against a local socket. Most
 * tests deposit voicemails through deposit(), which waits for each sync to end so that later
 * deposits start their own. They then read the VoiceMails provider or the UI, waiting through the
 * host where the app works asynchronously. setUp and tearDown give each test a fresh host.
 */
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
import com.motorola.visualvoicemail.engine.VvmSms;
import com.motorola.visualvoicemail.engine.protocol.imap.ImapConnection;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** The inbox jobs, with setup complete, against the voicemail stand-in. */
@RunWith(VvmHost.NewProcessRunner.class)
public class InboxTest {
    /**
     * Voicemails from this number are matched both in notification titles and in the inbox's
     * caller column.
     */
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

    private Cursor rows(String selection) {
        // Rows are ordered by _id, so moveToFirst gives the earliest stored voicemail. A null
        // selection returns all rows.
        return host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI, null,
                selection, null, "_id");
    }

    private int count(String selection) {
        try (Cursor c = rows(selection)) {
            return c.getCount();
        }
    }

    /**
     * Deposits a voicemail and runs the host until the app has stored it and its sync has ended,
     * so that the next deposit's text starts a sync of its own.
     */
    private long deposit(String caller, String transcript) {
        long uid = host.server.depositVoicemail(VvmHost.MDN, caller, VvmHost.amr(3000), transcript, null);
        host.waitUntil(() -> count("_uid=" + uid) == 1 && !VvmHost.syncRunning());
        return uid;
    }

    /** The new-voicemail notification that names the caller, or null. */
    Notification notificationFor(String caller) {
        for (android.service.notification.StatusBarNotification n : host.app
                .getSystemService(NotificationManager.class).getActiveNotifications()) {
            // String.valueOf turns a missing title into "null" rather than throwing. A substring
            // match lets a caller number, or the mailbox-full title, select its notification.
            if (String.valueOf(n.getNotification().extras.get(Notification.EXTRA_TITLE))
                    .contains(caller)) {
                return n.getNotification();
            }
        }
        return null;
    }

    private ListView list(InboxActivity inbox) {
        // The list is used only after its adapter count equals the provider's row count, so rows
        // read right after a deposit are not missing.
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
            // The transcript passed to depositVoicemail is stored in _vm2t_text.
            assertEquals("Call me back", c.getString(c.getColumnIndex("_vm2t_text")));
        }
        // After a download the stored quota string begins with the storage entry.
        assertTrue(VvmSettings.getServerQuota(host.app).startsWith("STORAGE"));
        host.waitUntil(() -> notificationFor(CALLER) != null);

        host.server.deleteVoicemail(VvmHost.MDN, uid);
        // A deletion made only on the server must remove the local row through the next sync.
        host.waitUntil(() -> count(null) == 0);
    }

    @Test
    public void syncTextKeepsItsDateAndTime() throws Exception {
        VvmSms.SyncSms sync = (VvmSms.SyncSms) VvmSms.parseSms(
                "//VZWVVM:SYNC:ev=NM;id=3;c=1;t=v;s=" + CALLER + ";dt=18/12/2026 14:05 +0100;l=3");
        // The time in the text carries a +0100 offset, so 14:05 local must parse to 13:05 UTC.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.US)
                .parse("2026-12-18 13:05 +0000"), sync.dateTime);
    }

    @Test
    public void plainLoginStartsTlsBeforeItSendsThePassword() throws Exception {
        // A mail server that offers STARTTLS; it then ends the connection instead of a handshake.
        List<String> commands = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread imap = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            s.getInputStream(), StandardCharsets.US_ASCII));
                    Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
                    out.write("* OK IMAP4rev1 ready\r\n");
                    out.flush();
                    for (String line; (line = in.readLine()) != null; ) {
                        // Each client line is split once into tag and command, for example "a1
                        // CAPABILITY" into "a1" and "CAPABILITY".
                        String[] tagged = line.split(" ", 2);
                        commands.add(tagged[1]);
                        if (tagged[1].equals("CAPABILITY")) {
                            out.write("* CAPABILITY IMAP4rev1 STARTTLS\r\n");
                        }
                        out.write(tagged[0] + " OK done\r\n");
                        out.flush();
                        // Returning closes the socket right after STARTTLS is accepted, so no TLS
                        // handshake can follow.
                        if (tagged[1].equals("STARTTLS")) {
                            return;
                        }
                    }
                } catch (IOException e) {
                    // the connection ended
                }
            });
            imap.setDaemon(true);
            imap.start();
            ImapConnection connection = new ImapConnection("127.0.0.1", server.getLocalPort(), host.app);
            // The connection waits for the network, which the main thread reports.
            AtomicBoolean signedIn = new AtomicBoolean();
            Thread login = new Thread(() -> {
                try {
                    connection.login("user", "secret");
                    signedIn.set(true);
                } catch (Exception e) {
                    // no TLS, so no sign-in
                }
            });
            login.start();
            // Polling through the host, rather than joining, keeps the host's main thread running
            // while the login thread waits for the network.
            host.waitUntil(() -> !login.isAlive());
            // Only CAPABILITY and STARTTLS may reach the server, so the password was never sent in
            // clear text.
            assertEquals(Arrays.asList("CAPABILITY", "STARTTLS"), commands);
            assertFalse(signedIn.get());
        }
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
            // Each deposit is amr(3000), shown as "0 mins 3 secs". Row order is not fixed, so
            // callers are compared as a set.
            assertEquals("0 mins 3 secs",
                    ((TextView) row.findViewById(R.id.message_duration)).getText().toString());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(CALLER, "5550001111")),
                callers);
        assertEquals(inbox.getString(R.string.inbox_detailed, 2, 2),
                inbox.getActionBar().getSubtitle().toString());

        // Clearing the last sent text makes the assertion see only the text sent by this menu
        // item.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The item is selected by its id, Menu.FIRST + 7, and the next line expects it to send a
        // STATUS text.
        shadowOf(inbox).clickMenuItem(android.view.Menu.FIRST + 7);
        assertEquals("STATUS",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void mailboxFullAndAlmostFullShowTheirWarning() {
        host.account.messageLimit = 2;
        // Finishing the inbox lets the later launch show the warning dialog that a fresh start
        // checks for.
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
        // With usedByTwo = 100, the limit becomes 152, and three messages of about 50 each use
        // roughly 150, which is over 90 %.
        host.account.storageLimitKb = usedByTwo * 3 / 2 + 2;
        deposit(CALLER, null);
        inbox.finish();
        host.launch();
        // The almost-full text is formatted with the message count 3 and the limit 40.
        host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString().equals(inbox.getString(R.string.mailbox_almost_full, 3, 40)));
    }

    @Test
    public void mailboxFullByCountIsNotCalledAlmostFullBySize() {
        host.account.messageLimit = 2;
        host.completeSetup().finish();
        // Long 60-second deposits make the storage use large enough for the percentage check to
        // matter.
        long first = host.server.depositVoicemail(VvmHost.MDN, CALLER, VvmHost.amr(60000), null, null);
        host.waitUntil(() -> count("_uid=" + first) == 1);
        host.launch();
        host.waitFor(InboxActivity.class).finish();
        // The quota is read only once its storage use is no longer reported as 0.
        host.waitUntil(() -> !VvmSettings.getServerQuota(host.app).startsWith("STORAGE 0 "));
        // The second message fills the message count and about 95 % of the storage.
        int usedByOne = Integer.parseInt(VvmSettings.getServerQuota(host.app).split(" ")[1]);
        // With usedByOne = 500, the limit becomes 1052, and two messages use 1000 of it, about 95
        // %.
        host.account.storageLimitKb = usedByOne * 2 * 100 / 95;
        long second = host.server.depositVoicemail(VvmHost.MDN, CALLER, VvmHost.amr(60000), null, null);
        host.waitUntil(() -> count("_uid=" + second) == 1);
        host.launch();
        InboxActivity inbox = host.waitFor(InboxActivity.class);
        host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // With the count at its limit of 2, the full warning must win over the almost-full one
        // that the storage alone would give.
        assertEquals(inbox.getString(R.string.mailbox_full), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Returns false when no message has the uid, as well as when it lacks \Seen.
     */
    private boolean seenOnServer(long uid) {
        for (vvmstub.Account.Message m : host.account.inbox.messages()) {
            if (m.uid == uid) {
                return m.flags().contains("\\Seen");
            }
        }
        return false;
    }

    private VvmPlayerScreen openRow(InboxActivity inbox, int position) {
        ListView list = list(inbox);
        // A freshly built row view is passed with its adapter position and id, as a real tap would
        // supply.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getItemIdAtPosition(position));
        return host.waitFor(VvmPlayerScreen.class);
    }

    @Test
    public void playedVoicemailBecomesHeardHereAndOnTheServerAndStaysHeard() {
        InboxActivity inbox = host.completeSetup();
        long first = deposit(CALLER, null);
        long second = deposit("5550001111", "Call me back");

        VvmPlayerScreen player = openRow(inbox, 0);
        String shown = ((TextView) player.findViewById(R.id.tv_text_msg)).getText().toString();
        // Which voicemail sits first is not fixed, so its caller is worked out from whether the
        // transcript is shown.
        String caller = shown.equals("Call me back") ? "5550001111" : CALLER;
        // The toolbar must show the formatted caller number and the position text formatted with 1
        // and 2.
        host.waitUntil(() -> VvmHost.drawnTexts(player.findViewById(R.id.toolbar)).containsAll(
                java.util.Arrays.asList(VVMUtils.formatPhoneNumber(host.app, caller),
                        player.getString(R.string.voicemail_position, 1, 2))));
        player.findViewById(R.id.play_pause).performClick();
        // Starting playback marks exactly one local row as heard.
        host.waitUntil(() -> count("_seen_flag=1") == 1);
        player.findViewById(R.id.speaker).performClick();
        assertTrue(host.app.getSystemService(android.media.AudioManager.class)
                .isSpeakerphoneOn());
        player.findViewById(R.id.next).performClick();
        host.pump();
        assertFalse(shown.equals(((TextView) player.findViewById(R.id.tv_text_msg)).getText()
                .toString()));
        player.findViewById(R.id.prev).performClick();
        host.pump();
        assertEquals(shown,
                ((TextView) player.findViewById(R.id.tv_text_msg)).getText().toString());

        player.finish();
        inbox.finish();
        // Which voicemail was played is read from the server's \Seen flag, and the wait then
        // ensures that flag is set.
        long heard = seenOnServer(first) ? first : second;
        host.waitUntil(() -> seenOnServer(heard));
        deposit(CALLER, null);
        // A later deposit and its sync must not clear the heard flag on the played voicemail.
        assertEquals(1, count("_seen_flag=1 AND _uid=" + heard));
    }

    @Test
    public void eachVoicemailKeepsItsNotificationBesideMailboxFullAndTapOpensThePlayerOnIt()
            throws Exception {
        // A limit of 3 means the third deposit fills the mailbox, so a mailbox-full notification
        // appears beside the three per-voicemail ones.
        host.account.messageLimit = 3;
        host.completeSetup().finish();
        deposit(CALLER, "Call me back");
        deposit("5550001111", null);
        deposit("5550002222", null);
        host.waitUntil(() -> notificationFor(CALLER) != null
                && notificationFor("5550001111") != null && notificationFor("5550002222") != null
                && notificationFor(host.app.getString(R.string.notify_mailbox_full_title)) != null);

        // Opening one voicemail from its notification removes only that notification, and the
        // other two stay active.
        notificationFor(CALLER).contentIntent.send();
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        assertEquals("Call me back",
                ((TextView) player.findViewById(R.id.tv_text_msg)).getText().toString());
        host.waitUntil(() -> notificationFor(CALLER) == null);
        assertTrue(notificationFor("5550001111") != null && notificationFor("5550002222") != null);
    }

    /** Taps an item of the multi-select bar that a long press on a row opened. */
    private void tapSelectionBar(InboxActivity inbox, int itemId) {
        // The inbox keeps its action mode in the private mActionMode field, which is read by
        // reflection to reach the bar's menu.
        android.view.ActionMode bar = ReflectionHelpers.getField(inbox, "mActionMode");
        bar.getMenu().performIdentifierAction(itemId, 0);
        host.pump();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    @Test
    public void deleteFromThePlayerAndTheSelectionBarReachesTheServer() {
        InboxActivity inbox = host.completeSetup();
        deposit(CALLER, null);
        deposit("5550001111", null);
        String file;
        try (Cursor c = rows(null)) {
            c.moveToFirst();
            file = c.getString(c.getColumnIndex("_data"));
        }

        VvmPlayerScreen player = openRow(inbox, 0);
        player.findViewById(R.id.delete).performClick();
        confirm();
        host.waitUntil(() -> count(null) == 1);
        host.waitFor(InboxActivity.class);

        ListView list = list(inbox);
        // The long-click listener is called directly with a freshly built row to open the
        // selection bar.
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        tapSelectionBar(inbox, R.id.action_delete);
        confirm();
        host.waitUntil(() -> count(null) == 0);
        // Deleting the row also removes its audio file, whose path was read before the first
        // delete.
        assertFalse(new File(file).exists());

        inbox.finish();
        // The server's inbox is expected to empty once the deletions are sent.
        host.waitUntil(() -> host.account.inbox.messages().isEmpty());
    }

    @Test
    public void selectAllThenMarkAsHeardMarksEveryVoicemailHeard() {
        InboxActivity inbox = host.completeSetup();
        deposit(CALLER, null);
        deposit("5550001111", null);
        ListView list = list(inbox);
        list.getOnItemLongClickListener().onItemLongClick(list,
                list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        tapSelectionBar(inbox, R.id.action_select_all);
        // sSelectedUidList is static, so it holds the selection made through this inbox.
        assertEquals(2, VvmListHeader.sSelectedUidList.size());
        tapSelectionBar(inbox, R.id.action_mark_as_heard);
        host.waitUntil(() -> count("_seen_flag=1") == 2);
    }

    private java.util.List<String> shownCallers(InboxActivity inbox) {
        ListView list = inbox.findViewById(R.id.vvmList);
        java.util.List<String> callers = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            callers.add(((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        }
        return callers;
    }

    @Test
    public void sortByNameAndSearchTranscriptAndNumber() {
        InboxActivity inbox = host.completeSetup();
        deposit("5552220000", "About the invoice");
        deposit("5551110000", null);
        deposit("5553330000", null);
        list(inbox);

        android.widget.Spinner sort = inbox.findViewById(R.id.sort_spinner);
        // The spinner offers 6 choices. Choice 1 orders the rows by caller, which here are bare
        // numbers, so ascending digits are expected.
        assertEquals(6, sort.getCount());
        sort.setSelection(1);
        host.waitUntil(() -> shownCallers(inbox).equals(
                java.util.Arrays.asList("5551110000", "5552220000", "5553330000")));

        // Each search is a new ACTION_SEARCH intent to the inbox. "INVOICE" must match the
        // transcript "About the invoice" regardless of case.
        host.app.startActivity(new android.content.Intent(host.app, InboxActivity.class)
                .setAction(android.content.Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "INVOICE")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitUntil(() -> shownCallers(inbox).equals(
                java.util.Collections.singletonList("5552220000")));
        host.app.startActivity(new android.content.Intent(host.app, InboxActivity.class)
                .setAction(android.content.Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "333")
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        // "333" must match the caller number 5553330000, not a transcript.
        host.waitUntil(() -> shownCallers(inbox).equals(
                java.util.Collections.singletonList("5553330000")));
    }

    @Test
    public void notificationActionsCallBackReplyAndClear() throws Exception {
        host.completeSetup().finish();
        deposit(CALLER, null);
        host.waitUntil(() -> notificationFor(CALLER) != null);
        Notification notification = notificationFor(CALLER);
        // Action 0 is expected to place a call and action 1 to open a chooser.
        assertEquals(2, notification.actions.length);

        // The user swipes the notification away: with none left, the summary goes too.
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification n
                : manager.getActiveNotifications()) {
            if (n.getNotification() == notification) {
                manager.cancel(n.getTag(), n.getId());
            }
        }
        notification.deleteIntent.send();
        // Cancelling the notification and sending its deleteIntent mirror a swipe, after which no
        // notification remains.
        host.waitUntil(() -> manager.getActiveNotifications().length == 0);

        notification.actions[0].actionIntent.send();
        // Intents that leave the app are collected in host.outsideIntents, and each is removed as
        // it is checked.
        host.waitUntil(() -> !host.outsideIntents.isEmpty());
        android.content.Intent call = host.outsideIntents.remove(0);
        assertEquals(android.content.Intent.ACTION_CALL, call.getAction());
        // The call goes straight to the caller as a tel: URI.
        assertEquals("tel:" + CALLER, call.getDataString());

        notification.actions[1].actionIntent.send();
        host.waitUntil(() -> !host.outsideIntents.isEmpty());
        assertEquals(android.content.Intent.ACTION_CHOOSER,
                host.outsideIntents.remove(0).getAction());
    }
}
