/*
 * Lets the user choose which greeting is active among types 1000 and 1001 or the no-greeting
 * option, and opens GreetingRecorderActivity to record one. onCreate requests a greeting sync and
 * starts a loader over rows of those two types. onLoadFinished works out which types exist, which
 * have a file and which are active, then shows or hides the matching radio buttons and checks the
 * active one. The radio listener stores the choice in mSelectedGreeting, and updateUi enables the
 * buttons from it. Done activates or deactivates greetings; Edit and Next check the server quota
 * before recording; sync status drives the loading view or an error dialog.
 */
package com.motorola.visualvoicemail.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.GreetingStorage;
import com.motorola.visualvoicemail.engine.MailStorage;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

/**
 * GreetingSelectionActivity allows user to choose
 * one of the greetings among default, personal name greeting and
 * custom greetings. User can record the current selection.
 */
public class GreetingSelectionActivity extends NotificationHandlerActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "GreetingSelectionActivity";

    public static final int REQ_EDIT_GREETING = 1;

    /**
     * onLoadFinished looks columns up by name, so the order in this array does not matter to it.
     */
    private static final String[] PROJECTION = {
        "_id",
        "_data",
        "_file_ref2",
        "_type",
        "_activated",
        "_uid",
    };

    /**
     * True when a type 1000 row has a non-blank _data or _file_ref2; recomputed on every load.
     */
    private boolean mCustomGreetingPresent;
    private boolean mNameGreetingPresent;
    /**
     * True when any type 1000 row was returned; when false, the normal radio button is hidden.
     */
    private boolean mCustomGreetingSupported;
    /**
     * True when any row other than type 1000 was returned; when false, the name radio button is
     * hidden.
     */
    private boolean mNameGreetingSupported;

    /**
     * 1000, 1001, or -1 for the no-greeting button; set by the radio group listener.
     */
    private int mSelectedGreeting = -1;
    /**
     * Type of the activated row, with 1000 taking precedence when both are activated; -1 when none
     * is.
     */
    private int mActiveGreeting = -1;

    private boolean mNutSetup = false;

    private RadioGroup mRadioGroup;
    private RadioButton mRadioNormal;
    private RadioButton mRadioName;
    private RadioButton mRadioPhoneNo;

    private Button mButtonEdit;
    private Button mButtonDone;
    private View mLoadingView;
    /**
     * Set when both types are activated at once, so choosing no greeting then deactivates both.
     */
    private boolean mAreBothNameAndCustomGreetingsActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First check for mobile data.If no mobile data avoid any action.
        if (!VVMUtils.isMobileDataAvailable(this)) {
            Log.e(TAG, "No mobile data");
            Toast.makeText(this, R.string.no_mobile_data, Toast.LENGTH_SHORT).show();
            finish();
            // Returning before setContentView leaves every view null, which is why onResume checks
            // isFinishing.
            return;
        }
        ActionBar bar = getActionBar();
        bar.setSubtitle(R.string.greetings_title);
        setContentView(R.layout.greeting_selection_layout);
        mLoadingView = findViewById(R.id.loading_layout);
        mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        mRadioNormal = (RadioButton) findViewById(R.id.radio_normal_gr);
        mRadioNormal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Do nothing, continue with default click listener

            }
        });
        mRadioName = (RadioButton) findViewById(R.id.radio_name_gr);
        mRadioName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Do nothing, continue with default click listener

            }
        });
        mRadioPhoneNo = (RadioButton) findViewById(R.id.radio_phone_no);
        mRadioPhoneNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Do nothing, continue with default click listener

            }
        });
        // The loading view starts hidden; updateUiOnSyncStatusChange shows it while a sync is in
        // progress.
        mLoadingView.setVisibility(View.GONE);
        mButtonEdit = (Button) findViewById(R.id.button_edit);
        mButtonDone = (Button) findViewById(R.id.button_done);
        // This runs on user taps and also when onLoadFinished checks a different button, so the
        // selection follows the checked button.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkId) {
                switch (checkId) {
                case R.id.radio_normal_gr:
                    mSelectedGreeting = 1000;
                    break;
                case R.id.radio_name_gr:
                    mSelectedGreeting = 1001;
                    break;
                case R.id.radio_phone_no:
                    mSelectedGreeting = -1;
                    break;
                default:
                    // this should never happen
                    break;
                }
                updateUi();
            }
        });

        mNutSetup = getIntent().getBooleanExtra(
                "nut_setup", false);
        // In nut_setup mode the note is shown and the edit row is swapped for the next button; the
        // up arrow is set only outside this mode.
        if (mNutSetup) {
            TextView nutView = (TextView) findViewById(R.id.greetings_note_view);
            nutView.setVisibility(View.VISIBLE);
            View editButtonLayout = findViewById(R.id.edit_greeting_layout);
            editButtonLayout.setVisibility(View.GONE);
            View nextButtonLayout = findViewById(R.id.next_button_layout);
            nextButtonLayout.setVisibility(View.VISIBLE);
        } else {
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                  | ActionBar.DISPLAY_SHOW_TITLE);
        }

        if (savedInstanceState == null) {
            //No need to resync greetings on screen-rotate
            SyncVvmService.requestGreetingsSynchronization(getApplicationContext());
        }
        // Loader id 1; onLoadFinished rebuilds every greeting flag each time the cursor is
        // delivered.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the work when onCreate has already finished for lack of mobile data, since the
        // views were never set.
        if (!isFinishing()) {
            int syncStatus = SyncVvmService.getGreetingSyncStatus();
            // Status 1 takes the error path: command 9 and the sync error code are recorded, and
            // notifyResponse decides between handleSuccess and an error dialog.
            if (syncStatus == 1) {
                mCommand = 9;
                mErrorCode = SyncVvmService.getGreetingSyncErrorCode();
                notifyResponse();
            } else {
                // Any other status only changes the loading view.
                updateUiOnSyncStatusChange(
                        SyncVvmService.getGreetingSyncStatus(),
                        SyncVvmService.getGreetingSyncErrorCode());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Do based on the selection states of RadioButtons.
     */
    private void updateUi() {
        // Both buttons start disabled. Edit is re-enabled for either greeting type. Done is
        // re-enabled only when the choice differs from the active greeting and the chosen type has
        // a file, or when no greeting is chosen. For example, active 1001 and a selected 1000 with
        // no file gives Edit on and Done off.
        mButtonEdit.setEnabled(false);
        mButtonDone.setEnabled(false);
        if (mSelectedGreeting != -1) {
            mButtonEdit.setEnabled(true);
        }

        if (mSelectedGreeting != mActiveGreeting) {
            if ((mSelectedGreeting == 1000 && mCustomGreetingPresent)
                    || (mSelectedGreeting == 1001 && mNameGreetingPresent)
                    || mSelectedGreeting == -1) {
                mButtonDone.setEnabled(true);
            }
        }
    }

    public void handleButtonClick(View view) {
        switch (view.getId()) {
        case R.id.button_done:
            // Done is enabled for -1 only when a greeting is active, so mActiveGreeting here is
            // 1000 or 1001.
            if (mSelectedGreeting == -1) {
                //Deactivate the active greeting on server
                if (mAreBothNameAndCustomGreetingsActive) {
                    GreetingStorage.deActivateGreeting(getApplicationContext(),
                            1000);
                    GreetingStorage.deActivateGreeting(getApplicationContext(),
                            1001);
                } else {
                    GreetingStorage.deActivateGreeting(getApplicationContext(), mActiveGreeting);
                }
            } else {
                //update the new selection on server
                MailStorage.activateGreetingAsync(getApplicationContext(), mSelectedGreeting);
            }
            finish();
            break;
        case R.id.button_edit:
            // The quota check applies only when recording a type that has no file yet; recording
            // over an existing one skips it.
            if((mSelectedGreeting == 1000 && !mCustomGreetingPresent)
                    || (mSelectedGreeting == 1001 && !mNameGreetingPresent)) {
                String serverQuota = VvmSettings.getServerQuota(this);
                if ( serverQuota != null && serverQuota.trim().length() > 0) {
                    // The quota setting must split on whitespace into exactly 9 tokens, with token
                    // 7 taken as occupied and token 8 as total. Tokens ending in 3 3 show the
                    // toast and block recording; any other token count skips the check.
                    String[] quota = serverQuota.split("\\s+");
                    if (quota.length == 9) {
                        int totalQuota = Integer.parseInt(quota[8]);
                        int occupiedQuota = Integer.parseInt(quota[7]);
                        if (occupiedQuota >= totalQuota) {
                            Toast.makeText(getApplicationContext(), R.string.max_num_reeting_reached,
                                    Toast.LENGTH_LONG).show();
                            // This break leaves the switch, so the recorder is not started.
                            break;
                        }
                    }
                }
            }

            Intent intent = new Intent(this, GreetingRecorderActivity.class);
            intent.putExtra(GreetingRecorderActivity.EXTRA_GREETING_TYPE, mSelectedGreeting);
            startActivityForResult(intent, REQ_EDIT_GREETING);
            break;
            /* If Nut Setup show next button and go to Greeting Screen */
        case R.id.button_next:
            // Choosing no greeting in nut_setup mode returns result code 11 without recording.
            if ((mSelectedGreeting == -1)) {
               setResult(11);
               finish();
               break;
           }
           // Same quota check as the Edit button.
           if ((mSelectedGreeting == 1000 && !mCustomGreetingPresent)
                   || (mSelectedGreeting == 1001 && !mNameGreetingPresent)) {
                String serverQuota = VvmSettings.getServerQuota(this);
                if (serverQuota != null && serverQuota.trim().length() > 0) {
                    String[] quota = serverQuota.split("\\s+");
                    if (quota.length == 9) {
                        int totalQuota = Integer.parseInt(quota[8]);
                        int occupiedQuota = Integer.parseInt(quota[7]);
                        if (occupiedQuota >= totalQuota) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.max_num_reeting_reached,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
            }
            Intent nutIntent = new Intent(this, GreetingRecorderActivity.class);
            nutIntent.putExtra(GreetingRecorderActivity.EXTRA_GREETING_TYPE, mSelectedGreeting);
            // Passing nut_setup makes the recorder skip activation and label its button next.
            nutIntent.putExtra("nut_setup", true);
            startActivityForResult(nutIntent, REQ_EDIT_GREETING);
            break;
        default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful recording closes this screen; RESULT_OK is passed on only in nut_setup
        // mode, otherwise no result is set.
        if (requestCode == REQ_EDIT_GREETING && resultCode == Activity.RESULT_OK) {
            // Shift to next screen here after Edit is done and OK is clicked
            if (mNutSetup) {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both greeting types are selected through bound arguments; with no sort order, rows come
        // in provider order.
        String selection = "_type" + "=? OR " + "_type" + "=?";
        String[] selectArgs = {
                String.valueOf(1000),
                String.valueOf(1001),
        };
        return new CursorLoader(this, VvmProvider.Greetings.CONTENT_URI, PROJECTION, selection, selectArgs,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every flag is reset, so each delivered cursor fully replaces the earlier state.
        mActiveGreeting = -1;
        mAreBothNameAndCustomGreetingsActive = false;
        mCustomGreetingPresent = false;
        mNameGreetingPresent = false;
        mCustomGreetingSupported = false;
        mNameGreetingSupported = false;
        if (data != null && data.moveToFirst()) {
            //Iterate over all greetings retrieved
            do {
                String fileRef;
                String fileRef2;
                boolean customCDG = false;
                int greetingType = data.getInt(data.getColumnIndex("_type"));
                boolean isActivated = data
                        .getInt(data.getColumnIndex("_activated")) == 1 ? true : false;
                fileRef = data.getString(data.getColumnIndex("_data"));
                fileRef2 = data.getString(data.getColumnIndex("_file_ref2"));

                // Type 1000 wins: once mActiveGreeting is 1000 it is never overwritten. For
                // example, with rows 1001 then 1000 both activated, the first sets 1001; the
                // second sees a different type, sets the both flag and switches to 1000.
                if (isActivated) {
                    if (mActiveGreeting != -1 && mActiveGreeting != greetingType) {
                        mAreBothNameAndCustomGreetingsActive = true;
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Both name and custom greetings are active in server");
                        }
                    }
                    if ((mActiveGreeting != 1000)) {
                        mActiveGreeting = greetingType;
                    }
                }

                //any type other than personal greeting is treated as name greeting
                if (greetingType == 1000) {
                    mCustomGreetingSupported = true;
                } else {
                    mNameGreetingSupported = true;
                }

                // Either file reference being non-blank counts as a recorded greeting for that
                // type.
                if (((fileRef != null) && fileRef.trim().length() > 0)
                        || ((fileRef2 != null) && fileRef2.trim().length() > 0)) {
                    customCDG = true;
                }
                if (customCDG) {
                    //Greeting file present
                    if (greetingType == 1000) {
                        mCustomGreetingPresent = true;
                    } else {
                        mNameGreetingPresent = true;
                    }
                }
            } while (data.moveToNext());
        }
        /* Remove Custom greeting selection option if the server doesnt support the greeting */
        if (!mCustomGreetingSupported) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Custom Greeting Not supported");
            }
            mRadioNormal.setVisibility(View.GONE);
        } else {
            mRadioNormal.setVisibility(View.VISIBLE);
        }
        /* Remove Name greeting selection option if the server doesnt support the greeting */
        if (!mNameGreetingSupported) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Name Greeting not supported");
            }
            mRadioName.setVisibility(View.GONE);
        } else {
            mRadioName.setVisibility(View.VISIBLE);
        }

        if (mActiveGreeting == 1000) {
            mRadioGroup.check(R.id.radio_normal_gr);
        } else if (mActiveGreeting == 1001) {
            mRadioGroup.check(R.id.radio_name_gr);
        } else {
            //No active greeting, the UI falls back to NO GREETING
            mRadioGroup.check(R.id.radio_phone_no);
        }
        // check() fires the radio listener only when the checked button changes, so this call also
        // covers an unchanged selection.
        updateUi();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onBackPressed() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "Back is disabled");
        }
        // In nut_setup mode back is ignored; otherwise it only finishes, without setting a result.
        if (!mNutSetup) {
            finish();
        }
        return;
    }

    public void updateUiOnSyncStatusChange(int sync_state, int errorCode) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "sync_state = " + sync_state);
        }
        // 0 hides the loading view, 1 leaves it as it is, and any other value shows it.
        if (sync_state == 0) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "received: VVM_SYNC_DONE");
            }
            mLoadingView.setVisibility(View.GONE);
        } else if (sync_state == 1) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "received: VVM_SYNC_FAILED");
            }
        } else {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "received: VVM_SYNC_PROGRESS");
            }
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void handleSuccess(int command) {
        // Only command 9 is handled; it refreshes the loading view from the current sync status.
        if (command == 9) {
            updateUiOnSyncStatusChange(
                    SyncVvmService.getGreetingSyncStatus(), 0);
        }
    }

    @Override
    protected void notifyResponse() {
        // An error code of 1 counts as success here; any other code passes the title and message
        // from getErrorTitleAndMessage to showNeutralDialogAndFinish.
        if (mErrorCode == 1) {
            handleSuccess(mCommand);
        } else {
            String[] errorTitleAndMsg = getErrorTitleAndMessage();
            showNeutralDialogAndFinish(errorTitleAndMsg[0], errorTitleAndMsg[1]);
        }
    }
}
