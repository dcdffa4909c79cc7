/*
 * Shows the stored CDG greeting records from the greetings provider as a list. The user can open a
 * record to assign contacts, add the lowest free record, toggle a record's activation switch, or
 * select several records to delete or rename. Two cursor loaders feed the screen. One fills the
 * static map and list of GroupDetails, sorted by display name, and the adapter reads that list.
 * The other counts supported types and stored greetings, and these counts drive the quota checks,
 * the Add button and the subtitle. Selection lives in the static GroupDetails.sSelectedTypeList,
 * which the adapter, the contextual action bar and the click handlers all read. Database writes
 * run on background threads through the content resolver.
 */
package com.motorola.visualvoicemail.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.GreetingStorage;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own loader callback and its own list click listener, so both loaders report
 * to onLoadFinished and tell themselves apart by loader id.
 */
public class CDGGroupsActivity
             extends NotificationHandlerActivity
             implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
             AdapterView.OnItemLongClickListener {

    private static final String TAG = "CDGGroupsActivity";

    /**
     * Holds a boolean that onSaveInstanceState writes and onCreate reads to show the information
     * dialog again after recreation.
     */
    private static final String STATE_SHOWING_INFODIALOG = "STATE_SHOWING_INFODIALOG";
    /** using the key to store the type of greeting being renamed*/
    private static final String STATE_SHOWING_RENAMEDIALOG = "STATE_SHOWING_RENAMEDIALOG";
    /**
     * Holds the trimmed rename text. It is saved only when the text is not blank, so a restored
     * rename dialog can come back with an empty field.
     */
    private static final String STATE_RENAME_STRING = "STATE_RENAME_STRING";

    /**
     * The id chooses both the query built in onCreateLoader and the branch taken in
     * onLoadFinished.
     */
    private static final int LOADER_ID = 1;
    private static final int GREETING_COUNT_LOADER_ID = 2;

    /**
     * Columns are read by name through getColumnIndex, so their order does not matter. Every
     * column that onLoadFinished reads must still appear here, because both loaders use this
     * projection.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "_type",
        "_displayname",
        "_cdg_mdns",
        "_activated",
        "_data",
        "_file_ref2",
        "_uid",
    };

    private static final int ID_MENU_VIEW = 1;
    private static final int ID_MENU_EDIT = 2;
    private static final int ID_MENU_DELETE = 3;
    private static final int ID_MENU_RENAME = 4;

    private ListView mGroupsList;
    private Button mButtonAddGrp;
    private View mLoadingView;
    private CDGListAdapter mAdapter;
    /** This variable stores number of CDGs present in the database */
    private int mCDGsPresent;
    /** This variable stores number of CDGs supported in the device */
    private int mCdgsSupported;
    /**
     * Counts the rows from the count loader that have a non-empty _data or _file_ref2. onItemClick
     * and handleClick use it as a lower bound for the quota's used count.
     */
    private int mGreetingCount;
    private TextView message_text_view;
    /** Dialog for CDG Information.*/
    private Dialog mInfoDialog;
    /**
     * A new dialog is built on every showRenameDialog call. onSaveInstanceState checks it to
     * decide whether to save rename state, and onDestroy dismisses it.
     */
    private Dialog mRenameDialog;
    /** The object of GroupDetailsComparator Class */
    private GroupDetailsComparator mGroupDetailsComparator;
    /** This HashMap stores all the Greetings(and CDG Info) registered in the database for current MSISDN */
    private static HashMap<Integer, GroupDetails> sGroupDetailsMap;
    /**
     * Holds the same objects as the map values, ordered by GroupDetailsComparator. Adapter
     * positions index into this list. It is static, so entries from an earlier instance stay until
     * the next load clears them.
     */
    private static List<GroupDetails> sGroupDetailsList = new ArrayList<GroupDetails>();
    /**
     * Its tag carries the greeting type being renamed, and onSaveInstanceState reads that tag
     * back.
     */
    private EditText mRenameDialogInput;
    /**
     * Non-null while the contextual bar is showing. onItemClick uses it to choose between opening
     * a group and toggling its selection, and onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode = null;

    /**
     * Without mobile data the activity finishes at once and skips all view and loader setup.
     * Otherwise it builds the list, restores dialogs and selection from saved state or starts a
     * greeting sync, and then starts both loaders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VvmSettings.DEBUG) Log.v(TAG, "onCreate()...");

        if (!VVMUtils.isMobileDataAvailable(this)) {
            Log.e(TAG, "No mobile data");
            Toast.makeText(this, R.string.no_mobile_data, Toast.LENGTH_SHORT).show();
            // Because finish is called here, onResume checks isFinishing before it touches views
            // that were never set up.
            finish();
        } else {
            getActionBar().setSubtitle(R.string.cdg_customized_greetings);
            getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
            setContentView(R.layout.cdggroups_activity);
            mGroupsList = (ListView) findViewById(R.id.listview);
            mLoadingView = findViewById(R.id.loading_layout);
            // Stays hidden until updateUiOnSyncStatusChange reports a sync in progress.
            mLoadingView.setVisibility(View.GONE);
            mButtonAddGrp = (Button) findViewById(R.id.btn_add_grp);
            message_text_view = (TextView) findViewById(R.id.no_groups);

            mGroupsList.setOnItemClickListener(this);
            mGroupsList.setOnItemLongClickListener(this);

            // A fresh map is made for each instance, while the static list keeps any earlier
            // entries until LOADER_ID delivers and clears both.
            sGroupDetailsMap = new HashMap<Integer, GroupDetails>();
            mAdapter = new CDGListAdapter(this);
            mGroupsList.setAdapter(mAdapter);

            // A sync request and the first-run information dialog happen only on a fresh start,
            // not when restoring after recreation.
            if (savedInstanceState != null) {
                boolean showinfodialog = savedInstanceState.getBoolean(STATE_SHOWING_INFODIALOG);
                if (showinfodialog) {
                    if (mInfoDialog == null) {
                        mInfoDialog = createCDGInfoDialog();
                    }
                    mInfoDialog.show();
                }
                // getInt returns 0 for a missing key, so any value above 0 means a rename dialog
                // was open for that type.
                int showrenamedialog_type = savedInstanceState.getInt(STATE_SHOWING_RENAMEDIALOG);
                if (showrenamedialog_type > 0) {
                    // The default is -1 because the cursor position is saved only with non-blank
                    // text. With -1, showRenameDialog puts the cursor at the end of the text.
                    int pos = savedInstanceState.getInt("rename_cursor_position", -1);
                    showRenameDialog(showrenamedialog_type, savedInstanceState.getString(STATE_RENAME_STRING), pos);
                }
                // "action_mode" holds the number of selected types. The selection list is static
                // and survives recreation but not process death, so its current size decides
                // whether the contextual action bar restarts, with that count as its title.
                int state = GroupDetails.sSelectedTypeList.size();
                boolean hasCheckedItems = (state > 0);
                if (hasCheckedItems && mActionMode == null) {
                    // there are some selected items, start the actionMode
                    mActionMode = startActionMode(new CDGGroupActionMode());
                } else if (!hasCheckedItems && mActionMode != null)
                    // there no selected items, finish the actionMode
                    mActionMode.finish();
                if(mActionMode != null) {
                    // The title shows the selection count; for example, two selected types give
                    // the title "2".
                    mActionMode.setTitle(String.valueOf(state));
                    mActionMode.invalidate();
                }

                if(mActionMode != null) {
                    mActionMode.invalidate();
                }
                // Redraws the rows so that restored selections show their highlight.
                mAdapter.notifyDataSetChanged();
            } else {
                /* Send an intent to start the Greeting sync */
                SyncVvmService.requestGreetingsSynchronization(getApplicationContext());
                // The dialog keeps coming back on each fresh start until the user taps OK, because
                // only that button calls setCDGInfoNotNeeded.
                if (VvmSettings.isCDGInfoNeeded(this)) {
                    if (mInfoDialog == null) {
                        mInfoDialog = createCDGInfoDialog();
                    }
                    mInfoDialog.show();
                }
            }

            /* Initiate the Loader Manager to fetch Stored Greetings from database */
            getSupportLoaderManager().initLoader(LOADER_ID, null, this);
            // The two loaders deliver separately. Each one calls updateUi, so the counts in the
            // subtitle are complete only after both have arrived.
            getSupportLoaderManager().initLoader(GREETING_COUNT_LOADER_ID, null, this);

            //Create GroupDetailsComparator object
            mGroupDetailsComparator = new GroupDetailsComparator();
        }
    }
    private ListView getListView() {
        return mGroupsList;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing when onCreate already called finish because mobile data was missing.
        if (!isFinishing()) {
            // 1: greeting sync failed
            if(SyncVvmService.getGreetingSyncStatus() == 1){
                // mCommand and mErrorCode are inherited fields. The value 9 matches the
                // greeting-sync case in handleSuccess. notifyResponse then calls handleSuccess
                // when mErrorCode is 1, and otherwise shows a dialog built from the inherited
                // error title and message.
                mCommand = 9;
                mErrorCode = SyncVvmService.getGreetingSyncErrorCode();
                notifyResponse();
            } else {
                // For any status other than 1, the loading view is updated directly: 0 hides it
                // and any other value shows it.
                updateUiOnSyncStatusChange(SyncVvmService.getGreetingSyncStatus(),
                                                        SyncVvmService.getGreetingSyncErrorCode());
            }
            if(mAdapter != null ) {
                // Redraws the rows so that they match the static selection list, which may have
                // changed while the activity was paused.
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    /** On selecting action bar icons */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            /* Up navigation on 'HOME' action bar icon */
            case android.R.id.home:
                // Up navigation simply finishes this activity and does not start a parent
                // activity.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * To display the Rename Greeting Dialog
     */
    private void showRenameDialog(final int cdg, String display_name, int pos) {
        // Builds and shows a new dialog on each call. display_name prefills the field and pos
        // places the cursor, and cdg is kept both in the field's tag and in the OK handler.
        if (VvmSettings.DEBUG) Log.v(TAG, "showRenameDialog: " + cdg);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.cdg_menu_rename);
        mRenameDialogInput = new EditText(this);
        // Limit display name length
        InputFilter[] FilterArray = new InputFilter[1];
        // The LengthFilter caps the name at 20 characters, and pasted text longer than that is cut
        // off.
        FilterArray[0] = new InputFilter.LengthFilter(20);
        mRenameDialogInput.setFilters(FilterArray);
        mRenameDialogInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setView(mRenameDialogInput);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Text that is empty or only whitespace is ignored, so the stored name stays as it
                // was. A non-blank value is stored untrimmed.
                final String value = mRenameDialogInput.getText().toString();
                if (value != null && value.trim().length() > 0) {
                    // The provider update runs on a new thread so that database work stays off the
                    // UI thread, and the dialog closes without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ContentValues cv = new ContentValues();
                            cv.put("_displayname", value);
                            // cdg is an int, so the clause needs no quoting; for example, type 3
                            // gives "_type=3". Every row with that type is updated.
                            String where = "_type=" + cdg;
                            getContentResolver().update(VvmProvider.Greetings.CONTENT_URI, cv, where, null);
                        }
                    }).start();
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });

        mRenameDialog = alert.create();

        // The cursor goes to pos only when pos falls inside the text. For example, "Work" with pos
        // 2 puts the cursor after "Wo", while pos -1 or pos 4 puts it at the end.
        if(display_name != null) {
            mRenameDialogInput.setText(display_name);
            int len = display_name.length();
            if(pos > -1 && pos < len) {
                mRenameDialogInput.setSelection(pos);
            } else {
                mRenameDialogInput.setSelection(len);
            }
        }else {
            mRenameDialogInput.setText("");
        }

        // onSaveInstanceState reads this tag to save which type was being renamed.
        mRenameDialogInput.setTag(cdg);
        /* To display soft keypad on dialog showing */
        mRenameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Tapping on Dialog positive button saves the Greeting name locally.
        mRenameDialog.show();
    }
    /** This method starts new Activity to assign contacts to a CDG
     * @param type - CDG to display in the new Activity
     */
    private void startCdgContactsActivity(int type) {
        // The target activity receives the type under the extra key "GROUP_NO".
        Intent intent = new Intent(this, CDGContactsActivity.class);
        intent.putExtra("GROUP_NO", type);
        startActivity(intent);
    }

    /**
     * Saves whether each dialog is showing, and for the rename dialog also its type, trimmed text
     * and cursor position, so that onCreate can rebuild them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mInfoDialog != null && mInfoDialog.isShowing()) {
            outState.putBoolean(STATE_SHOWING_INFODIALOG, true);
        } else {
            outState.putBoolean(STATE_SHOWING_INFODIALOG, false);
        }
        if(mRenameDialog != null && mRenameDialog.isShowing()) {
            // The type is saved even when the text is blank. In that case the text and cursor keys
            // are absent, and the restored dialog shows an empty field with the cursor at its end.
            int type = (Integer) mRenameDialogInput.getTag();
            outState.putInt(STATE_SHOWING_RENAMEDIALOG, type);
            String newgreetingname = mRenameDialogInput.getText().toString();
            if(newgreetingname != null && newgreetingname.trim().length() > 0 ) {
                outState.putString(STATE_RENAME_STRING, newgreetingname.trim());
                // The cursor position comes from the untrimmed text, but the saved text is
                // trimmed. For "Work " with the cursor at 5, the saved text "Work" has length 4,
                // so on restore 5 is not below 4 and the cursor goes to the end.
                outState.putInt("rename_cursor_position", mRenameDialogInput.getSelectionStart());
            }
        }

        outState.putInt("action_mode", GroupDetails.sSelectedTypeList.size());
    }
    /**
     * Outside action mode, a tap opens the contacts screen for the tapped type. If that type has
     * no greeting file yet, the server quota is checked first. Inside action mode, a tap toggles
     * selection.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (mActionMode == null) {
            /*  We have a tag here, which is CDG number (1, 2, ...) */
            final int type = (Integer) v.getTag();
            if (VvmSettings.DEBUG) Log.v(TAG, "selected CDG: " + type);
            // The tag comes from bindView and the rows come from the loaded list, so the map holds
            // every type that a row can carry.
            String fileRef = sGroupDetailsMap.get(type).fileRef;
            String fileRef2 = sGroupDetailsMap.get(type).fileRef2;
            boolean noGreeting = (fileRef == null || fileRef.length() == 0)
                    && (fileRef2 == null || fileRef2.length() == 0);

            if(noGreeting) {
                String quota = VvmSettings.getServerQuota(this);
                if (quota != null && quota.trim().length() > 0) {
                    // The quota string is split on whitespace, and only a string with exactly nine
                    // tokens is checked. Any other shape skips the check, and the group opens.
                    String[] quotas = quota.split("\\s+");
                    if(quotas.length==9) {
                        int serverQuota = Integer.parseInt(quotas[8]);
                        int quotaUsed = Integer.parseInt(quotas[7]);
                        // Takes the larger of the quota string's eighth token and mGreetingCount.
                        // For example, 3 and 5 give 5, and with a ninth token of 5 the check 5 >=
                        // 5 shows the toast and nothing opens.
                        int greetingStored = (quotaUsed < mGreetingCount)?mGreetingCount:quotaUsed;
                        if (VvmSettings.DEBUG) {
                            Log.v(TAG, "Current num of Greetings : " + greetingStored);
                        }
                        if(greetingStored >= serverQuota) {
                            Toast.makeText(getApplicationContext(), R.string.max_num_reeting_reached, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }

            startCdgContactsActivity(type);
        } else {
            handleSelection(v);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // A long click always toggles selection, even outside action mode, and its true result
        // keeps onItemClick from also firing.
        return handleSelection(view);
    }

    /**
     * Toggles the row's type in the shared selection list, then starts, retitles or finishes the
     * contextual bar to match the new count.
     */
    private boolean handleSelection(View view) {
        Integer type = (Integer) view.getTag();
        GroupDetails cdg = sGroupDetailsMap.get(type);

        if(!GroupDetails.sSelectedTypeList.contains(type)) {
            GroupDetails.sSelectedTypeList.add(type);
        } else {
            // type is an Integer, so remove(Object) runs and removes by value. An int here would
            // call remove(int) and treat the type as a list index.
            GroupDetails.sSelectedTypeList.remove(type);
        }
        sGroupDetailsMap.put(type, cdg);
        mAdapter.notifyDataSetChanged();

        int state =  GroupDetails.sSelectedTypeList.size();
        boolean hasCheckedItems = (state > 0);
        // The first selection starts the bar and the last deselection finishes it. Finishing calls
        // onDestroyActionMode, which clears the list and sets mActionMode to null.
        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = startActionMode(new CDGGroupActionMode());
        } else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();
        if(mActionMode != null) {
            mActionMode.setTitle(String.valueOf(state));
            mActionMode.invalidate();
        }

        if(mActionMode != null) {
            mActionMode.invalidate();
        }
        mAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * LOADER_ID queries the types shown as groups; GREETING_COUNT_LOADER_ID queries every greeting
     * row, unfiltered and unsorted, for counting.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if(id == LOADER_ID){
        //Fetch all the CDGs
            String selection = "_type<1000 AND (_data NOT NULL OR _file_ref2 NOT NULL OR _cdg_mdns NOT NULL)";
            // The SQL order is replaced in onLoadFinished by GroupDetailsComparator, which ignores
            // case and uses the default name for null names.
            String sortOrder = "_displayname ASC";
            cursorLoader = new CursorLoader(
                                    this,
                                    VvmProvider.Greetings.CONTENT_URI,
                                    PROJECTION,
                                    selection,
                                    null,
                                    sortOrder);
        }
        else if (id == GREETING_COUNT_LOADER_ID) {
            //Fetch all Greetings (So as to get count of supported CDGs and stored greetings)
            cursorLoader = new CursorLoader(
                    this,
                    VvmProvider.Greetings.CONTENT_URI,
                    PROJECTION,
                    null,
                    null,
                    null);
        }
        // Any other id returns null.
        return cursorLoader;
    }

    /** After fetching details of all CDGs and is
     * available, actions to be done with data is present in this method
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // For LOADER_ID, the map and list are rebuilt from the cursor, then sorted and shown. For
        // GREETING_COUNT_LOADER_ID, supported types and stored greetings are counted. Both
        // branches finish by refreshing the counts on screen.
        if (VvmSettings.DEBUG) Log.v(TAG, "onLoadFinished()...");

        if(loader.getId() == LOADER_ID){
            //clear the HashMap to parse fresh details
            sGroupDetailsMap.clear();
            // Both collections are emptied before the refill, so groups deleted from the database
            // disappear from the list.
            sGroupDetailsList.clear();
            mCDGsPresent = 0;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int type_val = cursor.getInt(cursor.getColumnIndex("_type"));
                    // The record counts as activated only when _activated is exactly 1. Rows are
                    // keyed by _type, so if two rows share a _type the map keeps the last one
                    // while the list keeps both.
                    GroupDetails groupDetails = new GroupDetails(
                                                type_val,
                                                cursor.getString(cursor.getColumnIndex("_cdg_mdns")),
                                                cursor.getString(cursor.getColumnIndex("_displayname")),
                                                cursor.getInt(cursor.getColumnIndex("_activated")) == 1,
                                                cursor.getString(cursor.getColumnIndex("_data")),
                                                cursor.getString(cursor.getColumnIndex("_file_ref2")),
                                                cursor.getLong(cursor.getColumnIndex("_uid")));
                    sGroupDetailsMap.put(type_val, groupDetails);
                    sGroupDetailsList.add(groupDetails);
                } while (cursor.moveToNext());
            }
            //get the number of CDGs in the HashMap
            mCDGsPresent = sGroupDetailsMap.size();
            if (VvmSettings.DEBUG) Log.d(TAG, "onLoadFinished()... No of CDGs: "
                    + sGroupDetailsMap.size());
            // The list is sorted after it is filled, so adapter positions follow display-name
            // order.
            Collections.sort(sGroupDetailsList, mGroupDetailsComparator);
            mAdapter.notifyDataSetChanged();
            // mCdgsSupported may still be 0 here if the count loader has not delivered yet.
            updateUi();
        } else if(loader.getId() == GREETING_COUNT_LOADER_ID){
            // Both counters restart at zero on each delivery, so a reload replaces the counts
            // instead of adding to them.
            mGreetingCount = 0;
            mCdgsSupported = 0;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    //get the number of CDG Supported
                    if(cursor.getInt(cursor.getColumnIndex("_type")) < 1000) {
                        // Every row with _type below 1000 counts as a supported slot, whether or
                        // not it is filled. Rows of 1000 or above add only to the greeting count.
                        mCdgsSupported++;
                    }
                    String fileRef = cursor.getString(cursor.getColumnIndex("_data"));
                    String fileRef2 = cursor.getString(cursor.getColumnIndex("_file_ref2"));
                    // A greeting counts as present when either file column is non-empty.
                    // onItemClick, bindView and isEnabled use the same test.
                    boolean noGreeting = (fileRef == null || fileRef.length() == 0) && (fileRef2 == null || fileRef2.length() == 0);
                    //get the number of Greeting Present
                    if(!noGreeting ) {
                        mGreetingCount++;
                    }
                } while (cursor.moveToNext());
            }
            updateUi();
        }
    }

    /* Clear the cached groups when the loader is reset */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the shared data so that the adapter reports no rows until the next load.
        sGroupDetailsList.clear();
        sGroupDetailsMap.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * For example, 2 present out of 5 supported hides the empty message, enables Add and shows "(2
     * / 5)" after the subtitle text. With 5 out of 5, Add is disabled, and with 0 present the
     * empty message shows.
     */
    private void updateUi(){
        if(mCDGsPresent == 0) {
            message_text_view.setVisibility(View.VISIBLE);
        } else {
            message_text_view.setVisibility(View.GONE);
        }
        mButtonAddGrp.setEnabled(mCDGsPresent < mCdgsSupported);
        getActionBar().setSubtitle(
                    String.format("%s (%d / %d)",
                            getString(R.string.cdg_customized_greetings),
                            mCDGsPresent,
                            mCdgsSupported));

    }
    /* Handle clicks on Add Group button*/
    public void handleClick(View view) {
        // Acts only for the Add Group button. It runs the same quota check as onItemClick, then
        // opens the lowest free type.
        if (view.getId() == R.id.btn_add_grp) {
            String quota = VvmSettings.getServerQuota(this);
            if(quota != null && quota.trim().length() > 0) {
                String[] quotas = quota.split("\\s+");
                if(quotas.length==9) {
                    final int serverQuota = Integer.parseInt(quotas[8]);
                    int quotaUsed = Integer.parseInt(quotas[7]);
                    int greetingStored = (quotaUsed < mGreetingCount)?mGreetingCount:quotaUsed;
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "Current num of Greetings : " + greetingStored);
                    }
                    if(greetingStored >= serverQuota) {
                        Toast.makeText(getApplicationContext(), R.string.max_num_reeting_reached, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            // Finds the lowest type from 1 to mCdgsSupported that is not in the map. For example,
            // with types 1, 2 and 4 listed and 5 supported, it picks 3. When every type in that
            // range is taken, nothing happens.
            for (int i = 1; i <= mCdgsSupported; i++) {
                if( sGroupDetailsMap.get(i)==null ) {
                    final int group = i;
                    /* Reset the display name of the first free CDG before assigning contacts */
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                           ContentValues values = new ContentValues();
                           // Clears the stored name so that the new group shows the default name.
                           // The update runs on its own thread, and the contacts screen starts
                           // without waiting for it.
                           values.putNull("_displayname");
                           String where = "_type=" + group;
                           getContentResolver().update(VvmProvider.Greetings.CONTENT_URI, values, where, null);
                        }
                    };
                    thread.start();
                    startCdgContactsActivity(i);
                    break;
                }
            }
        }
    }

    /**
     * This class is designed to compare the GroupDetails objects based on the Display name of the CDG.
     */
    private class GroupDetailsComparator implements Comparator<GroupDetails> {
        /** The overridden method that compare the two input GroupDetails objects based on Display name of CDG. */
        @Override
        public int compare(GroupDetails object1, GroupDetails object2) {
            // A null name is replaced by the formatted default name for its number, so unnamed
            // groups sort among named ones by that text. Case is ignored, so "alpha" comes before
            // "Beta".
            String display_name1 = object1.display_name;
            String display_name2 = object2.display_name;
            if(display_name1 == null) {
                display_name1 = String.format(getString(R.string.default_cdg_name),
                                              object1.cdg_num);
            }
            if(display_name2 == null) {
                display_name2 = String.format(getString(R.string.default_cdg_name),
                                              object2.cdg_num);
            }
            return display_name1.compareToIgnoreCase(display_name2);
        }
    }

    private Dialog createCDGInfoDialog() {
        // Only the OK button stores that the information is no longer needed. Closing the dialog
        // any other way leaves it to appear again on the next fresh start.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(R.string.cdg_info)
        .setTitle(R.string.cdg_customized_greetings)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                VvmSettings.setCDGInfoNotNeeded(getApplicationContext());
            }
        });
        return builder.create();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismisses open dialogs while the window still exists. They are rebuilt in onCreate from
        // saved state instead.
        super.onDestroy();
        if (VvmSettings.DEBUG) Log.v(TAG, "onDestroy()...");
        if(mInfoDialog != null) {
            mInfoDialog.dismiss();
        }
        if(mRenameDialog != null) {
            mRenameDialog.dismiss();
        }
    }

    /**
     * Status 0 hides the loading view, 1 leaves it as it is, and any other value shows it.
     */
    private void updateUiOnSyncStatusChange(int sync_state, int errorCode) {
        if (VvmSettings.DEBUG)  Log.d(TAG, "sync_state = " + sync_state);
        if( sync_state == 0 ) {
            // Sync done successfully
            if (VvmSettings.DEBUG) Log.v(TAG, "received: VVM_SYNC_DONE");
            mLoadingView.setVisibility(View.GONE);
        }
        // Sync has failed
        else if( sync_state == 1 ) {
            if (VvmSettings.DEBUG)  Log.v(TAG, "received: VVM_SYNC_FAILED");
        }
        // Sync in progress
        else {
            if (VvmSettings.DEBUG) Log.v(TAG, "received: VVM_SYNC_PROGRESS");
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void handleSuccess(int command) {
        // 9: greeting sync command
        if(command == 9) {
            // Reads the status again instead of assuming the sync is done, so a sync still in
            // progress keeps the loading view visible.
            int sync_state = SyncVvmService.getGreetingSyncStatus();
            updateUiOnSyncStatusChange(sync_state, 0);
        }
    }

    @Override
    protected void notifyResponse() {

        // mErrorCode 1 is the success path; any other value shows the inherited error dialog and
        // finishes.
        if(mErrorCode == 1) {
            handleSuccess(mCommand);
        } else {
            String[] msgs = getErrorTitleAndMessage();
            showNeutralDialogAndFinish(msgs[0], msgs[1]);
        }
    }

    /**
     * This class represents all the details of a CDG.
     */
    static class GroupDetails {
        /**
         * Holds the row's _type, which also serves as the row's view tag and map key.
         */
        int cdg_num;
        String commaSeparatedMdns;
        String display_name;
        boolean activated;
        String fileRef;
        String fileRef2;
        long uid;
        /**
         * Holds types rather than positions, so a selection follows its group when the list is
         * re-sorted. The list is static, so it outlives recreation; onDestroyActionMode empties it
         * and replaces it with a new list.
         */
        public static ArrayList<Integer> sSelectedTypeList = new ArrayList<Integer>();

        /**
         *  Constructor of GroupDetails class
         * @param cdg_num  The number of this CDG record
         * @param commaSeparetedMdns  The MDNs (if any) for this CDG record
         * @param display_name The display name of this CDG record
         * @param activated Whether this CDG is activation status; activated or deactivated
         */
        public GroupDetails(int cdg_num, String commaSeparetedMdns, String display_name, boolean activated, String file_ref, String file_ref2, long uid) {
            this.cdg_num = cdg_num;
            this.commaSeparatedMdns = commaSeparetedMdns;
            this.display_name = display_name;
            this.activated = activated;
            this.fileRef = file_ref;
            this.fileRef2 = file_ref2;
            this.uid = uid;
        }

        public boolean isEnabled(){
            // True only when the record has both a non-blank MDN list and at least one non-empty
            // greeting file, the same test bindView uses for a full-strength row.
            boolean noGreeting = (fileRef == null || fileRef.length() == 0)  && (fileRef2 == null || fileRef2.length() == 0);
            boolean hasMdns = commaSeparatedMdns != null && commaSeparatedMdns.trim().length() != 0;
            return hasMdns && !noGreeting;
        }

    }

    /**
     * This class is the ListAdapter which takes the data from database and
     * fills in the UI Listview.
     */
    private static class CDGListAdapter extends BaseAdapter {
        private Context mContext;

        public CDGListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Sets the default numbered name first and replaces it with the trimmed display name when
         * that name is not blank. It also tags the row and switch with the type and styles the row
         * by content and selection.
         */
        public void bindView(final View item_view, Context context, GroupDetails groupDetails) {
            final String mdns = groupDetails.commaSeparatedMdns;
            TextView main_textview = (TextView) item_view.findViewById(R.id.text_cdgname);
            Switch activation_toggle = (Switch) item_view.findViewById(R.id.switch1);
            int cdg_num = groupDetails.cdg_num;
            String display_name = groupDetails.display_name;
            main_textview.setText(String.format(context.getString(R.string.default_cdg_name),
                    cdg_num));
            if ( display_name!=null && display_name.trim().length() > 0 ) {
                main_textview.setText(display_name.trim());
            }
            // onItemClick and handleSelection read the row tag, and mGreetingStateListener reads
            // the switch tag.
            item_view.setTag(cdg_num);
            activation_toggle.setTag(cdg_num);

            String fileRef = groupDetails.fileRef;
            String fileRef2 = groupDetails.fileRef2;
            boolean noGreeting = (fileRef == null || fileRef.length() == 0)
                    && (fileRef2 == null || fileRef2.length() == 0);

            // A row without MDNs or without a greeting is faded to half opacity unless it is
            // selected, and its switch is disabled.
            if(mdns==null || mdns.trim().length()==0 || noGreeting) {
                if (GroupDetails.sSelectedTypeList.contains(cdg_num)) {
                    item_view.setBackgroundResource(R.color.whitish_gray);
                    item_view.setAlpha(1.0f);
                } else {
                    item_view.setBackgroundResource(R.color.white);
                    item_view.setAlpha(0.5f);
                }
                activation_toggle.setEnabled(false);
            } else {
                if (GroupDetails.sSelectedTypeList.contains(cdg_num)) {
                    item_view.setBackgroundResource(R.color.whitish_gray);
                } else {
                    item_view.setBackgroundResource(R.color.white);
                }
                // The switch works only while nothing is selected, so activation cannot change
                // during a multi-select.
                activation_toggle.setEnabled(GroupDetails.sSelectedTypeList.size() == 0);
                item_view.setAlpha(1.0f);
            }
            // remove existing listener
            activation_toggle.setOnCheckedChangeListener(null);
            // The listener is detached because a recycled view still holds it, and setChecked
            // would otherwise fire onCheckedChanged and send an activation change for this row's
            // type.
            activation_toggle.setChecked(groupDetails.activated);
            // reset listener
            activation_toggle.setOnCheckedChangeListener(mGreetingStateListener);
            // consume clicks so they do not reach the list item
            activation_toggle.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                }
            });
        }
        @Override
        public int getCount() {
            // Reads the shared static list that onLoadFinished fills, so the count changes only
            // after notifyDataSetChanged.
            return sGroupDetailsList.size();
        }

        @Override
        public Object getItem(int position) {
            return sGroupDetailsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they change whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused and fully rebound by bindView, including their tags and
                // switch state.
                convertView = View.inflate(mContext, R.layout.cdg_grupitem, null);
            }
            GroupDetails g_detail = sGroupDetailsList.get(position);
            int cdg_num = g_detail.cdg_num;
            bindView(convertView, mContext, g_detail);
            return convertView;
        }
    }

    /**
     * Shared by every row and reads the type from the switch's tag. It uses the application
     * context so that it holds no activity. The local greeting is updated first, then an activate
     * or deactivate server transaction is queued, and then a sync is requested to send it.
     */
    private static CompoundButton.OnCheckedChangeListener mGreetingStateListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int type = (Integer) buttonView.getTag();
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "onCheckedStateChanged().. " + isChecked + ", Type: " + type);
            }
            Context ctx = buttonView.getContext().getApplicationContext();
            GreetingStorage.activateGreetingAsync(ctx, type, isChecked);
            if(isChecked) {
                MailServerTransactions.getInstance().activateGreeting(ctx, type);
            } else {
                MailServerTransactions.getInstance().addDeactivateGreetingTransaction(ctx, type);
            }
            SyncVvmService.requestSynchronization(ctx);
        }
    };

    private class CDGGroupActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = getMenuInflater();
            // Delete and rename come from this menu, and onPrepareActionMode decides whether
            // rename is visible.
            inflater.inflate(R.menu.cdg_group_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Delete stays visible for any selection, while rename is shown only when exactly one
            // type is selected.
            MenuItem deleteItem = menu.findItem(R.id.action_cdg_delete);

            MenuItem renameItem = menu.findItem(R.id.action_cdg_rename);
            renameItem.setVisible(false);

            if (GroupDetails.sSelectedTypeList.size() == 1) {
                //single selection
                int type = GroupDetails.sSelectedTypeList.get(0);
                GroupDetails cdg = sGroupDetailsMap.get(type);

                renameItem.setVisible(true);
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the bar closes. It empties and replaces the selection list, sets
            // mActionMode to null so that taps open groups again, and redraws the rows without
            // highlights.
            GroupDetails.sSelectedTypeList.clear();
            GroupDetails.sSelectedTypeList = new ArrayList<Integer>();
            mActionMode = null;
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean mustfinish = true;
            switch (item.getItemId()) {
                case R.id.action_cdg_delete:
                    // For each selected type, a server group delete is queued when MDNs exist, a
                    // server greeting delete is queued when uid is above zero, and the local rows
                    // are deleted on a new thread for that type.
                    for(int i = 0; i < GroupDetails.sSelectedTypeList.size(); i++) {
                        final int type = GroupDetails.sSelectedTypeList.get(i);
                        GroupDetails cdg = sGroupDetailsMap.get(type);
                        final long uid = cdg.uid;
                        if(cdg.commaSeparatedMdns != null && cdg.commaSeparatedMdns.length() > 0) {
                            MailServerTransactions.getInstance().deleteCDGGroup(getApplicationContext(), type);
                        }
                        if(uid > 0L) {
                            MailServerTransactions.getInstance().addDeleteGreetingTransaction(getApplicationContext(), uid);
                        }
                        Thread deleteThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                GreetingStorage.deleteGreetingByType(type, getApplicationContext());
                            }
                        });
                        deleteThread.start();
                    }
                    break;

                case R.id.action_cdg_rename:
                    // Uses the first selected type, since rename is shown only for a single
                    // selection. A null name is prefilled with the default name, and pos 0 puts
                    // the cursor at the start of the text.
                    int type = GroupDetails.sSelectedTypeList.get(0);
                    GroupDetails cdg = sGroupDetailsMap.get(type);
                    String display_name = cdg.display_name;
                    if (display_name == null) {
                        display_name = String.format(getString(R.string.default_cdg_name),
                                type);
                        if (VvmSettings.DEBUG) Log.v(TAG,"display name null, groupName: " + display_name);
                    }
                    showRenameDialog(type, display_name, 0);
                    break;
                default:
                    break;
            }
            if (mustfinish) {
                // Finishing runs onDestroyActionMode, which clears the selection after the rename
                // dialog has already been given its type.
                mode.finish(); // Action picked, so close the CAB
                return true;
            }
            return false;
        }
    }
}
