/*
 * Shows the voicemail inbox. A CursorLoader (loader 0) queries VvmProvider for folder 0, or for a
 * LIKE search when searching, sorted by the order picked in the spinner. Tapping a row opens
 * VvmPlayerScreen. Long presses build a selection in the shared static
 * VvmListHeader.sSelectedUidList, and that selection drives a contextual action mode for save,
 * delete, forward, reply, call back, mark heard and note. Deletes and heard or star updates run on
 * a private HandlerThread through InboxHandler, while ServiceResponseHandler on the main thread
 * refreshes sync controls and titles. Actions that wait on a storage permission are stashed in
 * temp fields and resumed in onRequestPermissionsResult.
 */
package com.motorola.visualvoicemail.ui;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.notif.VvmNewVmNotificationUtils;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.utils.CallerNameSyncService;
import com.motorola.visualvoicemail.utils.ISaveCompleteListener;
import com.motorola.visualvoicemail.utils.PhonebookSyncService;
import com.motorola.visualvoicemail.utils.ReplyForwardUtil;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmCheckinSettings;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmTimeUtils;

import java.util.ArrayList;

/**
 * The activity is itself the list click and long-click listener, the loader callbacks, the sort
 * spinner listener and an ISaveCompleteListener. Only onLoadFinished and onLoaderReset change the
 * adapter's cursor, so every cursor walk in this class (select all, header lookup) sees the most
 * recently delivered load.
 */
public class InboxActivity extends NotificationHandlerActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener, ISaveCompleteListener {

    private static final String TAG = "VvmInboxActivity";

    /**
     * Bundle keys for the scroll state: the ListView's own Parcelable state, the first visible
     * position, and that row's pixel top offset. onResume reapplies all three.
     */
    private static final String LIST_STATE_KEY = "listState";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String ITEM_POSITION_KEY = "itemPosition";

    /**
     * Option menu ids are offsets from Menu.FIRST, and onOptionsItemSelected switches on these
     * same constants, so each value must stay distinct from the others and from android.R.id.home.
     */
    private static final int MENU_DELSELECT = Menu.FIRST;

    private static final int MENU_SETTINGS = Menu.FIRST + 2;
    private static final int MENU_SELECT_ALL = Menu.FIRST + 3;
    private static final int MENU_UNSELECT_ALL = Menu.FIRST + 4;
    private static final int MENU_GOTO_ARCHIVE = Menu.FIRST + 6;
    private static final int MENU_REFRESH = Menu.FIRST + 7;
    private static final int MENU_MARK_HEARD = Menu.FIRST + 8;
    private static final int MENU_PLAY_UNHEARD = Menu.FIRST + 11;
    private static final int MENU_START_FT = Menu.FIRST + 12;
    private static final int MENU_END_FT = Menu.FIRST + 13;
    private static final int MENU_SUBSCRIBE_PREMIUM = Menu.FIRST + 14;
    private static final int MENU_UNSUBSCRIBE_PREMIUM = Menu.FIRST + 15;

    /**
     * Message codes. DELETE, UPDATE_HEARD and UPDATE_STARRED are handled by InboxHandler on the
     * worker thread, and EVENT_SYNC_VVM by ServiceResponseHandler on the main thread. onDestroy
     * removes pending worker messages by these codes before it quits the worker looper.
     */
    static final int EVENT_DELETE = 1;
    static final int EVENT_UPDATE_HEARD = 2;
    static final int EVENT_UPDATE_STARRED = 3;
    private static final int EVENT_INIT_CONTACTS_INFO = 4;
    private static final int EVENT_REFRESH_CONTACTS_INFO = 5;
    private static final int EVENT_SYNC_VVM = 6;

    /**
     * Scroll restoration values. They are written by onSaveInstanceState and
     * onRestoreInstanceState and applied in onResume through setSelectionFromTop. onNewIntent
     * zeroes both positions so a new intent returns to the top, and onItemClick records the tapped
     * row.
     */
    private Parcelable mListState = null;
    private int mListPosition = 0;
    private int mItemPosition = 0;

    private ListView mList = null;
    private SearchView mSearchView = null;
    private MenuItem mRefreshItem = null;

    /**
     * Created when the activity object is constructed, so it uses that thread's looper;
     * EVENT_SYNC_VVM work therefore runs on the UI thread.
     */
    private ServiceResponseHandler mHandler = new ServiceResponseHandler();
    /**
     * Bound to the VvmInboxLooper thread in onCreate. It stays null if that looper cannot be
     * obtained (the activity then finishes) and is set back to null in onDestroy after the looper
     * quits.
     */
    private InboxHandler mInboxHandler = null;

    private boolean mIsLoggingOut = false;
    private boolean mGetMessageError = false;
    /**
     * True while the list shows search results. It switches onCreateLoader's selection, the title
     * text (search count or unread count), the empty-list text and the refresh item's presence.
     */
    private boolean mSearchFlag = false;
    /**
     * Decides whether an ACTION_SEARCH intent in onNewIntent is honoured. onStop clears it unless
     * a search is showing, onStart sets it again when the screen was on, and onNewIntent always
     * sets it again after handling an intent.
     */
    private boolean mSearchIntentFlag = true;
    /**
     * Taken from PowerManager.isInteractive in onStop. When the stop came from the screen turning
     * off, the next onStart only restores this flag and leaves search intents disabled until
     * onNewIntent.
     */
    private boolean mIsScreenOn = true;
    /**
     * Makes the mailbox and device space checks in onLoadFinished run at most once per activity
     * instance. It is kept across recreation through the saved state read in onCreate.
     */
    private boolean mIsSpaceWarningShown = false;
    private int mCurrentSortingOrder = 0;
    /**
     * Row count of the last non-search load, minus the number of deletes done on the worker thread
     * since that load.
     */
    private int mListCount = 0;
    /**
     * Icon for the refresh item. showSyncButton switches it to the sync-error drawable when
     * mSyncStatus is 1, and the next menu rebuild reads it.
     */
    private int mRefreshImage = R.drawable.ic_refresh;
    private InboxListAdaptor mCursorAdapter = null;
    private String mSearchText = null;
    private String mPhoneNumber = null;

    private ActionBar mActionBar;
    private ActionMode mActionMode = null;
    private View mVoicemailCountLayout = null;
    private float mScrollElevationPx = 1.0f;

    /**
     * Columns requested by the loader. The adapter and VvmListHeader.getListHeader read rows from
     * cursors with this projection, and selectAllItems and getHeaderForUid look up _uid by name,
     * so that column must stay in the list.
     */
    final static String[] VVM_PROJECTION = new String[] {
        "_id",
        "_uid",
        "_phone_number",
        "_time",
        "_duration",
        "_seen_flag",
        "_urgent_flag",
        "_confidential_flag",
        "_type",
        "_data",
        "_size",
        "_note",
        "_star",
        "_contact_id",
        "_contact_name",
        "_phone_label",
        "_vm2t_state",
        "_pdf_file",
        "_vm2t_file",
        "_vm2t_text",
        "_folder_id",
        "_downloading"
    };

    /**
     * Shared by the archive confirmation and the delete confirmation. Showing either one first
     * dismisses any dialog still held here, and onStop dismisses it.
     */
    private Dialog mDeleteArchiveDialog = null;
    /**
     * These two dialogs are static, so they belong to the class rather than to one instance. Their
     * OK buttons and onDestroy dismiss them and set them back to null.
     */
    private static Dialog mMailboxSpacaWarningDialog = null;
    private static Dialog mCheckDeviceMemoryDialog = null;
    private static boolean sIsSameApp = false;
    /**
     * Static copy of SyncVvmService's inbox sync status. 1 shows the sync-error icon, 2 puts a
     * progress view in the refresh slot, and any other value shows the plain refresh icon.
     */
    private static int mSyncStatus = 0;
    /**
     * Request codes that tell onRequestPermissionsResult which action to resume: opening the
     * archive, saving the selection, or forwarding one header.
     */
    private final static int PERM_REQ_FOR_VIEW_ARCHIVES = 1;
    private final static int PERM_REQ_FOR_SAVE = 2;
    private final static int PERM_REQ_FOR_FORWARD = 3;
    private Dialog mDeniedPermissionDialog = null;
    /**
     * Copy of the selection taken while a save waits for the write-storage permission.
     * onRequestPermissionsResult copies it again and then clears it, whatever the result.
     */
    private ArrayList<Long> mTempSelectedUidList = new ArrayList<>();
    /**
     * Header kept while a forward waits for the write-storage permission; it is cleared after the
     * result arrives.
     */
    private VvmListHeader mTempListHeader = null;
    /**
     * Set when the launch intent carries a vvm_id. startVvmPlayer sends it to the player as
     * invoked_from_wearable, and the first onResume skips clearing notifications and then resets
     * it.
     */
    private boolean mSourceNotification = false;

