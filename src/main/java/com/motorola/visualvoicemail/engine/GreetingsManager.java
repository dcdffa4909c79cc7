/*
 * Builds greeting uploads as MIME messages with a base64 AMR attachment, sends them to the
 * server's greetings box, and checks in the background whether the box holds a greeting.
 * activateGreeting and checkIfGreetingRecorded start NutService with an intent "type" of 1 or 2.
 * The start methods run the work on a new thread with a connection of their own, reschedule the
 * same action through NutService when the error is not an authentication one, and always stop the
 * service at the end. The UID of a sent greeting is found by comparing the box's UID list before
 * and after sending, and that message then gets the "$CNS-Greeting-On" flag.
 */
package com.motorola.visualvoicemail.engine;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.visualvoicemail.engine.controller.NutService;
import com.motorola.visualvoicemail.engine.protocol.imap.Base64;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GreetingsManager {

    public static interface ResultListener {
        void onSyncResult(boolean response);
    }

    /**
     * Every header line and every encoded attachment line in the composed message ends with CRLF,
     * as MIME requires.
     */
    private static final String CR = "\r\n";

    private static final String TAG = "GreetingsManager";

    /**
     * Shared by all callers: it holds the UID that the latest activateUserSelectedGreeting attempt
     * placed on the server, or -1 when none did, so the UID still reaches the caller's catch block
     * after processActivateUserSelectedGreeting has thrown.
     */
    private static long sNewMsgUid = 1;

    /**
     * Fixed part of the greeting message that follows the X-CNS-GREETING-TYPE line: a multipart
     * body with a short text part, then the opening of an audio/amr part whose base64 body
     * composeGreeting appends right after the blank line.
     */
    private static final String HEADER_START = "Message-Context: x-voice-greeting-message"
            + CR
            + "From: greetings@client.example"
            + CR
            + "subject: greeting"
            + CR
            + "Content-Type: Multipart/mixed; boundary=\"------------Boundary-00=_90NIQYRXFQQMYJ0CCJD0\""
            + CR
            + "To: inbox@server.example"
            + CR
            + "MIME-Version: 1.0"
            + CR
            + "--------------Boundary-00=_90NIQYRXFQQMYJ0CCJD0"
            + CR
            + "Content-Type: Text/Plain"
            + CR
            + "Content-Transfer-Encoding: 7bit"
            + CR
            + CR
            + "greeting in attachment"
            + CR
            + "--------------Boundary-00=_90NIQYRXFQQMYJ0CCJD0"
            + CR
            + "Content-Type: audio/amr"
            + CR
            + "Content-Transfer-Encoding: base64"
            + CR
            + "Content-Disposition: attachment; filename=\"greeting.amr\""
            + CR
            + CR
            ;

    /**
     * Closing boundary: the same boundary string as in HEADER_START with a trailing "--", which
     * ends the multipart body.
     */
    private static final String HEADER_END = "--------------Boundary-00=_90NIQYRXFQQMYJ0CCJD0--"
            + CR;

    public static void activateGreeting(Context context, String filePath, int greetingType) {
        // The retry counter is reset so that a fresh upload request starts with a full set of
        // retries.
        NutService.sGreetingUploadRetries = 0;
        Intent i = new Intent(context, NutService.class);
        i.putExtra("GreetingFilePath", filePath);
        i.putExtra("GreetingType", greetingType);
        // Type 1 selects the upload-and-activate action, the same number that
        // startUploadAndActivateGreeting passes to scheduleAction when it retries.
        i.putExtra("type", 1);
        context.startService(i);
    }

    public static void uploadAndActivateGreeting(final Context context, final String filePath,
            final int greetingType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GreetingsManager.startUploadAndActivateGreeting(context, filePath, greetingType);
            }
        }).start();
    }

    /**
     * Reads the whole file into one array sized from File.length(); returns null when the path is
     * not an existing regular file or reading throws, and callers turn that null into a
     * MailServerException.
     */
    private static byte[] retrieveAudioData(String filePath) {
        FileInputStream fileInputStream = null;
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            int size = (int) file.length();
            try {
                fileInputStream = new FileInputStream(filePath);
                byte[] amrData = new byte[size];
                fileInputStream.read(amrData, 0, size);
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Couldn't close audio input stream");
                }
                return amrData;
            } catch (IOException e) {
                Log.e(TAG, "retrieveAudioData(" + filePath + ") failed");
            } finally {
                // The stream is closed again here, because the close inside the try block is
                // skipped when read throws.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            Log.e(TAG, "retrieveAudioData failed wrong file " + filePath);
        }
        return null;
    }

    static void startUploadAndActivateGreeting(Context context, String filePath, int greetingType) {
        VVMUtils.getExtension(filePath);

        try {
            byte[] amrData = retrieveAudioData(filePath);

            // A missing file is reported as a MailServerException so it follows the same catch
            // path as a server failure, which with a non-authentication error code of -1 means a
            // scheduled retry.
            if (amrData == null) {
                throw new MailServerException("greeting path is invalid", -1);
            }

            byte[] greetingByte = composeGreeting(amrData, greetingType);
            long newMsgUid = processUploadAndActivateGreeting(context, greetingByte);
            // -1 means no new UID; in practice processUploadAndActivateGreeting throws in that
            // case, so the success notification follows each completed upload.
            if (newMsgUid != -1) {
                VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.GREETING_UPLOAD_SUCCESS);
            }
        } catch (MailServerException e) {
            Log.e(TAG, "sendGreetingMail() failed: " + e.getMessage());
            // When the authentication handler reports a locked or failed login the user is only
            // told the upload failed; any other error reschedules action 1 with the same file path
            // and greeting type.
            if (VVMUtils.handleNUTImapAuthenticationError(context, e.getError())) {
                /* account is locked out.. not retrying */
                VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.GREETING_UPLOAD_FAILED);
            } else {
                Intent i = new Intent(context, NutService.class);
                i.putExtra("GreetingFilePath", filePath);
                i.putExtra("GreetingType", greetingType);
                NutService.scheduleAction(context, 1, i);
            }
        } finally {
            // The service is stopped on success, on failure and after scheduling a retry alike.
            Intent intent = new Intent(context, NutService.class);
            context.stopService(intent);
        }
    }

    public static void activateUserSelectedGreeting(Context context,
            MailServerConnection mailServerConnection, Greeting greeting, boolean newGreetingRecorded)
            throws MailServerException {
        String filePath = greeting.getAudioFilePath();
        // A greeting with no audio file returns quietly, without a server call and without any
        // local state change.
        if (filePath == null) {
            Log.e(TAG, "Greeting file NULL");
            return;
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "activateUserSelectedGreeting filepath " + filePath);
        }
        int greetingType = greeting.getGreetingType();
        String ext = VVMUtils.getExtension(filePath);

        // a value other than -1 means the greeting reached the server in this attempt
        sNewMsgUid = -1;
        try {
            byte[] amrData = retrieveAudioData(filePath);

            if (amrData == null) {
                throw new MailServerException("greeting path is invalid", -1);
            }

            byte[] greetingByte = composeGreeting(amrData, greetingType);
            sNewMsgUid = processActivateUserSelectedGreeting(context, mailServerConnection,
                    greetingByte, greetingType, greeting.getUid(), newGreetingRecorded);

            // A -1 here leaves the local greeting untouched; on success the local row is rewritten
            // with the new UID and marked active.
            if (sNewMsgUid == -1)
                return;
            else {
                Greeting newGreeting = Greeting.createLocalGreeting(greeting.getid(), sNewMsgUid,
                        greetingType, true, null, ext, filePath);
                GreetingStorage.updateOnActivationSuccess(context, newGreeting);
            }

        } catch (MailServerException e) {
            if (!VVMUtils.handleImapAuthenticationError(context, e.getError())) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "activating user selected/recorded greeting failed with error " + e.getError());
                }
            }
            // The upload reached the server but a later step such as flagging failed, so the local
            // greeting keeps the new UID with the active flag false; with no UID the failure is
            // recorded per greeting type. The exception is then rethrown to the caller.
            if (sNewMsgUid != -1) {
                Greeting newGreeting = Greeting.createLocalGreeting(greeting.getid(), sNewMsgUid,
                        greetingType, false, null, ext, filePath);
                GreetingStorage.updateOnActivationSuccess(context, newGreeting);
            }
            else {
                GreetingStorage.updateOnActivationFailure(context, greetingType);
            }
            throw e;
        }
    }

    /**
     * Opens and always logs out its own connection. The new message is the first UID in the
     * after-list missing from the before-list, e.g. before {5, 7} and after {5, 7, 9} gives 9.
     */
    private static long processUploadAndActivateGreeting(Context context, byte[] greetingByte)
            throws MailServerException {
        long newMsgUid = -1;
        MailServerConnection conn = new MailServerConnection(context);
        try {
        conn.openGreetingsBox();
        long[] beforegreetingMsgs = conn.getListOfMessages();
        conn.sendGreeting(greetingByte, greetingByte.length);
        long[] aftergreetingMsgs = conn.getListOfMessages();

        int afterCount = aftergreetingMsgs.length;
        int beforeCount = beforegreetingMsgs.length;
        boolean isNewGreeting = true;

        for (int i = 0; i < afterCount; i++) {
            isNewGreeting = true;
            for (int j = 0; j < beforeCount; j++) {
                if (aftergreetingMsgs[i] == beforegreetingMsgs[j]) {
                    isNewGreeting = false;
                    break;
                }
            }
            if (isNewGreeting) {
                newMsgUid = aftergreetingMsgs[i];
                break;
            }
        }

        if (newMsgUid != -1) {
            conn.addFlags(newMsgUid, "$CNS-Greeting-On");
        } else {
            // Throwing here leaves newMsgUid unreturned, so the caller schedules a retry instead
            // of showing success.
            throw new MailServerException("uploaded greeting msg id wasnt found", -1);
        }
        } finally {
            conn.logout();
        }

        if (VvmSettings.DEBUG) {
            Log.d(TAG, " Activated Greeting msgID = " + newMsgUid);
        }
        return newMsgUid;
    }

    /**
     * Uses the caller's connection, which must already have the greetings box open, and neither
     * opens nor closes it.
     */
    private static long processActivateUserSelectedGreeting(Context context,
            MailServerConnection conn, byte[] greetingByte, int greetingType, long currentUID,
            boolean newGreetingRecorded) throws MailServerException {
        long[] beforegreetingMsgs = conn.getListOfMessages();
        long newMsgUid = -1;
        long uid = -1;
        boolean activateGreeting = false;
        int beforeCount = beforegreetingMsgs.length;
        int type = greetingType;

        for (int i = 0; i < beforeCount; i++) {
            uid = beforegreetingMsgs[i];

            // When the user picked a greeting that is already on the server, its UID is reused and
            // nothing is uploaded.
            if (!newGreetingRecorded && currentUID == uid) {
                activateGreeting = true;
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "activate PreLoaded Greeting with id " + currentUID);
                }
                newMsgUid = currentUID;
                break;
            } else {
                // Each other UID costs a server query for its greeting type; the first message of
                // the requested type is deleted and expunged so the upload replaces it, and the
                // scan stops there.
                type = conn.getGreetingTypeforUID(uid);

                if (type == greetingType) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Greeting uid marked for deletion is " + uid);
                    }
                    conn.markForDeletion(uid);
                    conn.expunge();
                    break;
                }
            }
        }

        // The before-list was taken ahead of any deletion, so a deleted UID is absent from the
        // after-list and cannot be taken for the new message.
        if (!activateGreeting) {
            conn.sendGreeting(greetingByte, greetingByte.length);
            long[] aftergreetingMsgs = conn.getListOfMessages();

            int afterCount = aftergreetingMsgs.length;

            boolean isNewGreeting = true;
            for (int i = 0; i < afterCount; i++) {
                isNewGreeting = true;
                for (int j = 0; j < beforeCount; j++) {
                    if (aftergreetingMsgs[i] == beforegreetingMsgs[j]) {
                        isNewGreeting = false;
                        break;
                    }
                }
                if (isNewGreeting) {
                    newMsgUid = aftergreetingMsgs[i];
                    break;
                }
            }
        }
        if (newMsgUid == -1) {
            throw new MailServerException("Greeting Upload might have failed", -1);
        }

        // Set before the flag calls below, which may throw, so activateUserSelectedGreeting can
        // still store the uploaded UID.
        sNewMsgUid = newMsgUid;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Activating newMsgId = " + newMsgUid);
        }

        // normal greeting (1000) and voice signature (1001) exclude each other
        if (greetingType == 1000
                || (greetingType == 1001)) {

            // Picks the opposite type, e.g. activating 1000 clears the active flag of the stored
            // 1001 greeting if the server shows it active, and the reverse.
            int typeToRemoveFlag = 0;
            if (greetingType == 1000)
                typeToRemoveFlag = 1001;
            else
                typeToRemoveFlag = 1000;

            long currentActiveGreeting = GreetingStorage.getGreetingUid(context,
                    typeToRemoveFlag);
            if (currentActiveGreeting != -1) {
                if (conn.isGreetingActive(currentActiveGreeting)) {
                    conn.removeActivateGreetingFlag(currentActiveGreeting);
                }
            }
        }
        conn.addFlags(newMsgUid, "$CNS-Greeting-On");
        return newMsgUid;
    }

    /**
     * Base64-encodes the audio in 255-byte slices, each followed by CRLF, and wraps the result in
     * the type header, HEADER_START and HEADER_END. For 700 bytes: numChunks = 2 and
     * remainingChunk = 190, so three encoded lines are written.
     */
    private static byte[] composeGreeting(byte[] amrData, int greetingType) {
        byte[] attachment = new byte[amrData.length * 2];
        byte[] smallerChunk = new byte[255];
        byte[] chunk = null;

        // An input under 255 bytes gives zero full chunks and is written only by the remainder
        // branch; an empty input writes no lines.
        int numChunks = amrData.length / 255;
        int remainingChunk = amrData.length % 255;
        int offsetInAttachment = 0;

        for (int i = 0; i < numChunks; i++) {
            System.arraycopy(amrData, i * 255, smallerChunk,
                    0, smallerChunk.length);
            chunk = Base64.encode(smallerChunk);
            System.arraycopy(chunk, 0, attachment, offsetInAttachment, chunk.length);
            // offsetInAttachment counts the bytes written so far, so only that filled prefix of
            // the larger buffer is copied into the message.
            offsetInAttachment += chunk.length;
            System
                    .arraycopy(CR.getBytes(), 0, attachment, offsetInAttachment,
                            CR.getBytes().length);
            offsetInAttachment += CR.getBytes().length;
        }

        if (remainingChunk > 0) {
            smallerChunk = new byte[remainingChunk];
            System.arraycopy(amrData, numChunks * 255,
                    smallerChunk, 0, smallerChunk.length);
            chunk = Base64.encode(smallerChunk);
            System.arraycopy(chunk, 0, attachment, offsetInAttachment, chunk.length);
            offsetInAttachment += chunk.length;
            System
                    .arraycopy(CR.getBytes(), 0, attachment, offsetInAttachment,
                            CR.getBytes().length);
            offsetInAttachment += CR.getBytes().length;
        }

        String grTypeHeaderVal = "";

        // Type 1000 maps to normal-greeting, 1001 to voice-signature, and any other number n to
        // "cli-dependent-greeting-n", e.g. 3 gives "cli-dependent-greeting-3".
        if (greetingType == 1000) {
            grTypeHeaderVal = "normal-greeting";
        } else if (greetingType == 1001) {
            grTypeHeaderVal = "voice-signature";
        } else {
            grTypeHeaderVal = "cli-dependent-greeting-" + greetingType;
        }

        String cnsGreetingTypeHeader = "X-CNS-GREETING-TYPE: " + grTypeHeaderVal + CR;

        // The type header is placed ahead of the fixed headers, so it is the first line of the
        // message.
        String header = cnsGreetingTypeHeader + HEADER_START;

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "composeGreeting() headers:");
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, header);
        }

        int headLen = header.getBytes().length;
        int endLen = HEADER_END.getBytes().length;

        // Total size is header bytes plus filled attachment bytes plus the closing boundary, and
        // the three parts are copied back to back in that order.
        int dataLen = headLen + offsetInAttachment + HEADER_END.length();
        byte[] data = new byte[dataLen];
        System.arraycopy(header.getBytes(), 0, data, 0, headLen);
        System.arraycopy(attachment, 0, data, headLen, offsetInAttachment);
        System.arraycopy(HEADER_END.getBytes(), 0, data, headLen + offsetInAttachment, endLen);
        return data;
    }

    public static void checkIfGreetingRecorded(Context context) {
        // Type 2 selects the greeting check action, matching the number processIfGreetingRecorded
        // passes to scheduleAction on retry.
        NutService.sGreetingCheckRetries = 0;
        Intent intent = new Intent(context, NutService.class);
        intent.putExtra("type", 2);
        context.startService(intent);
    }

    public static void startIfGreetingRecorded(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                processIfGreetingRecorded(context);
            }
        }).start();
    }

    /**
     * Reports GREETING_UPLOAD_SUCCESS when any UID in the greetings box passes
     * checkIfGreetingExists, and GREETING_CHECK_SUCCESS when none does or the box is empty.
     */
    private static void processIfGreetingRecorded(Context context) {

        boolean present = false;
        MailServerConnection conn = null;
        try {
            conn = new MailServerConnection(context);

            conn.openGreetingsBox();

            long[] agreetingId = conn.getListOfMessages();
            if (agreetingId.length != 0) {
                for (long uid : agreetingId) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "checkIfGreetingExist for uid " + uid);
                    }
                    // The scan stops at the first UID that passes, so later messages are not
                    // queried.
                    boolean val = conn.checkIfGreetingExists(uid);
                    if (val == true) {
                        present = true;
                        break;
                    }

                }
                if (present) {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Greetings present");
                    }
                    VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.GREETING_UPLOAD_SUCCESS);
                } else {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "No greetings present on the server");
                    }
                    VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.GREETING_CHECK_SUCCESS);
                }
            } else {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "No greetings present on the server");
                }
                VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.GREETING_CHECK_SUCCESS);
            }
        } catch (MailServerException e) {
            // Non-authentication errors reschedule action 2 and return; the finally block still
            // logs out and stops the service. Authentication errors end with a check-failed
            // notification.
            if (!VVMUtils.handleNUTImapAuthenticationError(context, e.getError())) {
                Intent i = new Intent(context, NutService.class);
                NutService.scheduleAction(context, 2, i);
                Log.e(TAG, "checkIfGreetingExists() failed: " + e.getMessage());
                return;
            }
            VVMUtils.showNotification(context, VVMUtils.EOKNotificationType.GREETING_CHECK_FAILED);
        } finally {
            // conn stays null when the constructor throws, so logout is only tried on a connection
            // that was created.
            if (conn != null) {
                conn.logout();
            }
            Intent intent = new Intent(context, NutService.class);
            context.stopService(intent);
        }
    }
}
