/*
 * Records a voice clip from the microphone into a caller-given file and plays it back, or plays an
 * existing clip, through record and play toggles, a seek bar and elapsed and total time labels.
 * Clicks go through one listener into start and stop methods that move mRecordingState between
 * launched, recording, playing and paused, and each change is reported to an optional
 * RecordingStateListener. The recorder is prepared and started through mMediaHandler messages. A
 * Timer task every 100 ms posts mUiUpdater to the UI thread, which advances progress and ends
 * recording at the limit or playback at the clip's end. Routing on AudioRouter is saved before
 * each recording or playback and restored after it, and headset, Bluetooth, call-state and
 * audio-focus events reroute or pause. The fragment is retained, so media objects, timer and
 * receivers outlive rotations while views are rebuilt.
 */
package com.motorola.visualvoicemail.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.receivers.BluetoothReceiver;
import com.motorola.visualvoicemail.utils.AudioRouter;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmTimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides a user interface to record and play audio.
 * It is meant to be an UI fragment dependency on which other UI fragments/Activities
 * can embed. It is a retained fragment which retains its state across configuration changes.
 * It also handles audio routing during recording and playing.
 * When needed it requests permissions from user for RECORD_AUDIO
 */
public class RecordingFragment extends Fragment {
    private static final String TAG = "RecordingFragment";
    /**
     * Argument keys: FILE_PATH is the file a recording is written to, PLAY_FILE_PATH an optional
     * existing clip to load, SPEAKER_BUTTON_ID the view id of a toggle in the host activity's
     * layout, and MAX_AUDIO_DUR the recording limit in milliseconds.
     */
    public static final String FILE_PATH = "FILE_PATH";
    public static final String PLAY_FILE_PATH = "PLAY_FILE_PATH";
    public static final String SPEAKER_BUTTON_ID = "SPEAKER_BUTTON_ID";
    public static final String MAX_AUDIO_DUR = "MAX_AUDIO_DUR";
    /**
     * Saved-state key written only while the denied-permission dialog is showing, so
     * onActivityCreated can show it again after the activity is recreated.
     */
    private static final String SHOWING_PERMISSION_DIALOG = "SHOWING_PERMISSION_DIALOG";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int GREETING_PERMISSIONS_RECORD_AUDIO = 0;

    /**
     * Dialog from showPermDialog; there is at most one at a time, and onStop dismisses it and sets
     * this back to null.
     */
    private Dialog mDeniedPermissionDialog = null;
    // UI
    private ToggleButton mButtonRecord;
    private ToggleButton mButtonPlay;
    private ToggleButton mButtonSpeaker;
    private TextView mTextProgress;
    private SeekBar mSeekbar;
    private TextView mTextTotalDur;
    private Handler mUIHandler;
    private RecordingStateListener mRecordingStateListener = null;
    /**
     * Playback or recording position in milliseconds, shared by the player, the seek bar and the
     * elapsed label; set to 0 whenever a recording starts or stops.
     */
    private int mCurrentProgress = 0;
    /**
     * String resource for the record toggle's off text, kept in a field because the view is
     * rebuilt on rotation and onCreateView applies it again; it changes to reRecord once a clip
     * exists.
     */
    private int mResRecordButtonText;

    // Audio/Recording
    private AudioRouter mAudioRouter;
    private TelephonyManager mTelephonyManager;
    private MediaPlayer mPlayer;
    private MediaRecorder mRecorder;
    /**
     * One non-daemon Timer for the fragment's whole life, created in onCreate and cancelled in
     * onDestroy; each recording or playback schedules a fresh SeekbarUpdateTask on it.
     */
    private Timer mSeekbarTimer;
    private SeekbarUpdateTask mSeekbarUpdateTask;
    /**
     * Set to true only when a stopped recording lasts longer than one second; until then
     * getRecordedFile returns null.
     */
    private boolean mIsRecorded;
    /**
     * Set by cleanUp when the fragment stops during a recording, and cleared again by the next
     * onResume.
     */
    private boolean mRecordingInterrupted;
    private File mAudioFile;
    private File mFileToPlay;
    /**
     * Clip length rounded up to whole seconds, used only for the total-duration label;
     * mActualDuration holds the exact milliseconds and serves as the seek bar maximum and the
     * end-of-playback bound.
     */
    private int mRoundedUpDuration = 0;
    private int mActualDuration = 0;
    /**
     * Recording limit in milliseconds, used as the seek bar maximum while recording and as the
     * MediaRecorder limit.
     */
    private int mMaxDuration;

    /**
     * Because the instance is retained, this state survives rotation, and restoreState and the
     * click guards rely on it.
     */
    private int mRecordingState = STATUS_LAUNCHED;
    static final int STATUS_LAUNCHED = 0;
    static final int STATUS_RECORDING = 1;
    static final int STATUS_PLAYING = 2;
    static final int STATUS_PLAYER_PAUSED = 3;

