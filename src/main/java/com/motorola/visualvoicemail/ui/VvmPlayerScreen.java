/*
 * Plays a single voicemail, fax or DSN item from the voicemail provider. In play-all mode it
 * instead walks through every unheard non-fax item, announcing each caller with text-to-speech
 * before playing its audio. A background looper thread runs the provider queries and writes and
 * hands fresh cursors to a main-thread handler, which rebuilds the views, finds the current row
 * again by _uid or row id, and closes the screen if that row is gone. Audio plays through
 * MediaPlayer on the voice-call stream, with AudioRouter choosing the output and a proximity wake
 * lock held only while sound goes to the earpiece. A Timer drives the seek bar and the short delay
 * before playback, while receivers, a call-state listener and a content observer keep routing,
 * controls and the list current. The lifecycle methods tear audio state down or keep playing
 * depending on whether the screen is still on when the activity stops.
 */
package com.motorola.visualvoicemail.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.Toolbar;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.notif.NewVmNotificationManager;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.receivers.BluetoothReceiver;
import com.motorola.visualvoicemail.utils.AudioRouter;
import com.motorola.visualvoicemail.utils.ConsolidatedPhotoCache;
import com.motorola.visualvoicemail.utils.ISaveCompleteListener;
import com.motorola.visualvoicemail.utils.MaterialColorMapUtils;
import com.motorola.visualvoicemail.utils.PhonebookSyncService;
import com.motorola.visualvoicemail.utils.PhotoHolder;
import com.motorola.visualvoicemail.utils.PhotosCacheListener;
import com.motorola.visualvoicemail.utils.ReplyForwardUtil;
import com.motorola.visualvoicemail.utils.SchedulingUtils;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.ViewUtil;
import com.motorola.visualvoicemail.utils.VvmCheckinSettings;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

/**
 * The activity lives on the main thread, but several of its methods are also entered from the
 * player looper thread, the Timer thread and TTS callbacks. That is why UI work is routed through
 * mDisplayHandler or runOnUiThread. It also serves as the photo-cache listener, the archive-save
 * callback and the TTS init listener.
 */
