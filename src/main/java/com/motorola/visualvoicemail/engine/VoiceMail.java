/*
 * Builds one voicemail record in one of two ways: by fetching a message over an IMAP connection,
 * or from values already held in a local database row. The download path runs through the static
 * factory into the private constructor. That constructor reads the headers first and fetches the
 * body and audio file only when the headers mark the message as a voice message. Server and I/O
 * failures become MailServerException with an error code, while full-storage write failures pass
 * through unchanged. Getters supply fallbacks for missing values and return flags as 1 or 0.
 */
package com.motorola.visualvoicemail.engine;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.motorola.visualvoicemail.engine.protocol.imap.ImapConnection;
import com.motorola.visualvoicemail.engine.protocol.imap.MessageBodyParser;
import com.motorola.visualvoicemail.engine.protocol.imap.MimeMessageParser;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.util.Date;

public class VoiceMail {

    private final static String TAG = "VoiceMail";

    /**
     * Set true before a download and cleared when the header or body parser rejects the message;
     * the local-record constructor never sets it, so such objects report false from isValid.
     */
    private boolean mIsValid;
    private ImapConnection mConn;
    private long mUid;
    private String mAudioFilePath;
    private boolean mIsConfidential;
    private boolean mIsUrgent;
    private boolean mIsUnseen;
    private Date mDate;
    private Context mContext;
    private String mPhone;

