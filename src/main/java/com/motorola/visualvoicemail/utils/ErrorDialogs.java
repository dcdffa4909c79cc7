package com.motorola.visualvoicemail.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.motorola.visualvoicemail.R;

/**
 * Error messages shown to the user
 */
public class ErrorDialogs {

    /**
     * Disabled constructor
     */
    private ErrorDialogs() {
    }

    /**
     * Explains a failed SdCardWriter save. Shows a dialog when the context is an Activity that is
     * still running, and a Toast otherwise. A null title gives the generic error title, and a null
     * listener just closes the dialog on OK. Must be called on the UI thread.
     */
    public static void showSdCardError(Context context, byte status, CharSequence title,
            DialogInterface.OnClickListener okListener) {
        int messageId;
        switch (status) {
            case SdCardWriter.ISdCardWriterCallback.STATUS_NO_SD:
                messageId = R.string.sd_card_missing;
                break;
            case SdCardWriter.ISdCardWriterCallback.STATUS_UNAVAILABLE:
                messageId = R.string.sd_card_unavailable;
                break;
            case SdCardWriter.ISdCardWriterCallback.STATUS_FILE_EXISTS:
                messageId = R.string.sd_card_file_exists;
                break;
            default:
                // STATUS_ERROR, STATUS_IOERROR and STATUS_FILE_NAME_ERROR
                messageId = R.string.sd_card_save_error;
                break;
        }

        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(title != null ? title
                            : context.getString(R.string.error_dialog_title_wrong))
                    .setMessage(messageId)
                    .setPositiveButton(R.string.button_ok, okListener)
                    .show();
        } else {
            Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
        }
    }
}
