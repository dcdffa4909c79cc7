/*
 * Wraps an IMAP connection to the voicemail server, logging in as soon as it is built with host,
 * port and credentials read from VvmSettings. It exposes mailbox selection, message listing and
 * flagging, greeting download and upload, quota checks and mailing-list calls. Most methods
 * forward to mConn and pass any failure to classifyExceptions, which rethrows it as a
 * MailServerException with an error code. The mark, expunge and logout helpers only log failures
 * and carry on. A greeting upload is a two-step exchange: sendGreeting stores the bytes and calls
 * append with this object as the callback, and the connection then pulls the bytes back through
 * onFeedData.
 */
package com.motorola.visualvoicemail.engine;

import android.content.Context;
import android.util.Log;

import com.motorola.visualvoicemail.engine.protocol.imap.ImapConnection;
import com.motorola.visualvoicemail.engine.protocol.imap.MimeMessage;
import com.motorola.visualvoicemail.engine.protocol.imap.MimeMessageParser;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MailServerConnection implements ImapConnection.IAppendCallback {
    private final String TAG = "MailServerConnection";

    private String mHost;
    private int mPort;
    private String mLogin;
    private String mPassword;

    /**
     * Greeting bytes and the read cursor into them, shared by sendGreeting and onFeedData; they
     * only hold meaningful data during one append.
     */
    private byte[] mFeedData;
    private int mFeedPos;

    /**
     * Created only by login, which runs from the constructor, and set to null after a successful
     * logout; every forwarding method dereferences it.
     */
    private ImapConnection mConn;
    /**
     * Stays 0 until a mailbox call succeeds; a select or examine that throws leaves the previous
     * value in place.
     */
    private int mServerState = 0;

    public static final int INBOX_SELECTED = 1;
    public static final int GREETINGS_SELECTED = 2;
    private Context mContext;

    /**
     * Login happens inside the constructor, so a failed login throws and the caller never receives
     * an unconnected instance.
     */
    public MailServerConnection(Context context) throws MailServerException {
        mContext = context;
        mHost = VvmSettings.getHost(context);
        mPort = VvmSettings.getPort(context);
        mLogin = VvmSettings.getLogin(context);
        mPassword = VvmSettings.getPassword(context);
        login();
    }

    /**
     * get the current server state
     * @return the current server state
     */
    public int getServerState() {
    	return mServerState;
    }

    public void fetchAllMessages(Context context, ImapConnection.OnMessageFetchedCallback cb)
    throws MailServerException {
        try {
            mConn.fetchAllMessages(context, cb);
        } catch (Exception e) {
            classifyExceptions(e, "Error fetching all msgs: " + e.getMessage());
        }
    }

    /**
     * classifyExceptions always throws, so on failure this method never reaches the return; msg is
     * whatever the connection produced.
     */
    public MimeMessage fetchMessage(Context context, long uid) throws MailServerException {
            MimeMessage msg = null;
            try {
            	msg = mConn.fetchMessage(context, uid);
            } catch (Exception e) {
            	classifyExceptions(e, "Error fetching message: " + e.getMessage());
            }
            return msg;
    }

    /**
     * Every branch throws, so callers never continue after this call. SocketTimeoutException is a
     * subclass of IOException, so it must be tested first; otherwise a timeout would be reported
     * as a connection issue. ImapException keeps the server error code it carries, and anything
     * else gets a MailServerException with no explicit code.
     */
    static void classifyExceptions(Exception e, String detailMsg) throws MailServerException {
        if (e instanceof SocketTimeoutException) {
            throw new MailServerException(detailMsg, VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS);
        } else if ((e instanceof IOException) || (e instanceof SocketException)) {
            throw new MailServerException(detailMsg, VvmConstants.ERROR_CONNECTION_ISSUE_VMS);
        } else if (e instanceof ImapConnection.ImapException) {
            throw new MailServerException(detailMsg,
                    ((ImapConnection.ImapException)e).getError());
        } else {
            throw new MailServerException(detailMsg);
        }
    }

    /**
     * Add some flags to a specific email
     * @param id identifier of the email to process
     * @param flags flags to add to this email
     * @throws MailServerException if something goes wrong
     */
    public void addFlags(long id, String flags) throws MailServerException {
        try {
            mConn.addFlags(id, flags);
        } catch (Exception e) {
            Log.e(TAG, "addFlags failed: " + e.getMessage());
            classifyExceptions(e, "addFlags failed: " + e.getMessage());
        }
    }

    /**
     * The empty-array default is replaced on success; on failure the method throws instead of
     * returning it.
     */
    public long[] getListOfMessages() throws MailServerException {
        long result[] = new long[0];
        try {
            result = mConn.getListOfMessages();
        } catch (Exception e) {
            Log.e(TAG, "getListOfMessages failed: " + e.getMessage());
            classifyExceptions(e, "getListOfMessages failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Builds an IMAP SEARCH for messages lacking a keyword; for example, flag "$Heard" sends
     * "UNKEYWORD $Heard".
     */
    public long[] getListOfMessagesWithoutFlag(String flag) throws MailServerException {
        long result[] = new long[0];
        try {
            result = mConn.search("UNKEYWORD " + flag);
        } catch (Exception e) {
            Log.e(TAG, "getListOfMessagesWithoutFlag failed: " + e.getMessage());
            classifyExceptions(e, "getListOfMessagesWithoutFlag failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Any flag other than "Seen" is searched as a keyword, so "$Heard" sends "KEYWORD $Heard".
     */
    public long[] getListOfMessagesWithFlag(String flag) throws MailServerException {
        long result[] = new long[0];
        try {
            // The system flag \Seen is searched as SEEN; KEYWORD only finds keywords.
            result = mConn.search("Seen".equals(flag) ? "SEEN" : "KEYWORD " + flag);
        } catch (Exception e) {
            Log.e(TAG, "getListOfMessagesWithoutFlag failed: " + e.getMessage());
            classifyExceptions(e, "getListOfMessagesWithoutFlag failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Parses the header of message gUid as a greeting and reports true only for greeting type 1000
     * or 1001; any other type, including -1, yields false.
     */
    public boolean checkIfGreetingExists(long gUid) throws MailServerException {
        boolean greetingExists = false;
        try {

			MimeMessageParser greetingMessageParser = new MimeMessageParser(
					gUid, MimeMessageParser.MessageType.GREETING, mConn);
	        int mGreetingType = greetingMessageParser.getGreetingType();
            if (VvmSettings.DEBUG) {
	            Log.d(TAG,"mGreetingType = "+mGreetingType );
            }
            if(
            		mGreetingType==1000 ||
            		mGreetingType==1001	)
            	greetingExists = true;
        } catch (Exception e) {
            Log.e(TAG, "checkIfPersonalGreetingExists failed: " + e.getMessage());
            classifyExceptions(e, "checkIfPersonalGreeting failed"
                    + e.getMessage());
        }
        return greetingExists;
    }

    public VoiceMailHeaders retrieveHeaders() throws MailServerException {
        VoiceMailHeaders vmHeaders = new VoiceMailHeaders();

        long[] messages = null;
        try {
            messages = mConn.getListOfMessages();
        } catch (Exception e) {
            classifyExceptions(e, "Error fetching all mail ids: " + e.getMessage());
        }

        // A second, separate server query; the unseen state below comes from this snapshot of the
        // \Seen flag.
        long[] seenEmailIds = getListOfMessagesWithFlag("Seen");

        // compare
        Arrays.sort(seenEmailIds);

        // A UID missing from the seen list gives a negative binarySearch result and is marked
        // unseen. For example, messages {5, 3, 9} and sorted seen {3, 9} mark only 5 as unseen.
        for (long messageUid : messages) {
            boolean unseen = Arrays.binarySearch(seenEmailIds, messageUid) < 0;
            VoiceMailHeader vmh = new VoiceMailHeader(messageUid, unseen);
            vmHeaders.add(vmh);
        }

        return vmHeaders;
    }

    /**
     * Selects INBOX read-write and records INBOX_SELECTED only after the select returns.
     */
    public void openInbox() throws MailServerException {
        try {
            mConn.selectMailbox("INBOX");
            mServerState = INBOX_SELECTED;
        } catch (Exception e) {
            classifyExceptions(e, "Can't select INBOX");
        }
    }

    /**
     * Opens INBOX through examine and resets the state to 0, so callers checking for
     * INBOX_SELECTED do not treat this as a selected inbox.
     */
    public void examineInbox() throws MailServerException {
        try {
            mConn.examineMailbox("INBOX");
            mServerState = 0;
        } catch (Exception e) {
            classifyExceptions(e, "Con't examine INBOX");
        }
    }

    /**
     * Greeting operations in the rest of this class address messages in GREETINGS, so this is
     * expected to run before them.
     */
    public void openGreetingsBox() throws MailServerException {
        try {
            mConn.selectMailbox("GREETINGS");
            mServerState = GREETINGS_SELECTED;
        } catch (Exception e) {
            classifyExceptions(e, "Can't select GREETINGS: " + e.getMessage());
        }
    }

    /**
     * Fetches the server flags for one message and returns true if any flag equals
     * "$CNS-Greeting-On" in any letter case. A null flag array gives false, and null entries are
     * skipped.
     */
    public boolean isGreetingActive(long serverUid) throws MailServerException {
        boolean activated = false;
        try {
            String[] flags = mConn.getMessageFlags(serverUid);
            if (flags == null)
                return activated;
            for (String flag : flags) {
                if (flag == null)
                    continue;
                if (flag.equalsIgnoreCase("$CNS-Greeting-On")) {
                    activated = true;
                    break;
                }
            }
        } catch (Exception e) {
            classifyExceptions(e, "Can't fetch the flags");
        }
        return activated;
    }

    /**
     * Builds a fresh ImapConnection and uses plain login when the server is emulated, otherwise
     * authenticate. Each failure becomes a MailServerException whose code the caller can act on.
     */
    private void login() throws MailServerException {
        mConn = new ImapConnection(mHost, mPort, mContext);

        try {
            if (VvmSettings.isServerEmulated(mContext))
                mConn.login(mLogin, mPassword);
            else
                mConn.authenticate(mLogin, mPassword);
        } catch (ImapConnection.ImapException e) {
            Log.e(TAG, "Error logging in: " + e.getMessage());
            // This ImapException error code is remapped to a fixed code before any message text is
            // examined.
            if (e.getError() == -7)
                throw new MailServerException("Error logging in: " + e.getMessage(), -4);
            else if (e.getMessage().trim().equalsIgnoreCase("NO Invalid password")) {
                throw new MailServerException("Error logging in: " + e.getMessage(), VvmConstants.VMS_INVALID_PASSWORD);
            } else if (e.getMessage().trim().equalsIgnoreCase("NO service is not activated")) {
                throw new MailServerException("Error logging in: " + e.getMessage(), VvmConstants.VMS_SERVICE_NOT_ACTIVATED);
            } else if (e.getMessage().trim().equalsIgnoreCase("NO unknown user")) {
                throw new MailServerException("Error logging in: " + e.getMessage(), VvmConstants.VMS_UNKNOWN_USER);
            } else if (e.getMessage().trim().equalsIgnoreCase("NO unknown device") ||
                e.getMessage().trim().equalsIgnoreCase("NO unknown client")) {
                throw new MailServerException("Error logging in: " + e.getMessage(), VvmConstants.VMS_UNKNOWN_DEVICE);
            } else if (e.getMessage().trim().equalsIgnoreCase("NO service is not provisioned")) {
                throw new MailServerException("Error logging in: " + e.getMessage(), VvmConstants.VMS_SERVICE_NOT_PROVISIONED);
            } else if (e.getMessage().trim().equalsIgnoreCase("NO user is blocked")) {
                throw new MailServerException("Error logging in: " + e.getMessage(), VvmConstants.VMS_USER_BLOCKED);
            } else if (e.getMessage().trim().equalsIgnoreCase("NO mailbox not initialized")) {
                throw new MailServerException("Error logging in: " + e.getMessage(), VvmConstants.VMS_MAILBOX_NOT_INITIALIZED);
            } else if (e.getMessage().trim().equalsIgnoreCase("NO application error")) {
                throw new MailServerException("Error logging in: " + e.getMessage(), VvmConstants.VMS_APP_SYSTEM_ERROR);
            } else
                throw new MailServerException("Error logging in: " + e.getMessage(), -3);

        } catch (UnknownHostException e) {
            // UnknownHostException and SocketTimeoutException are both IOExceptions, so they are
            // caught before the IOException handler to keep their specific codes.
            throw new MailServerException("Unknwn Host Exception while connecting to VMS", VvmConstants.ERROR_DNS_LOOKUP_VMS);
        } catch (SocketTimeoutException e) {
            throw new MailServerException("Time out while connecting to VMS", VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS);
        } catch (IOException e) {
            Log.e(TAG, "Error logging in, IOException: " + e.getMessage());
            throw new MailServerException("Error logging in: " + e.getMessage(), VvmConstants.ERROR_CONNECTION_ISSUE_VMS);
        }
    }

    /**
     * mConn is cleared only when logout returns normally; if it throws, the old connection
     * reference stays set.
     */
    public void logout() {
        try {
            mConn.logout();
            mConn = null;
        } catch (Exception e) {
            // we don't really care at this point
        }
    }

    /**
     * Exceptions from the download propagate unchanged rather than through classifyExceptions, and
     * a download that is not valid yields null.
     */
    public VoiceMail fetchMail(VoiceMailHeader header, Context context)
            throws MailServerException, MemoryManager.FileSystemWriteException {
        VoiceMail vm = VoiceMail.downloadVoiceMail(header.getUid(), mConn, context, header
                .isUnseen());
        return vm.isValid() ? vm : null;
    }

    /**
     * The greeting's active state comes from the caller rather than from the server flags.
     */
    public Greeting fetchGreeting(long serverUid, Context context, boolean isActivated)
            throws MailServerException, MemoryManager.FileSystemWriteException {
        Greeting greeting = new Greeting(serverUid, mConn, context);
        greeting.setIsActive(isActivated);
        return greeting;
    }

    public Greeting fetchGreeting(GreetingHeader header, Context context)
            throws MailServerException, MemoryManager.FileSystemWriteException {
        Greeting greeting = new Greeting(header, mConn, context);
        return greeting;
    }

    /**
     * -1 is only the initial value; a failure throws, so the result is the type reported by the
     * parser.
     */
    public int getGreetingTypeforUID(long GreetingUid) throws MailServerException{
    	int resultGreetingType=-1;
    	try {
			MimeMessageParser greetingMessageParser = new MimeMessageParser(
					GreetingUid, MimeMessageParser.MessageType.GREETING, mConn);
	        int mGreetingType = greetingMessageParser.getGreetingType();
            if (VvmSettings.DEBUG) {
	            Log.d(TAG,"mGreetingType = "+mGreetingType );
            }
            resultGreetingType=mGreetingType;
        } catch (Exception e) {
            Log.e(TAG, "checkIfPersonalGreetingExists failed: " + e.getMessage());
            classifyExceptions(e, "checkIfPersonalGreeting failed"
                    + e.getMessage());
        }
        return resultGreetingType;
    }

    /**
     * Best effort: messages flagged \Deleted are purged here, and a failure is only logged.
     */
    public void expunge() {
        try {
            mConn.expunge();
        } catch (Exception e) {
            Log.e(TAG, "expunge() failed: " + e.getMessage());
        }
    }

    /**
     * The exception text itself becomes the detail message.
     */
    public void tryClosingNUT(Context context) throws MailServerException{
        try {
            mConn.closeNUT();
        } catch (Exception e) {
            Log.e(TAG, "tryClosingNUT() failed: " + e.getMessage());
            classifyExceptions(e, e.getMessage());
        }

    }


    public void changeLanguage(Context context, int languageNumber) throws MailServerException {
        try {
            mConn.changeLanguage(languageNumber);
        } catch (Exception e) {
            Log.e(TAG, "changeLanguage() failed: " + e.getMessage());
            classifyExceptions(e, e.getMessage());
        }
    }

    /**
     * Adding \Seen makes the message count as seen in getListOfMessagesWithFlag("Seen") and in
     * retrieveHeaders; errors are logged and swallowed.
     */
    public void markAsRead(long serverUid) {
        try {
            if (VvmSettings.DEBUG) {
            Log.d(TAG, "markAsRead(" + serverUid + ")");
            }
            mConn.addFlags(serverUid, "\\Seen");
        } catch (Exception e) {
            Log.e(TAG, "markAsRead() failed: " + e.getMessage());
        }
    }

    /**
     * Removing \Seen makes retrieveHeaders report the message as unseen again.
     */
    public void markAsUnread(long serverUid) {
        try {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "markAsUnread(" + serverUid + ")");
            }
            mConn.removeFlags(serverUid, "\\Seen");
        } catch (Exception e) {
            Log.e(TAG, "markAsUnread() failed: " + e.getMessage());
        }
    }

    /**
     * Each UID is handled on its own; the single-UID version swallows errors, so one failure does
     * not stop the rest.
     */
    public void markForDeletion(long[] serverUids) {
        for (int i = 0; i < serverUids.length; i++)
            markForDeletion(serverUids[i]);
    }

    /**
     * Only sets \Deleted; the message stays on the server until expunge runs.
     */
    public void markForDeletion(long serverUid) {
        try {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "markForDeletion(" + serverUid + ")");
            }
            mConn.addFlags(serverUid, "\\Deleted");
        } catch (Exception e) {
            Log.e(TAG, "markForDeletion() failed: " + e.getMessage());
        }
    }

    /**
     * Clearing this flag makes isGreetingActive return false for the greeting.
     */
    public void removeActivateGreetingFlag(long serverUid) {
        try {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "removeActivateGreetingFlag(" + serverUid + ")");
            }
            mConn.removeFlags(serverUid, "$CNS-Greeting-On");
        } catch (Exception e) {
            Log.e(TAG, "removeActivateGreetingFlag() failed: " + e.getMessage());
        }
    }

    /**
     * Copies content so that later changes to the caller's array do not affect an upload in
     * progress, and rewinds the cursor before append starts pulling data. The size passed to
     * append is taken from the caller separately from content.length.
     */
    public void sendGreeting(byte[] content, int size) throws MailServerException {
        if (VvmSettings.DEBUG) {
        Log.d(TAG, "sendGreeting() of " + size + " bytes");
        }
        mFeedData = new byte[content.length];
        System.arraycopy(content, 0, mFeedData, 0, content.length);
        mFeedPos = 0;

        try {
            mConn.append("GREETINGS", this, size);
        } catch (Exception e) {
            Log.e(TAG, "sendGreeting() failed: " + e.getMessage());
            classifyExceptions(e, e.getMessage());
        }
    }

    /**
     * Fills the whole buffer from the current cursor and advances it. For example, with 5000
     * stored bytes, a 4096-byte request copies bytes 0 to 4095, and a following 904-byte request
     * copies bytes 4096 to 4999.
     */
    @Override
    public void onFeedData(byte[] buffer) {
        System.arraycopy(mFeedData, mFeedPos, buffer, 0, buffer.length);
        mFeedPos += buffer.length;
    }

    /**
     * Forwards the PIN change; any failure is classified with the exception's own message.
     */
    public void setPin(Context context, String newPin, String oldPin)
            throws MailServerException {
        try{
            mConn.setPin(newPin, oldPin);
        } catch (Exception e) {
            Log.e(TAG, "setPin() failed: " + e.getMessage());
            classifyExceptions(e, e.getMessage());
        }
    }

    /**
     * Reads the INBOX quota from the server and passes it to MemoryManager for evaluation.
     */
    public void checkImapServerMemory() throws MailServerException {
        try {
            // inbox is default right now
            MemoryManager.checkServerMemory(mContext, mConn.checkImapServerMemory("INBOX"));
        } catch (Exception e) {
            Log.e(TAG, "checkImapServerMemory() failed: " + e.getMessage());
            classifyExceptions(e, e.getMessage());
        }
    }

    /**
     * The same check as above, applied to the GREETINGS mailbox; failures are classified without
     * logging.
     */
    public void checkGreetingsQuota()  throws MailServerException{
        try {
            MemoryManager.checkServerMemory(mContext, mConn.checkImapServerMemory("GREETINGS"));
        } catch (Exception e) {
            classifyExceptions(e, e.getMessage());
        }
    }

    /**
     * Exposes the shared connection; mailbox changes made directly through it are not reflected in
     * mServerState.
     */
    public ImapConnection getImapConnection() {
        return mConn;
    }

    /**
     * -1 stays only if the parser returns it; errors throw through classifyExceptions.
     */
    public int fetchGreetingType(long greetingUid) throws MailServerException {
		int res = -1;
		try {
			MimeMessageParser messageHeader = new MimeMessageParser(greetingUid,
					MimeMessageParser.MessageType.GREETING, mConn);
			res = messageHeader.getGreetingType();
		} catch (Exception e) {
			classifyExceptions(e, "Error while fetching the greeting header");
		}

		return res;
	}

    /**
     * 0 is replaced by the server value on success; on failure the method throws.
     */
    public int getCDGMailingListLengthSupported() throws MailServerException {
        int res = 0;
        try {
            res = mConn.getCDGMailingListLenghthSupported();
        } catch (Exception e) {
            classifyExceptions(e, "Error while fetching CDG mailing list length supported");
        }
        return res;
    }

    /**
     * Returns whatever map the connection produces; null is never returned after a failure,
     * because the method throws instead.
     */
    public HashMap<String, String> getAllCDGMailingLists() throws MailServerException {
        HashMap<String, String> res = null;
        try {
            res = mConn.getAllCDGMailingLists();
        } catch (Exception e) {
            classifyExceptions(e, "Error while fetching CDG mailing lists");
        }
        return res;
    }

    /**
     * Returns the set of greeting types the server reports as allowed, or throws on failure.
     */
    public Set<Integer> greetingTypesAllowed() throws MailServerException {
        Set<Integer> res = null;
        try {
            res = mConn.greetingTypesAllowed();
        } catch (Exception e) {
            classifyExceptions(e, "Error while fetching greetingTypesAllowed");
        }
        return res;
    }

    /**
     * Deletion is identified by list number only.
     */
    public void deleteCDGMailingList(int mailingListNumber) throws MailServerException {
        try {
            mConn.deleteCDGMailingList(mailingListNumber);
        } catch (Exception e) {
            classifyExceptions(e, "Error while deleting the CDG mailing list");
        }
    }

    /**
     * mdnList is passed through unchanged to the connection.
     */
    public void modifyCDGMailingList(int mailingListNumber, String mdnList)
            throws MailServerException {
        try {
            mConn.modifyCDGMailingList(mailingListNumber, mdnList);
        } catch (Exception e) {
            classifyExceptions(e, "Error while modifying CDG mailing list");
        }
    }

    /**
     * Builds one header per greeting type from the given UIDs, checking each UID's type and active
     * flag on the server. The first failure on any UID aborts the whole call.
     */
    public HashSet<GreetingHeader> fetchGreetingHeaders(ArrayList<Long> uids)
            throws MailServerException, MemoryManager.FileSystemWriteException {
        HashSet<GreetingHeader> res = new HashSet<GreetingHeader>();

        for (Iterator<Long> iter = uids.iterator(); iter.hasNext();) {
            Long serverUid = iter.next();

            try {
                MimeMessageParser messageHeader = new MimeMessageParser(serverUid,
                    MimeMessageParser.MessageType.GREETING, mConn);

                // Skip messages without a recognized greeting type
                int type = messageHeader.getGreetingType();
                // Removes the UID from the caller's own list, so after the call the list holds
                // only UIDs with a recognized greeting type.
                if (type == -1) {
                    iter.remove();
                    continue;
                }

                boolean active = isGreetingActive(serverUid);
                GreetingHeader newHeader = new GreetingHeader (-1L,
                        serverUid, active, messageHeader.getGreetingType(),
                        messageHeader.getDate(), messageHeader.getDuration());

                // Create or update the greetings header.
                boolean addHeader = true;
                // Merges by greeting type. For example, with UID 10 inactive and UID 11 active of
                // the same type, the entry is rewritten to UID 11 active. A later UID 12 of that
                // type is then ignored, because the entry is now active.
                for (GreetingHeader header : res) {
                    if (header.mGreetingType == newHeader.mGreetingType) {
                        if (!header.mActivated) {
                            // An inactive header of the same type is replaced by this greeting
                            header.mUid = serverUid;
                            header.mActivated = active;
                            header.mDate = newHeader.mDate;
                            header.mDuration = newHeader.mDuration;
                        }

                        // duplicate greeting type, there should be only one greeting of a
                        // particular type
                        addHeader = false;
                        break;
                    }
                }

                // Added only when no entry of the same type existed.
                if (addHeader)
                    res.add(newHeader);

            } catch (SocketTimeoutException e) {
                // Mirrors classifyExceptions: the timeout is caught before the broader
                // IOException.
                throw new MailServerException(e.getMessage(), VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS);
            } catch (IOException e) {
                throw new MailServerException(e.getMessage(), VvmConstants.ERROR_CONNECTION_ISSUE_VMS);
            } catch (ImapConnection.ImapException e) {
                throw new MailServerException(e.getMessage(), e.getError());
            } catch (MailServerException | MemoryManager.FileSystemWriteException e) {
                // Rethrown unchanged, with isGreetingActive's error code; they are caught before
                // the generic Exception handler would wrap them.
                throw e;
            } catch (Exception e) {
                throw new MailServerException(
                        "exception while fetching headers");
            }
        }
        return res;
    }
}
