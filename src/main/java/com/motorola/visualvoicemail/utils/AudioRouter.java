/*
 * Tracks where voicemail playback should be heard (Bluetooth SCO, wired headset, speaker or
 * default) and applies that choice to AudioManager only while playback is marked active.
 * setPlaying starts the route and, when a focus listener was given, takes audio focus and opens a
 * media session; setStopped undoes both. routeTo and the set...Off methods change the target, and
 * the off methods fall back through chooseDefaultDevice in the order headset, Bluetooth, default.
 * Switching from running SCO to speaker waits for a SCO disconnected broadcast before the speaker
 * goes on. save and restore keep the speakerphone state, and restore skips the change during a
 * call.
 */
package com.motorola.visualvoicemail.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.util.Log;
import android.view.KeyEvent;

import com.motorola.visualvoicemail.receivers.BluetoothReceiver;

public class AudioRouter {
    private static final String TAG = "AudioRouter";

    public static final int BT = 0;

    public static final int WIREDHS = 1;

    public static final int SPEAKER = 3;

    /**
     * Any route but this one makes canBeHeardImmediately return true.
     */
    public static final int DEFAULT = -1;

    /**
     * Captured by save and reapplied by restore.
     */
    private boolean mSavedSpeakerState;

    /**
     * The current target, one of the constants above; while idle, changes are only recorded here
     * and applied on the next setPlaying.
     */
    private int mCurrentlyRoutingto = -1;

    private Context mContext;

    private AudioManager mAudioManager;

    /**
     * mIsHeadsetOn is set by routeTo(WIREDHS) and cleared by init and setWiredHSOff. mScoStarted
     * is true between startBluetoothSco and stopBluetoothSco. mPlayingAudio decides whether route
     * changes touch AudioManager, and mRegisteredForScoState prevents registering the SCO receiver
     * twice.
     */
    private boolean mIsHeadsetOn, mScoStarted, mPlayingAudio,
            mRegisteredForScoState;

    /**
     * Set through setCallActive and read only by restore.
     */
    private boolean mIsCallActive = false;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener;

    private MediaSession mMediaSession;

    private AudioFocusRequest mAudioFocusRequest;

