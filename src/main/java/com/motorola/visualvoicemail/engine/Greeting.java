/*
 * Represents one voicemail greeting, either fetched from the mail server over an IMAP connection
 * or rebuilt from values already stored locally. The uid constructor parses the message header for
 * type, date and duration. Only when the type is not -1 does it go on to parse the body, which
 * saves the audio and sets the extension, validity and file path. The GreetingHeader constructor
 * takes type, date, duration and activation from the header object and parses only the body. Both
 * parsing steps turn socket timeouts, other I/O failures and IMAP errors into MailServerException
 * codes, and pass file-write failures through unchanged.
 */
package com.motorola.visualvoicemail.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.motorola.visualvoicemail.engine.protocol.imap.ImapConnection;
import com.motorola.visualvoicemail.engine.protocol.imap.MessageBodyParser;
import com.motorola.visualvoicemail.engine.protocol.imap.MimeMessageParser;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;

public class Greeting {

    /**
     * Stays -1 when the greeting is built from a server uid alone, because no local row id is
     * known.
     */
    private long mId = -1;
    private long mUid;
    private int mGreetingType = 0;
    private boolean mIsActive = false;
    private Date mDate;
    private String mExt;
    private int mDuration;
    private String mGreetingFilePath;
    private ImapConnection mConn;
    private Context mContext;
    /**
     * Ends false when the header type is -1 or the body parser reports the body invalid; greetings
     * built by createLocalGreeting never set it, so it stays false for them.
     */
    private boolean mIsValid;
    private String TAG = "Greeting";

    /**
     * Used only by createLocalGreeting, so the connection, context and duration are unset;
     * getDuration must then read the duration from the audio file.
     */
    private Greeting(long id, long uid, int type,
            boolean isActive, Date date, String ext, String greetingFilePath) {
        mId = id;
        mUid = uid;
        mGreetingType = type;
        mIsActive = isActive;
        mDate = date;
        mExt = ext;
        mGreetingFilePath = greetingFilePath;
    }

    /**
     * Talks to the server during construction, so it blocks and can throw before the object
     * exists.
     */
    public Greeting(long uid, ImapConnection conn, Context context) throws MailServerException,
            MemoryManager.FileSystemWriteException {
        mConn = conn;
        mUid = uid;
        mContext = context;
        mIsValid = true;
        parseHeader();
        // When the header is invalid the body is skipped, leaving the extension and file path
        // null.
        if (mIsValid == false) {
            Log.e(TAG, "Greeting():: not a valid greeting");
        } else {
            parseBody();
        }
    }

    /**
     * Trusts the header's type and date, so it makes no header round trip and parses only the
     * body.
     */
    public Greeting(GreetingHeader header, ImapConnection conn, Context context)
            throws MailServerException, MemoryManager.FileSystemWriteException {
        mContext = context;
        mConn = conn;
        mIsValid = true;
        mId = header.mId;
        mUid = header.mUid;
        mGreetingType = header.mGreetingType;
        mDate = header.mDate;
        mDuration = header.mDuration;
        mIsActive = header.mActivated;
        parseBody();
    }

    public static Greeting createLocalGreeting(long id, long uid, int type, boolean isActive,
            Date date, String ext, String greetingFilePath) {
        return new Greeting(id, uid, type, isActive, date, ext, greetingFilePath);
    }

    /**
     * In this function the body is parsed and the attachments are saved
     */
    private void parseBody() throws MailServerException, MemoryManager.FileSystemWriteException {
        // The parser fetches the body of message mUid and writes its audio attachment to a file.
        MessageBodyParser gmp = new MessageBodyParser(mConn, mUid, mContext,
                MimeMessageParser.MessageType.GREETING);

        // SocketTimeoutException must be caught before IOException because it is a subclass; in
        // the other order it would be unreachable and would not compile.
        try {
            gmp.parseAndSave();
        } catch (SocketTimeoutException ste) {
            throw new MailServerException(ste.getMessage(), VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS);
        } catch (IOException ioe) {
            throw new MailServerException(ioe.getMessage(), VvmConstants.ERROR_CONNECTION_ISSUE_VMS);
        } catch (ImapConnection.ImapException ie) {
            throw new MailServerException(ie.getMessage(), ie.getError());
        } catch (MemoryManager.FileSystemWriteException ie) {
            // Rethrown as is so callers can tell a local storage failure from a server error.
            throw ie;
        } catch (Exception e) {
            // Any other failure becomes a MailServerException that carries only a message.
            throw new MailServerException("exception while fetching headers");
        }
        // Read only after a successful parse; the body parser can still mark a greeting invalid
        // whose header looked valid.
        mExt = gmp.getExt();
        mIsValid = gmp.getIsValid();
        mGreetingFilePath = gmp.getAudioFilePath();
    }

