/*
 * Opens a chooser either to reply to a voicemail sender or to forward a saved voicemail and/or
 * fax. Callers set the fields through the setters first and then call sendMessage. A non-null
 * reply number selects a plain text reply. Otherwise the queued paths go to a ForwardHandler, and
 * only the first path is passed to VvmSettings.handleForward. The handler gets FILE_SAVE_SUCCESS
 * or FILE_SAVE_ERROR messages and asks for each next file until all are saved. It then dismisses
 * the shared progress dialog and sends one or several attachments, with a body built from the
 * sender tag line and the transcript file.
 */
package com.motorola.visualvoicemail.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ReplyForwardUtil {

    private Context mContext;
    private ForwardHandler mVmForwardHandler;
    /**
     * When non-null, sendMessage takes the reply branch and ignores the forward paths and the
     * transcript.
     */
    private String mReplyNumber = null;
    private String mForwardedVMPath = null;
    /**
     * When non-null, the lines of this file are joined into the forwarded message body.
     */
    private String mVm2tPath;
    private String mFaxPath;
    /**
     * The tag line is added only when this is non-empty and not "UNKNOWN", compared
     * case-insensitively.
     */
    private String mVmSender = null;
    private String[] mEmailId;
    /**
     * Shared with ForwardHandler, which dismisses it and clears it when the save chain ends or
     * fails.
     */
    private ProgressDialog mProgressDialog;
    private static final String TAG = "ReplyForwardUtil";

    public ReplyForwardUtil(Context context) {
        this.mContext = context;
    }

    public void setEmailId(String[] email) {
        this.mEmailId = email;
    }

    public void setVmSender(String sender) {
        this.mVmSender = sender;
    }

    public void setReplyNumber(String number) {
        mReplyNumber = number;
    }

    public void setForwardedVMPath(String forwardedVMPath) {
        this.mForwardedVMPath = forwardedVMPath;
    }

    public void setFaxPath(String faxPath) {
        mFaxPath = faxPath;
    }

    public void setVm2tPath(String vm2tPath) {
        this.mVm2tPath = vm2tPath;
    }

    /**
     * Exposes the file through the FileProvider content URI instead of a raw path. Both body
     * extras are set only inside the sender branch.
     */
    private void sendSingleAttachment(String file, String mimeType) {
        File path = new File(file);
        Intent res = new Intent(Intent.ACTION_SEND);
        String forwardSMSBody = null;
        if (mVm2tPath != null) {
            StringBuilder forwardSMSBodyBuilder = new StringBuilder();
            BufferedReader br = null;
            try {
                String eachLine;
                // readLine strips line terminators, so the lines "Hi" and "there" become
                // "Hithere". A missing or unreadable file leaves only the text read so far.
                br = new BufferedReader(new FileReader(new File(mVm2tPath)));
                while ((eachLine = br.readLine()) != null) {
                    forwardSMSBodyBuilder.append(eachLine);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(br);
            }
            // After a read failure this is "" rather than null, so the sender branch below still
            // prepends the tag line to an empty transcript.
            forwardSMSBody = forwardSMSBodyBuilder.toString();
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Single Attachment Tag" + forwardSMSBody);
            }
        }
        if (!TextUtils.isEmpty(mVmSender) &&
                !mVmSender.equalsIgnoreCase("UNKNOWN")) {
            if (forwardSMSBody != null) {
                // The tag line goes before the transcript text.
                forwardSMSBody = mContext.getString(R.string.forward_tag_line,mVmSender) + forwardSMSBody;
            } else {
                forwardSMSBody = mContext.getString(R.string.forward_tag_line,mVmSender);

            }
            // Set Message Body Tag
            res.putExtra(Intent.EXTRA_TEXT, forwardSMSBody);
            // The same text is stored under both EXTRA_TEXT and the "sms_body" key.
            res.putExtra("sms_body", forwardSMSBody);
        }
        res.setType(mimeType);
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        Uri uri=FileProvider.getUriForFile(mContext, "com.motorola.visualvoicemail.fileprovider", path);
        res.putExtra(Intent.EXTRA_STREAM, uri);
        VVMUtils.startActivity(mContext, Intent.createChooser(
                res, mContext.getString(R.string.forward_via)),
                "Forward", true);
    }

    /**
     * Receives the content URIs that ForwardHandler already built. The type stays "audio/amr" even
     * when a PDF is in the list.
     */
    private void sendMultipleAttachment(ArrayList<Uri> uriList) {
        Intent res = new Intent(Intent.ACTION_SEND_MULTIPLE);
        res.setType("audio/amr");
        String forwardSMSBody = null;
        if (mVm2tPath != null) {
            StringBuilder forwardSMSBodyBuilder = new StringBuilder();
            BufferedReader br = null;
            try {
                String eachLine = "";
                br = new BufferedReader(new FileReader(new File(mVm2tPath)));
                while ((eachLine = br.readLine()) != null) {
                    forwardSMSBodyBuilder.append(eachLine);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(br);
            }
            forwardSMSBody = forwardSMSBodyBuilder.toString();
            Log.d(TAG, "mutiple tag" +forwardSMSBody);
        }
        if (!TextUtils.isEmpty(mVmSender) &&
                !mVmSender.equalsIgnoreCase("UNKNOWN")) {
            if (forwardSMSBody != null) {
                forwardSMSBody = mContext.getString(R.string.forward_tag_line,mVmSender) + forwardSMSBody;
            } else {
                forwardSMSBody = mContext.getString(R.string.forward_tag_line,mVmSender);
            }
            // Set Message Body Tag
            res.putExtra(Intent.EXTRA_TEXT, forwardSMSBody);
            res.putExtra("sms_body", forwardSMSBody);
        }
        res.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        VVMUtils.startActivity(mContext, Intent.createChooser(
                res, mContext.getString(R.string.forward_via)),
                "Forward", true);
    }

    /**
     * Dismisses any earlier dialog first, so only one is shown. The dialog is indeterminate and
     * not cancelable, so only the handler paths close it.
     */
    public void showProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = ProgressDialog.show(mContext, mContext
                .getString(R.string.please_wait), mContext
                .getString(R.string.processing), true, false);
    }

    public void sendMessage() {

        if (mReplyNumber != null) {
            if (VvmSettings.DEBUG) Log.d(TAG, "reply without attachment");
            Intent res = new Intent(Intent.ACTION_SEND);
            // The number travels under the "address" key. EXTRA_EMAIL holds null if setEmailId was
            // never called.
            res.putExtra("address", mReplyNumber);
            res.putExtra(Intent.EXTRA_EMAIL, mEmailId);
            res.setType("text/plain");
            VVMUtils.startActivity(mContext, Intent.createChooser(
                    res, mContext.getString(R.string.reply_via)),
                    "Reply", true);
        } else {
            if (VvmSettings.DEBUG) Log.d(TAG, "Forward with single attachment");
            String mimeType = "audio/amr";
            // The voicemail is added before the fax, and ForwardHandler saves the files in this
            // list order.
            ArrayList<String> filePath = new ArrayList<String>();
            if (mForwardedVMPath != null) {
                filePath.add(mForwardedVMPath);
                mimeType = "audio/amr";
            }
            // The last path added decides the type, so a fax present gives "application/pdf" even
            // when a voicemail is also queued.
            if (mFaxPath != null) {
                filePath.add(mFaxPath);
                mimeType = "application/pdf";
            }
            // If neither path is set, no dialog appears and nothing is started.
            if (filePath.size() > 0) {
                // The handler is stored before the first save starts, so ForwardHandler can pass
                // mVmForwardHandler on to each later save.
                mVmForwardHandler = new ForwardHandler(filePath, mimeType);
                if (VvmSettings.DEBUG) Log.d(TAG, "Start forwarding " + filePath.size() + " files");
                showProgressDialog();
                // Only index 0 is requested here. ForwardHandler requests the rest one at a time.
                VvmSettings.handleForward(mContext, filePath.get(0), mVmForwardHandler);
            }
        }
    }

    /**
     * Runs the forward save chain one file at a time and collects a content URI for each saved
     * file.
     */
    public class ForwardHandler extends Handler {

        public static final int FILE_SAVE_SUCCESS = 1;
        public static final int FILE_SAVE_ERROR = 0;
        private ArrayList<Uri> mUriList;
        /**
         * Counts successful saves, which is also the index of the next path to request.
         */
        private int mIndex = 0;
        private int mTotalCount;
        private ArrayList<String> mFilesPath;
        private String mMimeType;

        public ForwardHandler(ArrayList<String> filePath, String mimeType) {
            mFilesPath = filePath;
            mTotalCount = mFilesPath.size();
            mUriList = new ArrayList<Uri>();
            mMimeType = mimeType;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int state = msg.what;
            if (VvmSettings.DEBUG) Log.d(TAG, "Message received " + state);
            switch (state) {
                case FILE_SAVE_SUCCESS:
                    // With two paths, the first success makes mIndex 1, which is below 2, so path
                    // 1 is requested. The second success makes it 2, and the attachments are sent.
                    mIndex++;
                    if (VvmSettings.DEBUG) Log.d(TAG, "File saved "+mIndex);
                    // obj carries the absolute path of the saved file, not the path that was
                    // queued.
                    String file = (String) msg.obj;
                    mUriList.add(FileProvider.getUriForFile(mContext,
                            "com.motorola.visualvoicemail.fileprovider", new File(file)));
                    if (mIndex < mTotalCount) {
                        file = mFilesPath.get(mIndex);
                        // Each success requests the next queued path, so saves never overlap.
                        VvmSettings.handleForward(mContext, file , mVmForwardHandler);
                    } else {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        // A single file is sent with the mime type chosen in sendMessage. For
                        // example, a fax alone is sent as "application/pdf".
                        if (mTotalCount == 1) {
                            if (VvmSettings.DEBUG) Log.d(TAG, "only one attachment to forward");
                            sendSingleAttachment(file, mMimeType);
                        } else {
                            if (VvmSettings.DEBUG) Log.d(TAG, "All file saved, initiate forward");
                            sendMultipleAttachment(mUriList);
                        }
                    }
                    break;
                // The chain stops here. No intent is sent, and arg1 is cast back to the byte error
                // code.
                case FILE_SAVE_ERROR:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    ErrorDialogs.showSdCardError(mContext, (byte) msg.arg1, null, null);
                    break;
                // Any other message code only closes the dialog.
                default:
                    if (VvmSettings.DEBUG) Log.v(TAG, "Default");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    break;
            }
        }
    }
}
