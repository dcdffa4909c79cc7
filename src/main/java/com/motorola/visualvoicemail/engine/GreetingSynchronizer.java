package com.motorola.visualvoicemail.engine;

import android.content.Context;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * GreetingSynchronizer manages all aspects related to Greeting Storage. Primary
 * responsibilities being:
 * 1. Download all Greetings.
 * 2. Delete all greetings which may be not valid for the current subscriber.
 * 3. Sync Local Greeting Flags with Remote Flags.
 * 4. Delete Greetings Locally which were deleted remotely.
 */
public class GreetingSynchronizer {

    private static final String TAG = "GreetingSynchronizer";

    /**
     * Runs one full greeting sync over the given connection, opening a new one when it is null,
     * and returns the connection so the caller can keep using it. Server deletions marked during
     * the sync only take effect at the final expunge.
     */
    public static MailServerConnection sync(Context context, MailServerConnection mailServerConnection)
            throws MailServerException, MemoryManager.FileSystemWriteException {

        // A connection opened here is not returned when the sync fails, so it is logged out then.
        final boolean connectionOpenedHere = (mailServerConnection == null);
        if (mailServerConnection == null) {
            try {
                mailServerConnection = new MailServerConnection(context);
            } catch (MailServerException me) {
                // An authentication failure that VVMUtils handles is rethrown with error code 1010
                // instead of its original code.
                if (VVMUtils.handleImapAuthenticationError(context, me.getError())) {
                    Log.e(TAG, "Log in error");
                    me.setError(VvmConstants.ERROR_NO_NOTIFY);
                }
                throw me;
            }
        }

        try {
            VvmSettings.setPasswordRequestSent(context, false);
            mailServerConnection.openGreetingsBox();

            long[] serverUids = mailServerConnection.getListOfMessages();
            // A null UID list is treated as an empty mailbox, so local greetings of allowed types are
            // then deleted as no longer on the server.
            if (serverUids == null) {
                serverUids = new long[0];
            }
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "server uids, size: " + serverUids.length);
            }

            ArrayList<Long> sUids = new ArrayList<Long>();
            for (long uid : serverUids) {
                sUids.add(uid);
            }