    /**
     * In this function the header is parsed for the greeting type, date and duration
     */
    private void parseHeader() throws MailServerException, MemoryManager.FileSystemWriteException {

        MimeMessageParser messageParser;
        try {
            // The type, date and duration come from the parsed header, and the duration here is
            // only a fallback for getDuration.
            messageParser = new MimeMessageParser(mUid,
                    MimeMessageParser.MessageType.GREETING, mConn);
            mGreetingType = messageParser.getGreetingType();
            mDate = messageParser.getDate();
            mDuration = messageParser.getDuration();
            // A type of -1 from the parser means the message is not a usable greeting.
            if (mGreetingType == -1) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "parseHeader():: mGreetingType = " + mGreetingType);
                }
                mIsValid = false;
            }
        } catch (SocketTimeoutException ste) {
            throw new MailServerException(ste.getMessage(), VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS);
        } catch (IOException ioe) {
            throw new MailServerException(ioe.getMessage(), VvmConstants.ERROR_CONNECTION_ISSUE_VMS);
        } catch (ImapConnection.ImapException ie) {
            throw new MailServerException(ie.getMessage(), ie.getError());
        } catch (MemoryManager.FileSystemWriteException ie) {
            throw ie;
        } catch (Exception e) {
            throw new MailServerException("exception while fetching headers");
        }
    }
    
    /**
     * Returns the duration of the greeting file.
     *
     * @return duration of greeting, or the duration from the header if the file cannot be read.
     */
    public int getDuration() {
        // With no file, for example after an invalid header, the header duration is the only
        // source.
        if (getAudioFilePath() == null) {
            return mDuration;
        }
        final File audioFile = new File(getAudioFilePath());
        ParcelFileDescriptor fd = null;
        MediaPlayer player = null;
        int duration;
        try {
            fd = ParcelFileDescriptor.open(audioFile, ParcelFileDescriptor.MODE_READ_ONLY);
 
            // Turning a null descriptor into an exception sends it down the same fallback path as
            // any other open failure.
            if (fd == null) throw new FileNotFoundException("audio file not found");
            player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor());

            // A synchronous prepare is needed before getDuration, which returns milliseconds or -1
            // if the duration is not known.
            player.prepare();
            duration = player.getDuration();

        } catch (Exception e) {
            // Any open or decode failure returns the header duration instead of failing the
            // caller.
            Log.e(TAG, "Media plyer error occured while getting duration");
            e.printStackTrace();
            return mDuration;
        } finally {
            // Runs on both the success and the failure path, so the player and the descriptor are
            // released even after an early return.
            try {
                if (player != null) {
                    player.release();
                }
                if (fd != null) {
                    fd.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "close failed" + e.getMessage());
            }
        }
        return duration;
    }

    public long getUid() {
        return mUid;
    }

    public long getid() {
        return mId;
    }

    public boolean IsValid() {
        return mIsValid;
    }

    public int getGreetingType() {
        return mGreetingType;
    }

    public long getTime() {
        // A missing date is stored as 0 rather than causing a null dereference.
        return (mDate != null) ? mDate.getTime() : 0;
    }

    public String getExt() {
        return mExt;
    }

    public int IsActive() {
        // Returned as 1 or 0 so it can be put straight into the integer _activated column.
        return mIsActive ? 1 : 0;
    }

    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
    }

    public String getAudioFilePath() {
        return mGreetingFilePath;
    }
}
