/*
 * Exercises the phone's side of the watch link without a watch. Voicemails are deposited on the
 * host's server and awaited in the voicemail provider. Requests to WearSyncService are read back
 * from the intents the host recorded as started services. Watch requests are replayed by building
 * WatchListenerService and handing it a one-event DataEventBuffer made by hand. Outgoing data is
 * checked through WearUtils.getNotificationData, notifications through NotificationManager, and
 * server effects through the host's account mailbox. The helpers poll with host.waitUntil, so each
 * assertion runs only after the state it needs exists.
 */
package com.motorola.visualvoicemail.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.ui.InboxActivity;
import com.motorola.visualvoicemail.ui.VvmPlayerScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import vvmstub.Account;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The phone's side of the watch: what it sends to the watch and what the watch's requests do on
 * the phone. Play services and a watch are not on this machine: WearSyncService's connection fails
 * here, and the test plays the data layer's delivery to WatchListenerService.
 */
@RunWith(VvmHost.NewProcessRunner.class)
public class WearTest {
    /**
     * Key for the voicemail row id, used both as an extra on intents to WearSyncService and as a
     * key in the data maps sent to and from the watch.
     */
    private static final String ID = "com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId";
    /**
     * Key for the caller number, which the callback and reply requests from the watch carry.
     */
    private static final String NUMBER = "com.motorola.visualvoicemail.PhoneSyncService.Extra.PhoneNumber";
    private static final String CALLER = "5557654321";
    private VvmHost host;