    /**
     * Returns true for every media button event, so the session consumes them; the key is only
     * logged.
     */
    private class MediaButtonCallback extends MediaSession.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in onMediaButtonEvent(): " + mediaButtonIntent);
            }
            if (mediaButtonIntent != null) {
                KeyEvent keyEvent = (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "key event = " + keyEvent);
                }
            }
            return true;
        }
    }

    /**
     * Registered only by registerForSCODisconnected. On DISCONNECTED it unregisters itself and
     * calls routeTheAudio, which turns the speaker on because routeTo already stored SPEAKER.
     * Other SCO states leave it registered.
     */
    private BroadcastReceiver mScoStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Intent action: " + action
                                + ", SCO STATE = "
                                + intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1));
                    }
                    if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                        if (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                            mContext.unregisterReceiver(mScoStateReceiver);
                            mRegisteredForScoState = false;
                            routeTheAudio();
                        }
                    }
                }
            }
        }
    };

    public AudioRouter(Context ctx, AudioManager.OnAudioFocusChangeListener l) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "created");
        }
        this.mAudioFocusListener = l;
        mContext = ctx;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // This value is immediately replaced by init, through setSpeakerOff and
        // chooseDefaultDevice.
        mCurrentlyRoutingto = (BluetoothReceiver.isBluetoothOn()) ? BT : DEFAULT;
        init();
    }

    private void init() {
        mIsHeadsetOn = false;
        // mPlayingAudio is still false here, so this only picks the default device and leaves
        // AudioManager untouched.
        setSpeakerOff();
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(
                AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(
                AudioAttributes.CONTENT_TYPE_SPEECH).build();
        // With a null listener no focus request is built, and setPlaying and setStopped skip focus
        // and the media session entirely.
        if (mAudioFocusListener != null) {
            mAudioFocusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setOnAudioFocusChangeListener(
                    mAudioFocusListener).build();
        }
    }

    public synchronized void save() {
        mSavedSpeakerState = mAudioManager.isSpeakerphoneOn();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, " save - isSpeakerphoneOn = " + mSavedSpeakerState);
        }
    }

    public synchronized void restore() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "restore setSpeakerphoneOn = " + mSavedSpeakerState
                    + "Call Active = " + mIsCallActive);
        }
        // During an active call the saved speaker state is not reapplied.
        if (!mIsCallActive) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "setSpeakerphoneOn: " + mSavedSpeakerState);
            }
            mAudioManager.setSpeakerphoneOn(mSavedSpeakerState);
        }
    }

    public boolean canBeHeardImmediately() {
        boolean result = (mCurrentlyRoutingto != DEFAULT);
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "canBeHeardImmediately=" + result);
        }
        return result;
    }

    public void setCallActive(boolean on) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "setCallActive:  " + on);
        }
        mIsCallActive = on;
    }

    public void setSpeakerOff() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "setSpeakerOff()");
        }

        // The default is chosen first; then, while playing, the speaker is turned off and
        // routeTheAudio starts SCO if the choice is BT. WIREDHS and DEFAULT need no call.
        chooseDefaultDevice();
        if (mPlayingAudio) {
            mAudioManager.setSpeakerphoneOn(false);
            routeTheAudio();
        }
    }

    public void setBTScoOff() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "setBTScoOff...");
        }
        // Does nothing unless BT is current. chooseDefaultDevice can pick BT again if Bluetooth is
        // still reported on, and routeTheAudio is not called after SCO stops.
        if (mCurrentlyRoutingto == BT) {
            chooseDefaultDevice();
            if (mPlayingAudio && mScoStarted) {
                mAudioManager.stopBluetoothSco();
                mScoStarted = false;
            }
        }
    }

    public void setWiredHSOff() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "setWiredHSOff()..");
        }
        mIsHeadsetOn = false;
        if (mCurrentlyRoutingto == WIREDHS) {
            chooseDefaultDevice();
            if (mPlayingAudio) {
                routeTheAudio();
            }
        }
    }

    public void routeTo(int stream) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "routeTo().." + stream);
        }
        // Asking for the current route does nothing. Example: playing over SCO when
        // routeTo(SPEAKER) is called, so the receiver is registered, SCO stops and SPEAKER is
        // stored, with the speaker turned on only when DISCONNECTED arrives. Otherwise, while
        // playing, the old route stops before the new one starts; while idle the target is just
        // stored.
        if (mCurrentlyRoutingto != stream) {
            if (stream == AudioRouter.WIREDHS) {
                mIsHeadsetOn = true;
            }
            if (mPlayingAudio && mScoStarted && stream == SPEAKER) {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG,
                            "requested speaker when SCO on, will be routed to speaker once SCO_DISCONNECTED received");
                }
                registerForSCODisconnected();
                mScoStarted = false;
                mAudioManager.stopBluetoothSco();
                // we will get SCO DISCONNECTED intent here,
                // so wait for it before switching to speaker
                mCurrentlyRoutingto = stream;
            } else {
                if (mPlayingAudio) {
                    stopRoutingAudio();
                    mCurrentlyRoutingto = stream;
                    routeTheAudio();
                } else {
                    mCurrentlyRoutingto = stream;
                }
            }
        }
    }

    /**
     * The priority is headset first, then Bluetooth, then DEFAULT; SPEAKER is never chosen here.
     */
    private void chooseDefaultDevice() {
        if (mIsHeadsetOn) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "will be routed to WIREDHS");
            }
            mCurrentlyRoutingto = WIREDHS;
        } else if (BluetoothReceiver.isBluetoothOn()) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "will be routed to BT");
            }
            mCurrentlyRoutingto = BT;
        } else {
            mCurrentlyRoutingto = DEFAULT;
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "will be routed to DEFAULT");
            }
        }
    }

    private void registerForSCODisconnected() {
        IntentFilter f = new IntentFilter();
        // This is the action the receiver compares against
        // AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.
        f.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        if (!mRegisteredForScoState) {
            mContext.registerReceiver(mScoStateReceiver, f);
            mRegisteredForScoState = true;
        }
    }

    /**
     * Routing happens before the focus request, and each call makes a new MediaSession.
     */
    public void setPlaying() {
        mPlayingAudio = true;
        routeTheAudio();
        if (null != mAudioFocusListener) {
            mAudioManager.requestAudioFocus(mAudioFocusRequest);
            mMediaSession = new MediaSession(mContext, "VVM");
            mMediaSession.setCallback(new MediaButtonCallback());
            mMediaSession.setActive(true);
        }
    }

    public void setStopped() {
        mPlayingAudio = false;
        // Runs before focus is abandoned, so SCO or the speaker is turned off while focus is still
        // held.
        stopRoutingAudio();
        if (null != mAudioFocusListener) {
            mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            if (mMediaSession != null) {
                mMediaSession.setCallback(null);
                mMediaSession.setActive(false);
                mMediaSession.release();
            }
        }
    }

    private void routeTheAudio() {
        // Only BT with SCO support and SPEAKER outside a call change AudioManager; WIREDHS and
        // DEFAULT are left to the system's own routing.
        if ((mCurrentlyRoutingto == BT) && (BluetoothReceiver.isScoSupported())) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "starting SCO");
            }
            mScoStarted = true;
            // targetSdkVersion is lowered on the ApplicationInfo object only around
            // startBluetoothSco, then restored at once.
            ApplicationInfo appInfo = mContext.getApplicationInfo();
            int intendedSDKVer = appInfo.targetSdkVersion;
            // start SCO with the target SDK temporarily set to 17, then restore it
            appInfo.targetSdkVersion = 17;
            mAudioManager.startBluetoothSco();
            appInfo.targetSdkVersion = intendedSDKVer;
        } else if (mCurrentlyRoutingto == SPEAKER && !VVMUtils.isCallActive()) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "speaker On");
            }
            mAudioManager.setSpeakerphoneOn(true);
        }
    }

    private void stopRoutingAudio() {
        // This checks mScoStarted rather than the route, so SCO is stopped even after the target
        // moved off BT; the speaker is turned off only for SPEAKER outside a call.
        if (mScoStarted) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "stopping SCO");
            }
            mScoStarted = false;
            mAudioManager.stopBluetoothSco();

        } else if (mCurrentlyRoutingto == SPEAKER && !VVMUtils.isCallActive()) {
            mAudioManager.setSpeakerphoneOn(false);

        }
    }

    public int routingOption() {
        return mCurrentlyRoutingto;
    }

    public void setNotificationMute(boolean on) {
        try {
            if (on) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        AudioManager.ADJUST_MUTE,
                        0);
            } else {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        AudioManager.ADJUST_UNMUTE,
                        0);
            }
        } catch (SecurityException e) {
            // ignored
        }
    }

    public boolean isScoStarted() {
        return mScoStarted;
    }

    public boolean isPlaying() {
        return mPlayingAudio;
    }
}