            syncGreetings(context, mailServerConnection, sUids);
            mailServerConnection.checkGreetingsQuota();
            // Runs last so the deletions marked in syncGreetings are applied in one step, after the
            // quota check.
            mailServerConnection.expunge();
            return mailServerConnection;
        } catch (Exception e) {
            if (connectionOpenedHere) {
                mailServerConnection.logout();
            }
            throw e;
        }
    }

    private static void syncGreetings(Context context, MailServerConnection mailServerConnection,
            ArrayList<Long> serverUids) throws MailServerException, MemoryManager.FileSystemWriteException {

        Set<Integer> grTypeAllowed = mailServerConnection.greetingTypesAllowed();

        HashSet<GreetingHeader> serverHeaders = mailServerConnection
                .fetchGreetingHeaders(serverUids);

        // local greeting headers
        HashSet<GreetingHeader> localHeaders = GreetingStorage.getLocalGreetingHeaders(context);

        // update greetings allowed in our database

        updateDbWithGreetingsAllowed(context, grTypeAllowed, localHeaders, serverHeaders);
        // Reread after deletions and placeholders were written, so the loop below finds a local
        // entry for every allowed type.
        localHeaders = GreetingStorage.getLocalGreetingHeaders(context);

        // Must run before the loop, because it drops server headers of types with no local entry,
        // whose lookup would otherwise return null.
        deleteUnSupportedGreetingsInServer(mailServerConnection, serverHeaders, grTypeAllowed);

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "valid server Headers: " + serverHeaders);
        }

        for (GreetingHeader servHeader : serverHeaders) {
            GreetingHeader locHeader = getGreetingHeaderByType(localHeaders,
                    servHeader.mGreetingType);

            // remote flag change update local flag
            if (locHeader.mUid > 0 && locHeader.mUid == servHeader.mUid) {
                if (locHeader.mActivated != servHeader.mActivated) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Changing local flag for greeting type: " + servHeader.mGreetingType);
                    }
                    GreetingStorage.activateGreeting(locHeader.mId, (servHeader.mActivated),
                            context);
                }
            }
            // we either didnt know the uid of the already downloaded greeting or
            // it has been deleted at remote site and replaced by some other one
            // so sync the remote greeting with local
            else {

                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Downloading UID: " + servHeader.mUid);
                }

                Greeting greeting = mailServerConnection.fetchGreeting(servHeader, context);
                GreetingStorage.updateGreeting(greeting, context);
            }
        }

        // CDG subscription types also sync their mailing lists
        int subscriber_type = VvmSettings.getTypeOfSubscription(context);
        if (subscriber_type == 6
                || subscriber_type == 7) {
            syncCDGMailinglists(context, mailServerConnection);
        }
    }

    /**
     * All those greetings which conflict with the Capabilities list are marked
     * for deletion on the server and dropped from the given set.
     */
    private static void deleteUnSupportedGreetingsInServer(
            MailServerConnection mailServerConnection, HashSet<GreetingHeader> serverHeaders,
            Set<Integer> grTypeAllowed) {

        for (Iterator<GreetingHeader> serverIterator = serverHeaders.iterator(); serverIterator
                .hasNext();) {
            GreetingHeader serverGr = serverIterator.next();

            if (!grTypeAllowed.contains(serverGr.mGreetingType)) {
                // Only marks the message; it is removed when sync expunges.
                mailServerConnection.markForDeletion(serverGr.mUid);
                serverIterator.remove();
            }
        }

    }

    /**
     * Brings local storage in line with the allowed types. Disallowed types are deleted
     * permanently and removed from localHeaders. Allowed types missing from the server go through
     * deleteGreeting. Each allowed type with no local entry gets a placeholder.
     */
    private static void updateDbWithGreetingsAllowed(Context context,
            Set<Integer> grTypeAllowed, HashSet<GreetingHeader> localHeaders,
            HashSet<GreetingHeader> serverHeaders) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "local greetings before checking allowed ones: " + localHeaders.size());
        }
        // delete local greetings not supported by the server
        for (Iterator<GreetingHeader> localGrIterator = localHeaders.iterator(); localGrIterator
                .hasNext();) {
            GreetingHeader localGr = localGrIterator.next();

            if (!grTypeAllowed.contains(localGr.mGreetingType)) {
                // type not allowed by the server, so delete permanently
                GreetingStorage.deletePermanently(localGr.mId, context);
                localGrIterator.remove();
            }
            // greeting no longer on the server so delete it locally
            else if (!serverHeaders.contains(localGr)) {
                GreetingStorage.deleteGreeting(localGr.mId, context);
            }
        }

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "local greetings after checking allowed ones: " + localHeaders.size());
        }
        // add placeholders for allowed greeting types missing locally
        for (int grType : grTypeAllowed) {
            GreetingHeader thisGr = getGreetingHeaderByType(localHeaders, grType);

            if (thisGr == null) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "adding placeholde for Gr of type: " + grType);
                }
                GreetingStorage.addGreetingPlaceHolder(grType, context);
            }
        }
    }

    /**
     * Returns the first header of the type, or null when there is none. HashSet order is
     * unspecified, so with two headers of one type either may come back.
     */
    private static GreetingHeader getGreetingHeaderByType(HashSet<GreetingHeader> greetingHeaders,
            int greetingType) {

        for (GreetingHeader header : greetingHeaders) {
            if (header.mGreetingType == greetingType) {
                return header;
            }
        }

        return null;
    }

    /**
     * Keys must be "MailingList" followed by a decimal index. For example, "MailingList3" is
     * stored under index 3; any other key makes parseInt throw NumberFormatException.
     */
    public static void syncCDGMailinglists(Context context, MailServerConnection mailServerConnection)
            throws MailServerException {
        HashMap<String, String> mailingLists = mailServerConnection.getAllCDGMailingLists();
        // The number of lists supported is taken to be the number of lists the server returned.
        VvmSettings.setNumCDGsSupported(context, mailingLists.size());
        VvmSettings.setCDGMailingListLengthSupported(context, mailServerConnection.getCDGMailingListLengthSupported());
        
        for (String key: mailingLists.keySet()) {
            String mdns = mailingLists.get(key);
            GreetingStorage.updateMailingLists(context, Integer.parseInt(key.substring("MailingList".length())), mdns);
        }
    }
}
