/*
 * Shows the voicemails stored in folder id 2 as a sortable, searchable list, and lets the user
 * play, delete, reply to, forward, call back or annotate them. A single loader (id 0) builds its
 * query from the shared fields mSearchFlag, mSearchText and mCurrentSortingOrder, so any change to
 * those must be followed by restartLoader before the list reflects it. Multi-selection lives in
 * the static VvmListHeader.sSelectedUidList and drives a contextual action mode whose buttons act
 * on the selected ids. On first run, a background task scans the voicemail directories on storage
 * and inserts their files as rows in folder 2, skipping base names already present.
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
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.utils.CallerNameSyncService;
import com.motorola.visualvoicemail.utils.PhonebookSyncService;
import com.motorola.visualvoicemail.utils.ReplyForwardUtil;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmTimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class ArchiveFolderActivity extends NotificationHandlerActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemSelectedListener {

    private static final String TAG = "VvmArchiveFolder";
    private static final String LIST_STATE_KEY = "listState";
    private static final String LIST_POSITION_KEY = "listPosition";
    private static final String ITEM_POSITION_KEY = "itemPosition";

    /**
     * Saved list scroll state. It is written by onSaveInstanceState, read back on recreation, and
     * applied to the ListView in onResume.
     */
    private Parcelable mListState = null;
    /**
     * Adapter position of the first visible row, passed to setSelectionFromTop in onResume
     * together with mItemPosition.
     */
    private int mListPosition = 0;
    /**
     * Pixel offset of the first visible row's top edge, so the list is restored to the exact
     * scroll offset and not just the row.
     */
    private int mItemPosition = 0;

    /**
     * The one delete confirmation dialog currently shown. A new one replaces it, and onStop
     * dismisses it so it does not outlive the visible activity.
     */
    private AlertDialog mDialog = null;
    private ActionBar mActionBar;
    private ListView mList = null;
    private SearchView mSearchView = null;
    private View mActionBarCustomView = null;
    private ActionMode mActionMode = null;

    /**
     * True while the list shows search results instead of the whole folder; onCreateLoader
     * switches its selection on this flag.
     */
    private boolean mSearchFlag = false;
    /**
     * Gates search intents in onNewIntent. It is set true in onStart and false in onStop unless a
     * search is active, and it is restored from mSearchFlag on recreation.
     */
    private boolean mSearchIntentFlag = true;

    /**
     * Index into the sort spinner's entries, mapped to an ORDER BY clause by
     * VvmSettings.getSortingSelection and persisted per folder.
     */
    private int mCurrentSortingOrder = 0;
    /**
     * Row count of the unfiltered folder, updated by onLoadFinished only when no search is active,
     * so a search does not overwrite it.
     */
    private int mListCount = 0;
    private InboxListAdaptor mCursorAdapter = null;
    private Dialog mNoPdfDialog;

    private String mSearchText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onCreate, savedInstanceState = " + savedInstanceState);
        }

        // The sort order must be read before setupViews, because setupViews selects it in the
        // spinner.
        mCurrentSortingOrder = VvmSettings.getArchiveSortingOrder(this);

        setupViews();

        // The adapter starts with no cursor; onLoadFinished swaps in the loaded one.
        mCursorAdapter = new InboxListAdaptor(this, null);
        mList.setAdapter(mCursorAdapter);

        // The search state is restored before initLoader so the first query already uses the
        // restored search text. For example, a rotation during a search reloads the filtered
        // results and not the whole folder.
        if (savedInstanceState != null) {
            mSearchFlag = savedInstanceState.getBoolean("search_flag");
            mSearchText = savedInstanceState.getString("search_text");
            mSearchIntentFlag = mSearchFlag;
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            mListPosition = savedInstanceState.getInt(LIST_POSITION_KEY);
            mItemPosition = savedInstanceState.getInt(ITEM_POSITION_KEY);
        }

        // Loader id 0 is the only loader; every later reload goes through restartLoader with this
        // same id, which rebuilds the query in onCreateLoader.
        getSupportLoaderManager().initLoader(0, null, this);

        // The storage import runs once. Its task sets the persisted flag when done, and until then
        // the caller-name sync is started by the task instead of here.
        if (!VvmSettings.isSdCardVoicemailsAddedToDb(this)) {
            AddVoiceMailsFromSdcardTask addSavedVoicemailsTask = new AddVoiceMailsFromSdcardTask();
            addSavedVoicemailsTask.execute();
        } else {
            // Callerinfo check
            CallerNameSyncService.stopThisService(this);
            CallerNameSyncService.startThisService(this,true);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onRestart()");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onStart()");
        }
        //to handle new intent
        if(!mSearchFlag){
            mSearchIntentFlag = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "nn onResume()");
        }
        if (!isFinishing()) {
            if (mListState != null) {
                mList.onRestoreInstanceState(mListState);
            }
            // Restores the first visible row and its offset saved in onSaveInstanceState. Both
            // default to 0, which scrolls to the top.
            mList.setSelectionFromTop(mListPosition, mItemPosition);

            // Phonebook check
            PhonebookSyncService.startThisService(this);

            // Without an active action mode, any leftover selection in the shared static list is
            // dropped and the status bar goes back to the normal color set when the action mode
            // ends.
            if (mActionMode == null) {
                VvmListHeader.sSelectedUidList.clear();
                VvmListHeader.sSelectedUidList = new ArrayList<Long>();
                mCursorAdapter.notifyDataSetChanged();
                getWindow().setStatusBarColor(getColor(R.color.primary_material_dark));
            }

            // Without storage read permission the stored files cannot be listed or played, so the
            // screen closes.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onPause()");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onStop()");
        }

        // Closing the search-intent gate while stopped makes onNewIntent treat an intent that
        // arrives in the background as a plain refresh, unless a search is in progress.
        if(!mSearchFlag){
            mSearchIntentFlag = false;
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onDestroy()");
        }
        // Releases whatever the adapter holds once the activity is gone; the lazily built no-PDF
        // dialog is dismissed too.
        mCursorAdapter.release();
        if (mNoPdfDialog != null) {
            mNoPdfDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // While searching, Back leaves search mode and reloads the whole folder instead of leaving
        // the activity. Clearing the flag before restartLoader matters, because onCreateLoader
        // reads it.
        if (mSearchFlag) {
            mSearchFlag = false;
            mSearchText = null;
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);

            invalidateOptionsMenu();
            getSupportLoaderManager().restartLoader(0, null, this);
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onRestoreInstanceState()");
        }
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
       if (VvmSettings.DEBUG) {
           Log.d(TAG, "in onSaveInstanceState()");
       }
       // Search state goes into the bundle under its own keys so onCreate or
       // onRestoreInstanceState can restore both the flag and the query.
       outState.putBoolean("search_flag", mSearchFlag);
       outState.putString("search_text",mSearchText);
       mListState = mList.onSaveInstanceState();
       outState.putParcelable(LIST_STATE_KEY, mListState);

       // save position of first visible view
       mListPosition = mList.getFirstVisiblePosition();
       outState.putInt(LIST_POSITION_KEY, mListPosition);

       // save scroll position of list view
       View itemView = mList.getChildAt(0);
       // Top edge of the first child in pixels, often negative when the row is partly scrolled
       // off. With no children, for example an empty list, it falls back to 0.
       mItemPosition = itemView == null ? 0 : itemView.getTop();
       outState.putInt(ITEM_POSITION_KEY, mItemPosition);
   }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on every prepare. mSearchView is then replaced by
        // the new menu item's action view, so any earlier reference to the search view becomes
        // stale.
        menu.clear();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onPrepareOptionsMenu() ");
        }

        mCursorAdapter.getCount();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);

        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onOptionsItemSelected(), selected item = " + item.getTitle());
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home follows the same rule as Back: it first leaves search mode and reloads, and
                // only when not searching does it return to InboxActivity.
                if (mSearchFlag) {
                    mSearchFlag = false;
                    mSearchText = null;
                    mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                            | ActionBar.DISPLAY_SHOW_TITLE);

                    invalidateOptionsMenu();
                    getSupportLoaderManager().restartLoader(0, null, this);
                    break;
                }
                final Intent inboxIntent = new Intent(this, InboxActivity.class);
                // CLEAR_TOP reuses an InboxActivity already on the back stack and removes what
                // sits above it, and finish closes this screen as well.
                inboxIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(inboxIntent);
                finish();
                break;
        }

        return true;
    }

    /**
     * Builds a forward message with no reply number or e-mail, carrying the audio path, fax path
     * and transcription path of the header, plus the sender number.
     */
    private void forwardVvm(String filePath, String phoneNumber, VvmListHeader header){
        ReplyForwardUtil replyForwardUtil = new ReplyForwardUtil(this);
        replyForwardUtil.setEmailId(null);//fw email is default null
        replyForwardUtil.setReplyNumber(null);
        replyForwardUtil.setFaxPath(header.mFaxLocation);
        replyForwardUtil.setForwardedVMPath(filePath);
        replyForwardUtil.setVm2tPath(header.mVm2tLocation);
        replyForwardUtil.setVmSender(phoneNumber);
        replyForwardUtil.sendMessage();
    }

    /**
     * Replies to the header's sender number. When the header has a contact id other than -1, the
     * contact's e-mail addresses are looked up off the main thread, added if found, and the
     * message is sent from onPostExecute on the main thread.
     */
    private void replyVvm(VvmListHeader header){
        final long contactId = header.getContactId();
        final String number = header.getMdn();
        final ReplyForwardUtil replyForwardUtil = new ReplyForwardUtil(this);
        replyForwardUtil.setEmailId(null);
        replyForwardUtil.setReplyNumber(number);
        //look up e-mail addresses only when the sender is a known contact,
        //otherwise just send the message
        if(contactId != -1){
            new AsyncTask<Void, Void, String[]>() {
                @Override
                protected String[] doInBackground(Void... params) {
                    return VVMUtils.getEmailCursorByContactId(ArchiveFolderActivity.this, contactId);
                }
                @Override
                protected void onPostExecute(String[] result) {
                    if (result != null) {
                        replyForwardUtil.setEmailId(result);
                    }
                    replyForwardUtil.sendMessage();
                }
            }.execute();
        }else{
            replyForwardUtil.sendMessage();//reply without email id
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onNewIntent()");
        }
        // Any new intent resets the action bar to home-as-up plus title, so the search-result
        // title is rebuilt by updateDisplay or by the loader that gets restarted.
        invalidateOptionsMenu();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);

        if (null != intent) {
            if(VvmSettings.DEBUG) {
                Log.d(TAG, "intent extras = " + intent.getExtras());
            }
            String action = intent.getAction();
            // Only a search action is handled, and only while the gate is open. Other intents, or
            // searches arriving while the gate is closed, just refresh the list and title.
            if (mSearchIntentFlag && !TextUtils.isEmpty(action) &&
                    Intent.ACTION_SEARCH.equals(action)) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Invoking search intent");
                }
                mSearchText = intent.getStringExtra(SearchManager.QUERY);
                mSearchView.clearFocus();
                if (mSearchText != null) {
                    // The query is trimmed and lowercased, so "  Bob " becomes "bob". A null query
                    // leaves mSearchFlag as it was, but the loader is still restarted.
                    mSearchText = mSearchText.trim().toLowerCase();
                    mSearchFlag = true;
                }
                getSupportLoaderManager().restartLoader(0, null, this);
            } else {
                updateDisplay();
            }

            // After the first new intent is handled the gate is reopened, so a later search intent
            // is honored even if this one arrived while the activity was stopped.
            if(mSearchIntentFlag == false){
                mSearchIntentFlag = true;
            }
      }
    }

    /**
     * Refreshes the rows and swaps between the list and the empty-state text. The empty text
     * depends on whether a search produced no matches or the folder itself is empty.
     */
    private void updateListView() {

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in updateListView()");
        }

        mCursorAdapter.notifyDataSetChanged();

        TextView noVoicemails = (TextView) findViewById(R.id.no_voicemails);
        int count = mCursorAdapter.getCount();

        // The count is taken from the adapter after notifyDataSetChanged, so it reflects the
        // cursor most recently swapped in by onLoadFinished.
        if (count == 0) {
            if (mSearchFlag) {
                noVoicemails.setText(getString(R.string.no_notes));
            } else {
                noVoicemails.setText(getString(R.string.no_voicemails));
            }
            mList.setVisibility(View.GONE);
            noVoicemails.setVisibility(View.VISIBLE);
        } else {
            noVoicemails.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The last-updated label is always hidden on this screen. The title shows either the search
     * result count or the folder count.
     */
    private void setTitleBar() {
        final TextView lastUpdatetime = (TextView) findViewById(R.id.last_updated);
        lastUpdatetime.setVisibility(View.GONE);
        if (mSearchFlag) {
            setSearchCount();
        } else {
            setCount();
        }
    }

    /**
     * Callers rely on this order: the list is refreshed first, because both setTitleBar and the
     * options menu read the adapter count.
     */
    private void updateDisplay() {
        updateListView();
        setTitleBar();
        invalidateOptionsMenu();
    }

    /**
     * Builds an SQL IN clause from row ids. For example, [5, 9] gives "_id IN (5,9)" and [7] gives
     * "_id IN (7)". An empty list gives an empty string, because the opening text is only added
     * with the first id.
     */
    private String getSqlInString(ArrayList<Long> idList) {
        StringBuilder inString = new StringBuilder();
        for (int i=0;i<idList.size();i++) {
            if (i == 0) {
                inString.append("_id IN (");
            } else {
                inString.append(',');
            }
            inString.append(idList.get(i));
        }
        if (inString.length() != 0) {
            inString.append(')');
        }
        return inString.toString();
    }

    /**
     * Asks before deleting the given rows. The message wording follows the count, singular for one
     * id and plural otherwise, and any dialog already shown is dismissed first so only one is
     * tracked in mDialog.
     */
    private void showDeleteConfirmationDialog(final ArrayList<Long> idList) {

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        String message = getString(R.string.confirm_delete_selected_message);
        String update_selection = getSqlInString(idList);
        if (update_selection == null) {
            message = getString(R.string.confirm_delete_all);
            update_selection = "_folder_id = 2";
        } else if (idList.size() != 1) {
            message = getString(R.string.confirm_delete_selected_messages);
        }

        // A final copy is needed because the anonymous listener below can only capture effectively
        // final locals.
        final String update_selection1 = update_selection;

        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_delete).setMessage(message);

        deleteDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The provider delete runs on a plain worker thread so the UI thread is not
                // blocked. The list updates only when the loader sees the change, not from this
                // code directly.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getContentResolver().delete(VvmProvider.VoiceMails.CONTENT_URI,
                                update_selection1, null);
                    }
                });
                t.start();
            }
        });

        deleteDialog.setNegativeButton(R.string.button_cancel, null);
        mDialog = deleteDialog.show();
    }

    /**
     * Sets the app name as title and the folder label as subtitle, adding the count in parentheses
     * when it is non-zero, for example "(3)". With 0 rows the count is left off.
     */
    private void setCount() {
        mActionBar.setTitle(R.string.app_name);
        int total = 0;
        total = mCursorAdapter.getCount();

        if (total != 0) {
            mActionBar.setSubtitle(getString(R.string.archive_folder) + " (" + total + ")");
        } else {
            mActionBar.setSubtitle(getString(R.string.archive_folder));
        }
    }

    /**
     * In search mode the title carries the match count and the query text, using a separate string
     * for exactly one match. The subtitle still names the folder.
     */
    private void setSearchCount() {

        int search = 0;
        int total = mListCount;

        // get count for specified search criteria
        search = mCursorAdapter.getCount();

        // show the number of matches in the title
        if (search == 1) {
            mActionBar.setTitle(getString(R.string.search_result_one,mSearchText));
        } else {
            mActionBar.setTitle(getString(R.string.search_result, search,mSearchText));
        }

        // show the folder name in subtitle
        mActionBar.setSubtitle(getString(R.string.archive_folder));
    }

    /**
     * Opens the player for one row, passing its id, the current sort order and folder 2 so the
     * player can work in the same folder and order.
     */
    private void startVvmPlayer(long id, int[] colorList){
        final Intent intent = new Intent(getApplicationContext(), VvmPlayerScreen.class);
        intent.putExtra("vvm_id", id);
        intent.putExtra("sortingOrder", mCurrentSortingOrder);
        intent.putExtra("_folder_id", 2);
        // Colors are passed only when the array exists and its first entry is non-zero; otherwise
        // the player gets no color extras.
        if(colorList != null && colorList[0] != 0){
            intent.putExtra("primary", colorList[0]);
            intent.putExtra("secondary", colorList[1]);
        }
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onItemClick(), ID = " + id + ", Position = " + position);
        }
        final VvmListHeaderView headerView = (VvmListHeaderView) view;
        // A tap plays the row when no action mode is active. During multi-selection the same tap
        // toggles the row's selection instead.
        if (mActionMode == null) {
            VvmListHeader header = headerView.getListHeader();
            String vm = header.getData();
            String pdf = header.mFaxLocation;
            // A path counts as present only if it is non-empty and the file exists on disk.
            // Missing files are nulled so the check below can tell when nothing is left to open.
            if (TextUtils.isEmpty(vm) || !new File(vm).exists()) {
                vm = null;
            }
            if (TextUtils.isEmpty(pdf) || !new File(pdf).exists()) {
                pdf = null;
            }
            // When neither the audio file nor the PDF exists, playback would have nothing to open,
            // so the user is offered deletion of the row by its id instead.
            if (vm == null && pdf == null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_delete)
                        .setMessage(R.string.file_not_found_delete_confirm);
                // set two buttons OK and Cancel
                dialogBuilder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The delete uses the tapped row's id; AsyncTask.execute
                                        // runs it on the shared serial background executor.
                                        getContentResolver().delete(VvmProvider.VoiceMails.CONTENT_URI,
                                                "_id = " + id, null);
                                    }

                                });

                            }
                        });
                dialogBuilder.setNegativeButton(R.string.button_cancel, null);
                if(mDialog != null){
                    mDialog.dismiss();
                    mDialog =null;
                }
                mDialog = dialogBuilder.show();
            }else{
                long contactId = header.getContactId();
                // Player colors are looked up by the sender's contact id through the adapter
                // before the player starts.
                int[] colorList = mCursorAdapter.getPrimaryAndSecondaryColor(contactId);
                startVvmPlayer(id, colorList);
            }
        } else {
            handleItemSelection(view);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onCreateLoader, mSearchFlag = " + mSearchFlag + ", Sorting Order = "
                    + mCurrentSortingOrder);
        }

        // The sort clause and selection are rebuilt from the current fields on every restart, so
        // callers change mSearchFlag, mSearchText or mCurrentSortingOrder before calling
        // restartLoader.
        String sort = VvmSettings.getSortingSelection(mCurrentSortingOrder);

        String selection = null;
        if (mSearchFlag) {
            selection = searchArchives(mSearchText);
        } else {
            selection = "_folder_id = 2";
        }
        return new CursorLoader(this, VvmProvider.VoiceMails.CONTENT_URI, InboxActivity.VVM_PROJECTION, selection,
                    null, sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onLoadFinished");
        }
        // swapCursor hands the new cursor to the adapter; the loader keeps ownership and closes
        // the old one.
        mCursorAdapter.swapCursor(data);

        if (data != null) {
            final int count = data.getCount();

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Cursor count = " + count);
            }

            // Only unfiltered loads update mListCount, so a search for "bob" that matches 2 of 10
            // rows leaves it at 10.
            if (!mSearchFlag) {
                mListCount = count;
            }
        }
        updateDisplay();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onLoaderReset");
        }
        // Dropping the cursor here keeps the adapter from using a cursor the loader is about to
        // close.
        mCursorAdapter.swapCursor(null);
    }

    /**
     * Inflates the layout and wires the action bar, search view, list listeners and sort spinner.
     * It must run before the adapter is attached, because it assigns mList.
     */
    private void setupViews() {
        setContentView(R.layout.inbox_activity);

        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);

        // The custom action bar view supplies the initial search view, expanded by default.
        // onPrepareOptionsMenu later replaces mSearchView with the menu's own action view.
        mActionBar.setCustomView(R.layout.inboxactionview);
        mActionBarCustomView = mActionBar.getCustomView();

        mSearchView = (SearchView) mActionBarCustomView.findViewById(R.id.search_view);
        mSearchView.setIconifiedByDefault(false);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        mList = (ListView) findViewById(R.id.vvmList);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);

        Spinner sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
        if (null != sortSpinner) {
            ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this, R.array.sortby_array_archives,
                    android.R.layout.simple_spinner_item);
            sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(sortAdapter);
            // Selecting the saved index before attaching the listener avoids a callback for this
            // call, though a spinner can still report its initial selection once after layout.
            sortSpinner.setSelection(mCurrentSortingOrder);
            sortSpinner.setOnItemSelectedListener(this);
        }
    }

    /**
     * A new sort choice becomes the loader's order at once and is saved so the folder reopens with
     * the same order.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        mCurrentSortingOrder = pos;
        getSupportLoaderManager().restartLoader(0, null, this);
        VvmSettings.setArchiveSortingOrder(this, mCurrentSortingOrder);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onNothingSelected()");
        }
    }

    private AlertDialog.Builder buildAlertDialog(Activity act, String title, String message) {
        return new AlertDialog.Builder(act).setTitle(title).setMessage(message);
    }

    /**
     * Imports stored voicemail files once, off the main thread. When finished, it marks the import
     * done in settings and restarts the phonebook and caller-name sync services so they process
     * the newly inserted rows.
     */
    private class AddVoiceMailsFromSdcardTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "AddVoiceMailsFromSdcardTask::doInBackground" );
            }
            addSDCardVoicemailsToDB();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            PhonebookSyncService.stopThisService(ArchiveFolderActivity.this);

            //Caller Info check
            CallerNameSyncService.stopThisService(ArchiveFolderActivity.this);

            VvmSettings.setSdCardVoicemailsAddedToDb(ArchiveFolderActivity.this, true);
            PhonebookSyncService.startThisService(ArchiveFolderActivity.this);
            //Caller Info check
            CallerNameSyncService.startThisService(ArchiveFolderActivity.this,true);
        }
    }

    /**
     * Builds the WHERE clause for a search: the folder restriction ANDed with a LIKE match of the
     * query anywhere in the note, transcription, contact name or phone number. The pattern is
     * quoted by DatabaseUtils.sqlEscapeString, so quotes in the query cannot end the string
     * literal.
     */
    private static String searchArchives(CharSequence searchSeq){
        // Escaping % and _ from search text before escaping for sqlite string.
        String escSearch = VvmSettings.escapePercentUnderscore(searchSeq, "\\");
        String searchText = DatabaseUtils.sqlEscapeString("%" + escSearch + "%");
        StringBuilder searchSelect = new StringBuilder();

        // All four LIKE clauses share one pattern and are grouped in parentheses, so the
        // _folder_id = 2 restriction applies to every one of them. Each LIKE takes the escape
        // character, so an escaped % or _ matches itself in every column.
        String escape = " ESCAPE " + DatabaseUtils.sqlEscapeString("\\");
        searchSelect.append("_folder_id").append(" = ").append(VoiceMails.FOLDER_ARCHIVES)
                    .append(" AND ").append("(").append("_note")
                    .append(" LIKE ").append(searchText).append(escape).append(" OR ")
                    .append("_vm2t_text").append(" LIKE ").append(searchText).append(escape)
                    .append(" OR ")
                    .append("_contact_name").append(" LIKE ").append(searchText).append(escape)
                    .append(" OR ")
                    .append("_phone_number").append(" LIKE ").append(searchText)
                    .append(escape)
                    .append(")");

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Archives Search String:" + searchSelect.toString());
        }
        return searchSelect.toString();
    }

    /**
     * Method to select all item available in archive list
     */
    private void selectAllItems() {
        // Select-all replaces the current selection, so ids are not listed twice.
        VvmListHeader.sSelectedUidList.clear();

        Cursor listCursor = mCursorAdapter.getCursor();
        if (listCursor != null && listCursor.getCount() > 0) {
            // The cursor position is saved and restored because the adapter shares this cursor;
            // leaving it moved could affect rows the adapter reads from it.
            int listPos = listCursor.getPosition();
            listCursor.moveToFirst();
            do {
                long id = listCursor.getLong(listCursor.getColumnIndex("_id"));
                VvmListHeader.sSelectedUidList.add(id);

            } while (listCursor.moveToNext());

            listCursor.moveToPosition(listPos);
        }
        onListItemSelect();
    }

    /**
     * Keeps the action mode in step with the selection. It starts the mode when the first item is
     * selected, finishes it when the selection becomes empty, and otherwise sets the title to the
     * count, for example "3".
     */
    private void onListItemSelect() {
        boolean hasCheckedItems = false;
        if (VvmListHeader.sSelectedUidList.size() > 0) {
            hasCheckedItems = true;
        }
        final int count = VvmListHeader.sSelectedUidList.size();
        if (hasCheckedItems && mActionMode == null) {
            mActionMode = startActionMode(new ArchiveActionMode());
        } else if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }
        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(count));
            // Invalidation is posted to run after the current event, by which point
            // startActionMode has returned and mActionMode is set. The null check covers a mode
            // that finished in the meantime.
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
     * Toggles one row in the shared selection by its header id. Long-press always enters here, and
     * a tap does too once an action mode is active.
     */
    private boolean handleItemSelection(View view) {
        VvmListHeaderView headerView = (VvmListHeaderView) view;
        VvmListHeader header = headerView.getListHeader();
        long id = header.getId();

        if (!VvmListHeader.sSelectedUidList.contains(id)) {
            header.setSelected(true);
            VvmListHeader.sSelectedUidList.add(id);
        } else {
            header.setSelected(false);
            // Boxing the id makes remove(Object) run instead of remove(int index). For example, id
            // 3 would otherwise remove the fourth element, or throw if the list were shorter.
            VvmListHeader.sSelectedUidList.remove(Long.valueOf(id));
        }

        if (mActionMode != null) {
            mActionMode.invalidate();
        }
        mCursorAdapter.notifyDataSetChanged();
        onListItemSelect();
        return true;
    }

    /**
     * Contextual bar for the selected rows. Most actions read the first selected id only, and they
     * end the mode afterward, except select-all, which keeps it open.
     */
    private class ArchiveActionMode implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean closeCAB = true;
            // Most actions target one row, the first selected id. onPrepareActionMode shows reply,
            // forward, callback and add-note only when exactly one row is selected.
            VvmListHeader header = getHeaderForId(VvmListHeader.sSelectedUidList.get(0));
            // The ids are copied because mode.finish() runs onDestroyActionMode, which clears the
            // shared list; the dialog gets its own list.
            ArrayList<Long> idList = new ArrayList<Long>();

            for (Long id : VvmListHeader.sSelectedUidList) {
                idList.add(id);
            }

            switch (item.getItemId()) {
                case R.id.action_delete:
                    showDeleteConfirmationDialog(idList);
                    break;
                case R.id.action_reply:
                    replyVvm(header);
                    break;
                case R.id.action_forward:
                    forwardVvm(header.getData(), header.getMdn(), header);
                    break;
                case R.id.action_callback:
                    VvmSettings.call(ArchiveFolderActivity.this, header.getMdn());
                    break;
                case R.id.action_addnote:
                    VvmSettings.startNoteAddOpenActivity(ArchiveFolderActivity.this, header.getId(), header.getNoteText());
                    break;
                case R.id.action_select_all:
                    closeCAB = false;
                    selectAllItems();
                    break;
                default:
                    return false;
            }
            if(closeCAB){
                mode.finish();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.inbox_context_menu, menu);
            // The status bar turns dark gray while the mode is shown; onDestroyActionMode and
            // onResume restore the primary color.
            getWindow().setStatusBarColor(getColor(R.color.dark_gray));
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode clears the shared selection and nulls mActionMode, which onItemClick
            // and onResume check to decide between play and select.
            VvmListHeader.sSelectedUidList.clear();
            VvmListHeader.sSelectedUidList = new ArrayList<Long>();
            mActionMode = null;
            mCursorAdapter.notifyDataSetChanged();
            getWindow().setStatusBarColor(getColor(R.color.primary_material_dark));
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final int count = VvmListHeader.sSelectedUidList.size();
            MenuItem reply = menu.findItem(R.id.action_reply);
            MenuItem forward = menu.findItem(R.id.action_forward);
            MenuItem selectAll = menu.findItem(R.id.action_select_all);
            MenuItem addNote = menu.findItem(R.id.action_addnote);
            MenuItem save = menu.findItem(R.id.action_save);
            MenuItem callback = menu.findItem(R.id.action_callback);
            MenuItem markAsHeard = menu.findItem(R.id.action_mark_as_heard);

            // Every single-item action starts hidden and is shown again only for a one-row
            // selection. Save and mark-as-heard are never shown on this screen.
            markAsHeard.setVisible(false);
            callback.setVisible(false);
            save.setVisible(false);
            reply.setVisible(false);
            forward.setVisible(false);
            addNote.setVisible(false);
            selectAll.setVisible(true);

            if (count == 1) {
                VvmListHeader header = getHeaderForId(VvmListHeader.sSelectedUidList.get(0));

                // Reply and callback need a voicemail-type row whose number is non-empty and not
                // "UNKNOWN", compared without regard to case.
                if (header.getType() == VoiceMails.TYPE_VOICEMAIL && !TextUtils.isEmpty(header.getMdn())
                    && !"UNKNOWN".equalsIgnoreCase(header.getMdn())) {
                    reply.setVisible(true);
                    callback.setVisible(true);
                }

                // The note action is labeled "view" when the row already has a note and "add"
                // otherwise.
                if (header.getNoteFlag()) {
                    addNote.setTitle(R.string.view_note);
                } else {
                    addNote.setTitle(R.string.add_note);
                }
                addNote.setVisible(true);
                // Forward appears only when the subscription type is 6, and then only for rows
                // whose sensitivity flag is false.
                if(VvmSettings.getTypeOfSubscription(ArchiveFolderActivity.this) == 6){
                    forward.setVisible(!header.getSensitivity());
                }
            }
            // Select-all hides once the selection count equals the number of listed rows, for
            // example 5 of 5.
            if(count == mCursorAdapter.getCount()){
                // everything is already selected
                selectAll.setVisible(false);
            }
            return false;
        }
    }

    /**
     * Lets callers end multi-selection; doing so triggers onDestroyActionMode, which clears the
     * selection.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * The dialog is built once and reused on later calls. Its positive button opens a store search
     * for PDF readers, and onDestroy dismisses it.
     */
    void showNoPdfDialog() {
        if (mNoPdfDialog == null) {
            mNoPdfDialog = new AlertDialog.Builder(this).setPositiveButton(R.string.pdf_launch_playstore,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://search?q=pdf reader&c=apps"));
                            startActivity(intent);
                        }
                    }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setMessage(R.string.no_pdf_reader).setTitle(R.string.no_pdfreader_dialog_title).create();
        }

        mNoPdfDialog.show();
    }

    /**
     * Scans the "Voicemails" directory under each parent directory from VVMUtils.getParentDirs and
     * inserts one row in folder 2 per new base name, grouping companion .amr, .txt and .pdf files
     * that share that base name.
     */
    private void addSDCardVoicemailsToDB(){

        // lets ensure we don't insert duplicates, just look at all the voicemails in the db to see
        // if we have any file names clash with the files in the dir we are looking to add. If we do then
        // simply skip the insert attempt.
        Cursor savedMailsCurosr = getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                                                                InboxActivity.VVM_PROJECTION,
                                                                "_folder_id = 2",
                                                                null, null);
        // Base names already stored, with path and extension removed. For example,
        // "/x/Voicemails/123_456.amr" is stored as "123_456".
        HashSet<String> visitedFiles = new HashSet<>();

        if (savedMailsCurosr != null) {
            if (savedMailsCurosr.moveToFirst()) {
                do {
                    // A row without an audio path is keyed by its PDF path, so fax-only rows are
                    // also protected against duplicates.
                    String mailFilePath = savedMailsCurosr.getString(savedMailsCurosr.getColumnIndex("_data"));
                    if (mailFilePath == null) {
                        mailFilePath = savedMailsCurosr.getString(savedMailsCurosr.getColumnIndex("_pdf_file"));
                    }

                    if (mailFilePath != null) {
                        String[] mailFilePathParts = mailFilePath.split("/");
                        // Keeps the text before the first dot of the last path segment, so
                        // "a.b.amr" is reduced to "a".
                        visitedFiles.add(mailFilePathParts[mailFilePathParts.length -1].split("\\.")[0]);
                    }

                } while(savedMailsCurosr.moveToNext());
            }
            savedMailsCurosr.close();
        }

        ArrayList<File> files = VVMUtils.getParentDirs(VvmApplication.getInstance());
        for (int i=0; i<files.size(); i++) {
            File voicemailDir = new File(files.get(i), "Voicemails");
            if (!voicemailDir.exists() || !voicemailDir.isDirectory()) {
                // either the directory is not there or directory name conflicts with
                // existing file name
                continue;
            }
            // listFiles returns null when the directory cannot be read, for example on an I/O
            // error, so that directory is skipped.
            File[] voicemails = voicemailDir.listFiles();
            if (voicemails == null) {
                // unable to get the listing
                continue;
            }
            for (File f : voicemails) {
                try {
                    if (f.isFile()) {
                        final String fullPath = f.getAbsolutePath();
                        String fileName = f.getName();
                        if(VvmSettings.DEBUG){
                            Log.d(TAG, "File: "+ fileName + ", Path: "+ fullPath);
                        }
                        int type = VoiceMails.TYPE_VOICEMAIL;
                        String mdn = null;
                        String time = null;
                        String [] parts = fileName.split("\\.");
                        // Only names with exactly one dot are considered, so "a.b.amr" is ignored.
                        // The extension must be amr, qcp, txt or pdf.
                        if (parts.length == 2) {
                            String extn = parts[1];
                            if ("amr".equals(extn) ||
                                    "qcp".equals(extn) ||
                                      "txt".equals(extn) ||
                                    "pdf".equals(extn)) {
                                // ensure this isn't a duplicate, if it is just skip it
                                if (visitedFiles.contains(parts[0])) {
                                    continue;
                                }
                                // The base name is recorded at the first of its files, so
                                // "123_456.txt" found after "123_456.amr" is skipped. The
                                // companion lookup below already covered it.
                                visitedFiles.add(parts[0]);
                                String pdf = null, txt= null, amr = null;
                                // QCP files are imported alone; for other extensions, the PDF, TXT
                                // and AMR files that share the full path minus extension are
                                // located.
                                if (!extn.equals("qcp")) {
                                    // look for the companion files sharing this base name
                                    String noExtn = fullPath.substring(0, fullPath.lastIndexOf('.'));
                                    pdf = noExtn + ".pdf";
                                    if (!new File(pdf).exists()) {
                                        pdf = null;
                                    }
                                    txt = noExtn + ".txt";
                                    if (!new File(txt).exists()) {
                                        txt = null;
                                    }
                                    amr = noExtn + ".amr";
                                    if (!new File(amr).exists()) {
                                        amr = null;
                                    }
                                }
                                if (VvmSettings.DEBUG) {
                                    Log.v(TAG, String.format("files - amr: %s, txt: %s, pdf: %s", amr, txt, pdf));
                                }
                                String noExtn = fileName.substring(0, fileName.lastIndexOf('.'));
                                // File name format: [dsn]<number>_<time>...
                                parts = noExtn.split("_");
                                if(parts[0] !=null && parts[0].startsWith("dsn") == true){
                                    type = VoiceMails.TYPE_DSN;
                                    if(parts[0].length()>3){
                                        parts[0] = parts[0].substring(3);
                                    }
                                }

                                // The number and time are kept only when numeric; otherwise they
                                // stay null and fall back to "unknown" and 0 below.
                                if(VvmSettings.isNumeric(parts[0])){
                                    mdn = parts[0];
                                }

                                if(VvmSettings.isNumeric(parts[1])){
                                    if("qcp".equals(extn)){
                                        // QCP names carry a UTC time text that is converted to
                                        // epoch milliseconds; the other files already hold a
                                        // numeric time.
                                        time = getTimeFromQcpFile(parts[1]);
                                    }else{
                                        time = parts[1];
                                    }
                                }

                                ContentValues values = new ContentValues();
                                values.put("_folder_id", 2);
                                values.put("_seen_flag", 1);
                                // Type precedence: QCP is always voicemail, then any existing PDF
                                // makes a fax row, and otherwise the DSN or voicemail type parsed
                                // from the name applies.
                                if ("qcp".equals(extn)) {
                                    values.put("_type", VoiceMails.TYPE_VOICEMAIL);
                                    values.put("_data", fullPath);
                                } else if (pdf != null) {
                                    values.put("_type", VoiceMails.TYPE_FAX);
                                    values.put("_pdf_file", pdf);
                                    if (amr != null) {
                                        values.put("_data", amr);
                                    }
                                } else {
                                    values.put("_type", type);
                                    if (amr != null) {
                                        values.put("_data", amr);
                                    }
                                    if (txt != null) {
                                        values.put("_vm2t_file", txt);
                                        // The transcription is stored only if the file could be
                                        // read, and then its state is set to 1 along with the
                                        // text.
                                        String text = VVMUtils.readFileToString(txt);
                                        if (text != null) {
                                            values.put("_vm2t_text", text);
                                            values.put("_vm2t_state", 1);
                                        }
                                    }
                                }
                                // fill in duration
                                if ("qcp".equals(extn) || amr != null) {
                                    // extract duration info from the AMR/QCP file
                                    MediaPlayer mp = new MediaPlayer();
                                    int duration = 0;
                                    try {
                                        mp.setDataSource(amr != null ? amr : fullPath);
                                        mp.prepare();
                                        float actualDuration = (float)mp.getDuration()/(float)1000;
                                        duration = new BigDecimal(actualDuration).setScale(0, RoundingMode.UP).intValue();
                                    } catch (Exception e) {
                                        Log.e(TAG, e.getMessage());
                                    } finally {
                                        mp.release();
                                    }
                                    values.put("_duration", duration);
                                }

                                // Checks the type parsed from the name, not the value stored, so a
                                // DSN name with a PDF gets the DSN title even though it is stored
                                // as a fax.
                                if(type == VoiceMails.TYPE_DSN){
                                    String dsnName = VvmApplication.getInstance().getString(R.string.dsn_title);
                                    values.put("_contact_name", dsnName);
                                }

								if(mdn == null){
                                    mdn = String.valueOf("unknown");
                                }
                                values.put("_phone_number", mdn);
                                // Time is stored as a long; null becomes 0. A numeric text too
                                // large for a long would throw here, and the file would be
                                // skipped.
                                values.put("_time", (time == null? 0 : Long.parseLong(time)));


                                // Rows go straight into the MAILLIST table of the database file
                                // instead of through the provider, and the database is opened and
                                // closed for each file.
                                SQLiteDatabase db = SQLiteDatabase.openDatabase(
                                        getDatabasePath("vvmstorage.dat").getAbsolutePath(), null,
                                        SQLiteDatabase.OPEN_READWRITE);
                                long id = db.insert("MAILLIST", null, values);
                                if(VvmSettings.DEBUG){
                                    Log.d(TAG, "after insert, id = " + id);
                                }
                                db.close();
                            }
                        }
                    }
                } catch (Exception e) {

                    // Any failure while handling one file is logged and only that file is skipped;
                    // the scan continues with the next one.
                    e.printStackTrace();
                }

            }
        }

        // The direct inserts do not pass through the provider, so observers of the voicemail
        // content URI are notified once at the end to reload.
        getContentResolver().notifyChange(VvmProvider.VoiceMails.CONTENT_URI, null);
    }

    /**
     * Converts a UTC time text to epoch milliseconds as a string. It returns null when parsing
     * fails or no date is produced, so the row's time becomes 0.
     */
    private String getTimeFromQcpFile(String timepart){
        try{
            Date date = VvmTimeUtils.getUtcTimeObject(timepart);
            if (date != null) {
                return String.valueOf(date.getTime());
            }
        } catch (ParseException e) {
            Log.e(TAG, "Parsing to UTC failed: " + e.getMessage());
        }
        return null;
    }

    // returns null when no row with the given id is in the list
    private VvmListHeader getHeaderForId(long id) {
        // Scans the adapter's cursor for the row with this id and builds a header from it,
        // restoring the cursor position afterward, as selectAllItems does. With no cursor or no
        // rows, the result is null.
        VvmListHeader header = null;
        Cursor listCursor = mCursorAdapter.getCursor();
        if (listCursor != null && listCursor.getCount() > 0) {
            int listPos = listCursor.getPosition();
            listCursor.moveToFirst();
            do {
                long itemId = listCursor.getLong(listCursor.getColumnIndex("_id"));
                if (id == itemId) {
                    header = VvmListHeader.getListHeader(listCursor);
                    break;
                }

            } while (listCursor.moveToNext());

            listCursor.moveToPosition(listPos);
        }
        return header;
    }
}