    /**
     * To create a message by downloading it from server
     * @param uid email uid
     * @param conn active imap connection
     * @param ctx app context
     */
    private VoiceMail(long uid, ImapConnection conn, Context ctx, boolean is_unseen)
    throws MailServerException, MemoryManager.FileSystemWriteException
    {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "VoiceMail::VoiceMail(id=" + uid + ")");
        }

        mConn = conn;
        mUid = uid;
        mContext = ctx;
        mIsUnseen = is_unseen;
        // Starts valid so parseHeader can only clear it; parseBody then replaces it with the body
        // parser's own verdict.
        mIsValid = true;

        parseHeader(); // figure out if this was really a VVM
        if (mIsValid) {
            parseBody(); // If it was really a VVM, download the contents (and audio file)
        }
    }

    /**
     * To create a message without downloading it (from local db record)
     */
    public VoiceMail(long uid, boolean is_urgent, boolean is_confidential,
            String path, boolean seen, Date date, String phone) {

        // No connection or context is stored here, so the object only serves its getters; the seen
        // argument is inverted into mIsUnseen.
        mUid = uid;
        mIsUrgent = is_urgent;
        mIsConfidential = is_confidential;
        mAudioFilePath = path;
        mIsUnseen = !seen;
        mDate = date;
        mPhone = phone;
    }

    /**
     * Each call performs the full network fetch, and a message that is not a voice message still
     * yields an object whose isValid returns false.
     */
    public static VoiceMail downloadVoiceMail(long uid, ImapConnection conn, Context ctx, boolean is_unseen)
    throws MailServerException, MemoryManager.FileSystemWriteException {
        VoiceMail vm = new VoiceMail(uid, conn, ctx, is_unseen);
        return vm;
    }

    public boolean isValid() {
        return mIsValid;
    }

    private void parseBody() throws MailServerException, MemoryManager.FileSystemWriteException {
        // The body parser downloads the message parts and saves the audio file, then reports
        // validity and the saved path, which are read back below.
        MessageBodyParser mbp = new MessageBodyParser(mConn, mUid, mContext, MimeMessageParser.MessageType.VOICEMAIL);

        try {
            mbp.parseAndSave();
        } catch (SocketTimeoutException ex) {
            // SocketTimeoutException is caught before IOException, its superclass, so timeouts get
            // their own error code instead of the connection-issue one.
            throw new MailServerException(
                    ex.getMessage(), VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS);
        } catch (IOException ex) {
            throw new MailServerException(ex.getMessage(), VvmConstants.ERROR_CONNECTION_ISSUE_VMS);
        } catch (ImapConnection.ImapException ex) {
            throw new MailServerException(ex.getMessage(), ex.getError());
        } catch (MemoryManager.FileSystemWriteException ex) {
            // Memory full failures are propagated to the caller.
            throw ex;
        } catch (Exception ex) {
            // Any other failure loses its detail and is reported without an error code.
            throw new MailServerException("exception while fetching headers");
        }
        // Reached only when parseAndSave returns normally; on any exception these fields keep
        // their earlier values.
        mIsValid = mbp.getIsValid();
        mAudioFilePath = mbp.getAudioFilePath();
    }

    private void parseHeader() throws MailServerException, MemoryManager.FileSystemWriteException {
        try {
            // The header parser's constructor or getters can raise the network and I/O exceptions
            // mapped below.
            MimeMessageParser mhp = new MimeMessageParser(mUid, MimeMessageParser.MessageType.VOICEMAIL, mConn);
            mPhone = mhp.getSenderMSISDN();
            mDate = mhp.getDate();
            mIsConfidential = mhp.isConfidential();
            mIsUrgent = mhp.isUrgent();

            // Sender, date and flags are already stored even when the message turns out not to be
            // a voice message.
            if (mhp.isVoiceMessage() == false) {
                mIsValid = false;
            }
        } catch (SocketTimeoutException ex) {
            throw new MailServerException(
                    ex.getMessage(), VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS);
        } catch (IOException ex) {
            throw new MailServerException(ex.getMessage(), VvmConstants.ERROR_CONNECTION_ISSUE_VMS);
        } catch (ImapConnection.ImapException ex) {
            throw new MailServerException(ex.getMessage(), ex.getError());
        } catch (MemoryManager.FileSystemWriteException ex) {
            // Memory full failures are propagated to the caller.
            throw ex;
        } catch (Exception ex) {
            throw new MailServerException("exception while fetching headers");
        }
    }

    private void isDuplicateVvm(Date date, String phone) throws MailServerException {
        final String PROJECTION_EXT[] = new String[] {
                "_phone_number", "_time" };

        StringBuilder sb = new StringBuilder();

        sb.append("_time").append(" = ").append(date.getTime());

        Cursor c = mContext.getContentResolver().query(
                VvmProvider.VoiceMails.CONTENT_URI, PROJECTION_EXT,
                sb.toString(), null, null);

        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (c != null) {
                    String table_phone = c.getString(c.getColumnIndex("_phone_number"));
                    if (phone.equals(table_phone)) {
                        c.close();
                        c = null;
                        throw new MailServerException("Duplicate VVM with id = " + mUid,
                                -5);
                    }
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
    }

    public long getUid() {
        return mUid;
    }

    /**
     * Returns an empty string instead of null when no sender was parsed or given.
     */
    public String getPhone() {
        if (mPhone != null) {
            return mPhone;
        } else {
            return "";
        }
    }

    /**
     * Milliseconds since the epoch, or 0 when no date is known.
     */
    public long getTime() {
        if (mDate != null) {
            return mDate.getTime();
        } else {
            return 0;
        }
    }

    /**
     * Opens the audio file read-only, lets MediaPlayer prepare it and rounds its length up to
     * whole seconds; any failure, including a null path, yields 0 instead of throwing.
     */
    public int getDuration() throws MailServerException {
        MediaPlayer player = null;
        ParcelFileDescriptor pfd = null;

        float duration;
        int dura = 0;

        try {
            File f = new File(getAudioFilePath());
            pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            if (pfd == null) {
                throw new FileNotFoundException("Audio file can not be opened");
            }
            player = new MediaPlayer();
            player.setDataSource(pfd.getFileDescriptor());
            player.prepare();
            // Example: 12345 ms becomes 12.345 and rounds up to 13, while exactly 12000 ms stays
            // 12.
            duration = (float) player.getDuration() / 1000;
            BigDecimal bdwn = new BigDecimal(duration).setScale(0, RoundingMode.UP);
            dura = bdwn.intValue();
        } catch (Exception e) {
            dura = 0;
            Log.e(TAG, "Media plyer error occured while getting duration");
            e.printStackTrace();
        } finally {
            // Both resources are released on every path, and errors while releasing them are
            // ignored.
            try {
                if (player != null)
                    player.release();
                if (pfd != null)
                    pfd.close();
            } catch (Exception ex) {
            }
        }

        return dura;
    }

    private void markForDeletion() {
        try {
            mConn.addFlags(mUid, "\\Deleted");
        } catch (Exception e) {
        }
    }

    /**
     * Inverts the unseen state: 1 means seen, 0 means unseen.
     */
    public int getSeenFlag() {
        return !mIsUnseen ? 1 : 0;
    }

    public int getUrgentFlag() {
        return mIsUrgent ? 1 : 0;
    }

    public int getConfidentialFlag() {
        return mIsConfidential ? 1 : 0;
    }

    public String getAudioFilePath() {
        return mAudioFilePath;
    }
}