    /**
     * Opens the inbox and finishes the calling activity, so Back from the inbox does not return to
     * the caller.
     */
    public static void instantiate(Activity activity) {

        Intent i = new Intent(activity, InboxActivity.class);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Order matters here. setupViews must run before the adapter is attached to mList and before
     * saved state touches mActionBar. The adapter must exist before initLoader, because
     * onLoadFinished swaps the loaded cursor into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (VvmSettings.DEBUG) Log.d(TAG, "in onCreate, savedInstanceState = " + savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // A vvm_id extra opens the player right away with no contact colours; -1 is the
            // default that means the extra is absent.
            long id = -1;

            id = intent.getLongExtra("vvm_id", id);
            if (id != -1) {
                mSourceNotification = true;
                startVvmPlayer(this, id, null);
            }
        }

        // The state is read only for the debug log.
        VvmSettings.VVMState state = VvmSettings.getState(this);
        if (VvmSettings.DEBUG) Log.d(TAG, "State = " + state);

        mCurrentSortingOrder = VvmSettings.getSortingOrder(this);

        setupViews();

        if (VvmSettings.DEBUG) Log.d(TAG, "Current Sorting order = " + mCurrentSortingOrder);

        mCursorAdapter = new InboxListAdaptor(this, null);
        mList.setAdapter(mCursorAdapter);

        // Search and scroll state are restored before initLoader, so the first load already uses
        // the restored search selection. mSearchIntentFlag copies mSearchFlag so that a restored
        // search keeps accepting search intents.
        if (savedInstanceState != null) {
            mIsSpaceWarningShown = savedInstanceState.getBoolean("space_warning_status");
            mSearchFlag = savedInstanceState.getBoolean("search_flag");
            mSearchText = savedInstanceState.getString("search_text");
            mSearchIntentFlag = mSearchFlag;
            if (mSearchFlag) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
            }
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            mListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
            mItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);

        } else {
            mIsSpaceWarningShown = false;
        }

        getSupportLoaderManager().initLoader(0, null, this);

        mVoicemailCountLayout = findViewById(R.id.voicemail_count_layout);
        // Elevation while scrolling is 1dp in pixels, for example 3.0 on a density-3 screen.
        mScrollElevationPx = getApplicationContext().getResources()
                .getDisplayMetrics().density;

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mVoicemailCountLayout != null ) {
                    // Any scroll state other than SCROLL_STATE_IDLE (0) raises the voicemail count
                    // header so it sits above the scrolling rows; at idle it drops back to 0.
                    if (scrollState != 0) {
                        mVoicemailCountLayout.setTranslationZ(mScrollElevationPx);
                    } else {
                        mVoicemailCountLayout.setTranslationZ(0.0f);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Stopping the caller-name sync service before starting it again restarts it each time the
        // inbox is created.
        CallerNameSyncService.stopThisService(this);
        CallerNameSyncService.startThisService(this, false);

        // A dedicated looper thread keeps provider deletes and updates off the UI thread, handling
        // them one at a time in the order they were posted. If its looper is null, the activity
        // finishes instead of running without mInboxHandler.
        HandlerThread thread = new HandlerThread("VvmInboxLooper");
        thread.start();

        Looper looper = thread.getLooper();
        if (looper != null) {
            mInboxHandler = new InboxHandler(looper);
        } else {
            finish();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (VvmSettings.DEBUG) Log.d(TAG, "in onRestart()");

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (VvmSettings.DEBUG) Log.d(TAG, "in onStart(): mIsScreenOn= " + mIsScreenOn);

        // A stop caused by the screen going off only resets mIsScreenOn. Otherwise, search intents
        // are enabled again unless a search is already showing.
        if (!mIsScreenOn) {
            mIsScreenOn = true;
        } else {
            if (!mSearchFlag) mSearchIntentFlag = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (VvmSettings.DEBUG) Log.v(TAG, "In onResume");

        // Skips all refresh work while finishing, for example after onCreate called finish because
        // no looper was available.
        if (isFinishing()) return;

        // Applies the saved list state first and then the explicit position and offset. When
        // nothing was saved, both are 0, which means the top of the list.
        if (mListState != null) {
            mList.onRestoreInstanceState(mListState);
        }
        mList.setSelectionFromTop(mListPosition, mItemPosition);

        // The phonebook sync service is started on every resume, not only the first one.
        PhonebookSyncService.startThisService(this);

        // Handles a progress dialog left open by an upgrade or downgrade request. If a response
        // has arrived in the meantime, it is handled as command 6, which opens the web view.
        // Otherwise the dialog is cleared once neither command 6 nor command 5 is still
        // IN_PROGRESS.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            if (VvmSettings.sUpgradeDowngradeResponse != null) {
                clearDialogs();
                handleSuccess(6);
            } else {
                if ((VvmSettings.getCommandStatus(6)
                        != VvmSettings.CmdStatus.IN_PROGRESS.ordinal())
                    && (VvmSettings.getCommandStatus(5)
                        != VvmSettings.CmdStatus.IN_PROGRESS.ordinal())) {
                    clearDialogs();
                }
            }
        }

        // Reads the current sync status, then posts EVENT_SYNC_VVM so that sync controls, the
        // title and the download-failed banner refresh on the main handler after onResume returns.
        mSyncStatus = SyncVvmService.getInboxSyncStatus();

        mHandler.sendEmptyMessage(EVENT_SYNC_VVM);

        // Runs only while the inbox is not yet marked as launched. If a sync is pending for when
        // data comes up, it syncs now when mobile data is available and otherwise registers for
        // network changes. The block after it then sets the launched mark.
        if (!isIsInboxLaunched()) {
            if (VvmSettings.needToSyncOnDataConnectivityUp(this)) {
                if (VVMUtils.isMobileDataAvailable(this)) {
                    SyncVvmService.requestInboxSynchronization(getApplicationContext());
                } else {
                    VVMUtils.registerForNetwork(getApplicationContext());
                }
            }
        }

        if (!isIsInboxLaunched()) {
            setInboxLaunched(true);
        }

        // Outside action mode, any leftover selection in the shared static list is dropped and
        // replaced, the rows are redrawn without checkmarks, and the status bar loses the dark
        // gray that action mode sets.
        if (mActionMode == null) {
            VvmListHeader.sSelectedUidList.clear();
            VvmListHeader.sSelectedUidList = new ArrayList<Long>();
            mCursorAdapter.notifyDataSetChanged();
            getWindow().setStatusBarColor(getColor(R.color.primary_material_dark));

        }
        if(!mSourceNotification){
            // Notifications are cleared only when the inbox is not opened from a notification
        VvmNotification.clearAllNotifications();
        }
        else {
            // Reset so that later resumes, for example on return from the player, clear
            // notifications as usual.
            mSourceNotification =false;
        }
}

    @Override
    protected void onPause() {
        super.onPause();
        if (VvmSettings.DEBUG) Log.v(TAG, "In onPause");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // check for powermanager instance, if available
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // isInteractive is false when the stop was caused by the screen turning off; onStart reads
        // the stored value.
        if (pm != null) {
            mIsScreenOn = pm.isInteractive();
        }
        if (VvmSettings.DEBUG) Log.v(TAG, "in OnStop: mIsScreenOn= " + mIsScreenOn);
        // Outside a search, search intents that arrive while the activity is stopped are ignored
        // until onStart or onNewIntent enables them again.
        if (!mSearchFlag) mSearchIntentFlag = false;

        // The delete or archive confirmation is dropped on stop, so a confirmation cannot be
        // answered after the activity has left the screen.
        if (mDeleteArchiveDialog != null) {
            mDeleteArchiveDialog.dismiss();
            mDeleteArchiveDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (VvmSettings.DEBUG) Log.v(TAG, "in onDestroy()");

        // Pending worker messages are removed before the looper quits, so a queued delete or heard
        // update that has not started yet does not run. EVENT_SYNC_VVM is absent here because it
        // goes to mHandler.
        if (mInboxHandler != null) {
            mInboxHandler.removeMessages(EVENT_INIT_CONTACTS_INFO);
            mInboxHandler.removeMessages(EVENT_REFRESH_CONTACTS_INFO);
            mInboxHandler.removeMessages(EVENT_DELETE);
            mInboxHandler.removeMessages(EVENT_UPDATE_HEARD);
            mInboxHandler.removeMessages(EVENT_UPDATE_STARRED);
            if (mInboxHandler.getLooper() != null) {
                mInboxHandler.getLooper().quit();
            }
            mInboxHandler = null;
        }
        // Lets the adapter free its resources after the loader and handlers stop feeding it.
        mCursorAdapter.release();

        if (mNoPdfDialog != null) {
            mNoPdfDialog.dismiss();
        }

        // These dialogs are static, so they are dismissed and cleared here to keep them from
        // holding on to this destroyed activity.
        if (mMailboxSpacaWarningDialog != null) {
            mMailboxSpacaWarningDialog.dismiss();
            mMailboxSpacaWarningDialog = null;
        }

        if (mCheckDeviceMemoryDialog != null) {
            mCheckDeviceMemoryDialog.dismiss();
            mCheckDeviceMemoryDialog = null;
        }

        if (mDeniedPermissionDialog != null) {
            mDeniedPermissionDialog.dismiss();
            mDeniedPermissionDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (VvmSettings.DEBUG) Log.v(TAG, "in onConfigurationChanged()");
    }

    /**
     * Repeats the search and scroll restore from onCreate but leaves out the space-warning flag.
     * The framework calls it after onStart and before onResume, so onResume applies these values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (VvmSettings.DEBUG) Log.d(TAG, "in onRestoreInstanceState, savedInstanceState = "
                + savedInstanceState);

        if (savedInstanceState != null) {
            mSearchFlag = savedInstanceState.getBoolean("search_flag");
            mSearchText = savedInstanceState.getString("search_text");
            mSearchIntentFlag = mSearchFlag;
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            mListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
            mItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (VvmSettings.DEBUG) Log.v(TAG, "in onSaveInstanceState");
        outState.putBoolean("space_warning_status", mIsSpaceWarningShown);
        outState.putBoolean("search_flag", mSearchFlag);
        outState.putString("search_text", mSearchText);
        // Stores the ListView's own state and also the first visible position with its top offset.
        // For example, row 12 scrolled 40px above the list edge stores 12 and -40, and
        // setSelectionFromTop(12, -40) in onResume restores that position.
        mListState = mList.onSaveInstanceState();

        outState.putParcelable(LIST_STATE_KEY, mListState);
        mListPosition = mList.getFirstVisiblePosition();
        outState.putInt(LIST_POSITION_KEY, mListPosition);
        // getChildAt(0) is the first visible row view. With no rows shown, the offset is 0.
        View itemView = mList.getChildAt(0);
        mItemPosition = (itemView == null ? 0 : itemView.getTop());
        outState.putInt(ITEM_POSITION_KEY, mItemPosition);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back while search results are showing only leaves search mode: the query is cleared, the
        // up arrow hidden, the menu rebuilt, the list scrolled to the top, and the loader
        // restarted with the plain inbox selection. Any other key goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mSearchFlag) {
            mSearchFlag = false;
            mSearchText = null;
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            invalidateOptionsMenu();
            mList.setSelectionFromTop(0,0);
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The whole menu is rebuilt on each call, so invalidateOptionsMenu is how the rest of the
        // class changes the refresh icon, the progress view and the subscription items.
        menu.clear();

        if (VvmSettings.DEBUG) Log.d(TAG, "In onPrepareOptionsMenu: ");

        int heardVMCount = mCursorAdapter.getCount();
        int unHeardCount =  mCursorAdapter.getUnreadCount();

        getMenuInflater().inflate(R.menu.search_menu, menu);

        // The search view is fetched again on every rebuild, and onNewIntent uses the latest one
        // to clear focus after a query.
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // No refresh item exists during a search. With sync status 2, the refresh item holds an
        // indeterminate progress view tinted white; otherwise it shows mRefreshImage, which may be
        // the error icon.
        if (!mSearchFlag) {
            if (mSyncStatus == 2) {
                mRefreshItem = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh)
                        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                        .setActionView(R.layout.action_bar_indeterminate_progress);

                ProgressBar syncProgress = null;
                View progressView = mRefreshItem.getActionView();

                if (progressView != null) {
                    syncProgress = (ProgressBar) progressView.findViewById(R.id.progressbar);
                }

                if (syncProgress != null) {
                    syncProgress.getIndeterminateDrawable()
                            .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
            } else {
                mRefreshItem = menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh)
                        .setIcon(mRefreshImage)
                        .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        menu.add(Menu.NONE, MENU_GOTO_ARCHIVE, Menu.NONE, R.string.archive_folder);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);


        // The subscription type selects the remaining items. Type 6 adds play-unheard (only when
        // something is unheard) and unsubscribe. Type 7 adds play-unheard, end trial and
        // subscribe. Any other type adds the trial and premium items only when VvmSettings reports
        // eligibility.
        int subsType = VvmSettings.getTypeOfSubscription(this);
        if (subsType == 6) {
            if (unHeardCount > 0) {
                menu.add(Menu.NONE, MENU_PLAY_UNHEARD, Menu.NONE, R.string.play_unheard);
            }
            menu.add(Menu.NONE, MENU_UNSUBSCRIBE_PREMIUM, Menu.NONE, R.string.unsubscribe_from_premium);
        } else if (subsType == 7) {
            if (unHeardCount > 0) {
                menu.add(Menu.NONE, MENU_PLAY_UNHEARD, Menu.NONE, R.string.play_unheard);
            }
            menu.add(Menu.NONE, MENU_END_FT, Menu.NONE, R.string.end_ft);
            menu.add(Menu.NONE, MENU_SUBSCRIBE_PREMIUM, Menu.NONE, R.string.subscribe_to_premium);
        } else {
            if (VvmSettings.isEligibleForFreeTrial(this)) {
                menu.add(Menu.NONE, MENU_START_FT, Menu.NONE, R.string.start_ft_premium);
            }

            if (VvmSettings.isEligibleForPremium(this)) {
                menu.add(Menu.NONE, MENU_SUBSCRIBE_PREMIUM, Menu.NONE, R.string.subscribe_to_premium);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (VvmSettings.DEBUG) Log.d(TAG, "in onOptionsItemSelected(), selected item = " + item.getTitle());


        switch (item.getItemId()) {
        case MENU_PLAY_UNHEARD:
            // Play-unheard starts the player with id -2 instead of a row id. Its colours come from
            // the contact the adapter returns for -1.
            long contactId = mCursorAdapter.getContactIdFromVvmId(-1);
            int[] colorList = mCursorAdapter.getPrimaryAndSecondaryColor(contactId);
            startVvmPlayer(this, -2, colorList);
            return true;
        case MENU_REFRESH:
            // Refresh is refused with an OK dialog in airplane mode or when there is no mobile
            // data. Only when both checks pass does it ask SyncVvmService for a refresh.
            if (VVMUtils.isAirplaneModeOn(this)) {
                clearDialogs();
                mDialog = VVMUtils.getOkAlertDialog(this,
                        getString(R.string.vvm),
                        getString(R.string.airplane_mode_message));
                mDialog.show();
                return true;
            }

            if(!VVMUtils.isMobileDataAvailable(this)) {
                    mDialog = VVMUtils.getOkAlertDialog(this,
                            getString(R.string.vvm),
                            getString(R.string.nodata_connection_error));
                    mDialog.show();
                    return true;
            }

            SyncVvmService.requestRefresh(this);
            return true;

        case MENU_GOTO_ARCHIVE:
            // Opening the archive needs read-storage permission. If the permission was requested
            // before and the system will no longer show a rationale, an explanation dialog is
            // shown in place of a request that would not appear. Otherwise the permission is
            // requested, and onRequestPermissionsResult opens the archive once it is granted.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                Intent acrvhiveIntent = new Intent(this, ArchiveFolderActivity.class);
                acrvhiveIntent.putExtra("sorting_order", mCurrentSortingOrder);
                startActivity(acrvhiveIntent);
            } else {
                if (VvmSettings.isReadStoragePermissionRequested(this)
                        && !shouldShowRequestPermissionRationale(
                                Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionDeniedDialog(getString(R.string.storage_perm_needed_for_saving_vm_msg));
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERM_REQ_FOR_VIEW_ARCHIVES);
                }
            }
            return true;

        case MENU_SETTINGS:
            Intent i = new Intent(this, VvmNotificationSettings.class);
            startActivity(i);
            return true;
        case MENU_START_FT:
            // Trial, premium and downgrade choices all call doUpgradeDowngrade with command 5 and
            // differ only in the plan string passed.
            VVMUtils.doUpgradeDowngrade(this, 5, "PVVM_FT");
            return true;
        case MENU_SUBSCRIBE_PREMIUM:
            VVMUtils.doUpgradeDowngrade(this, 5, "PVVM");
            return true;
        case MENU_END_FT:
        case MENU_UNSUBSCRIBE_PREMIUM:
            VVMUtils.doUpgradeDowngrade(this, 5, "BVVM");
            return true;

        // The up arrow, shown only in search mode, leaves search the same way Back does, but
        // without scrolling to the top.
        case android.R.id.home:
            if (mSearchFlag) {
                mSearchFlag = false;
                mSearchText = null;
                mActionBar.setDisplayHomeAsUpEnabled(false);
                mActionBar.setHomeButtonEnabled(false);
                invalidateOptionsMenu();
                getSupportLoaderManager().restartLoader(0, null, this);
            }
            return true;
        }
        // Item ids not matched above are also reported as handled.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (VvmSettings.DEBUG) Log.v(TAG, "in onNewIntent()");

        // setIntent makes later getIntent calls, such as the no_mbox_full_dialog check in
        // onLoadFinished, see this new intent.
        setIntent(intent);
        invalidateOptionsMenu();

        if (intent != null) {

            if (VvmSettings.DEBUG) Log.d(TAG, "intent extras = " + intent.getExtras());

            String action = intent.getAction();
            // A search intent is honoured only while mSearchIntentFlag is set. The query is
            // trimmed and lower-cased, so "  Call Back " becomes "call back". A null query leaves
            // mSearchFlag as it was, but the loader is restarted either way.
            if (mSearchIntentFlag
                && !TextUtils.isEmpty(action)
                && (Intent.ACTION_SEARCH.equals(action))) {
                if (VvmSettings.DEBUG) Log.d(TAG, "Invoking search intent");

                mActionBar.setDisplayHomeAsUpEnabled(true);
                mSearchText = intent.getStringExtra(SearchManager.QUERY);
                mSearchView.clearFocus();

                if (mSearchText != null) {
                    mSearchText = mSearchText.trim().toLowerCase();
                    mSearchFlag = true;
                }

                getSupportLoaderManager().restartLoader(0, null, this);

            } else {
                // Any other intent clears the new-voicemail notifications and, when it carries a
                // vvm_id, opens the player with colours for the contact that the current cursor
                // gives for that id.
                VvmNewVmNotificationUtils.clearAllNewVoicemailNotifications(getApplicationContext());

                long id = -1;

                id = intent.getLongExtra("vvm_id", id);

                if (id != -1) {

                    long contactId = mCursorAdapter.getContactIdFromVvmId(id);
                    int[] colorList = mCursorAdapter.getPrimaryAndSecondaryColor(contactId);
                    startVvmPlayer(this, id, colorList);
                }

                boolean fromWearable = intent.getBooleanExtra("listenerflag", false);

                updateDisplay();
            }

            // Every new intent resets the saved position, so the next onResume scrolls to the top.
            mListPosition = 0;
            mItemPosition = 0;

            if (!mSearchIntentFlag) {
                mSearchIntentFlag = true;
            }
        }
    }

    /**
     * Redraws the rows and shows either the list or the empty text. The empty text says no
     * matching notes during a search and no voicemails otherwise.
     */
    private void updateListView() {

        if (VvmSettings.DEBUG) Log.d(TAG, "in updateListView()");

        mCursorAdapter.notifyDataSetChanged();

        TextView no_voicemails = (TextView)findViewById(R.id.no_voicemails);

        if (mCursorAdapter.getCount() == 0) {
            if (mSearchFlag) {
                no_voicemails.setText(getString(R.string.no_notes));
            } else {
                no_voicemails.setText(getString(R.string.no_voicemails));
            }

            mList.setVisibility(View.GONE);
            no_voicemails.setVisibility(View.VISIBLE);
        } else {
            no_voicemails.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the action bar title from the search count or the unread count, then the last-updated
     * label. The label shows the time of day if the last update was today and the date otherwise,
     * and it is blank when the stored time is 0 or formatting throws.
     */
    private void setTitleBar() {

        TextView last_updated = (TextView)findViewById(R.id.last_updated);

        if (mSearchFlag) {
            setSearchCount();
        } else {
            setUnreadCount();
        }

        long time = VvmSettings.getLastUpdatedTime(this);
        if (time != 0) {
            try {

                String updatedDate;
                if (VvmTimeUtils.isItToday(time)) {
                    updatedDate = VvmTimeUtils.getLongTime(this, time);
                } else {
                    updatedDate = VvmTimeUtils.getLongDate(this, time);
                }
                last_updated.setText(getString(R.string.last_updated, updatedDate));

            } catch (Throwable t) {
                t.printStackTrace();
                Log.e(TAG, "Time Format parse Exception");
                last_updated.setText("");
            }
        } else {
            last_updated.setText("");
        }
    }

    /**
     * With status 2, the menu is rebuilt so that onPrepareOptionsMenu puts the progress view in
     * the refresh slot. Status 1 and any other status only swap the icon.
     */
    private void manageSyncControls() {

        if (VvmSettings.DEBUG) Log.d(TAG, "in manageSyncControls()");

        if (mSyncStatus == 1) {
            showSyncButton(true);
        } else if (mSyncStatus == 2) {
            if (VvmSettings.DEBUG) Log.d(TAG, "continue showing progress bar");

            invalidateOptionsMenu(); // the refresh item shows the progress bar from the option menu
        } else {
            showSyncButton(false);
        }
    }

    /**
     * Stores the icon in mRefreshImage so the next menu rebuild uses it. It also removes any
     * progress action view from the current item, so the icon becomes visible right away.
     */
    private void showSyncButton(boolean error) {
        mRefreshImage = error ? R.drawable.ic_control_sync_error : R.drawable.ic_refresh;
        if (mRefreshItem != null) {
            mRefreshItem.setActionView(null);
            mRefreshItem.setIcon(mRefreshImage);
        }
    }

    /**
     * Full refresh after new data. The menu is invalidated last so that the play-unheard item and
     * the refresh slot reflect the updated counts and sync status.
     */
    private void updateDisplay() {
        updateListView();
        setTitleBar();
        manageSyncControls();
        invalidateOptionsMenu();
    }


    /**
     * Runs on the InboxHandler thread. For each uid it queues a seen transaction for the server
     * and sets _seen_flag to 1 in the provider. The result counts every uid processed, whether or
     * not a row matched, and is 0 for a null list.
     */
    private int updateMessagesHeard(ArrayList<Long> uidList) {

        int updated = 0;

        if (uidList != null) {
            showProgressDialog();

            MailServerTransactions mailServerTransaction = MailServerTransactions.getInstance();
            ContentValues values = new ContentValues();
            values.put("_seen_flag", 1);

            for (int i = 0; i < uidList.size(); i++) {
                long uid = uidList.get(i);
                if (VvmSettings.DEBUG) Log.d(TAG, "Update UID to heard:" + uid);

                mailServerTransaction.addSeenTransaction(this, uid);
                getContentResolver().update(
                        VvmProvider.VoiceMails.CONTENT_URI,
                        values,
                        "_uid=" + uid,
                        null);
                updated++;
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        return updated;
    }

    /**
     * Runs on the InboxHandler thread. For each uid it queues a server delete transaction and
     * removes the local row, then returns how many uids it processed. The caller commits the
     * queued actions afterwards.
     */
    private int deleteMessages(ArrayList<Long> uidList) {

        showProgressDialog();

        MailServerTransactions mailServerTransaction = MailServerTransactions.getInstance();
        int deleted = 0;

        for (int i = 0; i < uidList.size(); i++) {
            long uid = uidList.get(i);

            if (VvmSettings.DEBUG) Log.d(TAG, "Delete UID:" + uid);

            mailServerTransaction.addDeletingTransaction(this, uid);
            getContentResolver().delete(
                    VvmProvider.VoiceMails.CONTENT_URI,
                    "_uid=" + uid,
                    null);
            deleted++;

        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        return deleted;
    }

    /**
     * Replies to the caller's number. When the header has a contact (id other than -1), the
     * contact's email addresses are fetched in the background, and sendMessage then runs on the
     * main thread in onPostExecute, with the addresses attached if any were found.
     */
    private void replyVvm(VvmListHeader header) {

        final long contactId = header.getContactId();
        String number = header.getMdn();

        final ReplyForwardUtil replyForwardUtil = new ReplyForwardUtil(this);
        replyForwardUtil.setEmailId(null);
        replyForwardUtil.setReplyNumber(number);

        if (contactId != -1) {
            new AsyncTask<Void, Void, String[]>() {
                @Override
                protected String[] doInBackground(Void... params) {
                    String[] emailAddresses = VVMUtils.getEmailCursorByContactId(
                            InboxActivity.this, contactId);

                    return emailAddresses;
                }

                @Override
                protected void onPostExecute(String[] emailAddresses) {
                    if (emailAddresses != null) {
                        replyForwardUtil.setEmailId(emailAddresses);
                    }
                    replyForwardUtil.sendMessage();
                }
            }.execute();
        } else {
            replyForwardUtil.sendMessage();
        }
    }

    /**
     * A forward sets no reply number and no email. It attaches the audio path, the transcript and
     * fax paths from the header, and the original sender's number.
     */
    private void forwardVvm(String filePath, String phoneNumber, VvmListHeader header) {

        ReplyForwardUtil replyForwardUtil = new ReplyForwardUtil(this);
        replyForwardUtil.setEmailId(null);
        replyForwardUtil.setReplyNumber(null);
        replyForwardUtil.setFaxPath(header.mFaxLocation);
        replyForwardUtil.setForwardedVMPath(filePath);
        replyForwardUtil.setVm2tPath(header.mVm2tLocation);
        replyForwardUtil.setVmSender(phoneNumber);
        replyForwardUtil.sendMessage();
    }

    /**
     * A single listener sized to the selection is shared by every item, so one summary toast
     * appears after all items have reported back.
     */
    private void archiveSelectedItems(ArrayList<Long> uidList) {

        if (VvmSettings.DEBUG) Log.v(TAG, "in archiveSelectedItems()");

        SaveCompleteListener listener = new SaveCompleteListener(uidList.size());

        for (Long uid : uidList) {
            archiveItem(uid, listener);
        }
    }

    /**
     * A delivery status report with no audio cannot be archived, so it is counted as a response
     * through setDSNWithoutAudio instead of being saved. A uid that is not in the current cursor
     * is skipped.
     */
    private void archiveItem(long uid, SaveCompleteListener listener) {
        VvmListHeader header = getHeaderForUid(uid);
        if (header != null) {
            if (header.isDeliveryStatus() && header.getData() == null) {
                listener.setDSNWithoutAudio();
            } else {
                saveVoicemail(header, listener);
            }
        }
    }

    /**
     * The text is singular for one uid and plural otherwise. Confirming posts EVENT_DELETE with
     * the uid list to the worker thread, where the provider rows and server transactions are
     * handled.
     */
    private void showDeleteConfirmationDialog(final ArrayList<Long> uidList) {

        String confirmString = (uidList.size() == 1) ?
                getString(R.string.confirm_delete_message) :
                getString(R.string.confirm_delete_selected_messages);

        if (VvmSettings.DEBUG) Log.d(TAG, "Delete selected VMs");

        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.confirm_delete)
            .setMessage(confirmString);

        deleteDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DataToUpdate data = new DataToUpdate();
                data.uidList = uidList;

                Message msg = mInboxHandler.obtainMessage(EVENT_DELETE);
                msg.obj = data;
                mInboxHandler.sendMessage(msg);
            }
        });

        deleteDialog.setNegativeButton(R.string.button_cancel, null);
        mDeleteArchiveDialog = deleteDialog.show();
    }

    /**
     * The title is the app name. The subtitle shows unread messages (faxes excluded) out of the
     * total mail count, for example 3 and 10 formatted into inbox_detailed, or just the inbox
     * label when the total is 0.
     */
    private void setUnreadCount() {

        int unread = mCursorAdapter.getUnreadCountFaxExcluded();
        int total = mCursorAdapter.getMailsCount();

        int subsType = VvmSettings.getTypeOfSubscription(this);

        mActionBar.setTitle(R.string.app_name);
        String quota = VvmSettings.getServerQuota(this);
        if (!TextUtils.isEmpty(quota)) {
            String token[] = quota.split(" ");
            int remaining = Integer.parseInt(token[5]);
        }

        if (total != 0)
            mActionBar.setSubtitle(String.format(getString(R.string.inbox_detailed), unread, total));
        else
            mActionBar.setSubtitle(getString(R.string.inbox));

    }

    /**
     * The title shows the result count with the query, using the singular string for exactly one
     * result. The subtitle names the folder that was searched.
     */
    private void setSearchCount() {

        int search = mCursorAdapter.getCount();

        if (search == 1) {
            mActionBar.setTitle(getString(R.string.search_result_one, mSearchText));
        } else {
            mActionBar.setTitle(
                    getString(R.string.search_result, search, mSearchText));
        }

        mActionBar.setSubtitle(R.string.inbox);
    }

    /**
     * Contact colours are attached only when a primary colour is present (non-zero). The player
     * also receives the current sort order, so that it can step through messages in the order the
     * list shows.
     */
    private void startVvmPlayer(Context context, long id, int[] colorList) {
        Intent intent = new Intent(context, VvmPlayerScreen.class);
        intent.putExtra("vvm_id", id);
        intent.putExtra("sortingOrder", mCurrentSortingOrder);

        if (colorList != null && colorList[0] != 0) {
            if (VvmSettings.DEBUG) Log.d(TAG, "start player Primary " + colorList[0]
                + "Secondary " + colorList[1]);
            intent.putExtra("primary", colorList[0]);
            intent.putExtra("secondary", colorList[1]);
        }
        intent.putExtra("invoked_from_wearable", mSourceNotification);
        context.startActivity(intent);
    }

    /**
     * VvmSettings builds the warning text from the mail count and from whether mobile data is
     * missing. A null text means no warning dialog.
     */
    private void checkMailBoxLimitAndWarn() {
        boolean noNetwork = true;
        if (VVMUtils.isMobileDataAvailable(this)) {
            noNetwork = false;
        }

        int count = mCursorAdapter.getMailsCount();

        String strMsg = VvmSettings.checkMailBoxSpaceAndWarn(this, noNetwork, count);

        if (strMsg != null) {
            mMailboxSpacaWarningDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(strMsg)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mMailboxSpacaWarningDialog = null;
                            }
                        }).show();
        }
    }



    /**
     * When the device is almost full, a checkin event is recorded before the dialog is shown. The
     * dialog's OK button clears the static reference.
     */
    private void checkDeviceMemoryLimitAndWarn() {

        if (VvmSettings.checkDeviceMemoryAndWarn(this)) {

            VvmCheckinSettings.checkinQuotaSizeErrorPostMessage(this, "device_almost_full");
            mCheckDeviceMemoryDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.device_almost_full)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mCheckDeviceMemoryDialog = null;
                            }
                        }).show();
        }
    }

    /**
     * Clears the mailbox-full notification, then runs both checks. Each check may show its own
     * dialog, so two can be on screen at once.
     */
    private void checkForSpaceWarnings() {

        VvmNotification.clearMBFullNotification();
        checkMailBoxLimitAndWarn();
        checkDeviceMemoryLimitAndWarn();
    }

    /**
     * Main-thread handler. EVENT_SYNC_VVM redraws the sync controls and title from mSyncStatus,
     * and shows the download-failed banner while the new-message count from the sync SMS is above
     * 0.
     */
    private class ServiceResponseHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int command = msg.what;

            switch (command) {

            case EVENT_SYNC_VVM:

                if (VvmSettings.DEBUG) Log.d(TAG, "EVENT_SYNC_VVM received in handleMessage()");

                manageSyncControls();
                setTitleBar();
                setDownloadFailedBannerVisibilityStatus(
                        VvmSettings.getNewMsgCountFromSyncSms(InboxActivity.this) > 0);
                break;

            }

        }
    }

    /**
     * Runs on the VvmInboxLooper thread, one message at a time in the order posted. The work here
     * touches the provider and the server transaction queue, and only the heard toast is sent back
     * to the UI thread.
     */
    class InboxHandler extends Handler {

        public InboxHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            int code = msg.what;

            if (VvmSettings.DEBUG) Log.d(TAG, "in InboxLooper, msg type = " + code);

            switch (code) {

            case EVENT_DELETE:
                DataToUpdate data = (DataToUpdate)msg.obj;

                int deleted = deleteMessages(data.uidList);
                // mListCount is lowered by the number processed. Queued client actions are
                // committed only when at least one uid was processed, after all of them are
                // queued.
                mListCount -= deleted;

                if (deleted > 0) {
                    VVMUtils.commitClientActionsIfNeeded(getApplicationContext());
                }
                break;

            case EVENT_UPDATE_HEARD:

                data = (DataToUpdate)msg.obj;

                int upd = updateMessagesHeard(data.uidList);
                if (upd > 0) {
                    // Toasts must be shown from the UI thread. One update shows the singular text;
                    // for example, 3 updates fill multiple_vm_marked_as_heard with 3.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (upd == 1) {
                                Toast.makeText(InboxActivity.this,
                                        getString(R.string.one_vm_marked_as_heard),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(InboxActivity.this,
                                        getString(R.string.multiple_vm_marked_as_heard, upd),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            case EVENT_UPDATE_STARRED:
                data = (DataToUpdate)msg.obj;
                // Starring reads only mVvmId and mStarFlag from the payload, not uidList.
                VvmSettings.updateStarFlag(data.mVvmId, data.mStarFlag);
                break;
            }

        }
    }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (VvmSettings.DEBUG) Log.d(TAG, "in onCreateLoader, mSearchFlag = " + mSearchFlag
                    + ", Sorting Order = " +  mCurrentSortingOrder);

            // The sort clause comes from the stored order index. In search mode, the selection is
            // the search clause, which also limits results to the inbox folder.
            String sort = VvmSettings.getSortingSelection(mCurrentSortingOrder);
            String selection;

            if (mSearchFlag) {
                selection = searchInbox(mSearchText);
            } else {
                // inbox messages have folder id 0
                selection = "_folder_id = 0";
            }
            return new CursorLoader(this, VvmProvider.VoiceMails.CONTENT_URI, VVM_PROJECTION, selection,
                    null, sort);

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            if (VvmSettings.DEBUG) Log.d(TAG, "in onLoadFinished");

            // The adapter takes the new cursor even when it is null, so the list always matches
            // the latest load.
            mCursorAdapter.swapCursor(data);

            if (data != null) {
                int count = data.getCount();
                if (VvmSettings.DEBUG) Log.d(TAG, "Cursor count = " + count);
                // Only non-search loads update mListCount, so a search does not overwrite the
                // inbox total.
                if (!mSearchFlag) mListCount = count;
                Intent intent = getIntent();
                // Space warnings are checked once per instance, after the first non-null load,
                // unless the current intent sets no_mbox_full_dialog.
                if (intent != null && !mIsSpaceWarningShown
                        && !intent.getBooleanExtra("no_mbox_full_dialog", false)) {
                        checkForSpaceWarnings();
                        mIsSpaceWarningShown = true;
                }
            }

            // updateDisplay runs for null loads too, which leaves the empty text showing.
            updateDisplay();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (VvmSettings.DEBUG) Log.d(TAG, "in onLoaderReset");
            // Drops the adapter's reference to the cursor the loader is about to release.
            mCursorAdapter.swapCursor(null);

        }

        /**
         * Must run before anything touches mList or mActionBar. The sort spinner is optional in
         * the layout. When present, it starts at the stored order, and its listener restarts the
         * loader when the choice changes.
         */
        private void setupViews() {
            setContentView(R.layout.inbox_activity);


            mActionBar = getActionBar();
            mActionBar.setCustomView(R.layout.inboxactionview);

            mList = (ListView)findViewById(R.id.vvmList);
            mList.setOnItemClickListener(this);
            mList.setOnItemLongClickListener(this);

            Spinner sortSpinner = (Spinner)findViewById(R.id.sort_spinner);
            if (sortSpinner != null) {
                ArrayAdapter<CharSequence> sortAdapter =
                        ArrayAdapter.createFromResource(this, R.array.sortby_array_inbox,
                        android.R.layout.simple_spinner_item);
                sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sortSpinner.setAdapter(sortAdapter);
                sortSpinner.setSelection(mCurrentSortingOrder);
                sortSpinner.setOnItemSelectedListener(this);
            }
        }

        @Override
        public void onItemSelected(AdapterView parent, View view, int pos, long id) {
            // pos is used directly as the sorting order index, so the entries in
            // sortby_array_inbox must follow the order that getSortingSelection expects. The
            // loader restarts first, and then the choice is saved.
            mCurrentSortingOrder = pos;
            getSupportLoaderManager().restartLoader(0, null, this);
            VvmSettings.setSortingOrder(this, mCurrentSortingOrder);
        }

        @Override
        public void onNothingSelected(AdapterView parent) {
            if (VvmSettings.DEBUG) Log.d(TAG, "in onNothingSelected()");
        }

        /**
         * Builds a WHERE clause that matches the text anywhere in the note, the transcript, the
         * contact name or the phone number, limited to FOLDER_INBOX. The text goes through
         * escapePercentUnderscore with a backslash, matching each ESCAPE '\' clause, and is then
         * wrapped in % and quoted by sqlEscapeString. For example, a query of call yields LIKE
         * '%call%' for each of the four columns.
         */
        private String searchInbox(CharSequence searchSeq) {

            String escSearch = VvmSettings.escapePercentUnderscore(searchSeq, "\\");
            String searchText = DatabaseUtils.sqlEscapeString("%"
                + escSearch
                + "%");
            StringBuilder searchSelect = new StringBuilder();
            searchSelect.append("_folder_id").append(" = ").append(VoiceMails.FOLDER_INBOX)
                .append(" AND ")
                .append("(")
                .append("_note").append(" LIKE ").append(searchText)
                .append(" ESCAPE ").append(DatabaseUtils.sqlEscapeString("\\"))
                .append(" OR ")
                .append("_vm2t_text").append(" LIKE ").append(searchText)
                .append(" ESCAPE ").append(DatabaseUtils.sqlEscapeString("\\"))
                .append(" OR ")
                .append("_contact_name").append(" LIKE ").append(searchText)
                .append(" ESCAPE ").append(DatabaseUtils.sqlEscapeString("\\"))
                .append(" OR ")
                .append("_phone_number").append(" LIKE ").append(searchText)
                .append(" ESCAPE ").append(DatabaseUtils.sqlEscapeString("\\"))
                .append(")");

            if (VvmSettings.DEBUG) Log.d(TAG, "Inbox Search String:" + searchSelect.toString());

            return searchSelect.toString();
        }

        /**
         * The checkbox value is stored only when Yes is pressed; once stored as checked, later
         * saves skip this dialog. Any open delete or archive dialog is dismissed first, because
         * both share mDeleteArchiveDialog.
         */
        private void showArchiveConfirmationDialog(final ArrayList<Long> uidList) {

            View checkBoxView = View.inflate(this, R.layout.archive_confirm_layout, null);
            final CheckBox checkBox = (CheckBox)checkBoxView.findViewById(R.id.archive_confirm_checkbox);

            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });

            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_archive)
                .setView(checkBoxView);

            dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VvmSettings.setArchiveConfirmNotShow(InboxActivity.this, checkBox.isChecked());
                    archiveSelectedItems(uidList);
                }
            });

            dialog.setNegativeButton(R.string.button_cancel, null);

            if (mDeleteArchiveDialog != null) {
                mDeleteArchiveDialog.dismiss();
                mDeleteArchiveDialog = null;
            }
            mDeleteArchiveDialog = dialog.show();
        }


        /**
         * Walks the adapter's cursor to collect every uid, then moves the cursor back to its
         * earlier position so the adapter's position is unchanged. A null or empty cursor leaves
         * the selection empty, and onListItemSelect then ends action mode.
         */
        private void selectAllItems() {

            VvmListHeader.sSelectedUidList.clear();

            Cursor listCursor = mCursorAdapter.getCursor();
            if (listCursor != null && listCursor.getCount() > 0) {
                int listPos = listCursor.getPosition();
                listCursor.moveToFirst();
                do {
                    long uid = listCursor.getLong(
                            listCursor.getColumnIndex("_uid"));
                    VvmListHeader.sSelectedUidList.add(uid);
                } while (listCursor.moveToNext());
                listCursor.moveToPosition(listPos);
            }
            onListItemSelect();
        }

        /**
         * Keeps action mode in step with the selection. The first selected row starts it, an empty
         * selection finishes it, and otherwise its title shows the count, for example "4".
         * invalidate is posted so that it runs after the current callback returns.
         */
        private void onListItemSelect() {
            boolean hasCheckedItems = VvmListHeader.sSelectedUidList.size() > 0 ? true : false;

            int count = VvmListHeader.sSelectedUidList.size();

            if (hasCheckedItems && (mActionMode == null)) {
                mActionMode = startActionMode(new InboxActionMode());
            } else if (!hasCheckedItems && (mActionMode != null)) {
                mActionMode.finish();
            }

            if (mActionMode != null) {
                mActionMode.setTitle(String.valueOf(count));
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (mActionMode != null) {
                            mActionMode.invalidate();
                        }
                    }
                });
            }
            mCursorAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return handleItemSelection(view);
        }

    /**
     * Toggles the row's uid in the shared static selection list. Long.valueOf makes remove take
     * the Object overload, so the uid value is removed rather than an element at some index.
     */
    private boolean handleItemSelection(View view) {
        VvmListHeaderView headerView = (VvmListHeaderView) view;
        VvmListHeader header = headerView.getListHeader();
        long uid = header.getUid();
        if (!VvmListHeader.sSelectedUidList.contains(uid)) {
            header.setSelected(true);
            VvmListHeader.sSelectedUidList.add(header.getUid());
        } else {
            header.setSelected(false);
            VvmListHeader.sSelectedUidList.remove(Long.valueOf(header.getUid()));
        }
        if (mActionMode != null) {
            mActionMode.invalidate();
        }

        mCursorAdapter.notifyDataSetChanged();

        onListItemSelect();
        return true;
    }

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

            if (VvmSettings.DEBUG) Log.d(TAG, "in onItemClick(), ID = " + id
                    + ", Position = " + position);

            // Outside action mode, a tap records the position and opens the player for that row's
            // id with its contact colours. Inside action mode, a tap toggles selection the same
            // way a long press does.
            if (mActionMode == null) {
                mListPosition = position;
                VvmListHeaderView headerView = (VvmListHeaderView) view;
                VvmListHeader header = headerView.getListHeader();
                long contactId = header.getContactId();
                int[] colorList = mCursorAdapter.getPrimaryAndSecondaryColor(contactId);
                startVvmPlayer(this, id, colorList);
            } else {
                handleItemSelection(view);
            }

        }

        @Override
        protected void handleSuccess(int command) {
            // Command 6 opens the web view with the upgrade or downgrade response. Command 8 reads
            // the sync status again and redraws the sync controls through mHandler.
            switch (command) {

            case 6:
                VvmWebViewActivity.instantiate(this, VvmSettings.sUpgradeDowngradeResponse, true, false);
                break;
            case 8:
                mSyncStatus = SyncVvmService.getInboxSyncStatus();
                mHandler.sendEmptyMessage(EVENT_SYNC_VVM);
                break;
            }
        }

        @Override
        protected void handleError(int command, int errorCode) {

            // Only command 8 is handled on error: the sync status is read again so a failed sync
            // updates the controls.
            if (command == 8) {
                mSyncStatus = SyncVvmService.getInboxSyncStatus();
                mHandler.sendEmptyMessage(EVENT_SYNC_VVM);
            }
        }


        /**
         * Payload of InboxHandler messages. uidList is used for delete and heard updates, and
         * mVvmId with mStarFlag for starring.
         */
        public static class DataToUpdate {
            public ArrayList<Long> uidList;
            public boolean mStarFlag;
            public long mId;
            public long mVvmId;
        }


        private class InboxActionMode implements ActionMode.Callback {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // The shared selection is copied first, because mode.finish below runs
                // onDestroyActionMode, which replaces the static list while dialogs and the worker
                // still need these uids.
                ArrayList<Long> uidList = new ArrayList<>();

                boolean closeCAB = true;

                for (Long id : VvmListHeader.sSelectedUidList) {
                    uidList.add(id.longValue());
                }

                // Header of the first selected uid, used by the single-item actions. Those actions
                // stop when it is null.
                VvmListHeader header = getHeaderForUid(uidList.get(0));

                switch (item.getItemId()) {

                case R.id.action_save:
                    // Save needs write-storage permission. If it is granted, the items are
                    // archived directly or after the confirmation dialog, depending on the stored
                    // preference. If it was already asked and no rationale would appear, the
                    // explanation dialog is shown. Otherwise the selection is stashed for
                    // onRequestPermissionsResult.
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                        if (VvmSettings.getArchiveConfirmNotShow(InboxActivity.this)) {
                            archiveSelectedItems(uidList);
                        } else {
                            showArchiveConfirmationDialog(uidList);
                        }
                    } else {
                        if (VvmSettings.isWriteStoragePermissionRequested(InboxActivity.this)
                                && !shouldShowRequestPermissionRationale(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showPermissionDeniedDialog(getString(
                                    R.string.storage_perm_needed_for_saving_vm_msg));
                        } else {
                            for (Long uid : VvmListHeader.sSelectedUidList) {
                                mTempSelectedUidList.add(uid);
                            }
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERM_REQ_FOR_SAVE);
                        }
                    }
                    break;
                case R.id.action_delete:
                    showDeleteConfirmationDialog(uidList);
                    break;
                case R.id.action_forward:
                    if (header == null) break;
                    // Forward follows the same permission steps as save, but stashes only this one
                    // header while the request is pending.
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                        forwardVvm(header.getData(), header.getMdn(), header);
                    } else {
                        if (VvmSettings.isWriteStoragePermissionRequested(InboxActivity.this)
                            && !shouldShowRequestPermissionRationale(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showPermissionDeniedDialog(getString(
                                    R.string.storage_perm_needed_for_saving_vm_msg));
                        } else {
                            mTempListHeader = header;
                            requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERM_REQ_FOR_FORWARD);
                        }
                    }
                    break;
                case R.id.action_callback:
                    if (header == null) break;
                    VvmSettings.call(InboxActivity.this, header.getMdn());
                    break;
                case R.id.action_reply:
                    if (header == null) break;
                    replyVvm(header);
                    break;
                case R.id.action_select_all:
                    // Select all keeps the action mode open so the user can act on the whole list.
                    closeCAB = false;
                    selectAllItems();
                    break;

                case R.id.action_mark_as_heard:
                    // Only uids whose rows are still unheard are sent to the worker, so the toast
                    // count covers only real changes.
                    ArrayList<Long> unHeardUidList = new ArrayList<>();
                    for (Long uid : uidList) {
                        VvmListHeader listHeader = getHeaderForUid(uid);
                        if (listHeader != null && !listHeader.isHeard()) {
                            unHeardUidList.add(listHeader.getUid());
                        }
                    }

                    DataToUpdate data = new DataToUpdate();
                    data.uidList = unHeardUidList;

                    Message msg = mInboxHandler.obtainMessage(EVENT_UPDATE_HEARD);
                    msg.obj = data;
                    mInboxHandler.sendMessage(msg);
                    break;

                case R.id.action_addnote:
                    if (header == null) break;
                    VvmSettings.startNoteAddOpenActivity(InboxActivity.this, header.getId(), header.getNoteText());
                    break;
                default:
                    return false;
                }

                // Every action except select all closes the action mode after handling, which
                // clears the shared selection.
                if (closeCAB) {
                    mode.finish();
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.inbox_context_menu, menu);

                // The status bar turns dark gray while the contextual bar is shown, and
                // onDestroyActionMode and onResume restore it.
                getWindow().setStatusBarColor(InboxActivity.this.getColor(R.color.dark_gray));
                return true;
            }


            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The shared list is cleared and replaced, so holders of the previous list (such
                // as the one just iterated) do not see later selections.
                VvmListHeader.sSelectedUidList.clear();
                VvmListHeader.sSelectedUidList = new ArrayList<Long>();
                mActionMode = null;
                mCursorAdapter.notifyDataSetChanged();

                getWindow().setStatusBarColor(InboxActivity.this
                        .getColor(R.color.primary_material_dark));

            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Single-item actions are hidden unless exactly one row is selected. Reply and
                // call back need a voicemail type with a number that is neither empty nor UNKNOWN.
                // Forward needs subscription type 6 and a message that is not sensitive. The note
                // item reads "view" or "add" from the note flag.
                int count = VvmListHeader.sSelectedUidList.size();

                MenuItem reply = menu.findItem(R.id.action_reply);
                MenuItem forward = menu.findItem(R.id.action_forward);
                MenuItem selectAll = menu.findItem(R.id.action_select_all);
                MenuItem addNote = menu.findItem(R.id.action_addnote);
                MenuItem callback = menu.findItem(R.id.action_callback);
                MenuItem save = menu.findItem(R.id.action_save);
                MenuItem heard = menu.findItem(R.id.action_mark_as_heard);

                callback.setVisible(false);
                reply.setVisible(false);
                forward.setVisible(false);
                addNote.setVisible(false);
                selectAll.setVisible(true);

                if (count == 1) {
                    VvmListHeader header = getHeaderForUid(VvmListHeader.sSelectedUidList.get(0));
                    if (header != null) {
                        if ((header.getType() == VoiceMails.TYPE_VOICEMAIL)
                            && !TextUtils.isEmpty(header.getMdn())
                            && !"UNKNOWN".equalsIgnoreCase(header.getMdn())) {
                            reply.setVisible(true);
                            callback.setVisible(true);

                        }
                        if (header.getNoteFlag()) {
                            addNote.setTitle(R.string.view_note);
                        } else {
                            addNote.setTitle(R.string.add_note);
                        }
                        addNote.setVisible(true);

                        int subsType = VvmSettings.getTypeOfSubscription(InboxActivity.this);
                        if (subsType == 6) {
                            forward.setVisible(!header.getSensitivity());
                        }
                    }
                }

                    // Select all is hidden once every row in the adapter is selected.
                    if (count == mCursorAdapter.getCount()) {
                      selectAll.setVisible(false);
                    }
                boolean isSaveVisible = false;
                boolean isMarkAsHeardEnabled = false;
                // Save is shown if any selected row has audio or a fax, and mark-as-heard if any
                // is unheard. The loop stops early once an unheard row is found and save is
                // already shown.
                for (Long uid : VvmListHeader.sSelectedUidList) {
                    VvmListHeader header  = getHeaderForUid(uid);
                    if (header == null) continue;
                    if ((header.getData() != null) || (header.mFaxLocation != null)) {
                        isSaveVisible = true;
                    }

                    if (!header.isHeard()) {
                        isMarkAsHeardEnabled = true;
                        if (isSaveVisible) break;
                    }
                }

                save.setVisible(isSaveVisible);
                heard.setVisible(isMarkAsHeardEnabled);
                return false;
            }
        }

        /**
         * Status 0 shows the archived toast with the storage path, and any other status shows the
         * failure text. Queued client actions are committed in both cases.
         */
        @Override
        public void onSaveComplete(int status) {


            clearProgressDialog();
            String toastText = "";

            switch (status) {

            case 0:
                // The location shown to the user is the internal_storage string followed by
                // "Voicemails".
                String internalPath = getString(R.string.internal_storage) + "Voicemails";
                toastText = getString(R.string.message_archived, internalPath);
                Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
                break;

            default:
                toastText = getString(R.string.message_archive_failed);
                Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
                break;
            }

            VVMUtils.commitClientActionsIfNeeded(getApplicationContext());
        }

        /**
         * Collects results for one archive batch. Each onSaveComplete and each setDSNWithoutAudio
         * counts as one response, and when onSaveComplete brings the count up to the batch size,
         * one combined toast follows. For example, with 3 items, 2 saves and 1 report without
         * audio, the toast shows the plural archived line with 2, then the report line.
         */
        public class SaveCompleteListener implements ISaveCompleteListener {

            private int mTotalCount;
            private int mErrorCount = 0;
            private int mSavedCount = 0;
            private int mResponseCount = 0;
            private boolean mHasDSNWithoutAudio = false;

            public SaveCompleteListener(int count) {
                mTotalCount = count;
            }

            @Override
            public void onSaveComplete(int status) {
                // Status 0 counts as saved and every other status as an error. The toast is built
                // only on the response that reaches mTotalCount.
                mResponseCount++;
                switch (status) {

                    case 0:
                        mSavedCount++;
                        break;

                    default:
                        mErrorCount++;
                        break;
                }

                if (mResponseCount == mTotalCount) {
                    clearProgressDialog();
                    StringBuilder toastBuilder = new StringBuilder();

                    if (mSavedCount > 0) {
                        String internalPath = getString(R.string.internal_storage) + "Voicemails";

                        if (mSavedCount == 1) {
                            toastBuilder.append(getString(R.string.message_archived, internalPath));
                        } else {
                            toastBuilder.append(getString(R.string.messages_archived, mSavedCount, internalPath));
                        }
                        toastBuilder.append("\n");
                    }

                    if (mErrorCount > 0) {

                        if (mErrorCount == 1) {
                            toastBuilder.append(getString(R.string.message_not_archived));
                        } else {
                            toastBuilder.append(getString(R.string.messages_not_archived, mErrorCount));
                        }
                        toastBuilder.append("\n");
                    }

                    if (mHasDSNWithoutAudio) {
                        toastBuilder.append(getString(R.string.dsn_cant_be_saved));
                    }

                    Toast.makeText(InboxActivity.this, toastBuilder.toString(), Toast.LENGTH_SHORT).show();

                    VVMUtils.commitClientActionsIfNeeded(getApplicationContext());

                }
            }

            /**
             * Counts the skipped report as a response and marks it for the summary line, without
             * starting a save.
             */
            public void setDSNWithoutAudio() {
                mHasDSNWithoutAudio = true;
                mResponseCount++;
            }
        }

        /**
         * Collects whichever of the audio, transcript and fax paths exist and archives them under
         * a filename built from the number, date, uid and type. The listener receives the outcome.
         */
        private void saveVoicemail(VvmListHeader header, ISaveCompleteListener listener) {

            showProgressDialog();

            ArrayList<String> files = new ArrayList<String>();
            if (header.getData() != null) files.add(header.getData());
            if (header.mVm2tLocation != null) files.add(header.mVm2tLocation);
            if (header.mFaxLocation != null) files.add(header.mFaxLocation);

            String[] filesArray = new String[files.size()];
            files.toArray(filesArray);

            String mdn = header.getMdn();

            String newFilename = VVMUtils.getArchiveFilename(mdn,
                    Long.toString(header.getDate()), header.getUid(), header.getType());

            VVMUtils.saveVoicemail(getApplicationContext(), filesArray,
                    newFilename, header.getUid(), listener);
        }


        /**
         * Built the first time it is needed and reused after that. onDestroy dismisses it.
         */
        private Dialog mNoPdfDialog;

        void showNoPdfDialog() {
            if (mNoPdfDialog == null) {
                mNoPdfDialog = new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.pdf_launch_playstore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The positive button opens an ACTION_VIEW intent for a store search
                            // of PDF reader apps.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://search?q=pdf reader&c=apps"));
                            InboxActivity.this.startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                    })
                    .setMessage(R.string.no_pdf_reader)
                    .setTitle(R.string.no_pdfreader_dialog_title)
                    .create();
            }
            mNoPdfDialog.show();
        }

        /**
         * For each request code, it records that the permission has been asked (the later
         * rationale checks read this), then resumes the stashed action if granted or shows the
         * explanation otherwise. Stashed state is cleared in both cases.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode,
                String[] permissions, int[] grantResults) {
            if (VvmSettings.DEBUG) Log.d(TAG, "in onRequestPermissionsResult: requestCode = "
                    + requestCode);
            switch (requestCode) {
                case PERM_REQ_FOR_VIEW_ARCHIVES:
                    VvmSettings.setReadStoragePermissionRequested(this, true);
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent acrvhiveIntent = new Intent(this, ArchiveFolderActivity.class);
                        acrvhiveIntent.putExtra("sorting_order", mCurrentSortingOrder);
                        startActivity(acrvhiveIntent);
                    } else {
                        showPermissionDeniedDialog(getString(
                                R.string.storage_perm_needed_for_saving_vm_msg));
                    }
                    break;
                case PERM_REQ_FOR_SAVE:
                    VvmSettings.setWriteStoragePermissionRequested(this, true);
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        ArrayList<Long> uidList = new ArrayList<>();
                        for (Long uid : mTempSelectedUidList) {
                            uidList.add(uid);
                        }
                        if (VvmSettings.getArchiveConfirmNotShow(InboxActivity.this)) {
                            archiveSelectedItems(uidList);
                        } else {
                            showArchiveConfirmationDialog(uidList);
                        }
                     } else {
                         showPermissionDeniedDialog(getString(
                                 R.string.storage_perm_needed_for_saving_vm_msg));
                     }
                     mTempSelectedUidList.clear();
                     break;
                case PERM_REQ_FOR_FORWARD:
                    VvmSettings.setWriteStoragePermissionRequested(this, true);
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        forwardVvm(mTempListHeader.getData(), mTempListHeader.getMdn(),
                                mTempListHeader);
                    } else {
                        showPermissionDeniedDialog(getString(
                                R.string.storage_perm_needed_for_saving_vm_msg));
                    }
                    mTempListHeader = null;
                    break;
                default:
                    break;
            }
        }

        /**
         * At most one explanation dialog is open at a time; any previous one is dismissed before a
         * new one is shown.
         */
        private void showPermissionDeniedDialog(String msg) {
            if (mDeniedPermissionDialog != null) {
                mDeniedPermissionDialog.dismiss();
                mDeniedPermissionDialog = null;
            }
            mDeniedPermissionDialog = VVMUtils.showPermissionDeniedDialog(this, msg);
        }

        /**
         * Scans the adapter's cursor for the row with this uid and builds a VvmListHeader from it,
         * or returns null if no row matches. The cursor is moved back to its earlier position
         * afterwards, so the adapter's binding is unchanged.
         */
        private VvmListHeader getHeaderForUid(long uid) {

            VvmListHeader header = null;

            Cursor listCursor = mCursorAdapter.getCursor();
            if (listCursor != null && listCursor.getCount() > 0) {
                int listPos = listCursor.getPosition();
                listCursor.moveToFirst();
                do {
                    if (uid == listCursor.getLong(
                            listCursor.getColumnIndex("_uid"))) {
                       header = VvmListHeader.getListHeader(listCursor);
                       break;
                    }

                } while (listCursor.moveToNext());
                listCursor.moveToPosition(listPos);
            }
            return header;
        }

    /**
     * Shows or hides the download-failed banner. ServiceResponseHandler calls it with whether the
     * new-message count from the sync SMS is above 0.
     */
    private void setDownloadFailedBannerVisibilityStatus(boolean status) {
        View banner = findViewById(R.id.ll_download_failed);
        if (status) {
            banner.setVisibility(View.VISIBLE);
        } else {
            banner.setVisibility(View.GONE);
        }

    }
}
