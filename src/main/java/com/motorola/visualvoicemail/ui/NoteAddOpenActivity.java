/*
 * Shows, adds, edits and clears a text note stored in the "_note" column of the voicemail row
 * whose id comes in the "mid" extra. A non-empty "noteText" extra opens the note read-only with
 * links made clickable and Edit/Delete actions; otherwise the screen opens ready for typing with
 * Save/Cancel. The mShowSaveCancel flag picks which pair onPrepareOptionsMenu builds, and each
 * mode change calls invalidateOptionsMenu so the menu is rebuilt. Save and the delete dialog both
 * write through noteSaveUpdate and then finish with RESULT_OK.
 */
package com.motorola.visualvoicemail.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VvmCheckinSettings;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class NoteAddOpenActivity extends NotificationHandlerActivity {

    private static final String TAG = "VvmNoteAddOpenActivity";
    private EditText mBodyText;
    /**
     * Row _id the note belongs to; stays 0 when the "mid" extra is absent, and the update
     * selection is then "_id = 0".
     */
    private long mVMId = 0;
    /**
     * True while an existing note is being edited; Cancel then returns to display mode instead of
     * finishing, and onKeyDown stops consuming long Menu presses.
     */
    private boolean mIsBackFromEdit = false;
    /**
     * True selects Save/Cancel, false selects Edit/Delete in onPrepareOptionsMenu.
     */
    private boolean mShowSaveCancel = true;
    /**
     * Read by onPrepareOptionsMenu to enable or disable Save; set by the text watcher.
     */
    private boolean mEnableSave = false;
    private static final int MENU_SAVE = 0;
    private static final int MENU_CANCEL = 1;
    private static final int MENU_EDIT = 2;
    private static final int MENU_DELETE = 3;
    private AlertDialog mDeleteDialog = null;
    private InputMethodManager mImm = null;
    /**
     * The note as passed in; edits never change it, so Cancel can restore it and the watcher can
     * tell clearing an existing note from leaving a new one empty.
     */
    private String mNoteText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (VvmSettings.DEBUG)
            Log.d(TAG, "in onCreate()");

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        getActionBar().setSubtitle(R.string.note);

        setContentView(R.layout.add_open_note_activity_layout);

        mImm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mBodyText = (EditText) this.findViewById(R.id.note_edit_body);

        Intent in = getIntent();
        mVMId = in.getLongExtra("mid", 0);
        mNoteText = in.getStringExtra("noteText");
        // Existing note: show it read-only and keep the keyboard hidden, since the field is not
        // focusable in this mode.
        if (!TextUtils.isEmpty(mNoteText)) {
            mShowSaveCancel = false;
            noteDisplay();
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        } else {
            mShowSaveCancel = true;
            // New note: Save starts disabled because mEnableSave is still false.
            invalidateOptionsMenu();
        }

        // Added after noteDisplay, so the initial setText in onCreate does not run the watcher;
        // later setText calls in edit and cancel do.
        mBodyText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            // Example: existing note "abc" erased to empty enables Save, so saving stores null; a
            // new note left empty keeps Save disabled.
            public void afterTextChanged(Editable theWatchedText) {

                // enable SAVE button if string length is non zero,
                // or if an existing note is being cleared.
                if (mBodyText.length() == 0) {
                    if (!TextUtils.isEmpty(mNoteText))
                        mEnableSave = true;
                    else
                        mEnableSave = false;
                } else
                    mEnableSave = true;

                // Rebuilds the menu so Save picks up the new mEnableSave value.
                invalidateOptionsMenu();

            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });

    } // end of onCreate()

    @Override
    protected void onStart() {
        super.onStart();
        if (VvmSettings.DEBUG)
            Log.v(TAG, "in onStart");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Consumes a long press of Menu only while an existing note is shown read-only; every other
     * key event goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (TextUtils.isEmpty(mNoteText) || mIsBackFromEdit
                || keyCode != KeyEvent.KEYCODE_MENU
                || !event.isLongPress()) {
            return super.onKeyDown(keyCode, event);
        }
        return true;

    }

    @Override
    protected void onStop() {
        super.onStop();
        boolean isScreenOn = true;
        PowerManager pm = (PowerManager) this
                .getSystemService(Context.POWER_SERVICE);
        // If the power service is unavailable the screen is assumed on.
        if (pm != null)
            isScreenOn = pm.isInteractive();
        if (VvmSettings.DEBUG)
            Log.d(TAG, "in OnStop: isScreenOn= " + isScreenOn);

        // If screen is ON, Delete dialog must be dismissed
        if (isScreenOn && mDeleteDialog != null) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Cleared and rebuilt each time because the items depend on the current mode flags.
        menu.clear();
        if (!mShowSaveCancel) {
            menu.add(0, MENU_EDIT, 0, R.string.edit).setShowAsActionFlags(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, MENU_DELETE, 0, R.string.delete).setShowAsActionFlags(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        } else {
            menu.add(0, MENU_SAVE, 0, R.string.save_copy)
                    .setShowAsActionFlags(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                    .setEnabled(mEnableSave);
            menu.add(0, MENU_CANCEL, 0, R.string.button_cancel)
                    .setShowAsActionFlags(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM
                                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The write runs on its own thread, so it may complete after finish.
        case MENU_SAVE:
            noteSaveUpdate(false);
            if (mImm != null)
                mImm.hideSoftInputFromWindow(mBodyText.getWindowToken(), 0);
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            return true;
        case MENU_CANCEL:
            if (mImm != null)
                mImm.hideSoftInputFromWindow(mBodyText.getWindowToken(), 0);

            // Cancel during an edit discards the typed text and reshows mNoteText; then break
            // falls through to super.
            if (mIsBackFromEdit) {
                mIsBackFromEdit = false;
                noteDisplay();
                break;
            } else {
                // Cancel on a new note finishes without setting a result.
                finish();
                return true;
            }

        // setText with a plain String and autoLink mask 0 drops the Linkify spans, so taps place
        // the cursor instead of opening links.
        case MENU_EDIT:

            mEnableSave = false;
            mIsBackFromEdit = true;
            String text = mBodyText.getText().toString();
            mBodyText.setLinksClickable(false);
            mBodyText.setAutoLinkMask(0);
            mBodyText.setText(text);
            // noteDisplay made the field non-focusable; this makes it editable again, with the
            // cursor placed at the end.
            mBodyText.setFocusableInTouchMode(true);
            mBodyText.setCursorVisible(true);
             mBodyText.setSelection(mBodyText.getText().length());
            mShowSaveCancel = true;
            invalidateOptionsMenu();
            if (mImm != null)
                mImm.showSoftInput(mBodyText, 0);
            break;
        case MENU_DELETE:
            showDeleteDialog();
            break;
        // Up navigation leaves without saving.
        case android.R.id.home:
            finish();
            return true;
        default:
            break;
        }
        // Edit, Delete and Cancel-during-edit reach here after their own handling.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Saves the edited note, or clears it when deleteNote is true,
     * on a background thread.
     */
    private void noteSaveUpdate(boolean deleteNote) {
        if (VvmSettings.DEBUG)
            Log.v(TAG, "VvmNoteAddOpenActivity:saveNoteAndUpdate");

        // The id is concatenated into the selection, so no selection arguments are passed.
        final String selection = "_id = " + mVMId;

        ContentValues values = new ContentValues();

        if (deleteNote) {
            values.putNull("_note");
        } else {
            String tempText = mBodyText.getText().toString();
            // Trimmed before storing; "  hi " is stored as "hi", and a whitespace-only note is
            // stored as null.
            String noteText = tempText.trim();
            if (TextUtils.isEmpty(noteText)) {
                values.putNull("_note");
            } else {

                values.put("_note", noteText);
            }
            // Logged only on the save path, with the trimmed length, so an emptied note reports
            // size 0.
            VvmCheckinSettings.checkinActivityEventPostMessage(
                    NoteAddOpenActivity.this,
                    "add_notes", String.format("Notes size = %d",
                            noteText.length()));
        }

        // The update result is not checked and the caller does not wait for it.
        new Thread() {
            public void run() {
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                getContentResolver().update(
                        VvmProvider.VoiceMails.CONTENT_URI, values, selection, null);
            }
        }.start();

    }

    /**
     * Display mode always shows mNoteText, not the current field text; null shows as empty.
     */
    private void noteDisplay() {
        mShowSaveCancel = false;
        invalidateOptionsMenu();
        if (mNoteText != null)
            mBodyText.setText(mNoteText);
        else
            mBodyText.setText("");
        mBodyText.setCursorVisible(false);
        mBodyText.setFocusable(false);
        mBodyText.setSelection(0);
        // Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses
        // clickable while the field is read-only.
        Linkify.addLinks(mBodyText, Linkify.ALL);

    }

    private void showDeleteDialog() {
        // Dismisses any earlier dialog so at most one delete dialog exists.
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_delete).setMessage(
                        R.string.confirm_delete_note);

        deleteDialog.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the note and closes the screen with RESULT_OK.
                        noteSaveUpdate(true);
                        dialog.dismiss();
                        mDeleteDialog = null;
                        setResult(Activity.RESULT_OK, new Intent());
                        NoteAddOpenActivity.this.finish();
                    }
                });
        deleteDialog.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mDeleteDialog = null;
                    }
                });
        deleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Search on its first press, or Back, dismisses the dialog and drops the
                // reference; returning false leaves the key to the dialog's default handling.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0)
                        || keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    mDeleteDialog = null;
                }
                return false;
            }
        });
        // Kept so onStop and a repeated call can dismiss it.
        mDeleteDialog = deleteDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }
}