    @Before
    public void setUp() throws Exception {
        host = new VvmHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Counts voicemail rows that match a raw selection; the callers build it by concatenating
     * numeric ids and UIDs.
     */
    private int count(String selection) {
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                null, selection, null, null)) {
            return c.getCount();
        }
    }

    /** Deposits a voicemail, runs the host until the app has stored it, returns its row id. */
    private int deposit(String caller) {
        // The server returns the message UID, and the app's row keeps it in _uid, so waiting for
        // one row with that _uid means this deposit has been stored.
        long uid = host.server.depositVoicemail(VvmHost.MDN, caller, VvmHost.amr(3000), "Call me", null);
        host.waitUntil(() -> count("_uid=" + uid) == 1);
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                new String[] {"_id"}, "_uid=" + uid, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Gives the server UID of a row; callers read it before watch requests can change or remove
     * rows, for comparison with the server mailbox later.
     */
    private long uidOf(int id) {
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                new String[] {"_uid"}, "_id=" + id, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The showing notification with the given id, once it is posted. */
    private Notification notification(int id) {
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // A one-element array, because the lambda can capture only effectively final locals; it
        // carries the match out of the poll.
        Notification[] found = new Notification[1];
        host.waitUntil(() -> {
            // Every active notification is scanned on each poll; if several carried the id, the
            // last one would win.
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (n.getId() == id) {
                    found[0] = n.getNotification();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The actions of the services the app started for the watch, in order. */
    private List<String> wearRequests() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.startedServices) {
            // Only starts of WearSyncService count. Each entry is the action with its package
            // prefix dropped, plus the id extra when present, for example
            // "CLEAR_SINGLE_NOTIFICATION 3" or "SEND_VVM_DATA_TO_WEAR".
            if (intent.getComponent().getClassName().equals(WearSyncService.class.getName())) {
                actions.add(intent.getAction().replace("com.motorola.visualvoicemail.wear.", "")
                        + (intent.hasExtra(ID) ? " " + intent.getIntExtra(ID, -1) : ""));
            }
        }
        return actions;
    }

    /** The data layer hands the watch's changed items to the phone's listener. */
    private void fromWatch(String request, int voicemailId, String number) {
        // The request type is the last path segment, for example .../Data/DeleteSync; the row id
        // and the optional number go in the data map.
        PutDataMapRequest put = PutDataMapRequest.create(
                "/vvmphone/com.motorola.visualvoicemail.Data/" + request);
        put.getDataMap().putInt(ID, voicemailId);
        if (number != null) {
            put.getDataMap().putString(NUMBER, number);
        }
        // A new listener is built and created for each request before the event is delivered to
        // it.
        WatchListenerService listener =
                Robolectric.buildService(WatchListenerService.class).create().get();
        listener.onDataChanged(changed(put.asPutDataRequest()));
        host.pump();
    }

    /** A buffer of one changed item, as Play services delivers it to a WearableListenerService. */
    private static DataEventBuffer changed(PutDataRequest put) {
        // Only the URI and bytes come from the request. Data-layer item URIs name the source node
        // as their authority, so a fixed node name is put there. setData throws because the item
        // is only meant to be read.
        DataItem item = new DataItem() {
            public Uri getUri() {
                return put.getUri().buildUpon().authority("watch-node").build();
            }
            public byte[] getData() {
                return put.getData();
            }
            public DataItem setData(byte[] data) {
                throw new UnsupportedOperationException();
            }
            public Map<String, DataItemAsset> getAssets() {
                return Collections.emptyMap();
            }
            public DataItem freeze() {
                return this;
            }
            public boolean isDataValid() {
                return true;
            }
        };
        DataEvent event = new DataEvent() {
            public int getType() {
                return DataEvent.TYPE_CHANGED;
            }
            public DataItem getDataItem() {
                return item;
            }
            public DataEvent freeze() {
                return this;
            }
            public boolean isDataValid() {
                return true;
            }
        };
        // Only iteration is overridden, so a loop over the buffer yields the one event while the
        // buffer's holder stays empty.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        };
    }

    @Test
    public void newVoicemailSendsItsDataToTheWatch() throws Exception {
        host.completeSetup().finish(); // the user leaves the app
        int id = deposit(CALLER);

        host.waitUntil(() -> wearRequests().contains("SEND_VVM_DATA_TO_WEAR"));
        // WearSyncService cannot connect to Play services here; this is the data it puts.
        List<DataMap> maps = WearUtils.getNotificationData(host.app);
        // With one voicemail deposited, exactly one map is expected.
        assertEquals(1, maps.size());
        DataMap map = maps.get(0);
        assertEquals(id, map.getInt(ID));
        assertEquals(CALLER, map.getString("_phone_number"));
        assertEquals("Call me", map.getString("_vm2t_text"));
        assertEquals(501, map.getInt("_type"));
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                new String[] {"_data"}, "_id=" + id, null, null)) {
            c.moveToFirst();
            // The expected Asset is built from the bytes of the audio file at the row's _data
            // path.
            assertEquals(Asset.createFromBytes(Files.readAllBytes(new File(c.getString(0)).toPath())),
                    map.getAsset("_data"));
        }
    }

    @Test
    public void clearingNotificationsOnThePhoneClearsThemOnTheWatch() throws Exception {
        host.completeSetup().finish();
        deposit(CALLER);
        // Waits for the notification with id 2555 to be posted; firing its delete intent plays a
        // user clearing it.
        Notification summary = notification(2555);
        // Requests made before the clear are counted, so the wait below only accepts a
        // CLEAR_ALL_NOTIFICATIONS at or after this index and not an earlier one.
        int before = wearRequests().size();

        summary.deleteIntent.send();
        host.waitUntil(() -> wearRequests().lastIndexOf("CLEAR_ALL_NOTIFICATIONS") >= before);
        assertEquals(0, count("_downloading=0"));
    }

    @Test
    public void watchReadDeleteAndDismissReachTheVoicemailsOnPhoneAndServer() {
        host.completeSetup().finish();
        // Three voicemails from the same caller, one for each watch request, so each request's
        // effect can be told apart by row id.
        int read = deposit(CALLER);
        int deleted = deposit(CALLER);
        int dismissed = deposit(CALLER);
        // Server UIDs are taken now for the later mailbox check; the deleted row's UID is not
        // needed, since its message is expected to be gone.
        long readUid = uidOf(read);
        long dismissedUid = uidOf(dismissed);

        fromWatch("MarkAsReadSync", read, null);
        fromWatch("DeleteSync", deleted, null);
        fromWatch("DismissSync", dismissed, null);
        // Read sets the seen flag, delete removes the row, and dismiss leaves the row unseen; the
        // read and dismissed rows both end with _downloading 1.
        host.waitUntil(() -> count("_id=" + read + " AND _seen_flag=1 AND _downloading=1") == 1
                && count("_id=" + deleted) == 0
                && count("_id=" + dismissed + " AND _seen_flag=0 AND _downloading=1") == 1);
        assertTrue(wearRequests().containsAll(Arrays.asList("CLEAR_SINGLE_NOTIFICATION " + read,
                "CLEAR_SINGLE_NOTIFICATION " + deleted, "CLEAR_SINGLE_NOTIFICATION " + dismissed)));

        // The queued IMAP changes reach the server with the next sync.
        long newUid = uidOf(deposit(CALLER));
        // After the sync the inbox holds three messages: the deleted one is gone and the new one
        // has the highest UID.
        host.waitUntil(() -> host.account.inbox.messages().size() == 3);
        List<Long> uids = new ArrayList<>();
        List<Long> seen = new ArrayList<>();
        for (Account.Message m : host.account.inbox.messages()) {
            uids.add(m.uid);
            if (m.flags().contains("\\Seen")) {
                seen.add(m.uid);
            }
        }
        // The server lists messages in UID order, so the expected order is read, dismissed, new.
        assertEquals(Arrays.asList(readUid, dismissedUid, newUid), uids);
        // Only the message read on the watch carries \Seen; dismissing does not mark the message
        // read on the server.
        assertEquals(Arrays.asList(readUid), seen);
    }

    @Test
    public void watchPlayOpenCallbackAndReplyStartTheirPhoneActions() {
        host.completeSetup().finish();
        int id = deposit(CALLER);

        fromWatch("PlaySync", id, null);
        // The player receives the row id as the long extra vvm_id, even though the watch sent it
        // as an int.
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        assertEquals(id, player.getIntent().getLongExtra("vvm_id", -1));
        fromWatch("OpenOnPhoneSync", id, null);
        host.waitFor(InboxActivity.class);
        fromWatch("CallbackSync", id, CALLER);
        fromWatch("ReplySync", id, CALLER);

        // Call and reply leave the app, so they are checked through the intents the host caught
        // going outside: first ACTION_CALL to the tel: URI, then ACTION_SEND with the caller in
        // its address extra.
        assertEquals(2, host.outsideIntents.size());
        assertEquals(Intent.ACTION_CALL, host.outsideIntents.get(0).getAction());
        assertEquals("tel:" + CALLER, host.outsideIntents.get(0).getDataString());
        assertEquals(Intent.ACTION_SEND, host.outsideIntents.get(1).getAction());
        assertEquals(CALLER, host.outsideIntents.get(1).getStringExtra("address"));
    }
}
