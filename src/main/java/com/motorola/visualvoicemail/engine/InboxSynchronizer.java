/*
 * Synchronizes the phone's voicemail database with the IMAP inbox and builds local message objects
 * from fetched MIME messages. sync opens a MailServerConnection when none is given and records the
 * unseen UIDs in the database. When the database holds headers, it reconciles them and downloads
 * only new or transcription-pending messages; when it holds none, it streams every message through
 * a callback. Afterwards it checks server memory and, when enabled, the quota, then compares
 * unseen UIDs again to decide on a notification, and turns download or storage failures into
 * exceptions. createVvmMessage maps MIME parts onto a VvmMessage, and removeOldHeaders filters a
 * header list against stored UIDs.
 */
package com.motorola.visualvoicemail.engine;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.engine.protocol.imap.ImapConnection;
import com.motorola.visualvoicemail.engine.protocol.imap.MimeMessage;
import com.motorola.visualvoicemail.engine.protocol.imap.PartMessage;
import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.ui.VvmMainActivity;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state; every method is static and works only through the given Context, connection,
 * headers and MailStorage.
 */
public class InboxSynchronizer
{
    private static final String TAG = "InboxSynchronizer";

    /**
     * Establishes connection to the mail server, downloads (if not already
     * present) all messages to phone, stores them in database and sends a
     * notification if the set of unseen messages has changed.
     * 
     * @param context
     * @param conn
     *            - opened connection or null
     * @return reference to opened connection
     * @throws MailServerException
     * @throws MemoryManager.FileSystemWriteException
     *             on memory error during download
     */
    public static MailServerConnection sync(Context context, MailServerConnection conn)
            throws MailServerException, MemoryManager.FileSystemWriteException
    {
        if (VvmSettings.DEBUG)
            Log.d(TAG, "InboxSynchronizer.sync(): INVOKED !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        // A connection opened here is not returned when the sync fails, so it is logged out then.
        final boolean connectionOpenedHere = (conn == null);
        if (conn == null)
        {
            try
            {
                conn = new MailServerConnection(context);
            }
            catch (MailServerException e)
            {
                // When handleImapAuthenticationError reports that it handled the error, the code
                // is replaced by ERROR_NO_NOTIFY before rethrowing, so the caller receives that
                // code instead of the original one.
                if (VVMUtils.handleImapAuthenticationError(context, e.getError()))
                {
                    Log.e(TAG, "Log in error");
                    e.setError(VvmConstants.ERROR_NO_NOTIFY);
                }
                throw e;
            }
        }

        try
        {
            // Reached only once a connection exists, so the password-request flag is cleared both
            // after a new connection and with a caller's connection.
            VvmSettings.setPasswordRequestSent(context, false);

            // Fetching messages - loop:
            // for each server VM:
            // if not already downloaded:
            // redownload VM and put into DB
            long msgUid;
            Cursor c;

            // Fetch the unseen messages that are present in Inbox before sync operation
            c = VVMUtils.getAllUnseenMessages();
            // Collects the _uid column in cursor order; a null cursor leaves the list empty, so
            // any unseen message found after the sync counts as a change.
            ArrayList<Long> unseenUidsBeforeSync = new ArrayList<Long>();
            if (c != null)
            {
                if (c.moveToFirst())
                {
                    do
                    {
                        unseenUidsBeforeSync.add(c.getLong(c.getColumnIndex("_uid")));
                    } while (c.moveToNext());
                }
                c.close();
            }
            if (VvmSettings.DEBUG) Log.d(TAG, "unseenUidsBeforeSync = " + unseenUidsBeforeSync);

            // The inbox is examined before any headers or messages are requested from the
            // connection.
            conn.examineInbox();
            Map<Long, VvmMessageHeader> storedUids = MailStorage.getLocalMsgHeaders(context);

            // Flag will become true if there was an error while downloading at
            // least one message during this sync
            boolean isSomeMailsNotDownloaded = false;
            boolean needSpace = false;

            VoiceMailHeaders mailBoxHeaders = null;
            boolean nullStoredUids = false;
            // A null or empty map chooses the full-fetch branch below; the choice is made once
            // here and is not revisited after the map is reloaded.
            if (storedUids == null || storedUids.size() == 0)
                nullStoredUids = true;

            // fetch message headers only if there are stored uids
            if (!nullStoredUids)
            {
                try
                {
                    mailBoxHeaders = conn.retrieveHeaders();
                    // deleteObsoleteIds and syncFlags can change the database, so the map is
                    // reloaded afterward and the loop compares against the current rows.
                    MailStorage.deleteObsoleteIds(mailBoxHeaders, context);
                    MailStorage.syncFlags(mailBoxHeaders, context);
                    storedUids = MailStorage.getLocalMsgHeaders(context);
                    if (VvmSettings.DEBUG)
                        Log.d(TAG, "stored UIDs: " + storedUids.size());
                }
                catch (SQLiteFullException e)
                {
                    // A full database here skips all downloads, yet the server memory check, the
                    // unseen comparison and the notification still run before the final
                    // FileSystemWriteException is thrown.
                    needSpace = true;
                }
            }

            if (!needSpace)
            {

                if (!nullStoredUids)
                {
                    // Fetch messages for all required uids
                    Set<Long> removedUids = MailServerTransactions.getDeletedMessages(context);
                    for (VoiceMailHeader header : mailBoxHeaders)
                    {
                        try
                        {
                            msgUid = header.getUid();
                            // storedUids is a map from IDs to headers of all
                            // mails in the database
                            VvmMessageHeader storedHeader = storedUids.get(msgUid);
                            // vm2t state 2: transcription requested
                            boolean transcriptionRequested = (storedHeader != null && storedHeader
                                    .getVm2tState() == 2);

                            // Fetches a message only when it has no local row or its transcription
                            // is pending. Example: UID 42 missing locally is fetched and added;
                            // UID 43 stored with vm2t state 2 is fetched and only its
                            // transcription path is updated; UID 44 stored with another state is
                            // skipped.
                            if ((storedHeader == null || transcriptionRequested)
                                    && !removedUids.contains(msgUid))
                            {
                                if (VvmSettings.DEBUG)
                                    Log.d(TAG, "fetching UID: " + msgUid);
                                MimeMessage msg = conn.fetchMessage(context, msgUid);

                                if (VvmSettings.DEBUG)
                                    Log.d(TAG, "fetchMail() returned VM successfully");

                                if (msg != null)
                                {
                                    VvmMessage vvmMessage = createVvmMessage(msg);
                                    if ((vvmMessage.mType == VoiceMails.TYPE_VOICEMAIL
                                            && vvmMessage.mVoicemailLoc == null)
                                            || (vvmMessage.mType == VoiceMails.TYPE_FAX
                                            && vvmMessage.mFaxLocation == null))
                                    {
                                        // This exception falls to the generic catch below, which
                                        // only logs it, so the message is neither stored nor
                                        // counted as a failed download.
                                        throw new Exception("no File present, UID: " + vvmMessage.mUid);
                                    }
                                    // Read state comes from the server header's unseen flag, not
                                    // from the local row.
                                    vvmMessage.setRead(!header.isUnseen());

                                    if (transcriptionRequested)
                                        MailStorage.updateVm2T(storedHeader.getRowId(),
                                                vvmMessage.mVm2TLocation, context);
                                    else
                                        // adds MIME mail into DB storage
                                        MailStorage.addMessage(vvmMessage, context);
                                }
                                else
                                {
                                    Log.e(TAG, "Invalid mail with id=" + header.getUid());
                                }
                            }
                        }
                        catch (MailServerException e)
                        {
                            Log.e(TAG,
                                    "Exception fetching mail with id = " + header.getUid() + ": "
                                            + e.getMessage());
                            Log.e(TAG,
                                    " MailServerException.ERROR_DUPLICATE_VVM = -5 x.getError()= " + e.getError());
                            // Errors with code -5 are only logged; any other server error marks
                            // the sync as incomplete, which makes sync throw once the loop and
                            // notification are done.
                            if (e.getError() != -5)
                                isSomeMailsNotDownloaded = true;
                        }
                        catch (SQLiteFullException e)
                        {
                            // Storage failures stop the loop at once; messages after this one stay
                            // undownloaded until a later sync.
                            needSpace = true;
                            break;
                        }
                        catch (MemoryManager.FileSystemWriteException e)
                        {
                            needSpace = true;
                            break;
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Error while storing mails" + e.toString());
                        }
                    }
                }
                else
                {
                    final Set<Long> removedUids = MailServerTransactions.getDeletedMessages(context);
                    // UIDs carrying the Seen flag are read once up front so each fetched message
                    // can be marked read without another server call.
                    final long[] readFlaggedUids = conn
                            .getListOfMessagesWithFlag("Seen");
                    // sort so we can search in array
                    Arrays.sort(readFlaggedUids);
                    // Each message reaches the callback as it is fetched and is stored straight
                    // away, with no per-message catch as in the header branch.
                    conn.fetchAllMessages(context, new ImapConnection.OnMessageFetchedCallback() {
                        @Override
                        public void onMessageFetched(MimeMessage msg)
                        {
                            if (msg == null || removedUids.contains(Long.valueOf(msg.getUid())))
                                return;
                            VvmMessage vvmMessage = createVvmMessage(msg);

                            if ((vvmMessage.mType == VoiceMails.TYPE_VOICEMAIL
                                    && vvmMessage.mVoicemailLoc == null)
                                    || (vvmMessage.mType == VoiceMails.TYPE_FAX
                                    && vvmMessage.mFaxLocation == null))
                            {
                                // In this branch a voicemail or fax without a file is only logged
                                // and is still stored.
                                Log.e(TAG, "no File present, UID: " + vvmMessage.mUid);
                            }
                            // binarySearch returns a non-negative index only for UIDs present in
                            // the sorted array. Example: Seen UIDs {3, 8} mark UID 8 read and UID
                            // 5 unread.
                            vvmMessage.setRead(Arrays.binarySearch(readFlaggedUids, vvmMessage.mUid) >= 0);
                            // adds MIME mail into storage
                            MailStorage.addMessage(vvmMessage, context);
                        }
                    });
                }
            }

            // check IMAP server's memory
            conn.checkImapServerMemory();

            // The quota is checked only when the sync-SMS setting is on.
            if (VvmSettings.getIsSyncSMS(context) == true)
            {
                if (VvmSettings.DEBUG)
                    Log.d(TAG, "SYNC SMS is true");
                checkQuotaAndNotify(context);
            }

            // Re-reads unseen UIDs after the downloads so newly added messages and messages that
            // became read both show up in the comparison.
            c = VVMUtils.getAllUnseenMessages();
            ArrayList<Long> unseenUidsAfterSync = new ArrayList<Long>();
            if (c != null)
            {
                if (c.moveToFirst())
                {
                    do
                    {
                        unseenUidsAfterSync.add(c.getLong(c.getColumnIndex("_uid")));
                    } while (c.moveToNext());
                }
                c.close();
            }

            if (VvmSettings.DEBUG) Log.d(TAG, "unseenUidsAfterSync = " + unseenUidsAfterSync);
            // The count is reset only when no download failed and the sync did not stop for lack of
            // space.
            if (!isSomeMailsNotDownloaded && !needSpace)
            {
                // reset the count
                VvmSettings.setNewMsgCountFromSyncSms(context, 0);
            }
            // ArrayList.equals compares element by element in order. Example: before [5, 7] and
            // after [5, 7, 9] notifies; after [5] also differs and notifies; an identical list
            // does not.
            if (!unseenUidsAfterSync.equals(unseenUidsBeforeSync))
            {
                VvmNotification.notifyNewVoiceMails();
            }
            // The failure checks come after the notification so messages stored before a failure
            // are still announced; when both failures occur, the download failure is the one
            // thrown.
            if (isSomeMailsNotDownloaded)
            {
                Log.e(TAG, "some mails were not downloaded, throw MailServerException");
                throw new MailServerException("some mails were not downloaded during sync");
            }
            if (needSpace)
            {
                Log.e(TAG, "Force stop synchronization");
                throw new MemoryManager.FileSystemWriteException("Memory error during download");
            }

            return conn;
        }
        catch (Exception e)
        {
            // Only a connection created in this call is logged out; a caller's connection stays
            // open for the caller. The original exception is rethrown unchanged.
            if (connectionOpenedHere)
                conn.logout();
            throw e;
        }
    }

    /**
     * Check for current quota usage and notify if the mailbox is full
     * 
     * @param context
     */
    private static void checkQuotaAndNotify(Context context)
    {
        String quotaString = VvmSettings.getServerQuota(context);
        if (!TextUtils.isEmpty(quotaString))
        {
            // The quota string is split on single spaces and read by position: tokens 1 and 2 as
            // size and its limit, tokens 4 and 5 as count and its limit. Fewer than six tokens
            // throws ArrayIndexOutOfBoundsException and a non-numeric token NumberFormatException,
            // both propagating out of sync.
            String[] quotaArray = quotaString.split(" ");
            int mailsCount = Integer.parseInt(quotaArray[4]);
            int allowedMailsCount = Integer.parseInt(quotaArray[5]);
            int mailsSize = Integer.parseInt(quotaArray[1]);
            int allowedMailsSize = Integer.parseInt(quotaArray[2]);
            if (VvmSettings.DEBUG)
                Log.v(TAG, "mailsSize: " + mailsSize);
            if (VvmSettings.DEBUG)
                Log.v(TAG, "mailsCount : " + mailsCount);
            if (VvmSettings.DEBUG)
                Log.v(TAG, "allowedMailsSize: " + allowedMailsSize);
            if (VvmSettings.DEBUG)
                Log.v(TAG, "allowedMailsCount: " + allowedMailsCount);
            // Reaching either limit triggers the notice. Example: a count of 40 with 40 allowed
            // notifies even when the size is below its limit.
            if (mailsCount >= allowedMailsCount || mailsSize >= allowedMailsSize)
            {
                if (VvmSettings.DEBUG)
                    Log.v(TAG, "Inside : mailbox_full");
                int iconId = R.drawable.stat_notify_voicemail;
                Intent startIntent = new Intent(VvmApplication.getInstance(), VvmMainActivity.class);
                startIntent.putExtra("no_mbox_full_dialog", true);
                // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request
                // code, so the new intent with its extra is the one delivered on tap.
                PendingIntent tapActionIntent = PendingIntent.getActivity(VvmApplication.getInstance(),
                        3, startIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                VvmNotification.setNotification(context.getString(R.string.notify_mailbox_full_title),
                        context.getString(R.string.notify_mailbox_full), iconId, tapActionIntent,
                        3);
            }
        }
    }

    /**
     * Creates and returns the VvmMessage object from the given MimeMessage
     * 
     * @param mimeMsg
     * @return
     */
    public static VvmMessage createVvmMessage(MimeMessage mimeMsg)
    {
        // Header fields come from the MimeMessage; each part then sets one attribute, tested in
        // the order audio, pdf, other file, no file, so a later part of the same kind overwrites
        // an earlier one.
        VvmMessage vvmMessage = new VvmMessage(mimeMsg.getType(), mimeMsg.getmPhoneno(),
                mimeMsg.getmDate(), mimeMsg.getUid());
        for (PartMessage part : mimeMsg.getParts())
        {
            // For Voice mail message
            if (part.getMimeType().toLowerCase(Locale.US).contains("audio"))
            {
                vvmMessage.setVoicemailLocation(part.getFilePath());
            }
            // For Fax message
            else if (part.getMimeType().toLowerCase(Locale.US).contains("pdf"))
            {
                if (VvmSettings.DEBUG)
                    Log.v(TAG, "createVvmMessage(): mime pdf");
                vvmMessage.setFaxLocation(part.getFilePath());
            }
            // For Vm2T transcription message
            else if (part.getFilePath() != null)
            {
                vvmMessage.setVm2TLocation(part.getFilePath());
                vvmMessage.setVm2tState(1);
            }
            else
            {
                // A part without a file supplies the transcription state directly; for DSN
                // messages with data, that data becomes the DSN text.
                vvmMessage.setVm2tState(part.getState());
                // handle DSN message text
                if (mimeMsg.getType() == VoiceMails.TYPE_DSN
                        && part.getData() != null)
                {
                    vvmMessage.setDsnMessage(new String(part.getData()));
                }
            }
        }
        // The setters chain, so setPrivate returns the message on which setUrgent is called.
        vvmMessage.setPrivate(mimeMsg.isConfidential()).setUrgent(mimeMsg.isUrgent());
        return vvmMessage;
    }

    /**
     * Comparing to found UIDs from database to UIDs from headers and remove
     * headers from headers if there is the same UIDs in found one.
     */
    public static void removeOldHeaders(VoiceMailHeaders headers, long[] storedIds)
    {
        // The first pass collects copies of headers whose UID appears in storedIds; a UID repeated
        // in storedIds adds repeated copies, which does not change which headers are removed.
        VoiceMailHeaders oldHeaders = new VoiceMailHeaders();
        for (VoiceMailHeader header : headers)
        {
            for (long stored : storedIds)
            {
                if (stored == header.getUid())
                {
                    oldHeaders.add(new VoiceMailHeader(header));
                }
            }
        }

        int i = 0;
        // Removes every matching header in place; i advances only when nothing was removed,
        // because a removal shifts the next header into index i. Example: UIDs [10, 11, 12] with
        // stored [11] leave [10, 12].
        while (i < headers.size())
        {
            VoiceMailHeader header = headers.get(i);
            boolean hasSimilar = false;
            for (VoiceMailHeader oldHeader : oldHeaders)
            {
                if (oldHeader.getUid() == header.getUid())
                {
                    headers.remove(i);
                    hasSimilar = true;
                    break;
                }
            }
            if (!hasSimilar)
                i++;
        }
    }
}
