/*
 * Shows and edits one greeting group: its name, its activation switch and the phone numbers on its
 * mailing list. The CDG loader reads the group's row from VvmProvider.Greetings and splits its
 * comma-separated number field into mMailingList. It sets up the buttons and the switch from that
 * row, then restarts the contacts loader with a selection built from those numbers. Contact
 * results are keyed by a reversed ten-character number key, and ContactsAdapter merges them with
 * mMailingList into the sorted mContactDataList that the list draws. Long presses add numbers to
 * the static sSelectedPostionList and start an action mode whose delete action rewrites the
 * mailing list locally and queues server transactions.
 */
package com.motorola.visualvoicemail.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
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
import android.widget.QuickContactBadge;
import android.widget.Switch;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.GreetingStorage;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.ui.CDGContactsSelectionActivity.ContactData;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the loader callback for both cursors and as the list's click and long-click
 * listener, so every query result and every list interaction passes through this one object.
 */
public class CDGContactsActivity extends NotificationHandlerActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private static final String TAG = "CDGContactsActivity";
    private Switch mSwitchActivate;
    private TextView mTextGroupName;
    private TextView mExtraTextGroupName;
    private Button mEditButton;
    private Button mEditContacts;
    /**
     * Numbers parsed from the group's _cdg_mdns column. The same list object is handed to
     * ContactsAdapter, so clearing and refilling it here changes what the adapter counts.
     */
    private ArrayList<String> mMailingList;
    /**
     * Contact rows keyed by the reversed ten-character number key built in onLoadFinished and
     * createSortedContactData. Stays null when the contacts permission check in onCreate ends the
     * method early.
     */
    private HashMap<String, ContactData> mContactDataMap;
    /**
     * Sorted rows the adapter draws, one per mailing-list number. It is rebuilt by
     * ContactsAdapter, replaced by the delete action, and indexed by list position in getView and
     * handleSelection.
     */
    private List<ContactData> mContactDataList = new ArrayList<ContactData>();
    /**
     * One comparator holding no state, shared by every sort of mContactDataList.
     */
    private static ContactDataComparator sContactDataComparator = new ContactDataComparator();
    /**
     * Group number from the GROUP_NO extra. It is used as the greeting type for storage and server
     * calls, and it is concatenated into "_type=" selections.
     */
    private int mGroupNo;
    private EditText mRenameDialogInput;
    private Dialog mRenameDialog;
    private static final String STATE_SHOWING_RENAMEDIALOG = "SHOWING_RENAMEDIALOG";
    private static final String STATE_RENAME_STRING = "RENAME_STRING";
    private ContactsAdapter mContactsAdapter;
    /**
     * Columns read from the contacts Phone table. onLoadFinished looks them up by name, so NUMBER,
     * DISPLAY_NAME, TYPE and PHOTO_THUMBNAIL_URI must stay in this list.
     */
    public final static String[] CONTACT_ITEM_PROJECTION = {
            Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
            Phone.PHOTO_THUMBNAIL_URI, Phone.CONTACT_ID
    };

    /**
     * Raw comma-separated number string from the last group load; null when the row or the column
     * is empty.
     */
    private String mPhoneNumberString;
    /**
     * Columns of the group's greetings row. _cdg_mdns holds the comma-separated numbers, and _data
     * and _file_ref2 are the two greeting file references checked to decide whether any greeting
     * was recorded.
     */
    private static final String[] CDG_PROJECTION = new String[] {
            "_id", "_type",
            "_displayname", "_cdg_mdns",
            "_activated", "_data",
            "_file_ref2", "_uid"
    };
    private static final int CONTACTS_LOADER_ID = 1;
    private static final int CDG_LOADER_ID = 2;
    private static final int REQ_EDIT_GREETING = 1;
    /**
     * Maximum mailing-list size, read in onCreate. It is the denominator in the "(n / max)" label
     * and the limit that enables the edit-contacts button; because it is static, the last value
     * read is shared by every instance.
     */
    private static int sMailingListLengthSupported = 0;

    /**
     * Fires only for user changes, because onLoadFinished detaches it while syncing the switch to
     * the stored state. Checking records activation locally and queues an activate transaction;
     * unchecking records deactivation and queues a deactivate transaction. Both paths then ask
     * SyncVvmService to synchronize so that the queued work is sent.
     */
    private CompoundButton.OnCheckedChangeListener mGreetingStateListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "onCheckedStateChanged().. " + isChecked + ", Type: " + mGroupNo
                        );
            }
            Context appContext = getApplicationContext();
            GreetingStorage.activateGreetingAsync(appContext, mGroupNo, isChecked);
            if (isChecked) {
                MailServerTransactions.getInstance().activateGreeting(appContext, mGroupNo);
            } else {
                MailServerTransactions.getInstance()
                        .addDeactivateGreetingTransaction(appContext, mGroupNo);
            }
            SyncVvmService.requestSynchronization(appContext);
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setSubtitle(R.string.cdg_customized_greetings);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);

        setContentView(R.layout.cdg_contacts_list);

        // Stays disabled until the group load finds at least one number.
        mEditButton = (Button) findViewById(R.id.button_editgr);
        // disabled by default
        mEditButton.setEnabled(false);
        mEditContacts = (Button) findViewById(R.id.btn_edit_contacts);
        mTextGroupName = (TextView) findViewById(R.id.tv_groupname);
        mExtraTextGroupName = (TextView) findViewById(R.id.tv_groupname_extra);

        mSwitchActivate = (Switch)findViewById(R.id.switch_activate);
        // disabled by default.
        mSwitchActivate.setEnabled(false);
        mSwitchActivate.setOnCheckedChangeListener(mGreetingStateListener);

        mSwitchActivate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            };
        });

        mMailingList = new ArrayList<String>();

        // A missing extra yields -1, and the screen closes before any loader, adapter or rename
        // handler is set up.
        mGroupNo = getIntent().getIntExtra("GROUP_NO", -1);
        if (mGroupNo == -1) {
            Log.e(TAG, "unknown Group: " + mGroupNo);
            finish();
            return;
        }

        // Tapping the group name opens the rename dialog with the current title and the cursor at
        // position 0.
        mTextGroupName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRenameDialog(mGroupNo, mTextGroupName.getText().toString(), 0);
            }
        });

        // Read before the permission check, so the limit is set even when the method stops early
        // below.
        sMailingListLengthSupported = VvmSettings.getCDGMailingListLengthSupported(this);

        // Without READ_CONTACTS the method ends here: no loaders start, and mContactDataMap, the
        // adapter and the list listeners stay unset, so the list stays empty.
        if (VvmApplication.getInstance().checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
             return;
        }

        // The group loader starts first. A contacts loader created here builds its selection from
        // the still-empty list, and the group branch of onLoadFinished restarts it once the
        // numbers are known.
        getSupportLoaderManager().initLoader(CDG_LOADER_ID, null, CDGContactsActivity.this);
        getSupportLoaderManager().initLoader(CONTACTS_LOADER_ID, null, CDGContactsActivity.this);

        // A new list replaces the one created above. This is the instance given to the adapter, so
        // from here on both share the same object.
        mMailingList = new ArrayList<String>();
        mContactDataMap = new HashMap<String, ContactData>();
        ListView listview = (ListView) findViewById(R.id.list_contacts);

        /**
         * This seems to be needed in order to get proper thumbnail
         * images.
         */
        PhotoCache photoCache = new PhotoCache(listview);

        mContactsAdapter = new ContactsAdapter(mMailingList, mContactDataMap, this, photoCache);
        listview.setAdapter(mContactsAdapter);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
        // Restores the rename dialog and the selection action mode after recreation. The selection
        // itself needs no restore, because sSelectedPostionList is static and outlives the old
        // instance.
        if (savedInstanceState != null) {
            // getInt yields 0 when the key was not saved, so only a positive group number reopens
            // the dialog, with the saved text and cursor position. A missing position of -1 puts
            // the cursor at the end.
            int cdg = savedInstanceState.getInt(STATE_SHOWING_RENAMEDIALOG);
            if (cdg > 0) {
                int pos = savedInstanceState.getInt("rename_cursor_position", -1);
                showRenameDialog(cdg, savedInstanceState.getString(STATE_RENAME_STRING), pos);
            }

           /**
            *  This includes following scenario.
            * 1. As Action Mode gets activated after a long press,
            * it is sure that for restored state, it should be restored only
            * if the Action mode was active.
            * 2. Also when all the elements are deselected, Action mode is
            * deactivated in which case this will be 0 as well.
            */
            int count = sSelectedPostionList.size();
            boolean hasCheckedItems = count > 0;
            if (hasCheckedItems && mActionMode == null) 
            {
               // There are some selections but the Action Mode is not on
               mActionMode = startActionMode(new CDGContactsActionMode());
            }
            else if (!hasCheckedItems && mActionMode != null) 
            {
               // There no sections but the Action Mode is on
               mActionMode.finish();
            }
            if (mActionMode != null) {
               mActionMode.setTitle(String.valueOf(count));
               mActionMode.invalidate();
            }
            if (mActionMode != null) {
               mActionMode.invalidate();
            }
            // Redraws the rows so that selected numbers show the tick and grey background again.
            mContactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Click handler that takes the pressed view. The edit-greeting button opens
     * GreetingRecorderActivity for this group's greeting type and waits for a result. Any other
     * view opens the contact selection screen for the group.
     */
    public void handleButtonClick(View view) {
        if (view.getId() == R.id.button_editgr) {
            Intent i = new Intent(this, GreetingRecorderActivity.class);
            i.putExtra("EXTRA_GREETING_TYPE", mGroupNo);
            startActivityForResult(i, REQ_EDIT_GREETING);
        } else {
            Intent i = new Intent(this, CDGContactsSelectionActivity.class);
            i.putExtra("GROUP_NO", mGroupNo);
            startActivity(i);
        }
    }

    /**
     * Deletes the mailing list of the given group on the server and locally.
     * @param groupNo
     * @param context
     */
    public static void deleteMailingList(int groupNo, Context context) {
        // Static, so it can be called without an instance of this screen. The server delete is
        // queued first on the calling thread, and the local update runs on a new thread because it
        // goes through the content resolver.
        final int type = groupNo;
        final Context cntxt = context;

        MailServerTransactions.getInstance().deleteCDGGroup(
                context, groupNo);

        // Remove from local DB
        new Thread() {
            public void run() {
                ContentValues cv = new ContentValues();
                cv.putNull("_cdg_mdns");
                // Only the number column of the group's row is set to NULL; the row and its other
                // columns, such as the name and greeting files, are left as they are.
                String where = "_type" + "=" + type;
                cntxt.getContentResolver().update(VvmProvider.Greetings.CONTENT_URI, cv, where,
                        null);
            };
        }.start();
    }

    private static final int ID_MENU_DELETE = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up in the action bar just closes this screen.
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful recording returns RESULT_OK and closes this screen too; any other result
        // leaves it open.
        if (requestCode == REQ_EDIT_GREETING) {
            if (resultCode == RESULT_OK) {
                // Desired result, closing this activity
                finish();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        Uri baseUri;
        // Builds one CursorLoader per id; an unknown id returns null.
        switch (id) {
            case CONTACTS_LOADER_ID:
                baseUri = Phone.CONTENT_URI;
                /* Find Phone numbers corresponding to the phone_numbers in group type. */
                StringBuilder sb = new StringBuilder();
                List<String> selectionArgs = new ArrayList<String>();
                // Joins one PHONE_NUMBERS_EQUAL test per number with OR and binds each number as
                // an argument. For example, two numbers give "PHONE_NUMBERS_EQUAL(number,?) OR
                // PHONE_NUMBERS_EQUAL(number,?)" with two selection args.
                int no = 0;
                for (String num : mMailingList) {
                    if (no > 0) {
                        sb.append(" OR ");
                    }

                    // PHONE_NUMBERS_EQUAL is the contacts provider's loose number comparison, so a
                    // stored number with other formatting can still match a mailing-list entry.
                    sb.append("PHONE_NUMBERS_EQUAL(" + Phone.NUMBER + ",?)");
                    selectionArgs.add(num);
                    no++;
                }
                loader = new CursorLoader(this, baseUri,
                        CONTACT_ITEM_PROJECTION, sb.toString(),
                        selectionArgs.toArray(new String[selectionArgs.size()]), null);
                break;
            case CDG_LOADER_ID:
                baseUri = VvmProvider.Greetings.CONTENT_URI;

                // Selects only rows of this group's type. mGroupNo is an int, so the concatenation
                // yields a plain number literal.
                loader = new CursorLoader(this, baseUri,
                        CDG_PROJECTION, "_type" + "=" + mGroupNo,
                        null, null);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The group branch drives the header widgets and the mailing list, and the contacts branch
        // fills mContactDataMap. Both end by handing fresh data to the adapter.
        if (loader.getId() == CDG_LOADER_ID) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "onLoadFinished()...CDG_LOADER_ID");
            }

            // Cleared in place rather than replaced, because the adapter holds this same list
            // object.
            mMailingList.clear();

            mPhoneNumberString = null;
            String groupTitle = null;
            String greetFilePath = null;
            String greetFilePath2 = null;
            boolean activated = false;
            // Only the first row is read. With no row, the defaults apply: no numbers, no greeting
            // files, not activated, and the default name.
            if (data != null && data.moveToFirst()) {
                mPhoneNumberString = data
                        .getString(data.getColumnIndex("_cdg_mdns"));
                groupTitle = data
                        .getString(data.getColumnIndex("_displayname"));
                greetFilePath = data
                        .getString(data.getColumnIndex("_data"));
                greetFilePath2 = data.getString(data
                        .getColumnIndex("_file_ref2"));
                int val = data.getInt(data.getColumnIndex("_activated"));
                if (val == 1) {
                    activated = true;
                } else {
                    activated = false;
                }
            }

            // A null or blank stored name falls back to the default name string formatted with the
            // group number.
            if (groupTitle == null || groupTitle.trim().length() == 0) {
                groupTitle = String.format(getString(R.string.default_cdg_name), mGroupNo);
            }

            if (mPhoneNumberString != null) {
                // Splits on commas, trims each part and drops empties. For example, "5551234567,
                // ,5559876543" gives two entries.
                String[] phoneNumbers = mPhoneNumberString.split(",");
                for (String num : phoneNumbers) {
                    num = num.trim();
                    if (num.length() != 0) {
                        mMailingList.add(num.trim());
                    }
                }
            }
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "onLoadFinished()... No of Contacts: " + mMailingList.size());
            }
            if (mMailingList.size() > 0) {
                mEditButton.setEnabled(true);
            } else {
                // mailing list is empty, disable edit greeting button.
                mEditButton.setEnabled(false);
            }

            // True only when both greeting file columns are null or empty; one recorded file is
            // enough to allow activation.
            boolean noGreetRecorded = ((greetFilePath == null || greetFilePath.length() == 0)
                    && (greetFilePath2 == null || greetFilePath2.length() == 0)) ? true
                            : false;

            /**
             * Detach the listener while setting the checked state so that
             * no greeting change is triggered.
             */
            mSwitchActivate.setOnCheckedChangeListener(null);
            // The switch reflects the stored activation state even when it is disabled below.
            mSwitchActivate.setChecked(activated);
            mSwitchActivate.setOnCheckedChangeListener(mGreetingStateListener);
            // The switch can be toggled only when the group has at least one number and some
            // greeting file exists.
            if (mMailingList.size() == 0 || noGreetRecorded) {
                mSwitchActivate.setEnabled(false);
            } else {
                mSwitchActivate.setEnabled(true);
            }

            String subtitle = getString(R.string.cdg_customized_greetings);
            getActionBar().setSubtitle(subtitle);
            // For example, 3 numbers with a limit of 10 give " (3 / 10)".
            String groupExtraTitle = " (" + mMailingList.size() + " / "
                    + sMailingListLengthSupported + ")";

            mTextGroupName.setText(groupTitle);
            mExtraTextGroupName.setText(groupExtraTitle);

            // More numbers can be added only while the list is below the limit, so a limit of 0
            // keeps the button disabled. The contacts loader is then restarted rather than
            // initialized, so that onCreateLoader runs again and builds its selection from the
            // numbers just parsed.
            mEditContacts.setEnabled(mMailingList.size() < sMailingListLengthSupported);

            // Start loading contacts..
            getSupportLoaderManager().restartLoader(CONTACTS_LOADER_ID, null,
                    CDGContactsActivity.this);

            // Rebuilds mContactDataList from the numbers alone; names and photos arrive when the
            // restarted contacts loader finishes.
            mContactsAdapter.updateList(mMailingList);
        } else if (loader.getId() == CONTACTS_LOADER_ID) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "onLoadFinished()...CONTACTS_LOADER_ID");
            }

            // The map is rebuilt from scratch on each load, so contacts that no longer match any
            // number drop out.
            mContactDataMap.clear();
            if (data != null && data.moveToFirst()) {
                do {
                    ContactData contact_data = new ContactData();
                    contact_data.phone_no = data.getString(data.getColumnIndex(Phone.NUMBER));
                    PhoneNumberUtils.stripSeparators(contact_data.phone_no);
                    // The key is the number with separators removed, reversed, and cut to its
                    // first ten characters. For example, "1 (555) 123-4567" and "555-123-4567"
                    // both give "7654321555", so numbers with and without a leading 1 share a key.
                    // createSortedContactData must build keys the same way for its lookup to
                    // match.
                    String callerIdMatch = PhoneNumberUtils
                            .getStrippedReversed(contact_data.phone_no);
                    if (callerIdMatch.length() > 10) {
                        callerIdMatch = callerIdMatch.substring(0, 10);
                    }
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "number for Caller id match: " + callerIdMatch);
                    }
                    contact_data.thumbnail_url = data.getString(data
                            .getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                    contact_data.name = data.getString(data
                            .getColumnIndex(Phone.DISPLAY_NAME));
                    contact_data.phoneNoType = data.getInt(data
                            .getColumnIndex(Phone.TYPE));
                    // Rows with the same key overwrite each other, so the last such row in the
                    // cursor wins.
                    mContactDataMap.put(callerIdMatch, contact_data);
                } while (data.moveToNext());
            }
            mContactsAdapter.updateContactData(mContactDataMap);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops contact data when the contacts cursor goes away; the adapter then shows the
        // numbers without names.
        if (loader.getId() == CONTACTS_LOADER_ID) {
            mContactDataMap.clear();
            mContactsAdapter.updateContactData(mContactDataMap);
        }
    }

    /**
     * Contacts with a name come before those without. Two named entries compare by name ignoring
     * case, and two unnamed ones compare by phone number as plain strings. For example, "bob",
     * "Alice" and a nameless "555" sort as Alice, bob, 555.
     */
    static class ContactDataComparator implements Comparator<ContactData> {
        @Override
        public int compare(ContactData lhs, ContactData rhs) {
            if ((lhs.name != null) && (rhs.name == null)) {
                return -1;
            } else if ((lhs.name != null) && (rhs.name != null)) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            } else if ((lhs.name == null) && (rhs.name != null)) {
                return 1;
            }
            return lhs.phone_no.compareTo(rhs.phone_no);
        }
    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView numberView;
        QuickContactBadge contact_badge;
    }

    /**
     * The row count comes from the mailing list, while row contents come from the outer
     * mContactDataList. After createSortedContactData both have one entry per number.
     */
    private class ContactsAdapter extends BaseAdapter {
        private ArrayList<String> mMailingList;
        private HashMap<String, ContactData> mContactData;
        private Context mContext;
        private PhotoCache mPhotoCache;

        public ContactsAdapter(ArrayList<String> mailingList,
                HashMap<String, ContactData> contactData,
                Context context, PhotoCache photoCache) {
            mMailingList = mailingList;
            mContactData = contactData;
            mContext = context;
            mPhotoCache = photoCache;
        }

        @Override
        public int getCount() {
            return mMailingList.size();
        }

        @Override
        public Object getItem(int at) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Inflates a row only when no recycled one is offered. The holder is attached once and
            // reused on every later call for that view.
            if (convertView == null) {
                convertView = View.inflate(mContext,
                        R.layout.cdg_contact_item, null);
                QuickContactBadge contact_badge = (QuickContactBadge)
                        convertView.findViewById(R.id.quickContactBadge1);

                /*
                 * Disable the default overlay of the QuickContactBadge so that
                 * setClickable() controls whether the badge reacts to clicks.
                 */
                contact_badge.setOverlay(null);

                TextView nameView = (TextView) convertView.findViewById(R.id.textView1);
                TextView numberView  = (TextView) convertView.findViewById(R.id.textView2);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.contact_badge = contact_badge;
                viewHolder.nameView = nameView;
                viewHolder.numberView = numberView;

                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();

            final ContactData contact;
            // Placeholder for a position outside the mailing list: it shows the empty-contact text
            // without a badge or a number.
            if (mMailingList.size() == 0 ||
                    position >= mMailingList.size()) {
                viewHolder.contact_badge.setImageDrawable(VvmListHeaderView.
                        sUnknownDrwable);
                viewHolder.nameView.setText(R.string.cdg_empty_contact);

                ViewGroup.LayoutParams params = viewHolder.nameView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                viewHolder.nameView.setLayoutParams(params);
                viewHolder.contact_badge.setVisibility(View.GONE);
                viewHolder.numberView.setVisibility(View.GONE);
            } else {

                /**
                 * When in Contact Selection mode, the reset of the view should
                 * not be clickable.
                 */
                viewHolder.numberView.setVisibility(View.VISIBLE);
                viewHolder.contact_badge.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = viewHolder.nameView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                viewHolder.nameView.setLayoutParams(params);
                // Contact data may not be built for this position yet
                if (position >= mContactDataList.size()) {
                    return convertView;
                }
                // Rows come from the sorted list, so a row's position need not match the mailing
                // list's order.
                contact = mContactDataList.get(position);
                String phoneNo = contact.phone_no;

                boolean updateContactImage = true;
                // The badge reacts to clicks only while nothing is selected, so taps during
                // selection reach the list's item click.
                viewHolder.contact_badge.setClickable(sSelectedPostionList.size() == 0);
                // Selection is tracked by phone number, not by position, so it survives
                // re-sorting. Selected rows get a grey background and a tick that the photo code
                // below must not overwrite.
                if (sSelectedPostionList.contains(phoneNo)) {
                    convertView.setBackgroundResource(R.color.whitish_gray);
                    viewHolder.contact_badge.setImageDrawable(VvmListHeaderView.
                            sTickDrawable);
                    updateContactImage = false;
                } else {
                    convertView.setBackgroundResource(R.color.white);
                }

                // Hidden until a contact name is found below; rows without a name show only the
                // number.
                viewHolder.nameView.setVisibility(View.GONE);

                phoneNo = phoneNo.trim();
                String strippedNum = PhoneNumberUtils.stripSeparators(phoneNo);
                // An 11-digit number that starts with 1 and has no "+" gets one before formatting,
                // so "15551234567" becomes "+15551234567".
                if ((strippedNum.length() == 11)
                    && (!phoneNo.startsWith("+")
                            && (strippedNum.startsWith("1")))) {
                    phoneNo = "+" + phoneNo;
                }
                // If no phone no, formatting returns empty string leaving it
                // blank.
                String number = VVMUtils.formatPhoneNumber(mContext, phoneNo);

                if (VvmSettings.DEBUG) {
                    Log.v(TAG, "getView().. num: " + number);
                }
                // The number type label may be appended to this text below.
                viewHolder.numberView.setText(number);

                // With lazy lookup, the badge resolves the contact from the number only when it is
                // clicked.
                viewHolder.contact_badge.assignContactFromPhone(number,
                        true /* lazy lookup */);
                viewHolder.contact_badge.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "QCB onClick");
                        }
                        // A named contact opens the badge's normal quick-contact view. A number
                        // without a contact name opens the show-or-create-contact screen for a
                        // tel: URI of the formatted number.
                        if (!TextUtils.isEmpty(contact.name)) {
                            ((QuickContactBadge) view).onClick(view);
                        } else {
                            Uri addContactUri = Uri.fromParts("tel", number, null);
                            final Intent addContactIntent = new Intent(
                                    "com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
                                    addContactUri);
                            VVMUtils.startActivity(CDGContactsActivity.this, addContactIntent,
                                    "add to contacts", true);
                        }
                    }
                });

                // Unselected rows start with the unknown-contact image, which a cached photo
                // replaces when one is available.
                if (updateContactImage) {
                    /**
                     * Set the Default Image in  the beginning.
                     */
                   viewHolder.contact_badge.setImageDrawable(VvmListHeaderView.
                           sUnknownDrwable);
                }
                if (contact != null) {
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "getView().. name: " + contact.name);
                    }
                    if (contact.name != null && contact.name.length() > 0) {
                        viewHolder.nameView.setVisibility(View.VISIBLE);
                        viewHolder.nameView.setText(contact.name);
                    } else {
                        viewHolder.nameView.setVisibility(View.GONE);
                    }

                    String imageUrl = contact.thumbnail_url;
                    if (updateContactImage && (imageUrl != null)) {
                        // The photo comes from PhotoCache by thumbnail URI and row position; a
                        // null result keeps the default image.
                        final Bitmap bmp = mPhotoCache.getBitmap(imageUrl, position);
                        if (bmp != null) {
                            viewHolder.contact_badge.setImageBitmap(bmp);
                        }
                    }
                    /**
                     * Append the phone number type to the number.
                     */
                    final String type = Phone
                            .getTypeLabel(mContext.getResources(), contact.phoneNoType, "")
                            .toString();
                    // The type label is added as, for example, " (Mobile)". The empty custom label
                    // passed above can yield an empty string, which adds nothing.
                    if (type.length() > 0) {
                       viewHolder.numberView.append(" (" + type + ")");
                    }
                }
            }

            return convertView;
        }

        /**
         * Called after the group load: it stores the list, rebuilds the sorted rows and then
         * redraws.
         */
        void updateList(ArrayList<String> mailingList) {
            mMailingList = mailingList;
            createSortedContactData();
            notifyDataSetChanged();
        }

        /**
         * Called after each contacts load or reset: it stores the map, rebuilds the sorted rows
         * and then redraws.
         */
        void updateContactData(HashMap<String, ContactData> contactData) {
            mContactData = contactData;
            createSortedContactData();
            notifyDataSetChanged();
        }


        /**
         * Rebuilds the sorted mContactDataList from the mailing list and the
         * contact data.
         */
        private void createSortedContactData() {
            // Rebuilds the outer activity's list in place. If either source is null, the list
            // stays empty.
            mContactDataList.clear();
            if ((mMailingList != null) && (mContactData != null)) {
                for (String num : mMailingList) {
                    // Uses the same reversed ten-character key as onLoadFinished, so a
                    // mailing-list number finds the contact loaded for it.
                    String callerIdMatch = PhoneNumberUtils
                            .getStrippedReversed(num);
                    if (callerIdMatch.length() > 10) {
                        callerIdMatch = callerIdMatch.substring(0, 10);
                    }
                    // A number without a matching contact gets a bare ContactData that holds only
                    // the number, so every number still gets a row.
                    ContactData contact = mContactData.get(callerIdMatch);
                    if (contact != null) {
                        mContactDataList.add(contact);
                    } else {
                        ContactData contact_data = new ContactData();
                        contact_data.phone_no = num;
                        mContactDataList.add(contact_data);
                    }
                }
                Collections.sort(mContactDataList, sContactDataComparator);
            }
        }
    }

    /**
     * Builds and shows a rename dialog for group cdg, prefilled with name and with the cursor at
     * pos. The group number is kept in the input's tag so that onSaveInstanceState can save it.
     */
    private void showRenameDialog(final int cdg, String name,
            final int pos) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "showRenameDialog: " + cdg);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.cdg_menu_rename);

        // Set an EditText view to get user input
        mRenameDialogInput = new EditText(this);

        // Names are capped at 20 characters as they are typed.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(20);
        mRenameDialogInput.setFilters(FilterArray);
        mRenameDialogInput.setInputType(
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setView(mRenameDialogInput);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String value = mRenameDialogInput.getText().toString();
                // A blank entry is ignored. Otherwise the new name is written to the group's row
                // on a background thread, and the dialog closes in both cases.
                if (value != null && value.trim().length() > 0) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            ContentValues cv = new ContentValues();
                            cv.put("_displayname", value);
                            String where = "_type" + "=" + cdg;
                            getContentResolver().update(VvmProvider.Greetings.CONTENT_URI,
                                    cv, where, null);
                        }
                    }).start();
                }
                dialog.dismiss();
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        mRenameDialog = alert.create();
        if (name != null) {
            mRenameDialogInput.setText(name);
            int end = name.length();
            // A position inside the text puts the cursor there; -1, or a position at or past the
            // end, puts it at the end.
            if (pos > -1 && pos < end) {
                mRenameDialogInput.setSelection(pos);
            } else {
                mRenameDialogInput.setSelection(end);
            }
        } else {
            mRenameDialogInput.setText("");
        }

        mRenameDialogInput.setTag(cdg);

        // Shows the soft keyboard together with the dialog.
        mRenameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    );
        mRenameDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the group number only while the dialog is showing. The trimmed text and cursor
        // position are saved only when the text is not blank, so a blank entry comes back as an
        // empty dialog.
        if (mRenameDialog != null && mRenameDialog.isShowing()) {
            int cdg = (Integer) mRenameDialogInput.getTag();
            outState.putInt(STATE_SHOWING_RENAMEDIALOG, cdg);
            String text = mRenameDialogInput.getText().toString();
            if (text != null && text.trim().length() > 0) {
                outState.putString(STATE_RENAME_STRING, text.trim());
                outState.putInt("rename_cursor_position",
                        mRenameDialogInput.getSelectionStart());
            }
        }
        //Used by ActionMode for handling rotation.
        outState.putInt("action_mode_count", sSelectedPostionList.size());
    }

    /**
     * Collects each row's phone number, in list order, and lets CDGContactsSelectionActivity join
     * them into one comma-separated string.
     */
    private static String createCommnaSeparatedList(List<ContactData> list) {
        List<String> contact_list = new ArrayList<String>();
        for (ContactData contact_data : list){
            contact_list.add(contact_data.phone_no);
        }
        return CDGContactsSelectionActivity.createCommaSeparatedlist(contact_list);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside selection mode, taps on number rows do nothing, and only positions past the
        // mailing list open the selection screen. Inside selection mode, every tap toggles the
        // tapped row.
        if (mActionMode == null) {
            if (position < mMailingList.size()) {
                /**
                 * Do Nothing.
                 * Will need to show the additional information.
                 */
            } else {
                /**
                 * Click on "Add contacts" creates Contact Selection Activity.
                 */
                Intent i = new Intent(this, CDGContactsSelectionActivity.class);
                i.putExtra("GROUP_NO", mGroupNo);
                startActivity(i);
            }
        } else {
            handleSelection(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press always toggles the row and consumes the event; the first selection also
        // starts the action mode.
        return handleSelection(position);
    }

    /**
     * Holds selected phone numbers, not positions. It is static so that a recreated instance sees
     * the same selection and can restart the action mode in onCreate.
     */
    public static ArrayList<String> sSelectedPostionList = new ArrayList<String>();
    /**
     * Non-null while the selection action mode is showing; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mActionMode = null;

    private boolean handleSelection(int position) {
        // position indexes mContactDataList, which has one entry per mailing-list number.
        final ContactData cd = mContactDataList.get(position);
        // Toggles the number: it is added when absent and removed when present.
        if (! sSelectedPostionList.contains(cd.phone_no)) {
             sSelectedPostionList.add(cd.phone_no);
        } else {
             sSelectedPostionList.remove(cd.phone_no);
         }
         mContactsAdapter.notifyDataSetChanged();
         // handle ActionMode
         int count = sSelectedPostionList.size();
         boolean hasCheckedItems = count > 0;
         // The first selection starts the action mode, and removing the last one finishes it,
         // which runs onDestroyActionMode. While the mode is open, its title shows the selection
         // count.
         if (hasCheckedItems && mActionMode == null) {
             // There are some selections but no Action Mode
             mActionMode = startActionMode(new CDGContactsActionMode());
         }
         else if (!hasCheckedItems && mActionMode != null) {
             // There no sections but the Action Mode is on.
             mActionMode.finish();
         }
         if (mActionMode != null) {
             mActionMode.setTitle(String.valueOf(count));
             mActionMode.invalidate();
         }

         if (mActionMode != null) {
                mActionMode.invalidate();
         }
         mContactsAdapter.notifyDataSetChanged();
         return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so that the dialog's window does not outlive the activity.
        if (mRenameDialog != null && mRenameDialog.isShowing()) {
            mRenameDialog.dismiss();
            mRenameDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Callbacks for the selection mode: delete is the only visible action, and leaving the mode
     * clears the selection.
     */
    private class CDGContactsActionMode implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
       {
           MenuInflater inflater = getMenuInflater();
           inflater.inflate(R.menu.cdg_group_menu, menu);

           return true;
       }

       @Override
       public boolean onPrepareActionMode(ActionMode mode, Menu menu)
       {
           // The rename item from the shared group menu is hidden, so delete is the only action
           // offered during selection.
           MenuItem edit = menu.findItem(R.id.action_cdg_delete);
           MenuItem rename = menu.findItem(R.id.action_cdg_rename);
           rename.setVisible(false);
           return false;
       }

       @Override
       public void onDestroyActionMode(ActionMode mode)
       {
           // Empties the shared list and then puts in a fresh one. mActionMode goes back to null
           // so the next long press starts a new mode, and the redraw removes ticks and grey
           // backgrounds.
           sSelectedPostionList.clear();
           sSelectedPostionList = new ArrayList<String>();
           mActionMode = null;
           mContactsAdapter.notifyDataSetChanged();
       }

       @Override
       public boolean onActionItemClicked(ActionMode mode, MenuItem item)
       {
           switch (item.getItemId()) {
               case R.id.action_cdg_delete:
                   List<ContactData> cdList = new ArrayList<ContactData>();

                   // Keeps the rows whose number is not selected. For example, numbers A, B and C
                   // with B selected leave A and C.
                   for (int i = 0; i < mContactDataList.size(); i++) {
                       ContactData contactData = mContactDataList.get(i);
                       if (! sSelectedPostionList.contains(contactData.phone_no)) {
                           cdList.add(contactData);
                       }
                   }
                   mContactDataList = cdList;
                   String phoneNumString = createCommnaSeparatedList(mContactDataList);
                   // If numbers remain, the new list is saved locally, and the server gets a
                   // delete and then a modify transaction for the group, in that order.
                   if (phoneNumString != null && phoneNumString.trim().length() > 0) {
                       GreetingStorage.updateMailingLists(getApplicationContext(),
                               mGroupNo, phoneNumString);
                       MailServerTransactions.getInstance().deleteCDGGroup(getApplicationContext(),
                               mGroupNo);
                       MailServerTransactions.getInstance().modifyCDGGroup(getApplicationContext(),
                               mGroupNo);
                   } else {
                       // It's empty group actually
                       deleteMailingList(mGroupNo, getApplicationContext());
                       // An empty remainder removes the whole mailing list, and a switched-on
                       // greeting is deactivated because the group has no numbers left.
                       if (mSwitchActivate.isChecked()) {
                           GreetingStorage.deActivateGreeting(getApplicationContext(),
                                   mGroupNo);
                       }
                   }
                   break;
               default:
                   break;
           }
           // Close the ActionMode
           mode.finish();
           // mode.finish above runs onDestroyActionMode, which clears the selection, so this
           // redraw shows every row unselected.
           mContactsAdapter.notifyDataSetChanged();
           return true;
       }

    }
}
