/*
 * Builds a dialog that shows the bundled notice.html asset in a WebView under the
 * open_source_notice title.
 */
package com.motorola.visualvoicemail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.motorola.visualvoicemail.R;

public class OpenSourceLicenceDialogFragment extends DialogFragment {
    private static final String FILE_PATH = "file:///android_asset/notice.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static OpenSourceLicenceDialogFragment newInstance() {
        OpenSourceLicenceDialogFragment frag = new OpenSourceLicenceDialogFragment();
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        View layout = getActivity().getLayoutInflater().inflate(
                R.layout.opensourcelicense_layout, null, false);
        // The layout is inflated without a parent because the AlertDialog builder attaches it
        // through setView. The WebView loads the file URL directly, so the text comes from the
        // bundled HTML asset.
        WebView wv = (WebView) layout.findViewById(R.id.license_view);
        wv.loadUrl(FILE_PATH);
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.open_source_notice)
                .setView(layout).create();
    }
}