public class VvmPlayerScreen extends NotificationHandlerActivity implements PhotosCacheListener, ISaveCompleteListener,
        TextToSpeech.OnInitListener {

    /*
     * Note: This class may be accessed by non-ui thread. So updating UI must be
     * done from UI thread only.
     */

    private static String TAG = "VvmPlayerScreen";
    private final static int[] GRADIENT_COLORS = {
            0, 0xaa000000
    };
    private final static int SCRIM_COLOR = Color.argb(200, 0, 0, 0);

    private ValueAnimator mBottomHideAnimator;
    private boolean mIsEntranceAnimationFinished;
    private MultiShrinkScroller mScroller;
    private View mSeekBarButtonLayout;
    private ImageView mContactPhoto;
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;
    private MaterialColorMapUtils mMaterialColorMapUtils;

    // Handler
    private static final int EVENT_UI_UPDATE_DISPLAY = 0;
    /**
     * The two handlers share message numbers. mDisplayHandler reads 0 to 4 as the EVENT_UI_*
     * codes, EVENT_CHANGE_TRACK and EVENT_UPDATE_VIEWS. PlayerHandler reads 1, 2 and 3 as
     * EVENT_UPDATE_DB, EVENT_QUERY_MCURSOR and EVENT_QUERY_CUROSR_FOR_DB_CHANGE. A value means
     * only what the receiving handler makes of it.
     */
    private static final int EVENT_UPDATE_DB = 1;
    private static final int EVENT_QUERY_MCURSOR = 2;
    private static final int EVENT_CHANGE_TRACK = 3;
    /**
     * This has the same value as EVENT_CHANGE_TRACK, so removing EVENT_CHANGE_TRACK from the
     * player handler also drops a queued re-query of this kind.
     */
    private static final int EVENT_QUERY_CUROSR_FOR_DB_CHANGE = 3;
    private static final int EVENT_UI_UPDATE_PARAMS_VIEWS = 1;
    private static final int EVENT_UI_UPDATE_PHOTO = 2;
    private static final int EVENT_UPDATE_VIEWS = 4;

    // DB
    private static final int UPDATE_DB_DELETE = 1;
    /**
     * Passed as arg1 of EVENT_UPDATE_DB to tell updateDB what to do: delete the row, mark it heard
     * (which also queues a server seen transaction), or write the star flag.
     */
    private static final int UPDATE_DB_HEARD = 2;
    private static final int UPDATE_DB_STAR = 3;

    // Dailog
    private static final int DIALOG_DELAY_INPROGRESS = 0;
    /**
     * Ids for showVvmDialog: the progress dialog shown while playback is delayed, and the delete
     * confirmation.
     */
    private static final int DIALOG_DELETE_CONFIRMATION = 1;

    /**
     * These hold the same values, 3 and 4, as the holder states that updateContactPhoto treats as
     * still loading.
     */
    private static final int LOADING_PHOTO = 3;
    private static final int SILENT_LOADING_PHOTO = 4;
    /**
     * Step in milliseconds for long-press forward and rewind on the next and previous buttons.
     */
    private static final int FORWARD_REWIND_DELAY = 2000;
    /**
     * Milliseconds waited before delayed playback starts, and also between the end of one item and
     * the next in play-all mode.
     */
    private static final int PLAYING_DELAY = 1500;

    // Menu
    private static final int MENU_REPLY = 1;
    /**
     * Menu item ids. onPrepareOptionsMenu rebuilds the menu from these on every call, and
     * onOptionsItemSelected dispatches on them.
     */
    private static final int MENU_FORWARD = 2;
    private static final int MENU_SAVETOCONTACT = 3;
    private static final int MENU_ARCHIVE = 4;
    private static final int MENU_ADDNOTE = 5;
    private static final int MENU_VIEWNOTE = 6;
    private static final int MENU_VIEW_CONTACT = 7;
    private static final int MENU_TEXT_MSG = 8;
    private static final int MENU_STAR = 9;

    //Permission requests
    private static final int PERM_REQ_FOR_SAVE = 1;
    /**
     * Request codes for requestPermissions; onRequestPermissionsResult uses them to resume the
     * archive or forward that needed write-storage access.
     */
    private static final int PERM_REQ_FOR_FORWARD = 3;

    /**
     * Set in setCurrentCursorParams when the transcript state is 1, 3 or 4, and passed to
     * MultiShrinkScroller.initialize each time setupViews runs.
     */
    private boolean mVm2tPresent;

    private TextView mTvTextMsg;
    private TextView mTranscriptTextView;
    private TextView mElapsedDuration;
    private TextView mTotalDuration;
    private ImageButton mPlayButton;
    private ImageButton mDelete;
    private ImageButton mNext;
    private ImageButton mPrev;
    private ToggleButton mSpeakerButton;
    private ImageButton mCallBack;
    private SeekBar mProgressBar;
    private TextToSpeech mTts;
    /**
     * File path of the current item's audio from the _data column. A null path or a missing file
     * disables the playback controls.
     */
    private String mMediaPath = null;
    /**
     * Created only when the device supports the proximity screen-off level. While it is null,
     * updateProximitySensorMode does nothing.
     */
    private PowerManager.WakeLock mProximityWakeLock;

    /**
     * Timer task that pushes seek-bar updates during playback. It is cancelled on pause and on
     * completion, and a new one is created on each start.
     */
    private ProgressBarUpdater mProgressUpdater = null;
    /**
     * One Timer shared by the progress updater and the delayed-playback task; onDestroy cancels it
     * and sets it to null.
     */
    private Timer mTimer = new Timer();
    /**
     * Cursor over the current folder in the chosen sort order. Each re-query replaces it, and the
     * old one is closed first.
     */
    private Cursor mListCursor = null;
    /**
     * Row index of the current item in mListCursor, set by setCurrentCursorParams. Next/previous
     * wrap-around and the title subtitle both use it.
     */
    private int mCursorPosition;

    /**
     * Provider row _id of the current item, used for row updates, notes and clearing its
     * notification.
     */
    private long mCurrentId = 0;
    /**
     * The item's _uid value. It is used for server transactions, for deletes outside folder 2, and
     * to find the item again after a re-query.
     */
    private long mCurrentVmId = 0;
    private long mContactId;
    private String mContactName;
    private String mLabel;
    private String mCurrentPhoneNumber = null;
    private int mVmPriority = 0;
    private int mVmSensitivity = 0;
    private long mLocalTime = 0;
    private long mDbDuration = 0;
    /**
     * Copied from _seen_flag; markAsHeard posts an update only while this is 0.
     */
    private int mIsHeard = 0;
    /**
     * Note text of the current item. When it changes between null and non-null, the options menu
     * is invalidated.
     */
    private String mCurrentVmNote = null;
    /**
     * Sort choice from the launching intent, which VvmSettings.getSortingSelection turns into the
     * query's sort order.
     */
    private int mSortingId = 0;
    private int mVm2tState;
    private String mVm2tText;
    private boolean mIsStarred;
    private String mFaxLocation;
    private String mVm2tFile;
    private int mCurrentType;
    /**
     * Whether the audio file (voicemail or DSN) or the fax PDF exists on disk; set by
     * checkIfVoicemailExists.
     */
    private boolean mIsFileExists;

    // Headset detection variable
    private boolean mIsHeadsetPlugged = false;
    private AudioManager mAudioManager;
    /**
     * Saves and restores output routing around playback and TTS. Its routing option 3 is the state
     * the speaker toggle mirrors.
     */
    private AudioRouter mAudioRouter;
    /**
     * Guards registration of the headset and Bluetooth receivers, so onDestroy unregisters only
     * what onCreate registered.
     */
    private boolean mRegisterFlag = false;
    /**
     * Screen interactivity as last read in onPause, onStop or the delayed-playback task. onStop
     * keeps playback alive when this is false.
     */
    private boolean mIsScreenOn = true;
    /**
     * Consulted only in play-all mode. While it is true, playback that cannot be heard immediately
     * goes through the delay dialog. It starts true; startPlayBack clears it, and a pause or a
     * finished blank utterance sets it again.
     */
    private boolean mPlayBackDelay = true;
    /**
     * The missing-file delete prompt; cleanUp dismisses it.
     */
    private Dialog mDialog = null;
    /**
     * Holds whichever delete or archive confirmation is open, so showing one dismisses the other,
     * and onStop can dismiss it.
     */
    private Dialog mDeleteArchiveDialog = null;
    private ProgressDialog mDelayDialog = null;
    private Dialog mNoPdfDialog;
    /**
     * Handler on mHandleThread's looper; it runs provider queries and writes off the main thread.
     */
    private PlayerHandler mPlayerHandler = null;
    /**
     * The last configuration seen, diffed against each new one in onConfigurationChanged.
     */
    private Configuration mConfig = null;
    private HandlerThread mHandleThread = null;
    /**
     * True when onStop already ran cleanUp, so onDestroy does not run it a second time.
     */
    private boolean mCleanupExecuted = false;

    private int mUpdatedScoState = -1;
    /**
     * True while mScoReceiver is registered and waiting for the SCO audio state. Every path that
     * unregisters the receiver checks this flag and clears it.
     */
    private boolean mScoIntentRegFlag = false;
    /**
     * Limits the listen-count check-in to one per track; cleared on a track change and in onStop.
     */
    private boolean mListenFirstTime = false;
    /**
     * Folder id from the intent. A value of 2 selects the folder whose Up target is
     * ArchiveFolderActivity; any other value is queried as folder 0.
     */
    private int mFolder = 0;

    /**
     * Tracks the call state reported by mPhoneStateListener. It disables the speaker toggle and is
     * passed on to AudioRouter.
     */
    private boolean mIsCallActive = false;
    /**
     * Set in onStop when the screen is on and cleared in onResume. While set, it defers view
     * rebuilds and blocks delayed playback.
     */
    private boolean mIsActivityPaused = false;

    /**
     * Play-all-unheard mode. It is entered when the intent carries id -2, or restored from saved
     * state.
     */
    private boolean mPlayAllUnHeard = false;
    /**
     * The _id values of unheard non-fax items, in cursor order. checkForNewVoicemail appends new
     * arrivals, and the list is saved when the activity is recreated.
     */
    private ArrayList<Long> mPlayList = null;
    /**
     * Index into mPlayList of the item now shown; playNextUnHeard advances it.
     */
    private int mCurrentPlayingIndex = 0;
    private TimerTask playbackDelayTimerTask;

    private PhotoHolder mPhotoHolder = null;
    private ConsolidatedPhotoCache mPhotoCache;
    private VvmObserver mVVMObserver = null;
    /**
     * Set whenever TTS is stopped on purpose, so that the next onDone skips starting playback
     * once.
     */
    private boolean mTtsStopped = false;
    /**
     * True after TextToSpeech reports SUCCESS. Without it, play-all skips the announcements and
     * plays the audio directly.
     */
    private boolean mTtsEngineReady;

    // Properties for MultiShrinkScroller
    private int mPrimaryColor;
    /**
     * Colour for the status bar and for tinting every control icon. A palette taken from the
     * contact photo replaces it.
     */
    private int mStatusBarColor;
    private int mBottomLayoutHeight = -1;

    /**
     * Set when a layout rebuild has to wait, either because the activity is paused or because the
     * orientation changed with the screen off. onStart then rebuilds the views.
     */
    private boolean mRedrawLayoutAfterOrientationChange = false;

    /**
     * Only one permission-denied dialog is kept; showing a new one dismisses the old one.
     */
    private Dialog mDeniedPermissionDialog = null;

    /**
     * Runs on the thread that constructed the activity. ProgressBarUpdater posts message 0 here
     * from the Timer thread, so the seek bar and elapsed time are only touched on that thread.
     */
    Handler mProgressBarUpdaterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int position = 0;
            if (mMediaPlayer != null) {
                position = mMediaPlayer.getCurrentPosition();
            }
            displayProgress(position);
        }
    };

    /**
     * Main-thread handler. It receives re-queried cursors and other UI work posted from the player
     * thread, the photo cache, configuration changes and the completion listener.
     */
    Handler mDisplayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int event = msg.what;
            boolean retVal = false;

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "DisplayHandler handleMessage() with event = " + event);
            }

            switch (event) {
                case EVENT_UI_UPDATE_DISPLAY:
                    if (msg.obj != null) {
                        // Closes the previous cursor before adopting the one handed over by
                        // PlayerHandler, which does not touch it again.
                        closeListCursor();
                        mListCursor = (Cursor) msg.obj;
                        if (mPlayAllUnHeard) {
                            // Adds voicemails that arrived since the playlist was built, so they
                            // join the end of the queue.
                            checkForNewVoicemail();
                        }
                        // retVal ends up true when the current item is no longer in the cursor
                        if (mFolder == 2) {
                            // Folder 2 finds the item again by row id only. Other folders try _uid
                            // first and fall back to the row id.
                            retVal = moveListCursor();
                            retVal = (retVal == false);
                        } else {
                            retVal = moveListCursorToCurrentVmId();
                            retVal = (retVal == false);
                        }
                        if (retVal == true) {
                            // Current VM is deleted
                            if (VvmSettings.DEBUG) {
                                Log.v(TAG, "Current VM is deleted");
                            }
                            // Avoids toasting and finishing a second time when the activity is
                            // already closing.
                            if (!isFinishing()) {
                                Toast.makeText(getApplicationContext(), R.string.message_deleted,
                                        Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            break;
                        }
                        updateDisplay();
                    }
                    break;

                case EVENT_UI_UPDATE_PHOTO:
                    updateContactPhoto();
                    break;

                case EVENT_UI_UPDATE_PARAMS_VIEWS:
                    if (mListCursor == null) {
                        finish();
                        break;
                    }
                    // The order matters: views first, then the display from the loaded fields,
                    // then the player, whose preparation fills in the seek bar max and the total
                    // time.
                    setupViews();
                    updateDisplay();
                    initMediaPlayer();
                    break;

                case EVENT_CHANGE_TRACK:
                    // Moves to the next playlist entry through changeTrack, which also prepares
                    // that entry's player.
                    playNextUnHeard();
                    if (mTtsEngineReady) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Play audio message");
                        }
                        // The announcement volume follows the current voice-call stream level,
                        // which is the same stream the voicemail plays on.
                        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        String audioMessage = getAudioMessage();
                        acquireDisplayWakeLock();
                        // Routing is saved and marked as playing before speaking, so the
                        // announcement uses the voicemail's output. playNextMessage restores it
                        // once the audio_message utterance ends.
                        mAudioRouter.save();
                        mAudioRouter.setPlaying();

                        // announce the caller on the voice call stream
                        Bundle params = new Bundle();
                        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                                AudioManager.STREAM_VOICE_CALL);
                        params.putInt(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
                        if (mTts.speak(audioMessage, TextToSpeech.QUEUE_FLUSH, params,
                                "audio_message") == TextToSpeech.ERROR) {
                            // If the engine refuses the utterance, the code falls back to playing
                            // the voicemail right away.
                            startPlayBack();
                        }
                        // important to update the proximity sensors power management state once we
                        // start TTS
                        updateProximitySensorMode();
                    } else {
                        startPlayBack();
                    }
                    break;

                case EVENT_UPDATE_VIEWS:
                    // A paused activity cannot rebuild its layout now, so onStart does it through
                    // the flag.
                    if (mIsActivityPaused) {
                        mRedrawLayoutAfterOrientationChange = true;
                    } else {
                        setupViews();
                        updateDisplay();
                    }
                    break;
            }
        }
    };

    /**
     * Reads the target item from the intent or from saved state, sets up audio, the player thread
     * and the receivers, then posts EVENT_QUERY_MCURSOR so the player thread loads the list. Until
     * that cursor arrives, the screen shows only the empty layout from setupViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onCreate(), savedInstanceState = " + savedInstanceState);
        }
        if (getIntent() == null)
        {
            finish();
            return;
        }
        Intent intent = getIntent();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The hardware volume keys adjust the voice-call stream, which is the stream playback and
        // TTS both use.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                mProximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        TAG);
            }
        }

        // -1 marks "nothing requested": a missing vvm_id extra or saved base id ends the activity.
        long id = -1;
        mSortingId = intent.getIntExtra("sortingOrder", mSortingId);
        mFolder = intent.getIntExtra("_folder_id", 0);

        mPrimaryColor = intent.getIntExtra("primary",
                getColor(R.color.vvmplayer_default_photo_tint_color));
        mStatusBarColor = intent.getIntExtra("secondary",
                getColor(R.color.vvmplayer_default_photo_tint_color_dark));
        // After recreation, the saved current id and playlist take priority over the intent, so
        // the user stays on the item they were on.
        if (savedInstanceState != null) {
            id = savedInstanceState.getLong("base_id");

            mPlayAllUnHeard = savedInstanceState
                    .getBoolean("play_all_unheard", false);
            if (mPlayAllUnHeard) {
                long[] playlistFromState = savedInstanceState
                        .getLongArray("play_list");
                mPlayList = new ArrayList<Long>();
                for (int i = 0; i < playlistFromState.length; i++) {
                    mPlayList.add(playlistFromState[i]);
                }
            }
        } else {
            id = intent.getLongExtra("vvm_id", id);
        }
        if (id == -1) {
            finish();
            return;
        }

        // -2 requests playing all unheard voicemails
        if (id == -2) {
            mPlayAllUnHeard = true;
        } else {
            mCurrentId = id;
        }
        if (mPlayAllUnHeard) {
            // The activity itself is the OnInitListener; mTtsEngineReady stays false until onInit
            // reports success.
            mTts = new TextToSpeech(this, this);
        }
        // Headset plugs arrive as system broadcasts, while Bluetooth state arrives through a local
        // broadcast, hence the two registration paths.
        if (!mRegisterFlag) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(mHeadSetReceiver, intentFilter);
            IntentFilter btFilter = new IntentFilter("com.motorola.visualvoicemail.BLUETOOTH_STATE");
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.registerReceiver(mBTStateReceiver, btFilter);
            mRegisterFlag = true;
        }
        if (mHandleThread == null) {
            mHandleThread = new HandlerThread("VvmPlayerLooper");
            mHandleThread.start();
        }
        // getLooper waits until the thread's looper exists and returns null if the thread is not
        // alive. The screen cannot work without the player handler, so it finishes.
        Looper looper = mHandleThread.getLooper();
        if (looper != null) {
            mPlayerHandler = new PlayerHandler(looper);
        } else {
            finish();
            return;
        }

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "created with base id = " + id);
        }
        if (mPlayAllUnHeard) {
            if (mPlayList == null) {
                mPlayList = new ArrayList<Long>();
            } else {
                // With a restored playlist, playback resumes from the saved current item's
                // position in it.
                mCurrentPlayingIndex = mPlayList.indexOf(mCurrentId);
            }
        }
        mPhotoCache = new ConsolidatedPhotoCache(getApplicationContext(), false, true);
        AudioManager.OnAudioFocusChangeListener audioFocusCallback = new AudioFocusHelper();
        // AudioRouter reports audio focus changes back through AudioFocusHelper, which pauses on
        // loss.
        mAudioRouter = new AudioRouter(getApplicationContext(), audioFocusCallback);
        mAudioRouter.setCallActive(mIsCallActive);

        // init all view
        getWindow().setStatusBarColor(getColor(R.color.primary_material_dark)); 
        // Builds the layout before any data is loaded. The parts that depend on the cursor are
        // filled in later by EVENT_UI_UPDATE_PARAMS_VIEWS.
        setupViews();

        if (mPlayerHandler != null) {
            mPlayerHandler.sendEmptyMessage(EVENT_QUERY_MCURSOR);
        }

        // A copy rather than a reference, so onConfigurationChanged can diff against the old
        // values after the framework updates its own.
        mConfig = new Configuration(getResources().getConfiguration());
        mPhotoCache.addListener(this);

        /// Observer for VoicemailContentProvider
        mVVMObserver = new VvmObserver();
        // Observes the voicemail table URI itself, not its descendants; each change triggers a
        // re-query on the player thread.
        getContentResolver().registerContentObserver(VvmProvider.VoiceMails.CONTENT_URI, false,
                mVVMObserver);
    }

    /**
     * Keeps the screen on through a window flag rather than a PowerManager lock.
     * releaseDisplayWakeLock clears it on pause, on completion and at the end of an announcement.
     */
    private void acquireDisplayWakeLock() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Acquired Display Wake Lock...");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseDisplayWakeLock() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Released Display Wake Lock...");
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs on the player thread for EVENT_QUERY_MCURSOR. It loads the folder, builds the play-all
     * queue on first load, positions the cursor on the current item and posts the view setup to
     * the main thread. If the item cannot be found, the cursor is closed and nothing is posted.
     */
    private void updateParamsViews() {
        Cursor retCursor = query();
        if (retCursor != null) {
            closeListCursor();
            mListCursor = retCursor;
            // The queue is built only while it is empty; a restored queue is kept as it is.
            if (mPlayAllUnHeard == true && mPlayList.size() == 0 && mListCursor.moveToFirst()
                    && mListCursor.getCount() > 0) {
                do {
                    int isHeard = mListCursor.getInt(mListCursor
                            .getColumnIndex("_seen_flag"));
                    int mediaType = mListCursor.getInt(mListCursor
                            .getColumnIndex("_type"));
                    // We will not play the fax
                    if (isHeard == 0 && mediaType != VoiceMails.TYPE_FAX) {
                        long id = mListCursor.getLong(mListCursor
                                .getColumnIndex("_id"));
                        mPlayList.add(id);
                    }
                } while (mListCursor.moveToNext());
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "No of unheard VMs = " + mPlayList.size());
                }
                // The first unheard item becomes the current one. mCurrentPlayingIndex is 0 here
                // unless it was restored. With nothing unheard there is nothing to play.
                if (mPlayList.isEmpty()) {
                    finish();
                } else {
                    mCurrentId = mPlayList.get(mCurrentPlayingIndex);
                }
            }
            // Finds the row whose first projected column equals mCurrentId and loads all of its
            // fields through setCurrentCursorParams.
            boolean retVal = moveListCursor();

            if (retVal == false) {
                retCursor.close();
                mListCursor = null;
            } else {
                if (mDisplayHandler != null) {
                    Message mess = mDisplayHandler.obtainMessage(EVENT_UI_UPDATE_PARAMS_VIEWS);
                    mDisplayHandler.sendMessage(mess);
                    // Refreshes the photo holder now, so the photo may already be loading by the
                    // time the views are built.
                    if (mContactId != -1 && mPhotoCache != null) {
                        mPhotoHolder = mPhotoCache.getHolder(mContactId);
                        mPhotoCache.refreshHolder(mContactId, mPhotoHolder);
                    }
                } else {
                    retCursor.close();
                    mListCursor = null;
                }
            }
        }
    }

    /**
     * Runs on the player thread. In folder 2, a delete removes the row by _id only; elsewhere it
     * queues a server delete for the _uid, deletes every row with that _uid and commits pending
     * client actions. Other flags update the row by _id, and a heard update also queues a server
     * seen transaction. SQLite disk, full and stale-data errors are logged and dropped, so the UI
     * is not told about a failed write.
     */
    private void updateDB(ContentValues values, int flag) {
        try {
            if (flag == UPDATE_DB_DELETE) {
                if (mFolder == 2) {
                    getContentResolver().delete(VvmProvider.VoiceMails.CONTENT_URI,
                            "_id=" + mCurrentId, null);
                } else {
                    MailServerTransactions.getInstance().addDeletingTransaction(this, mCurrentVmId);
                    getContentResolver().delete(VvmProvider.VoiceMails.CONTENT_URI,
                            "_uid=" + mCurrentVmId, null);
                    VVMUtils.commitClientActionsIfNeeded(getApplicationContext());
                }
            } else {
                getContentResolver().update(
                        ContentUris.withAppendedId(VvmProvider.VoiceMails.CONTENT_URI, mCurrentId),
                        values, null, null);
                if (flag == UPDATE_DB_HEARD) {
                    MailServerTransactions.getInstance().addSeenTransaction(this, mCurrentVmId);
                }
            }
        } catch (SQLiteDiskIOException ioException) {
            Log.e(TAG, ioException.getMessage());
        } catch (SQLiteFullException fullException) {
            Log.e(TAG, fullException.getMessage());
        } catch (StaleDataException staleException) {
            Log.e(TAG, staleException.getMessage());
        }
    }

    /**
     * Called on the main thread with each re-queried cursor in play-all mode. It scans every row
     * and appends unheard non-fax ids that are not already queued, keeping the existing order. The
     * cursor is left past the last row, which is why the caller repositions it straight
     * afterwards.
     */
    private void checkForNewVoicemail() {
        if (mListCursor.moveToFirst()) {
            do {
                int isHeard = mListCursor.getInt(mListCursor
                        .getColumnIndex("_seen_flag"));
                int mediaType = mListCursor.getInt(mListCursor
                        .getColumnIndex("_type"));
                if (isHeard == 0 && mediaType != VoiceMails.TYPE_FAX) {
                    long id = mListCursor.getLong(mListCursor.getColumnIndex("_id"));
                    if (!mPlayList.contains(id)) {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "New voice mail received " + id);
                        }
                        mPlayList.add(id);
                    }
                }
            } while (mListCursor.moveToNext());
        }

    }

    /**
     * Saves the current row id and, in play-all mode, the queue as a long array, which onCreate
     * turns back into mPlayList.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("base_id", mCurrentId);

        outState.putBoolean("play_all_unheard", mPlayAllUnHeard);
        if (mPlayAllUnHeard) {
            long[] playlist = new long[mPlayList.size()];
            int i = 0;
            for (long id : mPlayList) {
                playlist[i++] = id;
            }

            outState.putLongArray("play_list", playlist);
        }
    }

    /**
     * The toggle's checked state comes back with the view state, but the router's routing does
     * not, so the route to option 3 is applied again here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mSpeakerButton.isChecked()) {
            mAudioRouter.routeTo(3);
        }
    }

    /**
     * Called only on the main thread: from the progress handler, from seeking and pausing, and
     * when the display is refreshed.
     */
    protected void displayProgress(int position) {
        mProgressBar.setProgress(position);
        mElapsedDuration.setText(VvmTimeUtils.millisToMinSecStr_player(position));
    }

    /**
     * Proximity handling is available only if onCreate could create the wake lock.
     */
    boolean proximitySensorModeEnable() {
        return (mProximityWakeLock != null);
    }

    /**
     * Holds the proximity screen-off lock only while audio or speech is playing through the
     * earpiece; speaker, wired headset, Bluetooth or silence release it. The release waits until
     * nothing is near the sensor, so the screen does not turn back on against the ear.
     */
    private void updateProximitySensorMode() {

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "updateProximitySensorMode");
        }

        if (proximitySensorModeEnable()) {
            synchronized (mProximityWakeLock) {
                if (!(isPlaying() || (mTts != null && mTts.isSpeaking())) || mSpeakerButton.isChecked()
                        || mIsHeadsetPlugged || BluetoothReceiver.isBluetoothOn()) {
                    // Might need to release lock
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "Either MediaPlayer OFF or playing it on Speaker/Wired/Bluetooth Headset");
                    }
                    if (mProximityWakeLock.isHeld()) {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "updateProximitySensorMode : Releasing");
                        }
                        mProximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                    } else {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "updateProximitySensorMode : lock already released");
                        }
                    }
                }
                else /* MediaPlayer is on & Playing it on Ear-Speaker */{
                    // Might need to acquire lock
                    if (!mProximityWakeLock.isHeld()) {
                        mProximityWakeLock.acquire();
                    } else {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "updateProximitySensorMode : Lock Already held");
                        }
                    }
                }
            }
        } else {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "mProximityWakeLock is Null!! no ProximityLock acquried till now !!");
            }
        }
    }

    /**
     * Builds the folder filter (2 or 0) and the sort order and queries the provider. It returns
     * null on a disk-I/O or disk-full error, or when the resolver returns null.
     */
    private Cursor query() {
        Cursor retCursor = null;
        String sortingOrder = VvmSettings.getSortingSelection(mSortingId);

        try {
            String queryString;
            if (mFolder == 2) {
                queryString = "_folder_id = 2";

            } else {
                queryString = "_folder_id = 0";
            }
            retCursor = getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                    InboxActivity.VVM_PROJECTION, queryString, null, sortingOrder);
        } catch (SQLiteDiskIOException e) {
            Log.e(TAG, e.getMessage());
        } catch (SQLiteFullException e) {
            Log.e(TAG, e.getMessage());
        }
        return retCursor;
    }

    /**
     * Rebuilds the whole layout from scratch: at start, after configuration or multi-window
     * changes, and on every track change. Every view field is therefore replaced and every
     * listener attached again. A pending pre-draw listener from the previous layout is removed
     * first, because it refers to the old scroller.
     */
    private void setupViews() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in setupViews(), mOnPreDrawListener = " + mOnPreDrawListener);
        }
        if (mOnPreDrawListener != null) {
            View root = findViewById(R.id.rl_player_root);
            root.getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
            mOnPreDrawListener = null;
        }

        setContentView(R.layout.vvmplayerscreen);
        mMaterialColorMapUtils = new MaterialColorMapUtils(getResources());

        // init views to be used later
        mScroller = (MultiShrinkScroller) findViewById(R.id.multiscroller);
        mContactPhoto = (ImageView)findViewById(R.id.photo);
        mSeekBarButtonLayout = (View) findViewById(R.id.ll_seekbar_and_buttons);

        // Add toolbar outline on top of this toolbar container
        ViewUtil.addRectangularOutlineProvider(findViewById(R.id.toolbar_parent), getResources());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        getActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        toolbar.addView(getLayoutInflater()
                .inflate(R.layout.vvmplayer_title_placeholder, null));
        mScroller.initialize(null, true, mVm2tPresent, isInMultiWindowMode());

        // init all views and buttons
        mTvTextMsg = (TextView) findViewById(R.id.tv_text_msg);

        mSpeakerButton = (ToggleButton) findViewById(R.id.speaker);
        mSpeakerButton.setChecked((mAudioRouter.routingOption() == 3));

        mCallBack = (ImageButton) findViewById(R.id.callback);
        mDelete = (ImageButton) findViewById(R.id.delete);
        mNext = (ImageButton) findViewById(R.id.next);
        mNext.setImageResource(R.drawable.vvm_btn_next);
        mPrev = (ImageButton) findViewById(R.id.prev);
        mPrev.setImageResource(R.drawable.vvm_btn_prev);
        // Navigation is disabled when there is a single item. In play-all mode, previous is always
        // disabled, and next is disabled only on the last queued item. With no cursor yet, both
        // stay enabled.
        if (mListCursor != null) {
            if (mListCursor.getCount() == 1) {
                mPrev.setEnabled(false);
                mPrev.setBackground(null);
                mNext.setEnabled(false);
                mNext.setBackground(null);
            } else if (mPlayAllUnHeard) {
                mPrev.setEnabled(false);
                mPrev.setBackground(null);
                if (mCurrentPlayingIndex == mPlayList.size() - 1) {
                    mNext.setEnabled(false);
                    mNext.setBackground(null);
                }
            }
        }

        mTotalDuration = (TextView) findViewById(R.id.total);
        mElapsedDuration = (TextView) findViewById(R.id.elapsed);
        mProgressBar = (SeekBar) findViewById(R.id.progress);

        // Event Handler
        mPlayButton = (ImageButton) findViewById(R.id.play_pause);
        mPlayButton.setImageResource(R.drawable.vvm_btn_play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                togglePause();
            }
        });

        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. setProgress calls from displayProgress arrive with
                // fromUser false and are ignored.
                if (fromUser && (mMediaPlayer != null) && (mProgressBar != null)) {
                    mMediaPlayer.seekTo(progress);
                    mElapsedDuration.setText(VvmTimeUtils
                            .millisToMinSecStr_player(mMediaPlayer.getCurrentPosition()));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mSpeakerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mSpeakerButton.isEnabled()) {
                    // The toggle has already flipped by the time onClick runs, so isChecked gives
                    // the new state.
                    if (mSpeakerButton.isChecked()) {
                        mAudioRouter.routeTo(3);
                    } else {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "speaker off");
                        }
                        mAudioRouter.setSpeakerOff();
                    }
                    // Switching to or from the speaker changes whether the proximity lock should
                    // be held.
                    updateProximitySensorMode();
                }
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListCursor != null) {
                    // In play-all mode, next jumps to the following queue entry and starts it. An
                    // announcement in progress is stopped, and a blank utterance is queued so that
                    // playback starts from its onDone; without a ready engine it starts directly.
                    if (mPlayAllUnHeard) {
                        if (mTts != null && mTts.isSpeaking()) {
                            mTtsStopped = true;
                            mTts.stop();
                        }
                        playNextUnHeard();
                        if (mTtsEngineReady) {
                            Bundle params = new Bundle();
                            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                                    AudioManager.STREAM_VOICE_CALL);
                            if (mTts.speak("", TextToSpeech.QUEUE_FLUSH, params,
                                    "blank_message") == TextToSpeech.ERROR) {
                                startPlayBack();
                            }
                        } else {
                            startPlayBack();
                        }
                    } else {
                        // Outside play-all mode, next wraps around: with 5 rows, position 4 goes
                        // to 0.
                        int count = mListCursor.getCount();
                        if (mCursorPosition == count - 1) {
                            mCursorPosition = 0;
                            changeTrack(mCursorPosition);
                        } else {
                            changeTrack(++mCursorPosition);
                        }
                    }
                }
            }
        });

        mNext.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                forward();
                return true;
            }

        });

        mPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListCursor != null) {
                    int count = mListCursor.getCount();
                    // Previous wraps the other way: with 5 rows, position 0 goes to 4.
                    if (mCursorPosition == 0) {
                        mCursorPosition = count - 1;
                        changeTrack(mCursorPosition);
                    } else {
                        changeTrack(--mCursorPosition);
                    }
                }
            }
        });

        mPrev.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                rewind();
                return true;
            }
        });

        // Pauses before placing the call, so playback does not run on into it.
        mCallBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pausePlayBack();
                VvmSettings.call(getApplicationContext(), mCurrentPhoneNumber);
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showVvmDialog(DIALOG_DELETE_CONFIRMATION);
            }
        });

        View root = findViewById(R.id.rl_player_root);
        // The layout params depend on the scroller's measured height, so they are set on the first
        // pre-draw and the stored listener handle is then cleared.
        mOnPreDrawListener = SchedulingUtils.doOnPreDraw(root, false, new Runnable() {
            @Override
            public void run() {
                mScroller.initializeLayoutParams(mScroller.getHeight());
                mOnPreDrawListener = null;
            }
        });
        // Applies the status bar colour and icon tints again to the newly inflated controls.
        updateThemeColor();
    }

    /**
     * Only leaving multi-window mode triggers a rebuild, which brings back the full-size layout
     * and the placeholder images that multi-window mode skips.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "onMultiWindowModeChanged: " + isInMultiWindowMode);
        }
        if (!isInMultiWindowMode) {
            mDisplayHandler.sendEmptyMessage(EVENT_UPDATE_VIEWS);
        }
    }

    /**
     * Copies the fax PDF into the app's files directory as fax_temp.pdf on a background thread,
     * overwriting any earlier copy. It then opens the copy through FileProvider with a read grant
     * and no history entry. A failed copy clears the progress dialog and opens nothing. If no
     * viewer exists, the user gets a store-search dialog or a toast, depending on whether a store
     * is available.
     */
    private void launchPdfReader(String pdfLocation) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected File doInBackground(Void... params) {
                String path = getFilesDir().getAbsolutePath();
                File publicLocCpy = new File(path + "/fax_temp.pdf");
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "copying to public loc: " + publicLocCpy.getAbsolutePath());
                }
                try (FileInputStream in = new FileInputStream(pdfLocation);
                        FileOutputStream out = new FileOutputStream(publicLocCpy)) {
                    IOUtils.copy(in, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                return publicLocCpy;
            }

            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                clearDialogs();
                if (result != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(FileProvider.getUriForFile(VvmPlayerScreen.this,
                            "com.motorola.visualvoicemail.fileprovider", result));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        if (VVMUtils.checkIfPlaystoreAvailable()) {
                            showNoPdfDialog();
                        } else {
                            VVMUtils.showNoSupportedAppToast();
                        }
                        Log.e(TAG, "No pdf reder found");
                    }
                }
            }
        }.execute();
    }

    /**
     * Does nothing when the row is already heard. The cursor is moved back to the current row
     * because other code may have left it elsewhere. The write happens on the player thread, and
     * mIsHeard is refreshed from the row on the next re-query.
     */
    public void markAsHeard() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, " mCursorPosition: " + mCursorPosition + ", Current cursor pos = "
                    + mListCursor.getPosition());
        }
        if (mIsHeard == 0) {
            mListCursor.moveToPosition(mCursorPosition);
            if (mPlayerHandler != null) {
                ContentValues values = new ContentValues();
                values.put("_seen_flag", 1);
                Message mess = mPlayerHandler.obtainMessage(EVENT_UPDATE_DB);
                mess.obj = values;
                mess.arg1 = UPDATE_DB_HEARD;
                mPlayerHandler.sendMessage(mess);
            }
        }
    }

    /**
     * Refreshes every on-screen field from the values loaded by setCurrentCursorParams. The
     * transcript state, the item type and whether media exists decide which extra views show and
     * whether simply viewing the item marks it heard.
     */
    private void updateDisplay() {
        String str = null;
        String dateTime = null;
        String number = null;

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in updateDisplay(), Base id = " + mCurrentId);
        }
        if (mVm2tState == 1 && mVm2tText != null) {
            mTvTextMsg.setText(mVm2tText);
            mTvTextMsg.setVisibility(View.VISIBLE);
            markAsHeard();
            mTvTextMsg.setMovementMethod(new LinkMovementMethod());
        } else if (mVm2tState == 3 || mVm2tState == 4) {
            mTvTextMsg.setText(getString(R.string.vm2t_error));
            mTvTextMsg.setVisibility(View.VISIBLE);
            mTvTextMsg.setMovementMethod(new ScrollingMovementMethod());
        } else {
            mTvTextMsg.setVisibility(View.GONE);
        }

        // Items with nothing to play, such as a DSN without audio or a fax, count as heard once
        // they are displayed.
        if ((mCurrentType == VoiceMails.TYPE_DSN && mMediaPath == null)
                || mCurrentType == VoiceMails.TYPE_FAX) {
            markAsHeard();
        }
        updateContactPhoto();

        if (mCurrentType == VoiceMails.TYPE_DSN) {
            str = getString(R.string.dsn_title);
        } else {
            // Title choice: a saved contact with a name shows the name, with the optional label
            // and formatted number below it. An unsaved caller whose name differs from the number
            // shows that name over the number. Any other known number shows the formatted number
            // alone, and an empty or UNKNOWN number shows the unknown string. For example, name
            // Alex with label Mobile gives the title Alex and the header line "Mobile " plus the
            // formatted number.
            if (!TextUtils.isEmpty(mCurrentPhoneNumber)
                    && !mCurrentPhoneNumber.equalsIgnoreCase("UNKNOWN")) {
                if (mContactId != -1) { // saved contact
                    if (mContactName != null) {
                        str = mContactName;
                        if (mLabel != null) {
                            number = mLabel + " " + VVMUtils.formatPhoneNumber(this, mCurrentPhoneNumber);
                        } else {
                            number = VVMUtils.formatPhoneNumber(this, mCurrentPhoneNumber);
                        }
                    } else {
                        str = VVMUtils.formatPhoneNumber(this, mCurrentPhoneNumber);
                    }
                } else if (mContactName != null && !mContactName.equals(mCurrentPhoneNumber)) {
                    str = mContactName;
                    number = VVMUtils.formatPhoneNumber(this, mCurrentPhoneNumber);
                } else {
                    str = VVMUtils.formatPhoneNumber(this, mCurrentPhoneNumber);
                }
            } else {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Unknown number: " + mCurrentPhoneNumber);
                }
                str = getString(R.string.unknown);
            }
        }

        setTitleBar(str);

        // Format the date/time
        try {
            // Any failure while formatting the time leaves dateTime null and only prints the
            // trace.
            dateTime = VvmTimeUtils.getLongDateTime(VvmApplication.getInstance(),
                    mLocalTime);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (mMediaPlayer != null) {
            int duration = mMediaPlayer.getDuration();
            mProgressBar.setMax(duration);
            displayProgress(mMediaPlayer.getCurrentPosition());
            setPlayPauseButtonImage();
            // The total is rounded up to whole seconds: 61234 ms becomes 61.234, rounds up to 62
            // and shows as 62000 ms, while the seek bar keeps the exact 61234 as its max.
            float actualDuration = (float) duration / 1000;
            BigDecimal bd = new BigDecimal(actualDuration).setScale(0, RoundingMode.UP);
            duration = bd.intValue() * 1000;
            mTotalDuration.setText(VvmTimeUtils.millisToMinSecStr_player(duration));
        } else {
            displayProgress(0);
        }
        mScroller.setHeaderInfo(number, dateTime, mCurrentVmNote, mVmSensitivity == 1, mVmPriority == 1);
        // The order matters: voiceMessageDisplay enables the controls, then
        // updateDisplayForMediaPath disables them again when there is no playable file.
        voiceMessageDisplay();
        updateDisplayForMediaPath();
    }

    /**
     * Enables the playback controls for the shown item. The callback button stays visible but is
     * enabled only for the voicemail type with a number other than UNKNOWN. The speaker toggle is
     * disabled during a call.
     */
    private void voiceMessageDisplay() {

        String number;
        number = mCurrentPhoneNumber;
        mPlayButton.setEnabled(true);
        if (!mIsCallActive) {
            mSpeakerButton.setEnabled(true);
        } else {
            mSpeakerButton.setEnabled(false);
        }
        mProgressBar.setEnabled(true);
        mTotalDuration.setEnabled(true);
        mElapsedDuration.setEnabled(true);
        mCallBack.setVisibility(View.VISIBLE);
        if ((number != null && number.equalsIgnoreCase("UNKNOWN")) || mCurrentType != VoiceMails.TYPE_VOICEMAIL) {
            mCallBack.setEnabled(false);
        } else {
            mCallBack.setEnabled(true);
        }

    }

    /**
     * The subtitle shows a 1-based position: within the queue in play-all mode, otherwise within
     * the whole folder. For example, cursor position 2 of 7 rows reads 3 of 7. Nothing is set
     * until a cursor exists.
     */
    private void setTitleBar(String str) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "setTitleBar()" + mCursorPosition + "; name = " + str);
        }

        // Display title bar with number of entries
        if (mListCursor != null) {
            getActionBar().setTitle(str);
            int total = mListCursor.getCount();
            if (mPlayAllUnHeard) {
                getActionBar().setSubtitle(getString(R.string.voicemail_position,
                        mCurrentPlayingIndex + 1, mPlayList.size()));
            } else {
                getActionBar().setSubtitle(getString(R.string.voicemail_position,
                        mCursorPosition + 1, total));
            }
        }
    }

    /**
     * Resets the image to the play icon as well as disabling the button, since there is no usable
     * player behind it.
     */
    private void disablePlayButton() {
        mPlayButton.setEnabled(false);
        mPlayButton.setImageResource(R.drawable.vvm_btn_play);
    }

    /**
     * Called with false when playback starts, and with true when it pauses, completes or the
     * player is destroyed.
     */
    private void setSoundEffects(boolean hasSoundEffect) {
        mPlayButton.setSoundEffectsEnabled(hasSoundEffect);
        mNext.setSoundEffectsEnabled(hasSoundEffect);
        mPrev.setSoundEffectsEnabled(hasSoundEffect);
        mDelete.setSoundEffectsEnabled(hasSoundEffect);
        mSpeakerButton.setSoundEffectsEnabled(hasSoundEffect);
    }

    /**
     * Scans linearly from the first row, comparing the first projected column with mCurrentId. On
     * a match it loads that row's fields and leaves the cursor there. It returns false for an
     * empty cursor or when nothing matches, leaving the cursor past the end.
     */
    private boolean moveListCursor() {
        boolean retVal = false;
        if (mListCursor.moveToFirst()) {
            do {
                long id = mListCursor.getLong(0);
                if (id == mCurrentId) {
                    setCurrentCursorParams();
                    retVal = true;
                    break;
                }
            } while (mListCursor.moveToNext());
        }
        return retVal;
    }

    /**
     * Builds the play-all announcement. An unsaved caller whose caller name equals the number has
     * the digits spoken one by one: "+1 555-010-0199" keeps 15550100199, takes the last ten,
     * 5550100199, and becomes " 5 5 5 0 1 0 0 1 9 9 ", because replacing the empty string puts a
     * space around every character. In every other case the stored contact name is used.
     */
    private String getAudioMessage() {
        String intro = mCurrentPhoneNumber;
        String audioMessage;

        if (mContactId == -1) {
            if (!"UNKNOWN".equalsIgnoreCase(intro) && mContactName != null
                    && mContactName.equals(mCurrentPhoneNumber)) {
                // speak the last ten digits one by one
                intro = intro.replaceAll("[^\\d]", "");
                int len = intro.length();
                if (len >= 10) {
                    intro = intro.substring(len - 10).replace("", " ");
                } else {
                    intro = intro.replace("", " ");
                }
            } else {
                intro = mContactName;
            }
        } else {
            intro = mContactName;
        }
        // Only a Spanish device language gets the default template; all others get the English
        // one, matching the voice chosen in setTtsLanguage.
        String lang = setTtsLanguage();
        if ("es".equalsIgnoreCase(lang)) {
            audioMessage = String.format(getString(R.string.next_message_default), intro);
        } else {
            audioMessage = String.format(getString(R.string.next_message_eng), intro);
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Audio message" + audioMessage);
        }

        return audioMessage;
    }

    /**
     * Finds the current item again after a re-query, by its _uid first and then, if that is
     * absent, by row id through moveListCursor. It returns false with a null or empty cursor, or
     * when both lookups fail.
     */
    private boolean moveListCursorToCurrentVmId() {
        boolean retVal = false;

        if (mListCursor != null) {
            if (mListCursor.moveToFirst()) {
                do {

                    long id = mListCursor.getLong(mListCursor
                            .getColumnIndex("_uid"));
                    if (id == mCurrentVmId) {
                        setCurrentCursorParams();
                        retVal = true;
                        break;
                    }
                } while (mListCursor.moveToNext());
                if (retVal == false) {
                    retVal = moveListCursor();
                }
            }
        }
        return retVal;
    }

    /**
     * Receives focus changes from AudioRouter. Any loss, permanent or transient, pauses playback;
     * regaining focus does not resume it.
     */
    private class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pausePlayBack();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
            }
        }
    }

    /**
     * Advances mCurrentPlayingIndex and switches to the cursor row that holds the queued _id. Past
     * the end of the queue, or with an empty cursor, the track does not change.
     */
    private void playNextUnHeard() {
        long id;
        if (mListCursor.moveToFirst()) {
            if (++mCurrentPlayingIndex == mPlayList.size()) {
                return;
            }
            id = mPlayList.get(mCurrentPlayingIndex);
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Play next unheard " + mCurrentPlayingIndex);
            }
            do {
                if (mListCursor.getLong(mListCursor.getColumnIndex("_id")) == id) {
                    changeTrack(mListCursor.getPosition());
                    break;
                }
            } while (mListCursor.moveToNext());
        }
    }

    /**
     * Rebuilds the views for any configuration change except one that touches only the
     * keyboard-hidden flag: a diff of 0, or any other flag, rebuilds, while a diff of exactly
     * CONFIG_KEYBOARD_HIDDEN is logged and ignored. An orientation change while the screen is not
     * interactive also marks the layout for a rebuild in onStart.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onConfigurationChanged(), Current voicemail id: " + mCurrentVmId);

            if (isInMultiWindowMode()) {
                Log.d(TAG, "Config change, In split window mode");
            }

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d(TAG, "Landscape orientation ");
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.d(TAG, "Portrait orientation ");
            }
        }
        // The diff must be computed before setTo overwrites the stored configuration.
        int diff = mConfig.diff(newConfig);
        if (mConfig.orientation != newConfig.orientation) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) {
                mRedrawLayoutAfterOrientationChange = true;
            }
        }
        mConfig.setTo(newConfig);
        if (((diff & ~ActivityInfo.CONFIG_KEYBOARD_HIDDEN)) != 0
                || (diff & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) == 0) {
            mDisplayHandler.sendEmptyMessage(EVENT_UPDATE_VIEWS);
        } else {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in onConfigurationChanged, keyboard slider change ");
            }
        }
    }

    /**
     * The image follows the player state, and the tint is applied after every image swap, as
     * updateIconColor does for the other icons. Callers must have a non-null player.
     */
    private void setPlayPauseButtonImage() {
        if (mMediaPlayer.isPlaying()) {
            mPlayButton.setImageResource(R.drawable.ic_pause);
        } else {
            mPlayButton.setImageResource(R.drawable.vvm_btn_play);
        }

        PorterDuffColorFilter filter =  new PorterDuffColorFilter(mStatusBarColor, PorterDuff.Mode.SRC_IN);
        mPlayButton.getDrawable().setColorFilter(filter);
    }

    /**
     * Overrides voiceMessageDisplay when no path is stored or the file is missing: the speaker,
     * seek bar and play button are disabled, and the total shows the start-time string.
     */
    private void updateDisplayForMediaPath() {
        if (TextUtils.isEmpty(mMediaPath) || !mIsFileExists) {
            mSpeakerButton.setEnabled(false);
            mProgressBar.setEnabled(false);
            disablePlayButton();
            mTotalDuration.setText(R.string.start_time);
        }
    }

    /**
     * Created in initMediaPlayer and released in stopAndDesroyPlayer; null when the current item
     * has no playable file.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Creates and prepares a new player for the current item's file, replacing any previous one;
     * without a path or an existing file it does nothing. Preparation is synchronous on the
     * calling thread and is retried once after a reset. A second failure disables play and sends a
     * check-in. On success it sets the seek bar max and the rounded total duration.
     */
    private void initMediaPlayer() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "INIT MEDIA PLAYER ");
        }

        if (mMediaPath != null && mIsFileExists) {
            stopAndDesroyPlayer();

            // The legacy VOICE_CALL stream type routes the audio like a call, matching the volume
            // stream set in onCreate.
            AudioAttributes audioVoicemail = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build();
            mMediaPlayer = new MediaPlayer();

            // On completion the player is reset and prepared again at position 0, so the same item
            // can be replayed without a new player. Routing is restored, and in play-all mode with
            // items left the next track is scheduled after PLAYING_DELAY.
            mMediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (VvmSettings.DEBUG) {
                                Log.v(TAG, "in mMediaPlayer onCompletion");
                            }
                            mAudioRouter.setStopped();
                            mAudioRouter.restore();
                            if (mAudioManager != null) {
                                // Turns the speakerphone off after a speaker playback, except
                                // during a call or while Bluetooth is on.
                                if (mSpeakerButton.isChecked() && !VVMUtils.isCallActive()
                                        && !BluetoothReceiver.isBluetoothOn()) {
                                    mAudioManager.setSpeakerphoneOn(false);
                                }
                            }

                            setPlayPauseButtonImage();
                            setSoundEffects(true);
                            if (mProgressUpdater != null) {
                                mProgressUpdater.cancel();
                            }
                            mMediaPlayer.reset();
                            updateProximitySensorMode();

                            try {
                                mMediaPlayer.setDataSource(mMediaPath);
                                mMediaPlayer.setAudioAttributes(audioVoicemail);
                                mMediaPlayer.prepare();
                                mMediaPlayer.seekTo(0);
                                // For example, a queue of 3 at index 1 schedules one more track;
                                // at index 2 nothing is scheduled.
                                if (mPlayAllUnHeard && mCurrentPlayingIndex < mPlayList.size()-1) {
                                    mDisplayHandler.sendEmptyMessageDelayed(EVENT_CHANGE_TRACK,
                                            PLAYING_DELAY);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                VvmCheckinSettings.checkinMediaPlayerErrorPostMessage(
                                        VvmPlayerScreen.this, "INIT MEDIAPLAYER", ex.getMessage());
                                try {
                                    mMediaPlayer.reset();
                                    mMediaPlayer.setDataSource(mMediaPath);
                                    mMediaPlayer.setAudioAttributes(audioVoicemail);
                                    mMediaPlayer.prepare();
                                    mMediaPlayer.seekTo(0);
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                    Log.e(TAG, "Exception in Media Player.Prepare()");
                                    disablePlayButton();
                                    VvmCheckinSettings.checkinMediaPlayerErrorPostMessage(
                                            VvmPlayerScreen.this, "INIT MEDIAPLAYER",
                                            exp.getMessage());
                                }
                            }
                            displayProgress(0);
                            releaseDisplayWakeLock();
                        }
                    });

            try {
                mMediaPlayer.setDataSource(mMediaPath);
                Log.i(TAG, "mMediaPath: " + mMediaPath);
                if (mAudioManager != null) {
                    // With no call active, a running Bluetooth SCO link is stopped before the
                    // audio attributes are set.
                    if (!VVMUtils.isCallActive() && mAudioManager.isBluetoothScoOn()) {
                        Log.e(TAG, "Stopping and then setting stream");
                        mAudioManager.stopBluetoothSco();
                    }
                }
                mMediaPlayer.setAudioAttributes(audioVoicemail);
                mMediaPlayer.prepare();
            } catch (Exception ex) {
                ex.printStackTrace();
                VvmCheckinSettings.checkinMediaPlayerErrorPostMessage(this, "INIT MEDIAPLAYER",
                        ex.getMessage());
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(mMediaPath);

                    if (mAudioManager != null) {

                        if (!VVMUtils.isCallActive() && mAudioManager.isBluetoothScoOn()) {
                            Log.e(TAG, "Stopping and then setting stream");
                            mAudioManager.stopBluetoothSco();
                        }

                    }
                    mMediaPlayer.setAudioAttributes(audioVoicemail);
                    mMediaPlayer.prepare();
                } catch (Exception exp) {
                    exp.printStackTrace();
                    Log.e(TAG, "Exception in Media Player.Prepare()");
                    disablePlayButton();
                    VvmCheckinSettings.checkinMediaPlayerErrorPostMessage(this,
                            "INIT MEDIAPLAYER", exp.getMessage());
                    return;
                }
            }

            if (VvmSettings.DEBUG) {
                Log.v(TAG, "MediaPlayer is prepared, ready for playback");
            }

            int duration = mMediaPlayer.getDuration();
            mProgressBar.setMax(duration);
            displayProgress(0);
            setPlayPauseButtonImage();
            float actualDuration = (float) duration / 1000;
            BigDecimal bd = new BigDecimal(actualDuration).setScale(0, RoundingMode.UP);
            duration = bd.intValue() * 1000;
            mTotalDuration.setText(VvmTimeUtils.millisToMinSecStr_player(duration));
            mElapsedDuration
                    .setText(VvmTimeUtils.millisToMinSecStr_player(mMediaPlayer.getCurrentPosition()));
            if (VvmSettings.DEBUG) {
                Log.d(TAG, new StringBuilder("Actual length: ").append(actualDuration)
                        .append(" Rounded Up Length: ").append(duration / 1000).toString());
            }

        }
    }

    /**
     * Starts the prepared player unless it is already playing. It marks the item heard, keeps the
     * screen on, pauses other music and saves the routing. If the router can be heard immediately
     * and SCO has started, playback waits for mScoReceiver; if it can be heard immediately without
     * SCO, playback starts at once. Otherwise playback starts immediately only in play-all mode
     * with mPlayBackDelay false, and is delayed in every other case.
     */
    private void startPlayBack() {
        if (mMediaPlayer == null) {
            disablePlayButton();
        } else {
            if (!isPlaying()) {
                markAsHeard();

                acquireDisplayWakeLock();
                VVMUtils.pauseMusic(this);

                mAudioRouter.save();
                mAudioRouter.setPlaying();
                if (mAudioRouter.canBeHeardImmediately()) {
                    Log.d(TAG, "is sco started = " + mAudioRouter.isScoStarted());
                    if (mAudioRouter.isScoStarted()) {
                        // playback starts once the SCO state broadcast arrives
                        final IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                        registerReceiver(mScoReceiver, intentFilter);
                        mScoIntentRegFlag = true;
                    } else {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "StartPlayBackNow");
                        }
                        startPlaybackNow();
                    }
                } else {
                    if (mPlayAllUnHeard && !mPlayBackDelay) {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "StartPlayBackNow");
                        }
                        startPlaybackNow();
                    } else {
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "StartPlayBackDelayed");
                        }
                        startPlaybackDelayed();
                    }
                }
                // Cleared after every start attempt, so in play-all mode later tracks skip the
                // delay dialog until a pause or a blank utterance sets it again.
                mPlayBackDelay = false;
            }
        }
    }

    /**
     * Works only while playing. It jumps 2000 ms ahead, so 3000 ms of 10000 goes to 5000. If the
     * jump would reach or pass the end (9000 of 10000), it pauses and seeks back to 0.
     */
    private void forward() {
        if (isPlaying()) {
            int position = mMediaPlayer.getCurrentPosition();
            if (position + FORWARD_REWIND_DELAY < mMediaPlayer.getDuration()) {
                position += FORWARD_REWIND_DELAY;
            } else {
                position = 0;

                pausePlayBack();
            }
            mMediaPlayer.seekTo(position);
            displayProgress(position);
        }
    }

    /**
     * Works only while playing; seeks 2000 ms back from the current position, so 7500 goes to
     * 5500.
     */
    private void rewind() {
        if (isPlaying()) {
            mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition() - FORWARD_REWIND_DELAY);
        }
    }

    /**
     * Shows the delay dialog and schedules the start after PLAYING_DELAY on the Timer thread, then
     * moves to the main thread to act. Playback starts unless the activity was paused with the
     * screen on, so a screen that turned off in the meantime does not stop it.
     */
    private void startPlaybackDelayed() {
        if (mDelayDialog != null) {
            mDelayDialog.dismiss();
        }
        showVvmDialog(DIALOG_DELAY_INPROGRESS);
        playbackDelayTimerTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mDelayDialog != null) {
                            mDelayDialog.dismiss();
                        }
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            mIsScreenOn = pm.isInteractive();
                        }
                        if (!(mIsActivityPaused && mIsScreenOn)) {
                            startPlaybackNow();
                        }
                    }
                });
            }
        };
        mTimer.schedule(playbackDelayTimerTask, PLAYING_DELAY);
    }

    /**
     * The volume drops to a quarter during a call. This starts the progress updater every 100 ms
     * after a 100 ms delay, updates the button, the proximity lock and the click sounds, and
     * counts the first listen of this track once.
     */
    private void startPlaybackNow() {
        if (VVMUtils.isCallActive()) {
            mMediaPlayer.setVolume(0.25f, 0.25f);
        } else {
            mMediaPlayer.setVolume(1.0f, 1.0f);
        }
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "starting mediaplayer");
        }
        mMediaPlayer.start();
        mProgressUpdater = new ProgressBarUpdater();
        mTimer.schedule(mProgressUpdater, 100, 100);
        setPlayPauseButtonImage();
        updateProximitySensorMode();
        setSoundEffects(false);
        if (!mListenFirstTime) {
            VvmCheckinSettings.checkinIncrementCountPostMessage(VvmPlayerScreen.this, "vvm_listen_vvm_count");
            mListenFirstTime = true;
        }
    }

    /**
     * Acts only while playing. It undoes what startPlayBack and startPlaybackNow set up: the
     * screen-on flag, progress updates, click sounds, routing and the proximity lock. In play-all
     * mode the next resume goes through the delay path.
     */
    private void pausePlayBack() {
        if (mMediaPlayer != null) {
            if (isPlaying()) {
                releaseDisplayWakeLock();
                mMediaPlayer.pause();
                setSoundEffects(true);
                // mProgressUpdater was set by startPlaybackNow, the call that made the player
                // play.
                mProgressUpdater.cancel();
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "in pausePlayBack()");
                }
                mElapsedDuration.setText(VvmTimeUtils.millisToMinSecStr_player(mMediaPlayer
                        .getCurrentPosition()));
                setPlayPauseButtonImage();
                mAudioRouter.setStopped();
                mAudioRouter.restore();
                updateProximitySensorMode();
                if (mPlayAllUnHeard) {
                    mPlayBackDelay = true;
                }
            }
        }
    }

    /**
     * Stops the player if needed, then releases it and sets it to null, so later isPlaying checks
     * return false. With no player it does nothing.
     */
    private void stopAndDesroyPlayer() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in stopAndDesroyPlayer() - mMediaPlayer: " + mMediaPlayer);
        }
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            setSoundEffects(true);
        }
    }

    /**
     * A null-tolerant check for code that may run before a player exists or after it was released.
     */
    protected boolean isPlaying() {
        boolean retValue = false;

        if (mMediaPlayer != null) {
            retValue = mMediaPlayer.isPlaying();
        }

        return retValue;
    }

    /**
     * Rebuilds the menu from scratch on every call, using the current item's fields. The fax
     * action is added, then removed again unless the item is a fax. Reply needs a voicemail with a
     * known number. Forward is hidden for subscription type 5 and for items with the confidential
     * flag. Add or view contact depends on whether a contact id exists. Archive is hidden in
     * folder 2 and for a DSN without audio.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        String number = mCurrentPhoneNumber;

        MenuItem textMsgItem = menu.add(Menu.NONE, MENU_TEXT_MSG, Menu.NONE,
                R.string.content_desc_icon_transcript);
        textMsgItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (mCurrentType == VoiceMails.TYPE_FAX) {
            textMsgItem.setIcon(R.drawable.ic_vvm_fax_white);
            textMsgItem.setTitle(R.string.content_desc_icon_fax);
        } else {
            menu.removeItem(MENU_TEXT_MSG);
        }

        if (mCurrentVmNote != null) {
            menu.add(Menu.NONE, MENU_VIEWNOTE, Menu.NONE, R.string.view_note)
                    .setIcon(R.drawable.ic_vvm_note_white)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        MenuItem starItem = menu.add(Menu.NONE, MENU_STAR, Menu.NONE,
                R.string.content_desc_starred);
        starItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (mIsStarred) {
            starItem.setIcon(R.drawable.ic_vvm_star_on_white);
            starItem.setTitle(R.string.content_desc_starred);
        } else {
            starItem.setIcon(R.drawable.ic_vvm_star_off_white);
            starItem.setTitle(R.string.content_desc_unstarred);
        }
        int subScriptionType = VvmSettings.getTypeOfSubscription(this);

        if (number != null && mCurrentType == VoiceMails.TYPE_VOICEMAIL
                && !number.equalsIgnoreCase("UNKNOWN")) {
            menu.add(Menu.NONE, MENU_REPLY, Menu.NONE, R.string.reply);
        }
        if (subScriptionType != 5 && mVmSensitivity != 1) {
            menu.add(Menu.NONE, MENU_FORWARD, Menu.NONE, R.string.forward);
        }
        if (mCurrentType != VoiceMails.TYPE_DSN && number != null
                && !number.equalsIgnoreCase("UNKNOWN")) {
            if (mContactId == -1) {
                menu.add(Menu.NONE, MENU_SAVETOCONTACT, Menu.NONE, R.string.add_to_contacts);
            } else {
                menu.add(Menu.NONE, MENU_VIEW_CONTACT, Menu.NONE, R.string.view_contact);
            }
        }

        if (mCurrentVmNote == null) {
            menu.add(Menu.NONE, MENU_ADDNOTE, Menu.NONE, R.string.add_note);
        }

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Folder = " + mFolder + ", Type = " + mCurrentType);
        }
        if (mFolder != 2
                && (mCurrentType != VoiceMails.TYPE_DSN || mMediaPath != null )) {
            menu.add(Menu.NONE, MENU_ARCHIVE, Menu.NONE, R.string.archive);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {

            case MENU_REPLY:
                replyMessage();
                break;

            case MENU_FORWARD:
                // Forwarding needs write-storage access. If the permission was already requested
                // and the system no longer offers a rationale, a dialog explains the denial
                // instead of asking again.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    forwardMessage();
                } else {
                    if (VvmSettings.isWriteStoragePermissionRequested(this)
                            && !shouldShowRequestPermissionRationale
                            (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionDeniedDialog(getString(R.string
                                .storage_perm_needed_for_saving_vm_msg));
                    } else {
                        requestPermissions(new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERM_REQ_FOR_FORWARD);
                    }
                }
                break;

            case MENU_SAVETOCONTACT:
                String number = VVMUtils.formatPhoneNumber(this, mCurrentPhoneNumber);
                // The formatted number is wrapped in a tel: URI for the show-or-create contact
                // screen.
                Uri personUri = Uri.fromParts("tel", number, null);
                intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, personUri);
                VVMUtils.startActivity(this, intent, "add to contacts", true);
                break;

            case MENU_ARCHIVE:
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Users who ticked the don't-show-again box go straight to archiving.
                    if (VvmSettings.getArchiveConfirmNotShow(this)) {
                        saveVoicemail();
                    } else {
                        showArchiveConfirmationDialog();
                    }
                } else {
                    if (VvmSettings.isWriteStoragePermissionRequested(this)
                            && !shouldShowRequestPermissionRationale
                            (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showPermissionDeniedDialog(getString(R.string
                                .storage_perm_needed_for_saving_vm_msg));
                    } else {
                        requestPermissions(new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERM_REQ_FOR_SAVE);
                    }
                }
                break;

            case MENU_TEXT_MSG:
                if (mCurrentType == VoiceMails.TYPE_FAX && mFaxLocation != null) {
                    launchPdfReader(mFaxLocation);
                }
                break;

            case MENU_STAR:
                updateStarFlagDisplay(item);
                break;

            case MENU_VIEWNOTE:
            case MENU_ADDNOTE:
                // Add and view both open the note screen, passing the current row id and the note,
                // which is null when no note exists.
                VvmSettings.startNoteAddOpenActivity(this, 0, mCurrentId, mCurrentVmNote);
                break;

            case android.R.id.home:
                Intent inboxIntent;
                if (mFolder == 2) {
                    inboxIntent = new Intent(this, ArchiveFolderActivity.class);
                } else {
                    inboxIntent = new Intent(this, InboxActivity.class);
                }
                // CLEAR_TOP returns to an existing list activity instead of stacking a new one;
                // this screen then closes.
                inboxIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(inboxIntent);
                finish();
                break;

            case MENU_VIEW_CONTACT:
                // Opens the saved contact by appending mContactId to the contacts URI.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(mContactId));
                intent = new Intent(Intent.ACTION_VIEW, uri);
                VVMUtils.startActivity(this, intent, "View contact", true);
                break;

        }
        return true;
    }

    /**
     * Shows one of two dialogs by id. The delay dialog is an indeterminate progress dialog kept in
     * mDelayDialog so the timer task can dismiss it. The delete confirmation replaces any open
     * delete or archive dialog. Confirming posts the delete to the player thread and closes the
     * screen at once.
     */
    private void showVvmDialog(int id) {
        switch (id) {
            case DIALOG_DELAY_INPROGRESS:
                String playBackTitle = getString(R.string.app_name);
                mDelayDialog = ProgressDialog.show(this, playBackTitle,
                        getString(R.string.playback_delay_message), true);
                break;

            case DIALOG_DELETE_CONFIRMATION:
                if (mDeleteArchiveDialog != null) {
                    mDeleteArchiveDialog.dismiss();
                    mDeleteArchiveDialog = null;
                }

                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_delete).setMessage(R.string.confirm_delete_message);

                deleteDialog.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                if (mPlayerHandler != null) {
                                    ContentValues values = new ContentValues();
                                    values.put("_deleted", 1);
                                    Message mess = mPlayerHandler.obtainMessage(EVENT_UPDATE_DB);
                                    mess.obj = values;
                                    mess.arg1 = UPDATE_DB_DELETE;
                                    mPlayerHandler.sendMessage(mess);
                                }
                                dialog.dismiss();
                                mDeleteArchiveDialog = null;
                                finish();
                            }
                        });

                deleteDialog.setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                dialog.dismiss();
                                mDeleteArchiveDialog = null;
                            }
                        });
                mDeleteArchiveDialog = (Dialog) deleteDialog.show();
                break;
        }
    }

    /**
     * Flips the star locally and on the menu item, then writes _star as 1 or 0 on the player
     * thread. The re-query triggered by that write reloads mIsStarred from the row.
     */
    private void updateStarFlagDisplay(MenuItem item) {
        mIsStarred = !mIsStarred;
        if (item != null) {
            if (mIsStarred) {
                item.setIcon(R.drawable.ic_vvm_star_on_white);
                item.setTitle(R.string.content_desc_starred);
            } else {
                item.setIcon(R.drawable.ic_vvm_star_off_white);
                item.setTitle(R.string.content_desc_unstarred);
            }
        }
        ContentValues values = new ContentValues();

        if (mIsStarred) {
            values.put("_star", 1);
        } else {
            values.put("_star", 0);
        }
        Message mess = mPlayerHandler.obtainMessage(EVENT_UPDATE_DB);
        mess.obj = values;
        mess.arg1 = UPDATE_DB_STAR;
        mPlayerHandler.sendMessage(mess);
    }

    /**
     * Stops an announcement or pauses playback first. The reply carries the number and the media,
     * fax and transcript paths. For a saved contact, the contact's email addresses are looked up
     * off the main thread and added before sending; otherwise the reply is sent at once.
     */
    protected void replyMessage() {
        if (mTts != null && mTts.isSpeaking()) {
            mTtsStopped = true;
            mTts.stop();
        } else {
            pausePlayBack();
        }

        final ReplyForwardUtil replyForwardUtil = new ReplyForwardUtil(this);
        replyForwardUtil.setEmailId(null);
        replyForwardUtil.setReplyNumber(mCurrentPhoneNumber);
        replyForwardUtil.setFaxPath(mFaxLocation);
        replyForwardUtil.setForwardedVMPath(mMediaPath);
        replyForwardUtil.setVm2tPath(mVm2tFile);
        replyForwardUtil.setVmSender(mCurrentPhoneNumber);
        if (mContactId != -1) {
            new AsyncTask<Void, Void, String[]>() {

                @Override
                protected String[] doInBackground(Void... params) {
                    String[] emailAddress = VVMUtils.getEmailCursorByContactId(
                            VvmPlayerScreen.this, mContactId);
                    return emailAddress;
                }

                @Override
                protected void onPostExecute(String[] emailAddress) {
                    if (emailAddress != null) {
                        replyForwardUtil.setEmailId(emailAddress);
                    }

                    replyForwardUtil.sendMessage();
                }
            }.execute();
        } else {
            replyForwardUtil.sendMessage();
        }
    }

    /**
     * Works like replyMessage, but with no reply number and no contact email lookup; the sender
     * number is still attached.
     */
    protected void forwardMessage() {
        if (mTts != null && mTts.isSpeaking()) {
            mTtsStopped = true;
            mTts.stop();
        } else {
            pausePlayBack();
        }

        final ReplyForwardUtil replyForwardUtil = new ReplyForwardUtil(VvmPlayerScreen.this);
        replyForwardUtil.setEmailId(null);
        replyForwardUtil.setReplyNumber(null);
        replyForwardUtil.setFaxPath(mFaxLocation);
        replyForwardUtil.setForwardedVMPath(mMediaPath);
        replyForwardUtil.setVm2tPath(mVm2tFile);
        replyForwardUtil.setVmSender(mCurrentPhoneNumber);
        replyForwardUtil.sendMessage();
    }

    /**
     * The play/pause button. In play-all mode, pressing play during an announcement stops it and
     * queues a blank utterance whose completion starts playback through playNextMessage. The stop
     * flag makes the interrupted announcement's onDone, if it arrives, skip playback.
     */
    private void togglePause() {
        if (isPlaying()) {
            pausePlayBack();
        } else if (mPlayAllUnHeard) {
            if (mTts != null && mTts.isSpeaking()) {
                mTtsStopped = true;
                mTts.stop();
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Play clicked when tts is playing");
                }
                // a blank utterance starts playback once it is done
                Bundle params = new Bundle();
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL);
                if (mTts.speak("", TextToSpeech.QUEUE_FLUSH, params,
                        "blank_message") == TextToSpeech.ERROR) {
                    startPlayBack();
                }
            } else {
                startPlayBack();
            }
        } else {
            startPlayBack();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onRestart()");
        }
    }

    /**
     * When returning from a screen-off stop, the call-state listener is not registered again,
     * because cleanUp, which unregisters it, did not run. This also applies any rebuild deferred
     * by a paused or screen-off configuration change.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onStart()");
        }

        if (!(mIsScreenOn)) {
            /*
             * Screen is OFF and Now it's ON. No need to go further as it's an
             * already started activity.
             */
            mIsScreenOn = true;
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        if (mRedrawLayoutAfterOrientationChange) {
            mRedrawLayoutAfterOrientationChange = false;
            setupViews();
            updateDisplay();
        }
    }

    /**
     * During a call, the speaker toggle and routing follow the call's speakerphone state. Folder 2
     * cannot be shown without read-storage permission, so the screen closes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mIsActivityPaused = false;

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "onResume() end: base id = " + mCurrentId);
        }
        if (isFinishing() == false) {
            PhonebookSyncService.startThisService(this);

            // Follow the call's speaker state while a call is active
            if (VVMUtils.isCallActive()) {
                boolean speakerState = VVMUtils.isSpeakerOn();
                mSpeakerButton.setChecked(speakerState);
                if (speakerState) {
                    mAudioRouter.routeTo(3);
                } else {
                    mAudioRouter.setSpeakerOff();
                }
            }
            if (mFolder == 2
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    /**
     * Records whether the screen is interactive before pausing. A pause caused by the screen
     * turning off only updates the proximity lock and keeps playing.
     */
    @Override
    protected void onPause() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Check for the Screen state before assigning true / false
            mIsScreenOn = pm.isInteractive();
        }
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onPause(): " + mIsScreenOn);
        }
        if (!mIsScreenOn) {
            updateProximitySensorMode();
        }
        super.onPause();
    }

    /**
     * A stop with the screen on means the user left: queued track changes, announcements and
     * playback are stopped, and cleanUp releases the audio and call-state hooks. A stop with the
     * screen off keeps playback going and records that cleanUp still has to run in onDestroy.
     * Dialogs are dismissed in both cases.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onStop(), isFinishing = " + isFinishing());
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Check for the Screen state before assigning true / false
            mIsScreenOn = pm.isInteractive();
        }
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onStop(): " + mIsScreenOn);
        }
        if (mIsScreenOn) {
            if (mScoIntentRegFlag) {
                unregisterReceiver(mScoReceiver);
                mScoIntentRegFlag = false;
            }
            if (mDisplayHandler != null) {
                mDisplayHandler.removeMessages(EVENT_CHANGE_TRACK);
            }
            if (mTts != null && mTts.isSpeaking()) {
                mTtsStopped = true;
                mTts.stop();
            }
            pausePlayBack();
            mIsActivityPaused = true;
            cleanUp();
            mCleanupExecuted = true;
        } else {
            updateProximitySensorMode();
            mCleanupExecuted = false;
        }

        if (mDeleteArchiveDialog != null) {
            mDeleteArchiveDialog.dismiss();
            mDeleteArchiveDialog = null;
        }
        if (mDelayDialog != null && mDelayDialog.isShowing()) {
            mDelayDialog.dismiss();
            mDelayDialog = null;
        }
        mListenFirstTime = false;
    }

    /**
     * Tears down everything onCreate and playback set up: the observer, receivers, player, player
     * thread, handlers, cursor, proximity lock, timer, photo cache and TTS. The handlers are set
     * to null, so late callbacks that check them post nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onDestroy()");
        }
        if (mVVMObserver != null) {
            getContentResolver().unregisterContentObserver(mVVMObserver);
            mVVMObserver = null;
        }
        if (mRegisterFlag) {
            unregisterReceiver(mHeadSetReceiver);
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(mBTStateReceiver);
            mRegisterFlag = false;
        }
        if (mScoIntentRegFlag) {
            unregisterReceiver(mScoReceiver);
            mScoIntentRegFlag = false;
        }
        stopAndDesroyPlayer();
        if (!mCleanupExecuted) {
            cleanUp();
            mCleanupExecuted = false;
        }

        if (mPlayerHandler != null) {
            // Value 3 removed here is also EVENT_QUERY_CUROSR_FOR_DB_CHANGE on this handler, so a
            // pending re-query is dropped as well.
            mPlayerHandler.removeMessages(EVENT_QUERY_MCURSOR);
            mPlayerHandler.removeMessages(EVENT_CHANGE_TRACK);
            // Queued DB updates are still handled before the player thread's looper stops.
            if (mPlayerHandler.getLooper() != null) {
                mPlayerHandler.getLooper().quitSafely();
            }
            mPlayerHandler = null;
            mHandleThread = null;
        }
        if (mProgressBarUpdaterHandler != null) {
            mProgressBarUpdaterHandler.removeMessages(0);
            mProgressBarUpdaterHandler = null;
        }
        if (mDisplayHandler != null) {
            mDisplayHandler.removeMessages(EVENT_UI_UPDATE_DISPLAY);
            mDisplayHandler.removeMessages(EVENT_UI_UPDATE_PARAMS_VIEWS);
            mDisplayHandler.removeMessages(EVENT_UI_UPDATE_PHOTO);
            mDisplayHandler.removeMessages(EVENT_UPDATE_VIEWS);
            mDisplayHandler = null;
        }
        closeListCursor();
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
            // Releases with the same wait-for-no-proximity flag as updateProximitySensorMode, so
            // the screen does not turn on against the ear as the screen closes.
            mProximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            mProximityWakeLock = null;
        }
        if (mTimer != null) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "Timer Not null");
            }
            mTimer.cancel();
            mTimer = null;
        }
        mAudioRouter = null;

        if (mNoPdfDialog != null) {
            mNoPdfDialog.dismiss();
        }

        if (mPhotoCache != null) {
            mPhotoCache.release();
            mPhotoCache = null;
        }

        if (mTts != null) {
            mTts.shutdown();
        }

        if (mDeniedPermissionDialog != null) {
            mDeniedPermissionDialog.dismiss();
            mDeniedPermissionDialog = null;
        }
    }

    /**
     * Registered only by startPlayBack while it waits for Bluetooth SCO; scoState keeps the
     * previously reported state. A move to CONNECTED, or to DISCONNECTED straight from CONNECTING,
     * ends the wait: playback starts if the router still counts as playing, and the receiver is
     * unregistered. A DISCONNECTED report without a prior CONNECTING is ignored.
     */
    private BroadcastReceiver mScoReceiver = new BroadcastReceiver() {

        private int scoState = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "In on recieve");
            }

            if (intent != null) {
                String action = intent.getAction();

                if (action != null && action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "ACTION_SCO_AUDIO_STATE_UPDATED received");
                    }

                    int updatedScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Sco State:" + updatedScoState);
                    }

                    boolean scoSettled = false;
                    switch (updatedScoState) {
                        case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                            // SCO never connected: turn it off and play on the other route
                            if ((scoState == AudioManager.SCO_AUDIO_STATE_CONNECTING)) {
                                mAudioRouter.setBTScoOff();
                                scoSettled = true;
                            }
                            break;
                        case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                            scoSettled = true;
                            break;
                    }
                    if (scoSettled) {
                        if (mMediaPlayer != null && mAudioRouter.isPlaying()) {
                            startPlaybackNow();
                        }

                        if (mScoIntentRegFlag) {
                            unregisterReceiver(mScoReceiver);
                            mScoIntentRegFlag = false;
                        }
                    }
                    scoState = updatedScoState;

                }

            }
        }
    };

    /**
     * Uses the ACTION_HEADSET_PLUG state extra, where 1 means plugged, to route to option 1 or
     * release the wired route. It then syncs the speaker toggle with the router and, while
     * playing, updates the proximity lock.
     */
    private BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "In on recieve");
            }

            if (intent != null) {
                String action = intent.getAction();

                if (action != null) {
                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Headset event recieved");
                        }
                        int state = intent.getIntExtra("state", 0);
                        mIsHeadsetPlugged = (state == 1);
                        if (mIsHeadsetPlugged) {
                            mAudioRouter.routeTo(1);
                        } else {
                            mAudioRouter.setWiredHSOff();

                        }
                    }

                    mSpeakerButton.setChecked((mAudioRouter.routingOption() == 3));
                    if (isPlaying()) {
                        updateProximitySensorMode();
                    }
                }
            }
        }
    };

    /**
     * Local broadcast about Bluetooth headset state. It routes to option 0 when BluetoothReceiver
     * reports Bluetooth on and turns SCO off otherwise, then syncs the speaker toggle and
     * proximity lock as the headset receiver does.
     */
    private BroadcastReceiver mBTStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "In on recieve");
            }

            if (intent != null) {
                String action = intent.getAction();

                if (action != null) {
                    if (action.equals("com.motorola.visualvoicemail.BLUETOOTH_STATE")) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "BT event recieved");
                        }
                        boolean isBTHeadsetOn = BluetoothReceiver.isBluetoothOn();

                        if (isBTHeadsetOn) {
                            if (VvmSettings.DEBUG) {
                                Log.v(TAG, "requesting route to BT");
                            }
                            mAudioRouter.routeTo(0);
                        } else {
                            mAudioRouter.setBTScoOff();
                        }
                    }
                    mSpeakerButton.setChecked((mAudioRouter.routingOption() == 3));
                    if (isPlaying()) {
                        updateProximitySensorMode();
                    }
                }
            }
        }
    };

    /**
     * When no call is active, turns the speakerphone off and stops SCO. It also stops call-state
     * callbacks and closes the missing-file prompt. It runs from a stop with the screen on, or
     * otherwise from onDestroy.
     */
    private void cleanUp() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in cleanUp()");
        }

        if (mAudioManager != null && !VVMUtils.isCallActive()) {
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.stopBluetoothSco();
        }
        final TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager
                    .listen(mPhoneStateListener,
                            android.telephony.PhoneStateListener.LISTEN_NONE);
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Switches the current item to a cursor row, and the order matters. The row's fields are
     * loaded first. Routing is stopped (unless a call is active) before the old player is
     * destroyed, and the proximity lock is updated for the now idle state. Routing is then
     * restored before the new player is prepared and the views are rebuilt, so the next/previous
     * states and the transcript area match the new item.
     */
    private void changeTrack(int position) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Inside changeTrack");
        }
        mListCursor.moveToPosition(position);
        setCurrentCursorParams();

        if (!mIsCallActive) {
            mAudioRouter.setStopped();
        }
        stopAndDesroyPlayer();
        updateProximitySensorMode();
        mAudioRouter.restore();
        initMediaPlayer();
        setupViews();
        if (mListCursor != null) {
            updateDisplay();
        }
        mListenFirstTime = false;
    }

    /**
     * Copies every field of the row under the cursor into the members the rest of the screen
     * reads; it can run on the player thread through updateParamsViews or on the main thread. It
     * also checks that the file exists for the three media types, invalidates the options menu
     * when the note appears or disappears or the contact changes, and clears the item's
     * notification once it is no longer downloading.
     */
    private void setCurrentCursorParams() {
        mCursorPosition = mListCursor.getPosition();
        mCurrentId = mListCursor.getLong(mListCursor.getColumnIndex("_id"));
        mCurrentVmId = mListCursor.getLong(mListCursor.getColumnIndex("_uid"));
        mMediaPath = mListCursor.getString(mListCursor.getColumnIndex("_data"));
        mCurrentPhoneNumber = mListCursor.getString(mListCursor
                .getColumnIndex("_phone_number"));
        mVmPriority = mListCursor.getInt(mListCursor.getColumnIndex("_urgent_flag"));
        mVmSensitivity = mListCursor.getInt(mListCursor
                .getColumnIndex("_confidential_flag"));
        mLocalTime = mListCursor.getLong(mListCursor.getColumnIndex("_time"));
        mDbDuration = mListCursor.getLong(mListCursor.getColumnIndex("_duration"));
        mCurrentType = mListCursor.getInt(mListCursor.getColumnIndex("_type"));
        mIsHeard = mListCursor.getInt(mListCursor.getColumnIndex("_seen_flag"));
        int starFlag = mListCursor.getInt(mListCursor.getColumnIndex("_star"));

        if (starFlag == 0) {
            mIsStarred = false;
        } else {
            mIsStarred = true;
        }

        boolean updateMenu = false;
        String prevNote = mCurrentVmNote;
        mCurrentVmNote = mListCursor.getString(mListCursor.getColumnIndex("_note"));
        if ((prevNote == null && mCurrentVmNote != null)
                || (prevNote != null && mCurrentVmNote == null)) {
            updateMenu = true;
        }

        long prevContactId = mContactId;
        mContactId = mListCursor.getLong(mListCursor
                .getColumnIndex("_contact_id"));

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "prevContactId:" + prevContactId + "mContactId:" + mContactId);
        }

        // A previous id of 0 means no row had been loaded yet, so the first load does not count as
        // a contact change.
        if ((prevContactId != 0 && (prevContactId != mContactId))) {
            updateMenu = true;
        }

        mContactName = mListCursor.getString(mListCursor
                .getColumnIndex("_contact_name"));
        mLabel = mListCursor.getString(mListCursor
                .getColumnIndex("_phone_label"));
        mVm2tState = mListCursor.getInt(mListCursor.getColumnIndex("_vm2t_state"));
        mFaxLocation = mListCursor
                .getString(mListCursor.getColumnIndex("_pdf_file"));
        mVm2tText = mListCursor
                .getString(mListCursor.getColumnIndex("_vm2t_text"));
        mVm2tFile = mListCursor
                .getString(mListCursor.getColumnIndex("_vm2t_file"));
        mVm2tPresent = mVm2tState == 1 || mVm2tState == 3
                || mVm2tState == 4;

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in setCurrentCursorParams: Position, BaseId, VVMID, MediaPath, Num, Type:");
        }

        if (VvmSettings.DEBUG) {
            Log.d(TAG, mCursorPosition + "," + mCurrentId + "," + mCurrentVmId + "," + mMediaPath
                    + "," + mCurrentPhoneNumber + "," + mCurrentType);
        }

        if (mCurrentType == VoiceMails.TYPE_VOICEMAIL || mCurrentType == VoiceMails.TYPE_FAX
                || mCurrentType == VoiceMails.TYPE_DSN) {
            checkIfVoicemailExists();
        }
        if (updateMenu == true) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Record has changed. Invalidating Options Menu");
            }
            invalidateOptionsMenu();
        }
        // Clear the item's notification once it is no longer downloading
        if (mListCursor.getInt(mListCursor
                .getColumnIndex("_downloading")) == 0) {
            // Notification ids are ints, so the row id is cast.
            int vvmId = (int) mCurrentId;
            NewVmNotificationManager.getsInstance(this)
                    .clearSingleNotification(vvmId);
        }
    }

    /**
     * Picks the header photo. A saved contact gets its cached photo; an unsaved caller whose name
     * differs from the number gets a caller-name photo looked up by number; DSN items never get a
     * photo. A found photo is shown cropped and drives a palette tint. Without one, the
     * placeholder and the default colours are used.
     */
    private void updateContactPhoto() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in updateContactPhoto(), ContactId=" + mContactId);
        }
        Bitmap photo = null;
        int state = 1;
        
        if (mCurrentType != VoiceMails.TYPE_DSN) {
            if (mContactId != -1) { // there is a contact id assign it and show
                if (mPhotoCache != null) {
                    PhotoHolder holder = mPhotoCache.getHolder(mContactId);
                    mPhotoCache.refreshHolder(mContactId, holder);
                    photo = holder.getPhoto();
                    state = holder.getState();
                }
            } else { // no contact id try phone number or unknown
                if (!TextUtils.isEmpty(mCurrentPhoneNumber)
                        && !mCurrentPhoneNumber.equalsIgnoreCase("UNKNOWN")) {
                    if (mContactName != null && !mContactName.equals(mCurrentPhoneNumber)) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "photo is being taken from CallerNameID");
                        }
                        if (mPhotoCache != null) {
                            photo = mPhotoCache.getPhoto(mCurrentPhoneNumber);
                        }
                    }
                }
            }

        }

        if (photo != null) {
            BitmapDrawable photoDrawable = new BitmapDrawable(getResources(), photo);
            mContactPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mContactPhoto.setPadding(0, 0, 0, 0);
            mContactPhoto.setImageDrawable(photoDrawable);
            mScroller.setGradientVisibility(true);
            extractAndApplyTintFromPhotoViewAsynchronously();
        } else if (state != 3 && state != 4) {
            // keep the current image while a photo is still loading
            mContactPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mContactPhoto.setPadding(0, 0, 0, 50);
            if (mCurrentType == VoiceMails.TYPE_DSN) {
                // In multi-window mode the placeholder image is left unchanged.
                if (!isInMultiWindowMode()) {
                    mContactPhoto.setImageResource(R.drawable.ic_vvm_dsn_large);
                }
            } else {
                if (!isInMultiWindowMode()) {
                    mContactPhoto.setImageResource(R.drawable.person_white);
                }
            }
            mScroller.setGradientVisibility(false);
            setThemeColor(MaterialColorMapUtils.getDefaultPrimaryAndSecondaryColors(this));
        }
    }

    /**
     * Photo-cache callbacks only post EVENT_UI_UPDATE_PHOTO, so the refresh runs on the main
     * thread.
     */
    @Override
    public void onCacheChanged(int cacheID) {
        if (mDisplayHandler != null) {
            mDisplayHandler.sendEmptyMessage(EVENT_UI_UPDATE_PHOTO);
        }
    }

    @Override
    public void onPhotoStateChange(long personId, boolean removed, int cacheID) {
    }

    @Override
    public void onPhotoStateChanged(String number) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onPhotoStateChanged, number = " + number);
        }
        if (mDisplayHandler != null) {
            mDisplayHandler.sendEmptyMessage(EVENT_UI_UPDATE_PHOTO);
        }
    }

    /**
     * Closes the list cursor and forgets it; does nothing when there is none.
     */
    private void closeListCursor() {
        if (mListCursor != null) {
            mListCursor.close();
            mListCursor = null;
        }
    }

    /**
     * Checks the audio file for voicemail and DSN items, or the PDF for faxes, and sets
     * mIsFileExists; a null path counts as missing. When the file is missing, a prompt on the main
     * thread offers to delete the row. Confirming deletes it by _id on a background thread and
     * closes the screen.
     */
    private void checkIfVoicemailExists() {
        File f = null;

        if (mCurrentType == VoiceMails.TYPE_VOICEMAIL || mCurrentType == VoiceMails.TYPE_DSN) {
            if (mMediaPath != null) {
                f = new File(mMediaPath);
            }
        } else if (mCurrentType == VoiceMails.TYPE_FAX) {
            if (mFaxLocation != null) {
                f = new File(mFaxLocation);
            }
        }
        if (f != null && f.exists()) {
            mIsFileExists = true;
        } else {
            mIsFileExists = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    disablePlayButton();

                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(VvmPlayerScreen.this)
                            .setTitle(R.string.confirm_delete)
                            .setMessage(R.string.file_not_found_delete_confirm);

                    dlgBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int button)
                        {

                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    getContentResolver().delete(VvmProvider.VoiceMails.CONTENT_URI,
                                            "_id = " + mCurrentId, null);

                                    finish();
                                }

                            });

                        }
                    });

                    dlgBuilder.setNegativeButton(R.string.button_cancel, null);
                    mDialog = (Dialog) dlgBuilder.show();
                }
            });

        }
    }

    /**
     * The checkbox value is stored only when Yes is pressed, so cancelling leaves the preference
     * unchanged. The dialog takes the shared slot also used by the delete confirmation.
     */
    private void showArchiveConfirmationDialog() {
        View view = View.inflate(this, R.layout.archive_confirm_layout, null);
        final CheckBox cb = (CheckBox) view.findViewById(R.id.archive_confirm_checkbox);
        cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        final AlertDialog.Builder archiveDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_archive).setView(view);

        archiveDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {

                VvmSettings.setArchiveConfirmNotShow(VvmPlayerScreen.this, cb.isChecked());

                saveVoicemail();
            }
        });
        archiveDialog.setNegativeButton(R.string.button_cancel, null);
        if (mDeleteArchiveDialog != null) {
            mDeleteArchiveDialog.dismiss();
            mDeleteArchiveDialog = null;
        }
        mDeleteArchiveDialog = archiveDialog.show();
    }


    /**
     * Callback from VVMUtils.saveVoicemail, where status 0 means success. Success closes the
     * screen and toasts the archive location. Any other status toasts a failure; because
     * saveVoicemail unregistered the observer, a new observer is registered and a re-query catches
     * the list up. Pending client actions are committed in both cases.
     */
    @Override
    public void onSaveComplete(int status) {

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "onSaveComplete(), status = " + status);
        }

        clearProgressDialog();
        String toastText;
        switch (status) {
            case 0:
                finish();
                String internalStorageLoc = getString(R.string.internal_storage) + "Voicemails";
                toastText = getString(R.string.message_archived, internalStorageLoc);
                Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
                break;

            default:
                toastText = getString(R.string.message_archive_failed);
                Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();

                if (mVVMObserver == null) {
                    mVVMObserver = new VvmObserver();
                    getContentResolver().registerContentObserver(VvmProvider.VoiceMails.CONTENT_URI,
                            false, mVVMObserver);
                    mPlayerHandler.sendEmptyMessage(EVENT_QUERY_CUROSR_FOR_DB_CHANGE);
                }
                break;

        }
        VVMUtils.commitClientActionsIfNeeded(getApplicationContext());
    }

    /**
     * Constructed without a Handler, so onChange runs on whichever thread delivers the
     * notification. It only posts a re-query to the player thread, and only after a list has been
     * loaded.
     */
    private class VvmObserver extends ContentObserver {

        public VvmObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mListCursor != null) {
                // re-query on the player thread
                mPlayerHandler.sendEmptyMessage(EVENT_QUERY_CUROSR_FOR_DB_CHANGE);
            }
        }

    }

    /**
     * Runs on mHandleThread, where DB writes and queries happen. A re-query result is handed to
     * mDisplayHandler as the message object, and the cursor's ownership passes with it; if the
     * display handler is gone, the cursor is closed instead.
     */
    class PlayerHandler extends Handler {
        public PlayerHandler(Looper looper) {

            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int event = msg.what;
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "PlayerHandler handleMessage() with event = " + event);
            }
            switch (event) {
                case EVENT_UPDATE_DB:
                    ContentValues vals = (ContentValues) msg.obj;
                    updateDB(vals, msg.arg1);
                    break;

                case EVENT_QUERY_MCURSOR:
                    updateParamsViews();
                    break;

                case EVENT_QUERY_CUROSR_FOR_DB_CHANGE:
                    Cursor c = query();
                    if (c != null) {
                        if (mDisplayHandler != null) {
                            Message mess = mDisplayHandler.obtainMessage(EVENT_UI_UPDATE_DISPLAY);
                            mess.obj = c;
                            mDisplayHandler.sendMessage(mess);
                        } else {
                            c.close();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Task on the Timer thread that only posts to mProgressBarUpdaterHandler, which reads the
     * position on the main thread.
     */
    private class ProgressBarUpdater extends TimerTask {
        public void run() {
            if (mProgressBarUpdaterHandler != null) {
                mProgressBarUpdaterHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Any state other than idle (ringing or off-hook) pauses playback with the speakerphone off,
     * stops an announcement and disables the speaker toggle. Idle restores full volume and
     * re-enables the toggle when a player exists. Both paths tell AudioRouter the call state.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        int mState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "Phone state changed to CALL_STATE_IDLE");
                }

                if (mMediaPlayer != null) {
                    mSpeakerButton.setEnabled(true);
                    mMediaPlayer.setVolume(1.0f, 1.0f);

                }

                mIsCallActive = false;
                if (mAudioRouter != null) {
                    mAudioRouter.setCallActive(false);
                }
            } else {
                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "Phone state changed to CALL_STATE_OFFHOOK");
                }
                if (isPlaying()) {
                    mAudioManager.setSpeakerphoneOn(false);
                    pausePlayBack();
                    VvmCheckinSettings.checkinActivityEventPostMessage(VvmPlayerScreen.this,
                            "player_inturreption", "Interruption due to Call");
                }
                if (mTts != null && mTts.isSpeaking()) {
                    mTtsStopped = true;
                    mTts.stop();
                }
                mIsCallActive = true;
                if (mAudioRouter != null) {
                    mAudioRouter.setCallActive(true);
                }
                mSpeakerButton.setEnabled(false);

            }
            mState = state;
        }
    };


    /**
     * Created once and reused. Yes opens a store search for PDF readers; Cancel just closes the
     * dialog.
     */
    void showNoPdfDialog() {
        if (mNoPdfDialog == null) {
            mNoPdfDialog = new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.pdf_launch_playstore,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                                    playStoreIntent.setData(Uri
                                            .parse("market://search?q=pdf reader&c=apps"));
                                    startActivity(playStoreIntent);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                    .setMessage(R.string.no_pdf_reader).setTitle(R.string.no_pdfreader_dialog_title)
                    .create();
        }
        mNoPdfDialog.show();
    }

    /**
     * TTS init callback. On success it installs the utterance listener and marks the engine ready;
     * on failure, play-all carries on without announcements. Listener callbacks run on a TTS
     * thread, so UI-facing work is posted with runOnUiThread.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {

            mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "TTS:onStart() " + utteranceId);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "TTS:onError() " + utteranceId);
                    }
                    // An error continues as if the utterance had finished, so a failed
                    // announcement does not stall the queue.
                    playNextMessage(utteranceId);
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "TTS.onError(): " + utteranceId + ", " + errorCode);
                    }
                    playNextMessage(utteranceId);
                }

                @Override
                public void onDone(String utteranceId) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "TTS:onDone() " + utteranceId);
                    }

                    // Only the caller announcement kept the screen on and may have needed the
                    // proximity lock; the blank utterance did neither.
                    if ("audio_message".equals(utteranceId)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                releaseDisplayWakeLock();
                                updateProximitySensorMode();
                            }
                        });
                    }

                    if (mTtsStopped) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "onstop called don't play vm");
                        }
                        mTtsStopped = false;
                    } else {
                        playNextMessage(utteranceId);
                    }
                }
            });

            mTtsEngineReady = true;
        } else {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Text to speech init failed");
            }
        }
    }

    /**
     * Continues after an utterance. A blank utterance forces the delayed path. An announcement
     * first hands routing back, so startPlayBack can save and set it again for the voicemail.
     * Playback itself starts on the main thread.
     */
    private void playNextMessage(String utteranceId) {
        if ("blank_message".equals(utteranceId)) {
            mPlayBackDelay = true;
        } else {
            mAudioRouter.setStopped();
            mAudioRouter.restore();
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Audio message ended play vm" + utteranceId +
                    "delay dialog " + mPlayBackDelay);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startPlayBack();
            }
        });

    }

    /**
     * Sets a US English voice, switching to the device locale only when its language is Spanish,
     * and returns the device language code. Missing or unsupported voice data is only logged.
     */
    private String setTtsLanguage() {
        String language;
        int result = mTts.setLanguage(Locale.US);
        Locale currentLocale = Locale.getDefault();
        language = currentLocale.getLanguage();

        if ("es".equals(currentLocale.getLanguage())) {
            result = mTts.setLanguage(currentLocale);
        }
        if (result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Language not supported" + result);
            }
        }
        return language;
    }

    /**
     * Tints the scroller header with the palette's primary colour and uses the secondary colour
     * for the status bar and the icons.
     */
    private void setThemeColor(MaterialColorMapUtils.MaterialPalette palette) {
        int primaryColor = palette.mPrimaryColor;

        mScroller.setHeaderTintColor(primaryColor);
        mStatusBarColor = palette.mSecondaryColor;
        updateThemeColor();
    }

    private void updateThemeColor() {
        getWindow().setStatusBarColor(mStatusBarColor);
        updateIconColor();
    }

    /**
     * Applies mStatusBarColor to each control that exists. The speaker toggle's current background
     * state must be a LayerDrawable whose second layer is the icon.
     */
    private void updateIconColor() {
        PorterDuffColorFilter filter =  new PorterDuffColorFilter(mStatusBarColor, PorterDuff.Mode.SRC_IN);

        if (mNext != null) {
            mNext.getDrawable().setColorFilter(filter);
        }

        if (mPrev != null) {
            mPrev.getDrawable().setColorFilter(filter);
        }

        if (mPlayButton != null) {
            mPlayButton.getDrawable().setColorFilter(filter);
        }

        if (mDelete != null) {
            mDelete.getDrawable().setColorFilter(filter);
        }

        if (mSpeakerButton != null) {
            LayerDrawable background =
                    (LayerDrawable) mSpeakerButton.getBackground().getCurrent();
            Drawable speakerDrawable = background.getDrawable(1);
            speakerDrawable.setColorFilter(filter);
        }

        if (mCallBack != null) {
            mCallBack.getDrawable().setColorFilter(filter);
        }
    }

    /**
     * Derives a palette from the contact photo on a background thread. Extraction runs only when a
     * BitmapDrawable is on screen, and it reads the full photo again from the contacts provider
     * rather than using the displayed bitmap. No photo, or a primary colour of 0, gives the
     * default palette. The thumbnail is recycled after use, and the result is applied only if the
     * same drawable is still displayed.
     */
    private void extractAndApplyTintFromPhotoViewAsynchronously() {
        if (mScroller != null) {
            final Drawable imageViewDrawable = mContactPhoto.getDrawable();

            // Offload palette generation to a background thread.
            final AsyncTask<Void, Void, MaterialColorMapUtils.MaterialPalette> task =
                    new AsyncTask<Void, Void, MaterialColorMapUtils.MaterialPalette>() {

                @Override
                protected MaterialColorMapUtils.MaterialPalette doInBackground(Void... params) {
                    if (imageViewDrawable instanceof BitmapDrawable) {
                        Bitmap thumbnail = null;
                        if (mContactId != -1) {
                            byte[] photoByteArray = openPhoto(mContactId);
                            if (photoByteArray != null) {
                                thumbnail = BitmapFactory.decodeByteArray(photoByteArray, 0,
                                        photoByteArray.length);
                            }
                        }
                        if (thumbnail == null) {
                            return MaterialColorMapUtils.getDefaultPrimaryAndSecondaryColors(
                                    VvmPlayerScreen.this);
                        }
                        try {
                            final int primaryColor = VVMUtils.getPrimaryColorFromBitmap(thumbnail);
                            if (primaryColor != 0) {
                                return mMaterialColorMapUtils.calculatePrimaryAndSecondaryColor(
                                        primaryColor);
                            }
                        } finally {
                            thumbnail.recycle();
                        }
                    }
                    return MaterialColorMapUtils.getDefaultPrimaryAndSecondaryColors(
                            VvmPlayerScreen.this);
                }

                @Override
                protected void onPostExecute(MaterialColorMapUtils.MaterialPalette palette) {
                    super.onPostExecute(palette);

                    // Check that the Drawable hasn't changed. If it has, we're attempting
                    // to extract colors for a Drawable that is no longer being used.
                    if (imageViewDrawable == mContactPhoto.getDrawable()) {
                        setThemeColor(palette);
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Reads the contact's photo blob from the Photo sub-directory of the contact URI. It returns
     * null when the query returns no cursor, has no row or the column is null.
     */
    public byte[] openPhoto(long contactId) {
        byte[] photoState = null;
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = getContentResolver().query(photoUri,
                new String[] {
                    ContactsContract.CommonDataKinds.Photo.PHOTO
                }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return data;
                }
            }
        } finally {
            cursor.close();
        }
        return photoState;
    }

    /**
     * Height available to the scroller: the display height minus the controls and twice the
     * margin, and also minus the status bar outside multi-window mode. For example, 2000 px with
     * 300 px controls, a 24 px margin and a 63 px status bar gives 2000 - (63 + 300 + 48) = 1589.
     */
    private int getScrollerHeight() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Display height " + dm.heightPixels);
        }

        int scrollerHeight;
        if (isInMultiWindowMode()) {
            scrollerHeight = dm.heightPixels - (mSeekBarButtonLayout.getHeight()
                    + (int) (getResources().getDimension(R.dimen.control_buttons_layout_margin) * 2));
        } else {
            scrollerHeight = dm.heightPixels - (getStatusbarHeight() + mSeekBarButtonLayout.getHeight()
                    + (int) (getResources().getDimension(R.dimen.control_buttons_layout_margin) * 2));
        }

        return scrollerHeight;
    }

    /**
     * Looks up the platform's status_bar_height dimension; returns 0 when the resource is not
     * found.
     */
    private int getStatusbarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Records that the storage permission has been requested, which the menu uses to tell a
     * permanent denial from a first request. It then checks again and either resumes the archive
     * or forward or explains the denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onRequestPermissionsResult: requestCode = " + requestCode);
        }
        switch (requestCode) {
            case PERM_REQ_FOR_SAVE:
                VvmSettings.setWriteStoragePermissionRequested(this, true);
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (VvmSettings.getArchiveConfirmNotShow(this)) {
                        saveVoicemail();
                    } else {
                        showArchiveConfirmationDialog();
                    }
                } else {
                    showPermissionDeniedDialog(getString(R.string
                            .storage_perm_needed_for_saving_vm_msg));
                }
                break;
            case PERM_REQ_FOR_FORWARD:
                VvmSettings.setWriteStoragePermissionRequested(this, true);
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    forwardMessage();
                } else {
                    showPermissionDeniedDialog(getString(R.string
                            .storage_perm_needed_for_saving_vm_msg));
                }
                break;
        }
    }

    /**
     * Keeps a single denied dialog and holds on to it so onDestroy can dismiss it.
     */
    private void showPermissionDeniedDialog(String message) {
        if (mDeniedPermissionDialog != null) {
            mDeniedPermissionDialog.dismiss();
            mDeniedPermissionDialog = null;
        }
        mDeniedPermissionDialog = VVMUtils.showPermissionDeniedDialog(this, message);
    }

    /**
     * Starts an archive copy of whichever of the item's audio, transcript and fax files exist,
     * under a name built from the number, time, _uid and type. The content observer is
     * unregistered first, so provider changes made while saving do not trigger a re-query here.
     * onSaveComplete registers it again on failure.
     */
    private void saveVoicemail() {
        showProgressDialog();
        ArrayList<String> filesToSave = new ArrayList<>();

        if (mVVMObserver != null) {
            getContentResolver().unregisterContentObserver(mVVMObserver);
            mVVMObserver = null;
        }
        if (mMediaPath != null) {
            filesToSave.add(mMediaPath);
        }
        if (mVm2tFile != null) {
            filesToSave.add(mVm2tFile);
        }
        if (mFaxLocation != null) {
            filesToSave.add(mFaxLocation);
        }
        String[] filesToSaveArray = new String[filesToSave.size()];
        filesToSave.toArray(filesToSaveArray);

        String newFileName = VVMUtils.getArchiveFilename(mCurrentPhoneNumber, Long.toString(mLocalTime), mCurrentVmId, mCurrentType);

        VVMUtils.saveVoicemail(getApplicationContext(),
                filesToSaveArray, newFileName, mCurrentVmId, VvmPlayerScreen.this);
    }
}
