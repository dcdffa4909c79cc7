/*
 * Sets up the voicemail notification channels through one lazily built shared instance. The
 * constructor registers the new-voicemail and secondary channels, and the summary channel is
 * registered only when its id is first asked for. Every channel goes through
 * createNotificationChannel, which reuses a channel already known to the system and builds one
 * only when the id is unknown. So sound, vibration and badge settings, including the user's
 * ringtone and vibrate preferences, are applied only when a channel is first created. Callers get
 * the instance and then use the id getters when posting notifications.
 */
package com.motorola.visualvoicemail.notif;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VvmSettings;

/**
 * VvmNotificationChannelManager creates notification channels to be used in VVM app.
 */
public class VvmNotificationChannelManager {
    private static final String TAG = "VvmNCM";

    private static final String NEW_VOICEMAIL_NOTIFICATION_CHANNEL_ID =
            "new_voicemail_notification_channel";
    private static final String NEW_VOICEMAIL_SUMMARY_NOTIFICATION_CHANNEL_ID =
            "new_voicemail_notification_summary_channel";
    private static final String SECONDARY_NOTIFICATION_CHANNEL_ID =
            "secondary_notification_channel_id";

    /**
     * Set once, by the first getsInstance call, and then kept for the life of the process.
     */
    private static VvmNotificationChannelManager sInstance = null;

    /**
     * Monitor for the second null check in getsInstance, so the constructor runs only once even if
     * several threads see null at the first check.
     */
    private static Object sLock = new Object();

    private VvmNotificationChannelManager(Context context) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "creating VvmNotificationChannelManager");
        }
        createNewVoicemailNotificationChannel(context);
        createSecondaryNotificationChannel(context);
    }

    /**
     * Only the context passed on the first call is used to create channels; contexts passed on
     * later calls are ignored.
     */
    public static VvmNotificationChannelManager getsInstance(Context context) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "getInstance(): sInstance = " + sInstance);
        }
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new VvmNotificationChannelManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the existing channel for channelId unchanged if the system already has one, so the
     * flags and preferences here take effect only when the channel is first made.
     */
    private NotificationChannel createNotificationChannel(Context context,
            String channelId, String channelName, boolean playSound, boolean showBadge) {

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "createNotificationChannel(): ID = " + channelId + ", name = " + channelName);
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(channelId);

        // A channel that already exists keeps its settings; a ringtone or vibrate preference
        // changed later does not reach it through this method.
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            // For example, if no ringtone is stored and vibrate is false, neither setter below is
            // called and the channel keeps the default sound and vibration of a new channel.
            if (playSound) {
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean vibrate =
                        prefs.getBoolean("pref_key_vibrate", false);
                String ringtone = prefs.getString(
                        "pref_key_ringtone", null);
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Ringtone = " + ringtone + ", vibrate = " + vibrate);
                }
                // The stored string is parsed as a Uri and set as the channel sound with no audio
                // attributes.
                if (ringtone != null) {
                    Uri ringtoneUri = Uri.parse(ringtone);
                    notificationChannel.setSound(ringtoneUri, null);
                }
                if (vibrate) {
                    notificationChannel.enableVibration(true);
                }
            } else {
                // if not play sound, clear sound for the channel.
                notificationChannel.setSound(null, null);
            }
            // Badge and sound must be set before the channel is registered on the next line.
            notificationChannel.setShowBadge(showBadge);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notificationChannel;
    }

    /**
     * Audible and badged, because it carries the per-message voicemail notifications.
     */
    private NotificationChannel createNewVoicemailNotificationChannel(Context context) {
        return createNotificationChannel(context,
                NEW_VOICEMAIL_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.new_voicemail_notification_channel_name),
                true, // playSound
                true); // showBadge
    }

    /**
     * Silent but badged.
     */
    private NotificationChannel createNewVoicemailSummaryNotificationChannel(Context context) {
        return createNotificationChannel(context,
                NEW_VOICEMAIL_SUMMARY_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.new_voicemail_summary_notification_channel_name),
                false, // playSound
                true); // showBadge
    }

    /**
     * Audible but not badged.
     */
    private NotificationChannel createSecondaryNotificationChannel(Context context) {
        return createNotificationChannel(context,
                SECONDARY_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.secondary_notification_channel_name),
                true, // playSound
                false); // showBadge
    }

    /**
     * Valid once getsInstance has run, since the constructor registers this channel.
     */
    public String getNewVoicemailNotificationChannelId() {
        return NEW_VOICEMAIL_NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Later calls only look up the existing channel and build nothing new.
     */
    public String getNewVoicemailSummaryNotificationChannelId(Context context) {
        // The summary channel is created on first request.
        createNewVoicemailSummaryNotificationChannel(context);
        return NEW_VOICEMAIL_SUMMARY_NOTIFICATION_CHANNEL_ID;
    }

    public String getSecondaryNotificationChannelId() {
        return SECONDARY_NOTIFICATION_CHANNEL_ID;
    }
}
