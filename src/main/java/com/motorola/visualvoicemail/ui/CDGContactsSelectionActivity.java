/*
 * Lets the user pick which phone numbers belong to one numbered greeting group, given by the
 * GROUP_NO extra, and saves that choice. Two loaders run side by side: one reads every phonebook
 * phone row and the other reads the greeting rows whose _type is below 1000. The group rows fill
 * static sets and maps keyed by a ten-character reversed caller-id form, and the Done button
 * compares them with the adapter's selection. The static state outlives recreation of the activity
 * only when the saved-state flag is set. mergeLocalServerContacts joins the phonebook rows with
 * group numbers that are not in the phonebook and with numbers the user added by hand.
 */
package com.motorola.visualvoicemail.ui;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.GreetingStorage;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.ui.CDGGroupsActivity.GroupDetails;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CDGContactsSelectionActivity extends NotificationHandlerActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "CDGContactsSelectionActivity";

    /**
     * Loader ids pick the query in onCreateLoader and the branch in onLoadFinished, so the two
     * must differ.
     */
    private static final int CONTACTS_LOADER_ID = 1;

    private static final int CDG_LOADER_ID = 2;

    /**
     * Case-insensitive name order places all rows of one contact name next to each other, which
     * the duplicate filter in onLoadFinished depends on.
     */
    public static final String SORTING_ORDER = Phone.DISPLAY_NAME + " COLLATE NOCASE ASC";

    /**
     * Intent param to get group number
     */
    public static final String EXTRA_GROUP_NO = "GROUP_NO";

    /**
     * Menu item id for the add action; it shares the value 1 with CONTACTS_LOADER_ID, but menu ids
     * and loader ids are separate namespaces.
     */
    private static final int ADD_CONTACT_ID = 1;

    private PhotoCache mPhotoCache;

    public static final String[] CONTACT_ITEM_PROJECTION = {Phone._ID, Phone.DISPLAY_NAME,
            Phone.NUMBER, Phone.TYPE, Phone.PHOTO_THUMBNAIL_URI, Phone.CONTACT_ID};

    /**
     * Columns read by name in the group branch of onLoadFinished to build each GroupDetails; a
     * column renamed here must also be renamed there.
     */
    private static final String[] CDG_PROJECTION = {"_id",
            "_type",
            "_displayname",
            "_cdg_mdns",
            "_activated",
            "_data",
            "_file_ref2",
            "_uid"
    };

    private ListView mListView;

    private CDGContactsAdapter mAdapter;

    private List<ContactData> mContactDataList = new ArrayList<ContactData>();

    /**
     * Set true on each phonebook load and cleared once the hand-added numbers have been appended,
     * so they are appended once per load and not again on the group load.
     */
    private boolean mNonPhonebookContactsNeeded;

    /**
     * Group number from the intent; -1 means the extra was missing and the activity closes at
     * once.
     */
    private int mGroupNumber;

    // set of phone nos for which greeting is set
    static Set<String> sPhoneNos;

    // key = calleidformat of selected phone no, value = formatted phone no ( may not be caller id match)
    static Map<String, String> sSelectedContacts;

    /**
     * The static fields below are shared by every instance in the process, which is how a
     * selection survives the activity being recreated; onCreate clears them unless the saved-state
     * flag is present.
     */
    static HashMap<Integer, GroupDetails> sGroupDetailsMap;

    /**
     * Caller-id match of each number held by any other group, mapped to that group's number.
     */
    static HashMap<String, Integer> sOtherGroups;

    /**
     * Caller-id match of each number in the current group, mapped to its formatted number, so the
     * group's numbers missing from the phonebook can be shown again as rows.
     */
    static HashMap<String, String> sServerNosCalerIdMap;

    // list of non phone book contacts
    private static ArrayList<String> sNonPhoneBookContacts;

    /**
     * Bundle key whose true value tells onCreate that the static selection state belongs to this
     * screen and must be kept.
     */
    public static final String STATE_SELECTED_NUMS = "STATE_SELECTED_NUMS";

    private Button mButtonDone;

    /**
     * Request code for AddContactActivity; onActivityResult reads the added number only under this
     * code.
     */
    public static final int REQ_EDIT_GREETING = 1;

    /**
     * Whether the current group's greeting is activated; Done with an empty selection deactivates
     * it only when this is true.
     */
    private boolean mCurrentActive;

    /**
     * Set once the phonebook cursor has been read, so the group branch only merges and refreshes
     * the list when the phonebook rows are already in place.
     */
    private boolean iscontactLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "onCreate()...");
        }

        mGroupNumber = getIntent().getIntExtra(EXTRA_GROUP_NO, -1);
        if (mGroupNumber == -1) {
            // invalid group id passed.. so, finish the activity.
            finish();
            return;
        }

        setContentView(R.layout.cdg_contacts_selection);

        getActionBar().setSubtitle(R.string.cdg_select_contacts);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        mListView = (ListView) findViewById(R.id.list_contacts);
        mListView.setEmptyView(findViewById(R.id.emptyView));

        // A fresh start, or a saved state without the flag, drops every static collection so that
        // no selection from an earlier group leaks in; the group loader then rebuilds them.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_SELECTED_NUMS)) {
            // if this screen opened freshly, clear the selected numbers and groups.
            sPhoneNos = null;
            sSelectedContacts = null;
            sGroupDetailsMap = null;
            sOtherGroups = null;
            sServerNosCalerIdMap = null;
            sNonPhoneBookContacts = null;
        }

        // After a restore the group cursor is skipped, so the active state comes from the kept map.
        if (sGroupDetailsMap != null && sGroupDetailsMap.containsKey(mGroupNumber)) {
            mCurrentActive = sGroupDetailsMap.get(mGroupNumber).activated;
        }

        mButtonDone = (Button) findViewById(R.id.button_done);
        // Done stays disabled until onSelectionChanged sees a selection that differs from the
        // loaded numbers.
        mButtonDone.setEnabled(false);


        mPhotoCache = new PhotoCache(mListView);
        mAdapter = new CDGContactsAdapter(this, mContactDataList, mPhotoCache);
        mListView.setAdapter(mAdapter);

        // Loaders start only with READ_CONTACTS granted; without it the list stays empty and Done
        // stays disabled.
        if (VvmApplication.getInstance().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            getSupportLoaderManager().initLoader(CONTACTS_LOADER_ID, null, this);
            getSupportLoaderManager().initLoader(CDG_LOADER_ID, null, this);

            // After a restore the kept sets are already filled, so the Done state is worked out at
            // once and does not wait for a load.
            if (sPhoneNos != null && mAdapter.getSelectedNums() != null) {
                onSelectionChanged();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            case ADD_CONTACT_ID:
                Intent intent = new Intent(this, AddContactActivity.class);
                // The screen that adds a number returns it in the CONTACT_NUMBER extra, handled in
                // onActivityResult.
                startActivityForResult(intent, REQ_EDIT_GREETING);
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in onActivityResult(), Req Code: " + requestCode + ", Data: " +
                    data);
        }

        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQ_EDIT_GREETING:
                    String contactNumber = data.getStringExtra("CONTACT_NUMBER");
                    if (contactNumber != null) {
                        if (sNonPhoneBookContacts == null) {
                            sNonPhoneBookContacts = new ArrayList<String>();
                        }
                        // The size before the add tells whether the number was new; a duplicate
                        // leaves the size unchanged and no row is added.
                        int old_size = sNonPhoneBookContacts.size();
                        contactNumber = contactNumber.trim();
                        String strippedNum = PhoneNumberUtils.stripSeparators(contactNumber);
                        // An 11-digit number that starts with 1 and has no plus gets one, so it
                        // formats like stored numbers; for example "1 555 123 4567" strips to
                        // "15551234567" and becomes "+1 555 123 4567".
                        if (strippedNum.length() == 11 && !contactNumber.startsWith("+")
                                && strippedNum.startsWith("1")) {
                            //US number added by user without adding "+"
                            contactNumber = "+" + contactNumber;
                        }
                        String formattedContact = VVMUtils.formatPhoneNumber(getApplicationContext(), contactNumber);
                        if (!sNonPhoneBookContacts.contains(formattedContact)) {
                            sNonPhoneBookContacts.add(formattedContact);
                        }

                        // check old size and current size if equal ignore
                        if (sNonPhoneBookContacts.size() > old_size) {
                            // new contact added.
                            ContactData cData = new ContactData();
                            cData.phone_no = formattedContact;
                            mContactDataList.add(cData);
                            mAdapter.updateList(mContactDataList);
                            // to get last added item in view
                            mListView.setSelection(mListView.getCount());
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id) {
            case CONTACTS_LOADER_ID:
                // All phone rows from the contacts provider, one row per phone number, so a
                // contact with several numbers gives several rows.
                cursorLoader = new CursorLoader(this,
                        Phone.CONTENT_URI,
                        CONTACT_ITEM_PROJECTION,
                        null,
                        null,
                        SORTING_ORDER);
                break;

            case CDG_LOADER_ID:
                // Reads only greeting rows whose _type is below 1000; each row's _type is later
                // used as its group number.
                cursorLoader = new CursorLoader(this,
                        VvmProvider.Greetings.CONTENT_URI,
                        CDG_PROJECTION,
                        "_type<1000",
                        null,
                        null);
                break;
        }

        // Stays null for any id other than the two loader ids.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Context context = this.getApplicationContext();
        if (loader.getId() == CONTACTS_LOADER_ID) {
            // The list is rebuilt from scratch on every phonebook load, so server-only and
            // hand-added rows must be merged in again afterwards.
            mContactDataList.clear();
            mNonPhonebookContactsNeeded = true;

            String oldName = null;
            ArrayList<String> uniqueNumberList = new ArrayList<String>();

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String phoneNo = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    String formatPhoneNo = VVMUtils.formatPhoneNumber(context, phoneNo);
                    // Rows whose number fails to format are skipped entirely.
                    if (formatPhoneNo != null) {
                        ContactData data = new ContactData();
                        data.phone_no = formatPhoneNo;
                        data.thumbnail_url = cursor.getString(cursor
                                .getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                        data.name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                        data.phoneNoType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                        // The filter list resets whenever the display name changes, so a number
                        // repeated under the same name is shown once, while the same number under
                        // two different names is kept twice.
                        if (oldName == null || !oldName.equalsIgnoreCase(data.name)) {
                            uniqueNumberList.clear();
                        }
                        if (!uniqueNumberList.contains(data.phone_no)) {
                            mContactDataList.add(data);
                            uniqueNumberList.add(data.phone_no);
                            oldName = data.name;
                        }
                    }
                } while (cursor.moveToNext());
            }
            iscontactLoaded = true;
            // If the group rows have not loaded yet, sPhoneNos is null and this merge does
            // nothing; the later group load merges instead.
            mergeLocalServerContacts();
            mAdapter.updateList(mContactDataList);
            // With no rows the spinner is hidden and the progress text shows the no-contacts
            // message.
            if (mContactDataList.size() == 0) {
                ProgressBar progress = (ProgressBar) findViewById(R.id.progressbar);
                TextView mText = (TextView) findViewById(R.id.progressText);
                progress.setVisibility(View.GONE);
                mText.setText(R.string.no_contacts);
            }
        } else {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "onLoadFinished()...CDG_LOADER_ID");
            }
            // The maps are built only when one is missing; after a restore they are kept, and this
            // cursor is ignored so the user's unsaved selection is not overwritten.
            if (sPhoneNos == null || sSelectedContacts == null || sOtherGroups == null || sGroupDetailsMap == null) {
                // Map is not prepared yet.
                sPhoneNos = new HashSet<String>();
                sSelectedContacts = new HashMap<String, String>();
                sOtherGroups = new HashMap<String, Integer>();
                sGroupDetailsMap = new HashMap<Integer, GroupDetails>();
                sServerNosCalerIdMap = new HashMap<String, String>();

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        GroupDetails groupDetails = new GroupDetails(
                                cursor.getInt(cursor.getColumnIndex("_type")),
                                cursor.getString(cursor.getColumnIndex("_cdg_mdns")),
                                cursor.getString(cursor.getColumnIndex("_displayname")),
                                cursor.getInt(cursor.getColumnIndex("_activated")) == 1,
                                cursor.getString(cursor.getColumnIndex("_data")),
                                cursor.getString(cursor.getColumnIndex("_file_ref2")),
                                cursor.getLong(cursor.getColumnIndex("_uid")));

                        // Every group is recorded by number, including the current one.
                        sGroupDetailsMap.put(groupDetails.cdg_num, groupDetails);
                        if (groupDetails.cdg_num == mGroupNumber) {
                            // current group. Populate the phone no,s in hashset and hashmap
                            String phoneNumsString = groupDetails.commaSeparatedMdns;
                            mCurrentActive = groupDetails.activated;
                            if (phoneNumsString != null) {
                                String[] phoneNums = phoneNumsString.split(",");
                                for (String phoneno : phoneNums) {
                                    phoneno = phoneno.trim();
                                    String strippedNum = PhoneNumberUtils.stripSeparators(phoneno);
                                    if (strippedNum.length() == 11 && !phoneno.startsWith("+")
                                            && strippedNum.startsWith("1")) {
                                        //US number stored without "+"
                                        phoneno = "+" + phoneno;
                                    }
                                    String s = VVMUtils.formatPhoneNumber(context, phoneno);
                                    if (s != null && s.length() != 0) {
                                        // The caller-id match is the stripped number reversed and
                                        // cut to ten characters; for "+15551234567" it is
                                        // "7654321555", the last ten digits reversed, so numbers
                                        // with and without a country code meet on the same key.
                                        String callerIdMatch = PhoneNumberUtils.getStrippedReversed(s);
                                        if (callerIdMatch != null) {
                                            if (callerIdMatch.length() > 10) {
                                                callerIdMatch = callerIdMatch.substring(0, 10);
                                            }
                                            sPhoneNos.add(callerIdMatch);
                                            // At load time both maps hold the same entries: the
                                            // selected set starts equal to what the group already
                                            // holds.
                                            sSelectedContacts.put(callerIdMatch, s);
                                            sServerNosCalerIdMap.put(callerIdMatch, s);
                                        }
                                    }
                                }
                            }
                        } else {
                            // not current group. populate sOtherGroups map only. Key will be caller id match
                            String phoneNumsString = groupDetails.commaSeparatedMdns;
                            if (phoneNumsString != null) {
                                String[] phoneNums = phoneNumsString.split(",");
                                for (String phoneno : phoneNums) {
                                    // Numbers of other groups are keyed as stored, without the
                                    // plus fix or the formatting used for the current group.
                                    String s = phoneno.trim();
                                    if (s.length() != 0) {
                                        String callerIdMatch = PhoneNumberUtils.getStrippedReversed(s);
                                        if (callerIdMatch.length() > 10) {
                                            callerIdMatch = callerIdMatch.substring(0, 10);
                                        }
                                        sOtherGroups.put(callerIdMatch, groupDetails.cdg_num);
                                    }
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }

                // Merging here covers the case where the phonebook finished first, while sPhoneNos
                // was still null.
                if (iscontactLoaded) {
                    mergeLocalServerContacts();
                    mAdapter.updateList(mContactDataList);
                    if (mContactDataList.size() == 0) {
                        ProgressBar progress = (ProgressBar) findViewById(R.id.progressbar);
                        TextView mText = (TextView) findViewById(R.id.progressText);
                        progress.setVisibility(View.GONE);
                        mText.setText(R.string.no_contacts);
                    }
                }
            }
        }
    }

    /**
     * Appends rows to mContactDataList for current-group numbers that match no phonebook row,
     * found by comparing caller-id matches, and then appends the hand-added numbers. It does
     * nothing while sPhoneNos is null. Numbers that no longer format are skipped in both parts.
     */
    private void mergeLocalServerContacts() {
        if (sPhoneNos != null) {
            // Check in local contacts which server contacts exists
            Set<String> locallyPresent = new HashSet<>();
            for (ContactData contact : mContactDataList) {
                String s = contact.phone_no;
                if (s != null && s.length() != 0) {
                    String callerIdMatch = PhoneNumberUtils.getStrippedReversed(s);
                    if (callerIdMatch.length() > 10) {
                        callerIdMatch = callerIdMatch.substring(0, 10);
                    }
                    if (sPhoneNos.contains(callerIdMatch)) {
                        locallyPresent.add(callerIdMatch);
                    }
                }
            }
            //sPhoneNos contains callerMatch phone numbers
            for (String serverNo : sPhoneNos) {
                if (!locallyPresent.contains(serverNo)) {
                    // create contactData for these
                    String phNo = sServerNosCalerIdMap.get(serverNo);

                    // Check whether its valid phone number or not
                    if (VVMUtils.formatPhoneNumber(this.getApplicationContext(), phNo) == null) {
                        continue;
                    }
                    ContactData data = new ContactData();
                    data.phone_no = phNo;
                    mContactDataList.add(data);
                }
            }

            // list of non phone book contacts are added to list but need these only first time,
            // not when its added manually
            if (mNonPhonebookContactsNeeded) {
                if (sNonPhoneBookContacts != null) {
                    for (String contact : sNonPhoneBookContacts) {
                        if (VVMUtils.formatPhoneNumber(this.getApplicationContext(), contact) == null) {
                            continue;
                        }
                        ContactData data = new ContactData();
                        data.phone_no = contact;
                        mContactDataList.add(data);
                    }
                    // Reset only when the hand-added list exists, so a later phonebook load still
                    // appends numbers added after this point.
                    mNonPhonebookContactsNeeded = false;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "In onPrepareOptionsMenu");
        }
        // The menu is rebuilt on each prepare, which invalidateOptionsMenu in onSelectionChanged
        // triggers, so the add item is never added twice.
        menu.clear();
        menu.add(0, ADD_CONTACT_ID, 0, R.string.add_contact).setIcon(R.drawable.ic_action_new)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor is going away, so the rows built from it are dropped and the adapter
        // refreshed.
        mContactDataList.clear();
        mAdapter.updateList(mContactDataList);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a flag is saved; the selection itself lives in the static fields.
        outState.putBoolean(STATE_SELECTED_NUMS, true);
    }


    /**
     * Builds the number string stored for a group from formatted numbers. Each number is stripped
     * of separators, and any number longer than ten characters keeps only its last ten. For
     * example "+1 555-123-4567" strips to "+15551234567" and becomes "5551234567". A leading plus
     * is then dropped from shorter numbers, blank results are skipped and the trailing comma is
     * cut off; an empty input gives "".
     */
    public static String createCommaSeparatedlist(Collection<String> list) {
        String result;
        StringBuilder sb = new StringBuilder();

        for (String mdn : list) {
            // remove separators
            mdn = PhoneNumberUtils.stripSeparators(mdn);
            if (mdn.length() > 10) {
                // Sending last 10 digits only to the server
                mdn = mdn.substring(mdn.length() - 10);
            }
            if (mdn.startsWith("+")) {
                // remove leading +
                mdn = mdn.substring(1);
            }
            if ((mdn.trim().length() != 0)) {
                sb.append(mdn);
                sb.append(',');
            }
        }

        if (sb.length() > 0) {
            result = sb.substring(0, sb.length() - 1);
        } else {
            result = "";
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "new mdns: " + result);
        }
        return result;
    }

    //Handler of button in the activity.
    public void handleButtonClick(View view) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "handleButtonClick()..");
        }
        // Without mobile data nothing is saved and the screen closes after the message.
        if (!VVMUtils.isMobileDataAvailable(this)) {
            Log.e(TAG, "No mobile data");
            Toast.makeText(this, R.string.no_mobile_data, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // A null selection does nothing and leaves the screen open.
            Set<String> selectedNos = mAdapter.getSelectedNums();
            if (selectedNos != null) {
                // An empty selection removes the group's mailing list and deactivates its greeting
                // if it was active.
                if (selectedNos.size() == 0) {
                    CDGContactsActivity.deleteMailingList(mGroupNumber, this.getApplicationContext());
                    if (mCurrentActive) {
                        GreetingStorage.deActivateGreeting(this.getApplicationContext(),
                                mGroupNumber);
                    }
                } else if (!sPhoneNos.equals(selectedNos)) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Contacts are modified. adding to transaction db, size: " +
                                sSelectedContacts.size() + ", Contacts: " + sSelectedContacts);
                    }
                    // The stored list is built from the formatted numbers in sSelectedContacts,
                    // not from the caller-id keys returned by the adapter.
                    String commaSeparatedMdns = createCommaSeparatedlist(sSelectedContacts.values());
                    GreetingStorage.updateMailingLists(this.getApplicationContext(), mGroupNumber,
                            commaSeparatedMdns);
                    if (selectedNos.size() == 0) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "No contacts are seleted. so deleting the list");
                        }
                        MailServerTransactions.getInstance().deleteCDGGroup(this.getApplicationContext(),
                                mGroupNumber);
                    } else {
                        // A group that already held numbers is deleted on the server first, then
                        // sent again by the modify call, so the two calls are queued in that
                        // order.
                        if (sPhoneNos.size() > 0) {
                            //delete the existing group before modifying it
                            MailServerTransactions.getInstance().deleteCDGGroup(this.getApplicationContext(),
                                    mGroupNumber);
                        }
                        MailServerTransactions.getInstance().modifyCDGGroup(this.getApplicationContext(),
                                mGroupNumber);

                    }

                }
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Helper class to contain info about a contact
     */
    public static class ContactData {
        /**
         * Name, thumbnail and type come only from phonebook rows; rows for server-only or
         * hand-added numbers have just phone_no set.
         */
        String name;
        String phone_no;
        String thumbnail_url;

        /**
         * -1 marks a row with no phone type from the phonebook.
         */
        int phoneNoType = -1;
    }

    /**
     * Enables Done exactly when the adapter's selection differs from the loaded group numbers, so
     * undoing every change disables it again.
     */
    void onSelectionChanged() {
        if (!sPhoneNos.equals(mAdapter.getSelectedNums())) {
            mButtonDone.setEnabled(true);
        } else {
            mButtonDone.setEnabled(false);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only logs a changed selection; nothing is saved here, and the selection stays in the
        // static fields.
        if ((sPhoneNos != null) && !sPhoneNos.equals(mAdapter.getSelectedNums())) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "Selection is modified");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPhotoCache != null) {
            // The photo cache is created in onCreate after an early return path, so it may be null
            // if the activity finished for a missing group number.
            mPhotoCache.destroy();
        }
    }
}
