package com.motorola.visualvoicemail.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.wearable.DataMap;
import com.motorola.visualvoicemail.PhoneSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;

/**
 * The watch's jobs that run without Google Play services: the phone's voicemail data shows a
 * notification, its actions are requests to PhoneSyncService, and the phone's clear-all clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchNotificationTest {
    private static final String EXTRA_ID = "com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId";
    private static final String EXTRA_NUMBER = "com.motorola.visualvoicemail.PhoneSyncService.Extra.PhoneNumber";

    private NotificationService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.setupService(NotificationService.class);
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(service.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, false);
        // PhoneDataListener saves the audio and the photo before it starts the service.
        for (String cached : new String[]{"voiceMails/voicemail7.amr", "contactPhotosDir/contactPhoto7.png"}) {
            File file = new File(service.getFilesDir(), cached);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
    }

    /** Starts NotificationService the way PhoneDataListener does for one voicemail from the phone. */
    private Notification showVoicemail() {
        DataMap dataMap = new DataMap();
        dataMap.putInt(EXTRA_ID, 7);
        dataMap.putLong("_uid", 70L);
        dataMap.putString("_contact_name", "Bob");
        dataMap.putString("_phone_number", "5550100");
        dataMap.putString("_duration", "0:12");
        dataMap.putString("_vm2t_text", "Hi");
        dataMap.putInt("_type", 501);
        Intent intent = new Intent(service, NotificationService.class);
        intent.setAction("com.motorola.visualvoicemail.action.NOTIFICATION");
        intent.putExtra("dataMap", dataMap.toBundle());
        service.onHandleIntent(intent);
        return shadowOf(notificationManager).getNotification(7);
    }

    private static Intent savedServiceIntent(PendingIntent pendingIntent) {
        ShadowPendingIntent shadow = shadowOf(pendingIntent);
        assertTrue(shadow.isServiceIntent());
        Intent intent = shadow.getSavedIntent();
        assertEquals(PhoneSyncService.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra(EXTRA_ID, -1));
        return intent;
    }

    @Test
    public void voicemailFromPhoneShowsNotificationWithActions() {
        Notification notification = showVoicemail();

        assertNotNull(notification);
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("5550100\n0:12\nHi", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        String[] titles = {"Play on phone", "Delete", "Reply", "Open on phone", "Call back"};
        assertEquals(titles.length, notification.actions.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], notification.actions[i].title.toString());
            assertNotNull(notification.actions[i].actionIntent);
        }
    }

    @Test
    public void eachActionSendsItsRequestToPhoneSyncService() {
        Notification notification = showVoicemail();

        String prefix = "com.motorola.visualvoicemail.PhoneSyncService.";
        String[] actions = {"PlaySync", "DeleteSync", "ReplySync", "OpenOnPhoneSync", "CallbackSync"};
        for (int i = 0; i < actions.length; i++) {
            Intent intent = savedServiceIntent(notification.actions[i].actionIntent);
            assertEquals(prefix + actions[i], intent.getAction());
            boolean withNumber = actions[i].equals("ReplySync") || actions[i].equals("CallbackSync");
            assertEquals(withNumber ? "5550100" : null, intent.getStringExtra(EXTRA_NUMBER));
        }
        Intent dismiss = savedServiceIntent(notification.deleteIntent);
        assertEquals("com.motorola.visualvoicemail.action.DISMISS_SINGLE_NOTIFICATION", dismiss.getAction());
    }

    @Test
    public void clearAllFromPhoneCancelsNotificationsAndDeletesCache() {
        assertNotNull(showVoicemail());

        Intent intent = new Intent(service, NotificationService.class);
        intent.setAction("com.motorola.visualvoicemail.action.CLEAR_ALL_NOTIFICATIONS");
        service.onHandleIntent(intent);

        assertEquals(0, shadowOf(notificationManager).size());
        assertFalse(new File(service.getFilesDir(), "voiceMails").exists());
        assertFalse(new File(service.getFilesDir(), "contactPhotosDir").exists());
    }
}
