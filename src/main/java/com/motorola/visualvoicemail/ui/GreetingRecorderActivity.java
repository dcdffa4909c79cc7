/*
 * Records a new greeting of the type given in EXTRA_GREETING_TYPE and saves it. onCreate hosts a
 * RecordingFragment that records into a temporary file in the private greetings directory, with a
 * maximum length chosen from the greeting type. A cursor loader reads that type's greeting row and
 * tells the fragment which existing file to play. The fragment reports state changes through
 * onRecordingStateChanged, which enables or disables the update button. On update, the recording
 * is moved to the row's second file reference, the row is updated, and activation and mailing list
 * calls are made before the activity returns RESULT_OK.
 */
package com.motorola.visualvoicemail.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.GreetingStorage;
import com.motorola.visualvoicemail.engine.MailStorage;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.File;

/**
 * Standalone allows user to record a new greeting.
 *
 */
public class GreetingRecorderActivity extends NotificationHandlerActivity implements
        RecordingFragment.RecordingStateListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Intent extra holding the greeting type as an int; when it is missing it reads as -1 and
     * onCreate closes the activity.
     */
    public static final String EXTRA_GREETING_TYPE = "EXTRA_GREETING_TYPE";
    /**
     * Intent extra with a CDG mailing list string; when it is non-null, handleButtonClick stores
     * the lists and modifies the CDG group for this type.
     */
    public static final String EXTRA_CDG_MAILINGLIST_UPDATE = "EXTRA_CDG_MAILINGLIST_UPDATE";
    /**
     * When true together with a mailing list, the CDG group is deleted before it is modified.
     */
    public static final String EXTRA_CDG_MAILINGLIST_DELETE_NEEDED = "EXTRA_CDG_MAILINGLIST_DELETE_NEEDED";
    /**
     * Tag used to find the fragment again after the activity is recreated, so an existing fragment
     * is reused.
     */
    public static final String RECORDING_FRAGMENT_TAG = "RECORDING_FRAGMENT_TAG";

    public static final int ID_GREETING_LOADER = 1;
    private static final String TAG = "GreetingRecorderActivity";

    private static final String SHOWING_INTERRUPTED_DIALOG = "SHOWING_INTERRUPTED_DIALOG";
    private RecordingFragment mRecFragment;

    private Button mButtonUpdate;

    /**
     * Second file reference from the greeting row; if it is blank at save time, a default path is
     * built from the row id.
     */
    private String mFileRef2;
    private String mFileRef;
    private int mGreetingType;
    /**
     * Id of the first matching greeting row; it stays 0 until the loader delivers a row.
     */
    private int mGreetingRowId;
    /**
     * From the nut_setup extra: when true, the up arrow is not shown, the update button reads
     * next, and the greeting is not activated after saving.
     */
    private boolean mNutSetup;

    /**
     * CDG mailing list to be modified on server.
     */
    private String mMailingList;
    private boolean mDeleteMailingList;

    //Used interrupt dialog on failure...it is dismissed in onDestroy
    private Dialog mRecordingInterruptedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        bar.setSubtitle(R.string.greetings_title);
        setContentView(R.layout.greeting_recorder);

        Intent intent = getIntent();
        mGreetingType = intent.getIntExtra(EXTRA_GREETING_TYPE, -1);

        // Finishing inside onCreate keeps onResume, which reads mRecFragment, from running.
        if (mGreetingType == -1) {
            finish();
        } else {
            mMailingList = intent.getStringExtra(EXTRA_CDG_MAILINGLIST_UPDATE);
            mDeleteMailingList = intent.getBooleanExtra(EXTRA_CDG_MAILINGLIST_DELETE_NEEDED, false);
            mNutSetup = intent.getBooleanExtra("nut_setup",
                    false);
            if (!mNutSetup) {
                bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_TITLE);
            }
            // Loads this type's greeting row; onLoadFinished then gives the fragment a file to
            // play.
            getSupportLoaderManager().initLoader(ID_GREETING_LOADER, null, this);
            //Set max recording time as per greeting type
            int recLength;
            // Type 1000 takes the personal length, 1001 the name length, and any other type the
            // CDG length.
            if (mGreetingType == 1000) {
                recLength = VvmSettings.getPersonalGreetingLength(this);
            } else if (mGreetingType == 1001) {
                recLength = VvmSettings.getNameGreetingLength(this);
            } else {
                recLength = VvmSettings.getCDGGreetingLength(this);
            }
            // After a configuration change the fragment manager already holds the fragment, so it
            // is reused instead of being replaced.
            mRecFragment = (RecordingFragment)
                    getSupportFragmentManager().findFragmentByTag(RECORDING_FRAGMENT_TAG);
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "findFragmentByTAG.." + mRecFragment);
            }
            if (mRecFragment == null) {
                mRecFragment = new RecordingFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                String fpath = getDir("greetings", Context.MODE_PRIVATE).getAbsolutePath()
                        + "/temp.amr";
                args.putString("FILE_PATH", fpath);
                // The configured length is scaled by 1000, so a setting of 30 becomes 30000.
                args.putInt("MAX_AUDIO_DUR", recLength * 1000);
                args.putInt("SPEAKER_BUTTON_ID", R.id.tbutton_speaker);
                mRecFragment.setArguments(args);
                ft.replace(R.id.record_fragment_container, mRecFragment, RECORDING_FRAGMENT_TAG);
                ft.commit();
            }
            // This is set on every onCreate, including when the fragment is reused, so the
            // listener points at the current activity instance.
            mRecFragment.setRecordingStateListener(this);
            mButtonUpdate = (Button) findViewById(R.id.button_update);
            if (mNutSetup) {
                mButtonUpdate.setText(R.string.next);
            }
        }
    }

    @Override
    protected void onResume() {
        //Show dialog if recording was interrupted
        boolean showDialog = mRecFragment.isRecordingInterrupted();
        // The dialog is shown only when the fragment reports an interruption and the dialog is not
        // already up, so one that onRestoreInstanceState has just shown is not shown twice.
        if ((mRecordingInterruptedDialog == null || !mRecordingInterruptedDialog.isShowing())
                && showDialog) {
            if (mRecordingInterruptedDialog == null) {
                mRecordingInterruptedDialog = createMessageDiscardedDialog();
            }
            mRecordingInterruptedDialog.show();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a flag is saved; onRestoreInstanceState rebuilds the dialog from it.
        if (mRecordingInterruptedDialog != null && mRecordingInterruptedDialog.isShowing()) {
            outState.putBoolean(SHOWING_INTERRUPTED_DIALOG, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean showDialog = savedInstanceState.getBoolean(SHOWING_INTERRUPTED_DIALOG);
        if (showDialog) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "onCreate:savedState: showing interrupt dialog");
            }
            if (mRecordingInterruptedDialog == null) {
                mRecordingInterruptedDialog = createMessageDiscardedDialog();
            }
            mRecordingInterruptedDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (mRecordingInterruptedDialog != null) {
            mRecordingInterruptedDialog.dismiss();
        }
    }

    private Dialog createMessageDiscardedDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.vvm)
                .setMessage(R.string.greeting_recording_interruption)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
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

    @Override
    public void onRecordingStateChanged(int state) {
        // Update is enabled only in state 2 or 3, and only once the fragment has recorded audio;
        // every other state disables it.
        if ((state == 3
                || state == 2)
                && mRecFragment.isAudioRecorded()) {
            mButtonUpdate.setEnabled(true);
        } else {
            mButtonUpdate.setEnabled(false);
        }
    }

    public void handleButtonClick(View view) {
        switch (view.getId()) {
        case R.id.button_update:
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "handleButtonClick()...update");
            }
            // Without mobile data the activity closes without saving and without setting
            // RESULT_OK.
            if (!VVMUtils.isMobileDataAvailable(this)) {
                Log.e(TAG, "No mobile data");
                Toast.makeText(this, R.string.no_mobile_data, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            File srcFile = mRecFragment.getRecordedFile();
            // With no recorded file nothing is saved, yet the activity still returns RESULT_OK
            // below.
            if (srcFile != null) {
                // For example, row id 7 with a blank reference gives greetings/greeting7_ref2.amr.
                if (mFileRef2 == null || mFileRef2.trim().length() <= 0) {
                    //generate default file
                    mFileRef2 = getDir("greetings", Context.MODE_PRIVATE).getAbsolutePath()
                            + "/greeting" + mGreetingRowId + "_ref2.amr";
                }
                File destFile = new File(mFileRef2);
                // Any older file at the target is removed first, so the rename can put the new
                // recording in its place.
                destFile.delete();
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "saving to : " + destFile.getAbsolutePath());
                }
                // The row is updated with the destination path whether or not the rename
                // succeeded.
                srcFile.renameTo(destFile);
                //Update the new file ref2 before updating server
                GreetingStorage.updateFileRef2(destFile.getAbsolutePath(),
                        getApplicationContext(), mGreetingRowId);
                //asynchronous task to upload New Greeting
                //No need to upload if called from setup wizard
                if (!mNutSetup) {
                    MailStorage.activateGreetingAsync(getApplicationContext(), mGreetingType);
                }
                // The mailing lists are stored first, then the group is deleted if requested, and
                // it is modified last.
                if (mMailingList != null) {
                    GreetingStorage.updateMailingLists(getApplicationContext(), mGreetingType,
                            mMailingList);
                    if (mDeleteMailingList) {
                        MailServerTransactions.getInstance()
                                .deleteCDGGroup(getApplicationContext(), mGreetingType);
                    }
                    MailServerTransactions.getInstance()
                            .modifyCDGGroup(getApplicationContext(), mGreetingType);
                }
            }
            setResult(Activity.RESULT_OK);
            finish();
            break;
        default:
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "_data",
                "_file_ref2",
        };
        // The type is written straight into the where clause, for example _type=1001, with no
        // selection arguments.
        String whereClause = "_type" + "=" + mGreetingType;
        return new CursorLoader(this, VvmProvider.Greetings.CONTENT_URI, projection, whereClause, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            // Only the first matching row is read; with no row, the fields keep their earlier
            // values.
            if (data.moveToFirst()) {
                mGreetingRowId = data.getInt(0);
                mFileRef = data.getString(1);
                mFileRef2 = data.getString(2);
            }
        }
        // A non-blank second reference wins over _data, so a newly saved recording plays instead
        // of the earlier file; both may be null.
        String fileToPlay = (mFileRef2 != null && mFileRef2.trim().length() > 0) ?
                mFileRef2 : mFileRef;
        RecordingFragment frag = (RecordingFragment)
                getSupportFragmentManager().findFragmentByTag(RECORDING_FRAGMENT_TAG);
        if (frag != null) {
            frag.setFiletoPlay(fileToPlay);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