    /**
     * Message codes for mMediaHandler; PREPARE_RECORDER, once handled, sends START_RECORDING so
     * preparing and starting run in separate message turns.
     */
    private static final int PREPARE_RECORDER = 0;
    private static final int START_RECORDING = 1;
    private static final int STOP_RECORDING = 3;
    private static final int PREPARE_PLAYER_RECORDED = 5;

    /**
     * Services, receivers and toasts use the application context so none of them keeps hold of an
     * activity that rotation replaces.
     */
    private Context mAppContext;

    /**
     * Retained fragment should have a public no-arg constructor.
     */
    public RecordingFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onCreate()");
        }

        super.onCreate(savedInstanceState);
        Context context = getContext();
        // Receivers registered on this context below must be unregistered on the same context,
        // which onDestroy does.
        mAppContext = context.getApplicationContext();  // get application context
        // With the instance retained, onCreate and onDestroy run once across rotations, while
        // onCreateView and onActivityCreated run again for each new activity.
        setRetainInstance(true);
        mResRecordButtonText = R.string.record;
        mTelephonyManager = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Volume keys adjust the voice-call stream, the same stream preparePlayer assigns to the
        // player.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        AudioFocusHelper audioFocusHelper = new AudioFocusHelper();
        // The focus listener lets AudioRouter's focus changes pause playback.
        mAudioRouter = new AudioRouter(mAppContext, audioFocusHelper);

        //Do all UI tasks only on UI thread
        mUIHandler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The filter holds only the wired-headset plug action, so HeadsetReceiver is reached here
        // only by that action.
        mAppContext.registerReceiver(mHeadsetReceiver, filter);

        IntentFilter btfilter = new IntentFilter("com.motorola.visualvoicemail.BLUETOOTH_STATE");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mAppContext);
        // Bluetooth state changes arrive as a local broadcast inside the app and are handled by
        // mBTStateReceiver.
        lbm.registerReceiver(mBTStateReceiver, btfilter);

        mSeekbarTimer = new Timer(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onCreateVeiw()");
        }
        // A new view is inflated on each rotation, so every view field is bound again here while
        // media state in the other fields carries over.
        View v = inflater.inflate(R.layout.recording_frag_layout, null);

        mButtonRecord = (ToggleButton)v.findViewById(R.id.tbutton_record);
        // The new toggle starts with its layout text, so the stored record or re-record label is
        // applied again.
        mButtonRecord.setTextOff(mAppContext.getString(mResRecordButtonText));
        mButtonPlay = (ToggleButton)v.findViewById(R.id.tbutton_play_pause);
        mSeekbar = (SeekBar)v.findViewById(R.id.seekbar_progress);
        mTextTotalDur = (TextView)v.findViewById(R.id.text_total_dur);
        mTextProgress = (TextView)v.findViewById(R.id.text_elapsedtime);
        mButtonRecord.setOnClickListener(mOnToggleListener);
        mButtonPlay.setOnClickListener(mOnToggleListener);

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags while playback is enabled move the player; updateProgress calls
                // setProgress, which reports fromUser as false, so timer updates don't feed back
                // into seekTo.
                if (mButtonPlay.isEnabled() && fromUser) {
                    // this is when actually seekbar has been seeked to a new position
                    mCurrentProgress = progress;
                    // If mPlayer is null or refuses the seek, the exception is dropped and the
                    // elapsed label keeps its old value.
                    try {
                        mPlayer.seekTo(progress);
                        updateProgress(mCurrentProgress);
                    } catch (Exception e) {}
                }
            }

        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onActivityCreated()");
        }

        // The speaker toggle belongs to the host activity's layout and is looked up by the id
        // argument, so the host must include a ToggleButton with that id.
        mButtonSpeaker = (ToggleButton)getActivity().findViewById(getArguments().getInt(SPEAKER_BUTTON_ID));
        // FILE_PATH is required; new File(null) throws a NullPointerException.
        mAudioFile = new File(getArguments().getString(FILE_PATH));
        String fileToPlay = getArguments().getString(PLAY_FILE_PATH);

        // An existing clip is loaded only while nothing has been recorded or played; preparePlayer
        // in the launched state reads mFileToPlay rather than mAudioFile.
        if ((mRecordingState == STATUS_LAUNCHED)
                && (fileToPlay != null)
                && (fileToPlay.trim().length() > 0)) {
            mFileToPlay = new File(fileToPlay);
            preparePlayer();
            if (mPlayer != null) {
                // If loading failed, mPlayer is null and the state stays launched, so the screen
                // shows no playable clip.
                mRecordingState = STATUS_PLAYER_PAUSED;
            }
            mButtonRecord.setTextOff(mAppContext.getString(R.string.reRecord));
            mResRecordButtonText = R.string.reRecord;
        }

        mMaxDuration = getArguments().getInt(MAX_AUDIO_DUR);

        mButtonSpeaker.setOnClickListener(mOnToggleListener);

        // onStop dismissed the dialog before recreation, so it is shown again when the saved flag
        // says it was visible.
        if (savedInstanceState != null) {
            boolean showingPermDialog = savedInstanceState.getBoolean(SHOWING_PERMISSION_DIALOG);
            if (showingPermDialog) {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "onCreate:savedState: showing permission dialog");
                }
                if (mDeniedPermissionDialog == null) {
                    showPermDialog();
                }
            }
        }
    }

    /**
     * Sets an existing clip to play: it always switches the record label to re-record, loads the
     * player only in the launched state, then refreshes the speaker and seek bar for the call
     * state and notifies the listener. The views must already be bound.
     */
    public void setFiletoPlay(String filetoPlay) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG,  "setFiletoPlay()...");
        }

        if ((filetoPlay != null) && (filetoPlay.trim().length() > 0)) {
            mFileToPlay = new File(filetoPlay);
            mButtonRecord.setTextOff(mAppContext.getString(R.string.reRecord));
            mResRecordButtonText = R.string.reRecord;
            if (mRecordingState == STATUS_LAUNCHED) {
                preparePlayer();
                if (mPlayer != null) {
                    mRecordingState = STATUS_PLAYER_PAUSED;
                    updateViewsAfterRecording();
                }
            }
        }

        checkCallStatus();

        if (mRecordingStateListener != null) {
            mRecordingStateListener.onRecordingStateChanged(mRecordingState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onStart()");
        }

        // Call state is followed only between onStart and onStop, where listening is turned off
        // again.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onResume()");
        }

        // In the launched state the views are reset; a clip that was set earlier is then loaded
        // again through setFiletoPlay, which already runs checkCallStatus and notifies the
        // listener, hence the early return.
        if (mRecordingState == STATUS_LAUNCHED) {
            setDefaultStateForViews();

            //To restore play view state correctly after rotation
            if (mFileToPlay != null) {
                String playFilePath = mFileToPlay.getPath();
                if (playFilePath != null) {
                    setFiletoPlay(playFilePath);
                    mRecordingInterrupted = false;
                    return;
                }
            }
        } else {
            // Rebuilds the new views from the retained state, for example showing playing controls
            // after a rotation mid-playback.
            restoreState();
        }

        checkCallStatus();

        if (mRecordingStateListener != null) {
            mRecordingStateListener.onRecordingStateChanged(mRecordingState);
        }
        mRecordingInterrupted = false;
    }

    /**
     * Keep-screen-on is acquired again for the recording and playing states because onStop always
     * clears it, including during a rotation.
     */
    private void restoreState() {
        switch(mRecordingState) {
            case STATUS_RECORDING:
                acquireWakeLock();
                updateViewsforRecording();
                break;
            case STATUS_PLAYING:
                acquireWakeLock();
                updateViewsforPlaying();
                break;
            case STATUS_PLAYER_PAUSED:
                updateViewsAfterRecording();
            default:
                break;
        }
    }

    /**
     * While any call is active the router is told so and the speaker toggle is disabled and
     * dimmed; once idle, the speaker and seek bar are enabled again only if there is a clip to
     * play or one is playing.
     */
    private void checkCallStatus() {
        // to have the call state after orientation change
        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            mAudioRouter.setCallActive(true);
            mButtonSpeaker.setEnabled(false);
            mButtonSpeaker.setAlpha(0.5f);
        } else {
            mAudioRouter.setCallActive(false);
            if ((mRecordingState == STATUS_PLAYING) || (mRecordingState == STATUS_PLAYER_PAUSED)){
                mButtonSpeaker.setEnabled(true);
                mButtonSpeaker.setAlpha(1.0f);
                mSeekbar.setEnabled(true);
            }
        }

    }

    /**
     * The permission request is started from the record toggle; a grant begins recording right
     * away, while a refusal, or an empty result when the request is cancelled, shows the
     * explanatory dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GREETING_PERMISSIONS_RECORD_AUDIO: {
                // remember that the permission has been requested once
                VvmSettings.setRecordPermissionRequested(mAppContext, true);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    showPermDialog();
                }
                return;
            }
        }
    }

    /**
     * Dismisses any existing dialog first, so at most one is ever showing.
     */
    private void showPermDialog() {
        if (mDeniedPermissionDialog != null) {
            mDeniedPermissionDialog.dismiss();
            mDeniedPermissionDialog = null;
        }
        mDeniedPermissionDialog = VVMUtils.showPermissionDeniedDialog(getActivity(),
                getString(R.string.microphone_perm_needed_for_record));
    }

    /**
     * Handles the record, play and speaker toggles; at onClick time isChecked already holds the
     * state the click produced.
     */
    private View.OnClickListener mOnToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View buttonView) {
            boolean isChecked = ((ToggleButton)buttonView).isChecked();
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "onCheckedChanged().. " + isChecked);
            }

            // The speaker toggle is identified by comparing against the id argument, since it is
            // not part of this fragment's layout.
            int spkButtonId = getArguments().getInt(RecordingFragment.SPEAKER_BUTTON_ID);
            if (buttonView.getId() == spkButtonId) {
                // user has toggled speaker button
                if (isChecked) {
                    // user is forcing speaker on (route 3 = speaker)
                    mAudioRouter.routeTo(3);
                } else {
                    // speaker has to be off.Return to default
                    // do not restore prev setting
                    mAudioRouter.setSpeakerOff();
                }
            } else {
                //state against which the toggle button is compared should be the state
                //resulting from its click.
                switch(buttonView.getId()) {
                case R.id.tbutton_play_pause:
                    // The click is acted on only when the new checked state disagrees with the
                    // current state; for example a click that leaves the toggle checked while
                    // already playing is a stale event and is ignored.
                    if ((isChecked && (mRecordingState == STATUS_PLAYING))
                            || (!isChecked && (mRecordingState != STATUS_PLAYING))) {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "PlayButton Toggled with wrong state");
                        }
                        break;
                    }

                    // The running progress task is cancelled first; startPlaying schedules a fresh
                    // one and pausePlaying needs none.
                    if (mSeekbarUpdateTask != null) {
                        mSeekbarUpdateTask.cancel();
                    }
                    if (isChecked) {
                        //Toggled - play
                        startPlaying();
                    } else {
                        pausePlaying();
                    }
                    checkCallStatus();
                    break;

                case R.id.tbutton_record:
                    if ((isChecked && (mRecordingState == STATUS_RECORDING))
                            || (!isChecked && (mRecordingState != STATUS_RECORDING))) {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "Recording Button Toggled with wrong state");
                        }
                        break;
                    }

                    // Recording is refused during a call, and the toggle is unchecked again so it
                    // matches the unchanged state.
                    if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        // 1: recording is not possible during a call
                        VVMUtils.showInCallToast(1,
                                mAppContext);
                        ((ToggleButton)buttonView).setChecked(false);
                        break;
                    }

                    if (mSeekbarUpdateTask != null) {
                        mSeekbarUpdateTask.cancel();
                    }
                    if (isChecked) {
                        //Toggled - start recording
                        if (mRecordingState == STATUS_PLAYING) {
                            pausePlaying();
                        }
                        // Without the permission, a prior request combined with no rationale means
                        // the system will not prompt again, so the toggle is reverted and the
                        // dialog shown; otherwise the system prompt is shown and recording waits
                        // for onRequestPermissionsResult.
                        if (mAppContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (VvmSettings.isRecordPermissionRequested(mAppContext)
                                    && getActivity() != null
                                    && !getActivity().shouldShowRequestPermissionRationale(
                                            Manifest.permission.RECORD_AUDIO)) {
                                ((ToggleButton)buttonView).setChecked(false);
                                showPermDialog();
                            } else {
                                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                        GREETING_PERMISSIONS_RECORD_AUDIO);
                            }
                        } else {
                            startRecording();
                        }
                    } else {
                        //Toggled - stop recording and update views for play
                        stopRecording();
                    }
                    break;

                default:
                    break;
                }
            }
        }
    };

    /**
     * Only playback reacts to focus changes: any loss pauses it, recording is not affected, and
     * playback does not resume on its own when focus comes back.
     */
    private class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if ((focusChange == AudioManager.AUDIOFOCUS_LOSS) ||
                    (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
                if (mRecordingState == STATUS_PLAYING) {
                    pausePlaying();
                }
            }
        }
    }

    /**
     * The handler is built on the thread that creates the fragment, so recorder setup and start
     * run there as queued messages.
     */
    Handler mMediaHandler = new Handler () {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case PREPARE_RECORDER:
                prepareRecorder();
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "prepareRecorder() returned");
                }
                // If prepareRecorder failed it set mRecorder to null, so start() below throws and
                // the catch puts the fragment back in the launched state.
                mMediaHandler.sendEmptyMessage(START_RECORDING);
                break;

            case START_RECORDING:
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "mediahandler::START_RECORDING received");
                }
                try {
                    mRecorder.start();
                    mSeekbarUpdateTask= new SeekbarUpdateTask();
                    // The first tick comes after 100 ms and then one every 100 ms, matching the
                    // 100 ms step that mUiUpdater adds each time.
                    mSeekbarTimer.scheduleAtFixedRate(mSeekbarUpdateTask, 100, 100);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mAppContext, R.string.error_recording,
                            Toast.LENGTH_SHORT).show();
                    mRecordingState = STATUS_LAUNCHED;
                    setDefaultStateForViews();
                    if (mRecordingStateListener != null) {
                        mRecordingStateListener.onRecordingStateChanged(mRecordingState);
                    }
                }
                break;

            case STOP_RECORDING:
                stopRecording();
                break;

            case PREPARE_PLAYER_RECORDED:
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "mediahandler::PREPARE_PLAYER_RECORDED received");
                }
                preparePlayer();
                break;

            default :break;
            }
        }
    };

    /**
     * Reuses one MediaRecorder, which reset() returns to its initial state; source, output format,
     * encoder, output file and prepare must be set in this order. The output is AMR narrowband.
     */
    private void prepareRecorder() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "prepareRecorder() called");
        }
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        }
        mRecorder.reset();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        String recordedFile = mAudioFile.getAbsolutePath();
        File oldAudioEntryFile;
        oldAudioEntryFile = new File(mAudioFile.getAbsolutePath());
        // Any earlier recording at the same path is deleted as soon as a new one is prepared, so
        // the old clip is gone even if the new one turns out too short.
        oldAudioEntryFile.delete();
        mRecorder.setOutputFile(recordedFile);
        // The recorder stops writing on its own at this limit, and mUiUpdater stops the recording
        // in the UI at the same point.
        mRecorder.setMaxDuration(mMaxDuration);

        try {
            mRecorder.prepare();
        } catch (Exception e) {
            Log.e(TAG, "Error while preparing Recorder, exiting");
            Toast.makeText(mAppContext, R.string.error_recording, Toast.LENGTH_SHORT).show();
            // A failed prepare resets the views and state to launched and drops the recorder, so
            // the next attempt builds a new one.
            mRecordingState = STATUS_LAUNCHED;
            setDefaultStateForViews();
            if (mRecordingStateListener != null) {
                mRecordingStateListener.onRecordingStateChanged(mRecordingState);
            }
            e.printStackTrace();
            mRecorder = null;
        }
    }

    /**
     * Returns one of the STATUS_ constants.
     */
    public int getRecordingState() {
        return mRecordingState;
    }

    public boolean isAudioRecorded() {
        return mIsRecorded;
    }

    public boolean isRecordingInterrupted() {
        return mRecordingInterrupted;
    }

    /**
     * Returns null until a recording longer than one second has been kept.
     */
    public File getRecordedFile() {
        return mIsRecorded ? mAudioFile : null;
    }

    /**
     * The state is set to recording before the views update, so the click guards and the listener
     * see it at once. Routing is saved and notifications are muted, and stopRecording or cleanUp
     * undo both. The recorder itself starts later through the queued PREPARE_RECORDER message.
     */
    private void startRecording() {
        stopPlaying();
        mCurrentProgress = 0;
        mRecordingState = STATUS_RECORDING;
        updateViewsforRecording();
        if (mRecordingStateListener != null) {
            mRecordingStateListener.onRecordingStateChanged(mRecordingState);
        }
        acquireWakeLock();
        mAudioRouter.save();
        mAudioRouter.setPlaying();
        mAudioRouter.setNotificationMute(true);
        mMediaHandler.sendEmptyMessage(PREPARE_RECORDER);
        mButtonRecord.setTextOff(mAppContext.getString(R.string.reRecord));
        mResRecordButtonText = R.string.reRecord;
    }

    /**
     * stop() can throw, for example when hardly any audio was captured; that is ignored and the
     * outcome depends on the duration that preparePlayer reads back.
     */
    private void stopRecording() {
        //stop recording and update views for play
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (Exception e){}
        }

        mCurrentProgress = 0;
        // The state is still recording here, so preparePlayer loads the newly written file and
        // sets mActualDuration.
        preparePlayer();
        // Only clips longer than one second are kept: a 4300 ms clip moves to the paused state
        // with playable views, while an 800 ms clip, or one the player failed to load with
        // duration 0, returns to the launched state.
        if (mActualDuration > 1000) {
            mRecordingState = STATUS_PLAYER_PAUSED;
            updateViewsAfterRecording();
            mIsRecorded =  true;
            if (mRecordingStateListener != null) {
                mRecordingStateListener.onRecordingStateChanged(mRecordingState);
            }
        } else {
            mRecordingState = STATUS_LAUNCHED;
            setDefaultStateForViews();
            if (mRecordingStateListener != null) {
                mRecordingStateListener.onRecordingStateChanged(mRecordingState);
            }
        }
        // Undoes startRecording's routing in reverse order: unmute notifications, mark stopped,
        // then restore the saved routing.
        mAudioRouter.setNotificationMute(false);
        mAudioRouter.setStopped();
        mAudioRouter.restore();
        releaseWakeLock();
    }

    /**
     * From the paused state preparePlayer does nothing, so playback continues from the kept
     * position; from the launched state it loads the clip first.
     */
    private void startPlaying() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "startPlaying() called");
        }

        acquireWakeLock();
        preparePlayer();

        mAudioRouter.save();
        mAudioRouter.setPlaying();

        // The speaker toggle is synced with the route the router actually chose, unless a call has
        // disabled the toggle.
        if(mButtonSpeaker.isEnabled()) {
            // route 3 = speaker
            setSpeakerButtonOn(mAudioRouter.routingOption() == 3);
        }

        playNow();
    }

    /**
     * The state and views switch to playing even when mPlayer is null, but the player and the
     * progress timer start only when a player exists.
     */
    private void playNow() {
        mRecordingState = STATUS_PLAYING;
        updateViewsforPlaying();
        if (mRecordingStateListener != null) {
            mRecordingStateListener.onRecordingStateChanged(mRecordingState);
        }
        if (mPlayer != null) {
            mPlayer.start();
            //only start the timer if the player has started
            mSeekbarUpdateTask= new SeekbarUpdateTask();
            mSeekbarTimer.scheduleAtFixedRate(mSeekbarUpdateTask, 100, 100);
        }
    }

    /**
     * The player keeps its position, so the next startPlaying resumes from here; setChecked on the
     * play toggle does not fire onClick.
     */
    private void pausePlaying() {
        if ((mPlayer != null) && (mPlayer.isPlaying())) {
            try {
                mPlayer.pause();
            } catch (Exception e){}
        }

        mAudioRouter.setStopped();
        mAudioRouter.restore();
        mRecordingState = STATUS_PLAYER_PAUSED;
        if (mRecordingStateListener != null) {
            mRecordingStateListener.onRecordingStateChanged(mRecordingState);
        }
        mButtonPlay.setChecked(false);
        releaseWakeLock();
    }

    /**
     * reset() returns the player to idle, so the next preparePlayer has to load a file again;
     * mRecordingState is left for the caller to set.
     */
    private void stopPlaying() {
        if (mPlayer != null) {
            try {
                mPlayer.reset();
            } catch (Exception e){}
        }
        mAudioRouter.setStopped();
        mAudioRouter.restore();
        mButtonPlay.setChecked(false);
        releaseWakeLock();
    }

    private void preparePlayer() {
        // Skipped in the paused state, since the player already holds the clip at its current
        // position.
        if (mRecordingState != STATUS_PLAYER_PAUSED) {

            if (mPlayer == null) {
                mPlayer  = new MediaPlayer();
            }

            File myFile = mAudioFile;
            // The existing clip is chosen only in the launched state; from stopRecording the state
            // is still recording, so the new recording is loaded.
            if ((mRecordingState == STATUS_LAUNCHED) && (mFileToPlay != null)) {
                myFile = mFileToPlay;
            }

            try {
                if (mPlayer != null) {
                    mPlayer.reset();
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "preparing Player to play recorded audio message");
                    }
                    mPlayer.setDataSource(myFile.getAbsolutePath());
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                            .build();
                    mPlayer.setAudioAttributes(audioAttributes);
                    mPlayer.prepare();

                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "prepare() Retunred");
                    }
                    mActualDuration = mPlayer.getDuration();
                    // Rounds up to whole seconds, for example 4300 ms gives 4.3, then 5, then 5000
                    // ms, while exactly 4000 ms stays 4000 ms.
                    float secs = mActualDuration/1000f;
                    BigDecimal bd = new BigDecimal(secs).setScale(0, RoundingMode.UP);
                    mRoundedUpDuration = (bd.intValue()) * 1000;
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Audio duration: " + mRoundedUpDuration);
                    }
                    // Restores the kept position, for example after a rotation or a seek, and is 0
                    // after a fresh recording.
                    mPlayer.seekTo(mCurrentProgress);
                }
            } catch (Exception e) {
                Log.e(TAG, "MediaPlayer prepare failed, exiting");
                e.printStackTrace();
                // On failure the player is released and dropped, and a duration of 0 makes
                // stopRecording treat the clip as too short.
                mPlayer.release();
                mPlayer = null;
                mActualDuration = 0;
            }
        }
    }

    /**
     * Used when playback reaches the end: it rewinds the player and zeroes the progress so the
     * next play starts from the beginning.
     */
    private void pausePlayingAndSeektoBeginning() {
        if (mPlayer != null) {
            try {
                mPlayer.pause();
                mPlayer.seekTo(0);
            } catch (Exception e){}
        }

        mAudioRouter.setStopped();
        mAudioRouter.restore();
        mRecordingState = STATUS_PLAYER_PAUSED;
        if (mRecordingStateListener != null) {
            mRecordingStateListener.onRecordingStateChanged(mRecordingState);
        }
        mCurrentProgress = 0;

        mButtonPlay.setChecked(false);
        updateProgress(mCurrentProgress);
        releaseWakeLock();
    }

    private void setSpeakerButtonOn(boolean isOn) {
        if (mButtonSpeaker != null) {
            mButtonSpeaker.setChecked(isOn);
        }
    }

    /**
     * run() executes on the Timer's background thread, so it only posts mUiUpdater to the UI
     * handler.
     */
    private class SeekbarUpdateTask extends TimerTask {
        @Override
        public void run() {
            // runs on the timer thread; post the UI update to the UI thread
            runOnUiThread(mUiUpdater);
        }
    }

    private void runOnUiThread(Runnable r) {
        mUIHandler.post(r);
    }

    /**
     * Progress is taken from the seek bar plus a fixed 100 ms step, not read back from the player
     * or recorder, and whichever toggle is checked decides the mode. With a 30000 ms limit, a tick
     * at 29900 reaches the limit and stops the recording; with a 4300 ms clip, ticks climb to 4200
     * and the next one ends playback and rewinds.
     */
    private Runnable mUiUpdater = new Runnable() {
        @Override
        public void run() {
            int currentProgress = mSeekbar.getProgress();
            if (mButtonRecord.isChecked()) {
                if ((currentProgress + 100) >= mMaxDuration) {
                    if (mSeekbarUpdateTask != null) {
                        mSeekbarUpdateTask.cancel();
                    }
                    updateProgress(mMaxDuration);
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG,  "max reached, calling stopRecording()");
                    }
                    stopRecording();
                } else {
                    //user is recording -increment progress
                    mCurrentProgress = currentProgress + 100;
                    updateProgress(mCurrentProgress);
                }

            } else if (mButtonPlay.isChecked()) {
                //for update progress of player
                //check if max reached if so update UI with max and return
                if ((currentProgress + 100) >= mActualDuration) {
                    if (mSeekbarUpdateTask != null) {
                        mSeekbarUpdateTask.cancel();
                    }
                    updateProgress(mActualDuration);
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG,  "max reached, seeking to begining..");
                    }
                    pausePlayingAndSeektoBeginning();
                } else {
                    //user is playing - increment progress
                    mCurrentProgress = currentProgress + 100;
                    updateProgress(mCurrentProgress);
                }
            }
        }
    };

    /**
     * The no-clip layout: the seek bar spans the recording limit, playback and the speaker are
     * disabled and dimmed, and every toggle is unchecked.
     */
    private void setDefaultStateForViews() {
        mSeekbar.setMax(mMaxDuration);
        mSeekbar.setEnabled(false);
        updateProgress(0);
        mTextTotalDur.setText(VvmTimeUtils.millisToMinSecStr_player(mMaxDuration));
        mButtonPlay.setEnabled(false);
        mButtonPlay.setChecked(false);
        mButtonRecord.setChecked(false);
        mButtonSpeaker.setEnabled(false);
        mButtonSpeaker.setAlpha(0.5f);
        mButtonSpeaker.setChecked(false);
    }

    private void updateViewsforRecording() {
        mSeekbar.setMax(mMaxDuration);
        mTextTotalDur.setText(VvmTimeUtils.millisToMinSecStr_player(mMaxDuration));
        updateProgress(mCurrentProgress);
        mSeekbar.setEnabled(false);
        mButtonPlay.setEnabled(false);
        mButtonSpeaker.setEnabled(false);
        mButtonSpeaker.setAlpha(0.5f);
    }

    /**
     * The label shows the rounded-up total while the seek bar uses exact milliseconds, so a 4300
     * ms clip reads 5000 ms in total yet ends at 4300.
     */
    private void updateViewsAfterRecording() {
        mButtonRecord.setChecked(false);
        mButtonPlay.setEnabled(true);
        mTextTotalDur.setText(VvmTimeUtils.millisToMinSecStr_player(mRoundedUpDuration));
        mSeekbar.setMax(mActualDuration);
        updateProgress(mCurrentProgress);
        mSeekbar.setEnabled(true);
        mButtonSpeaker.setEnabled(true);
        mButtonSpeaker.setAlpha(1f);
    }

    private void updateViewsforPlaying() {
        mSeekbar.setEnabled(true);
        mSeekbar.setMax(mActualDuration);
        mTextTotalDur.setText(VvmTimeUtils.millisToMinSecStr_player(mRoundedUpDuration));
        mButtonPlay.setEnabled(true);
        mButtonPlay.setChecked(true);
        updateProgress(mCurrentProgress);
        mButtonSpeaker.setEnabled(true);
        mButtonSpeaker.setAlpha(1f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onConfigurationChaged()");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the dialog's visibility is saved; everything else survives through the retained
        // instance.
        if (mDeniedPermissionDialog != null && mDeniedPermissionDialog.isShowing()) {
            outState.putBoolean(SHOWING_PERMISSION_DIALOG, true);
        }

        super.onSaveInstanceState(outState);
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onSavedInstanceState");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onStop() Called");
        }

        // Call-state events stop while the fragment is not visible; onStart starts them again.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Media stops only when the activity is really going away; across a rotation recording and
        // playback carry on in the retained fragment.
        if ((getActivity() == null) || (!getActivity().isChangingConfigurations())) {
            cleanUp();
        }

        // Keep-screen-on and the dialog are dropped on every stop, and restoreState and
        // onActivityCreated bring them back after a rotation.
        releaseWakeLock();
        if (mDeniedPermissionDialog != null) {
            mDeniedPermissionDialog.dismiss();
            mDeniedPermissionDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onDestroyView()");
        }
    }

    /**
     * Runs once because the instance is retained: the timer thread ends, the player is released
     * and both receivers are unregistered; the recorder was already released in cleanUp.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onDestroy()");
        }
        mSeekbarTimer.cancel();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mAppContext.unregisterReceiver(mHeadsetReceiver);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mAppContext);
        lbm.unregisterReceiver(mBTStateReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onDetach()");
        }
    }

    /**
     * Playback is paused in place. An unfinished recording is marked interrupted and the state
     * returns to launched, pending recorder messages are removed, and the recorder is released
     * without a stop call.
     */
    private void cleanUp() {
        if (mRecordingState == STATUS_PLAYING) {
            pausePlaying();
        }
        if (mRecordingState == STATUS_RECORDING) {
            mRecordingInterrupted = true;
            mRecordingState = STATUS_LAUNCHED;
            mCurrentProgress = 0;
        }

        mAudioRouter.setNotificationMute(false);
        mAudioRouter.setStopped();
        mAudioRouter.restore();

        if (mSeekbarUpdateTask != null) {
            mSeekbarUpdateTask.cancel();
        }
        mMediaHandler.removeCallbacksAndMessages(null);
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            try {
                mRecorder.release();
            } catch (Exception e) {
            }
            mRecorder = null;
        }
    }

    /**
     * setProgress here reports fromUser as false, so the seek listener does not call seekTo in
     * response.
     */
    private void updateProgress(int progress) {
        mSeekbar.setProgress(progress);
        mTextProgress.setText(VvmTimeUtils.millisToMinSecStr_player(progress));
    }

    /**
     * The receiver is kept in a final field so onDestroy unregisters the same instance that
     * onCreate registered.
     */
    private final HeadsetReceiver mHeadsetReceiver = new HeadsetReceiver();
    /**
     * This BroadcastReceiver is to listen for Wired Head Set connection and Disconnection
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        private boolean mIsWiredHeadsetPlugged = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_HEADSET_PLUG)
                        || action.equals("com.motorola.visualvoicemail.BLUETOOTH_STATE")){
                    try {
                        // Waits 300 ms on the thread delivering the broadcast before changing
                        // routes.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        // The plug broadcast's "state" extra is greater than 0 when a headset is
                        // connected; a missing extra counts as unplugged.
                        int state = intent.getIntExtra("state", 0);
                        mIsWiredHeadsetPlugged = (state > 0);
                        if (mIsWiredHeadsetPlugged) {
                            // route 1 = wired headset
                            mAudioRouter.routeTo(1);
                        } else {
                            mAudioRouter.setWiredHSOff();
                        }
                    }
                    // route 3 = speaker
                    setSpeakerButtonOn((mAudioRouter.routingOption() == 3));
                }
            }
        }
    }

    /**
     * Routes to Bluetooth SCO when BluetoothReceiver reports Bluetooth on, otherwise turns SCO
     * off, then syncs the speaker toggle with the resulting route.
     */
    private BroadcastReceiver mBTStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "In on recieve: " + action);
                }
                if (action != null) {
                    if (action.equals("com.motorola.visualvoicemail.BLUETOOTH_STATE")) {
                        if (BluetoothReceiver.isBluetoothOn()) {
                            if (VvmSettings.DEBUG) {
                                Log.d(TAG, "requesting route to BT");
                            }
                            // route 0 = bluetooth SCO
                            mAudioRouter.routeTo(0);
                        } else {
                            mAudioRouter.setBTScoOff();
                        }
                    }
                    // route 3 = speaker
                    setSpeakerButtonOn((mAudioRouter.routingOption() == 3));
                } //action != null
            }
        }
    };

    /**
     * Non-idle states pause playback and disable the speaker toggle, while an ongoing recording is
     * left running; idle re-enables the seek bar and speaker only when there is a clip.
     */
    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                mAudioRouter.setCallActive(false);
                // when the call ends, enable the views again if there is audio to play
                if ((mRecordingState == STATUS_PLAYING) || (mRecordingState ==STATUS_PLAYER_PAUSED)){
                    mSeekbar.setEnabled(true);
                    mButtonSpeaker.setEnabled(true);
                    mButtonSpeaker.setAlpha(1f);
                }

            } else {
                mAudioRouter.setCallActive(true);
                if ((mPlayer != null) && mPlayer.isPlaying()) {
                    //ensure player is paused if call comes
                    pausePlaying();
                }
                mButtonSpeaker.setEnabled(false);
            }
        }
    };

    /**
     * Not a system wake lock: it sets the keep-screen-on flag on the host window, and does nothing
     * while no activity is attached.
     */
    private void acquireWakeLock() {
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void releaseWakeLock() {
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * this interface can be implemented by hosting fragment,if it wants to know about state of recording
     * against which we are embedded as a fragment
     *
     */
    public interface RecordingStateListener {
        /**
         * Receives one of the STATUS_ constants on the UI thread, and may receive the same state
         * more than once in a row.
         */
        void onRecordingStateChanged(int state);
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setRecordingStateListener(RecordingStateListener listener) {
        mRecordingStateListener = listener;
    }

}
