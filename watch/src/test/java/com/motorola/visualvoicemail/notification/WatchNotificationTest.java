/*
 * Drives the watch's notification path under Robolectric by handing PhoneDataListener the phone's
 * voicemail DataMap, then draining the service starts it queued and running each through
 * NotificationService.onHandleIntent, so notifications land in the shadow NotificationManager.
 * Action and delete intents are checked by unwrapping their PendingIntents to the saved service
 * intents. Clear requests are built as PutDataMapRequests and wrapped in a hand-made DataItem and
 * DataEvent, delivered through a DataEventBuffer that yields only that event. Both showVoicemail
 * and fromPhone end by draining started services, so their effects are visible as soon as they
 * return.
 */
package com.motorola.visualvoicemail.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.motorola.visualvoicemail.PhoneSyncService;
import com.motorola.visualvoicemail.phone.PhoneDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * The watch's jobs as far as they run without Google Play services and a phone: the phone's
 * voicemail data shows a notification, its actions are requests to PhoneSyncService, and the
 * phone's clear requests clear it. The test plays the data layer's delivery to PhoneDataListener,
 * and the platform's start of the services it asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchNotificationTest {
    /**
     * The same id key is used in the DataMap given to the listener and in the intents the
     * notification actions save.
     */
    private static final String EXTRA_ID = "com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId";
    private static final String EXTRA_NUMBER = "com.motorola.visualvoicemail.PhoneSyncService.Extra.PhoneNumber";

    private PhoneDataListener listener;
    private NotificationService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // The listener is only created, not started; the test calls its methods directly in place
        // of Play services.
        listener = Robolectric.buildService(PhoneDataListener.class).create().get();
        // NotificationService's onHandleIntent is later called synchronously on the test thread by
        // runStartedServices.
        service = Robolectric.setupService(NotificationService.class);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every test runs with FEATURE_AUDIO_OUTPUT reported absent.
        shadowOf(service.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, false);
    }

    /** Runs the services PhoneDataListener started, as the platform would. */
    private void runStartedServices() {
        Intent intent;
        // Each call pops one queued start, so the loop ends once the queue is empty; a start aimed
        // at any service other than NotificationService fails the test.
        while ((intent = shadowOf(service.getApplication()).getNextStartedService()) != null) {
            assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
            service.onHandleIntent(intent);
        }
    }

    /**
     * The phone's data for voicemail id as PhoneDataListener hands it on once it has saved the
     * audio and the photo (saving needs Play services).
     */
    private Notification showVoicemail(int id) throws Exception {
        for (String cached : new String[]{"voiceMails/voicemail" + id + ".amr", "contactPhotosDir/contactPhoto" + id + ".png"}) {
            File file = new File(service.getFilesDir(), cached);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        DataMap dataMap = new DataMap();
        dataMap.putInt(EXTRA_ID, id);
        // The uid is kept distinct from the id, for example 70 for id 7.
        dataMap.putLong("_uid", 10L * id);
        dataMap.putString("_contact_name", "Bob");
        dataMap.putString("_phone_number", "5550100");
        dataMap.putString("_duration", "0:12");
        dataMap.putString("_vm2t_text", "Hi");
        dataMap.putInt("_type", 501);
        // The photo path handed on is the file just created above.
        listener.startNotificationService(listener, new File(service.getFilesDir(),
                "contactPhotosDir/contactPhoto" + id + ".png").getPath(), dataMap);
        runStartedServices();
        // The notification is looked up under the voicemail id, which the service uses as the
        // notification id.
        return shadowOf(notificationManager).getNotification(id);
    }

    private static Intent savedServiceIntent(PendingIntent pendingIntent) {
        ShadowPendingIntent shadow = shadowOf(pendingIntent);
        assertTrue(shadow.isServiceIntent());
        Intent intent = shadow.getSavedIntent();
        assertEquals(PhoneSyncService.class.getName(), intent.getComponent().getClassName());
        // Every saved intent must carry id 7, so this helper only fits notifications shown with
        // showVoicemail(7).
        assertEquals(7, intent.getIntExtra(EXTRA_ID, -1));
        return intent;
    }

    /** The data layer delivers an item the phone put, as Play services hands it to the listener. */
    private void fromPhone(PutDataMapRequest request) {
        PutDataRequest put = request.asPutDataRequest();
        DataItem item = new DataItem() {
            // The URI's authority is replaced with a fixed node name, so the item reads as one put
            // by another node; the path and data stay those of the request.
            public Uri getUri() { return put.getUri().buildUpon().authority("phone-node").build(); }
            public byte[] getData() { return put.getData(); }
            // The item is read-only; only its URI, data and empty asset map are needed by the
            // listener.
            public DataItem setData(byte[] data) { throw new UnsupportedOperationException(); }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        DataEvent event = new DataEvent() {
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // DataHolder.empty(0) gives a buffer with no rows, and the overridden iterator makes the
        // listener see exactly the one event.
        listener.onDataChanged(new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        });
        runStartedServices();
    }

    @Test
    public void voicemailFromPhoneShowsNotificationWithActions() throws Exception {
        Notification notification = showVoicemail(7);

        assertNotNull(notification);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        // The big text joins number, duration and transcript with newlines, here "5550100", "0:12"
        // and "Hi".
        assertEquals("5550100\n0:12\nHi", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        String[] titles = {"Play on phone", "Delete", "Reply", "Open on phone", "Call back"};
        // Actions must appear in this exact order and count; index i ties each title to its
        // request checked in the next test.
        assertEquals(titles.length, notification.actions.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], notification.actions[i].title.toString());
            assertNotNull(notification.actions[i].actionIntent);
        }
    }

    @Test
    public void eachActionSendsItsRequestToPhoneSyncService() throws Exception {
        Notification notification = showVoicemail(7);

        String prefix = "com.motorola.visualvoicemail.PhoneSyncService.";
        String[] actions = {"PlaySync", "DeleteSync", "ReplySync", "OpenOnPhoneSync", "CallbackSync"};
        for (int i = 0; i < actions.length; i++) {
            Intent intent = savedServiceIntent(notification.actions[i].actionIntent);
            assertEquals(prefix + actions[i], intent.getAction());
            // Only reply and call-back carry the caller's number; the other three actions must
            // carry none.
            boolean withNumber = actions[i].equals("ReplySync") || actions[i].equals("CallbackSync");
            assertEquals(withNumber ? "5550100" : null, intent.getStringExtra(EXTRA_NUMBER));
        }
        // Swiping the notification away also goes to PhoneSyncService, as a dismiss for this
        // single voicemail.
        Intent dismiss = savedServiceIntent(notification.deleteIntent);
        assertEquals("com.motorola.visualvoicemail.action.DISMISS_SINGLE_NOTIFICATION", dismiss.getAction());
    }

    @Test
    public void phoneClearRequestsClearNotificationsAndCache() throws Exception {
        assertNotNull(showVoicemail(7));
        assertNotNull(showVoicemail(8));

        PutDataMapRequest single = PutDataMapRequest.create("/vvmwear/clearSingleNotification");
        single.getDataMap().putLong("clearSingleNotificationKey", 1L);
        single.getDataMap().putInt(EXTRA_ID, 7);
        fromPhone(single);
        // Clearing id 7 removes only its notification and its cached audio, leaving id 8's in
        // place.
        assertNull(shadowOf(notificationManager).getNotification(7));
        assertNotNull(shadowOf(notificationManager).getNotification(8));
        assertFalse(new File(service.getFilesDir(), "voiceMails/voicemail7.amr").exists());
        assertTrue(new File(service.getFilesDir(), "voiceMails/voicemail8.amr").exists());

        PutDataMapRequest all = PutDataMapRequest.create("/vvmwear/clearNotifications");
        all.getDataMap().putLong("clearAllNotificationsKey", 2L);
        fromPhone(all);
        // Clearing everything empties the manager and deletes both cache directories, not just
        // their files.
        assertEquals(0, shadowOf(notificationManager).size());
        assertFalse(new File(service.getFilesDir(), "voiceMails").exists());
        assertFalse(new File(service.getFilesDir(), "contactPhotosDir").exists());
    }
}
