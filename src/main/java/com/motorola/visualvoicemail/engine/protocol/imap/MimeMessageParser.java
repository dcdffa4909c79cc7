/*
 * Parses a MIME message with mime4j and answers questions about its top-level headers, such as
 * sender, date, type, greeting type, duration and flags. One constructor fetches only the HEADER
 * section over IMAP: it receives itself as the fetch callback, gathers the bytes in mData, then
 * parses them. The other constructor parses a full stream. For that one, the inner ContentHandler
 * writes audio, fax and transcript bodies to files and adds them to the shared mParts list, and
 * the constructor then builds a MimeMessage from the headers and those parts. Every getter
 * searches the fields array, so it needs a finished parse first.
 */
package com.motorola.visualvoicemail.engine.protocol.imap;

import android.content.Context;
import android.util.Log;

import com.motorola.visualvoicemail.engine.MemoryManager;
import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.BodyDescriptor;
import org.apache.james.mime4j.MimeStreamParser;
import org.apache.james.mime4j.field.DateTimeField;
import org.apache.james.mime4j.field.Field;
import org.apache.james.mime4j.field.MailboxListField;
import org.apache.james.mime4j.field.address.Mailbox;
import org.apache.james.mime4j.field.address.MailboxList;

public class MimeMessageParser implements ImapConnection.IFetchCallback {

    private MessageType mMsgType;
    private long mId;
    private ImapConnection mConn;
    private static final String TAG = "MimeMessageParser";
    /**
     * Boxed bytes gathered across fetch callbacks; onFetchingStart empties the list before each
     * fetch.
     */
    private ArrayList<Byte> mData = new ArrayList<Byte>();
    /**
     * Stays null until parseMimeMsg runs; afterwards it holds only the headers that come before
     * the first end of header.
     */
    private Field[] fields = null;
    /**
     * Shared with the inner ContentHandler, which fills it while a stream is parsed.
     */
    private ArrayList<PartMessage> mParts = new ArrayList<PartMessage>();
    private MimeMessage mMsg;
    private Context mContext;
    

    public MimeMessageParser(long id, MessageType msgType, ImapConnection conn) throws IOException,
                ImapConnection.ImapException, MemoryManager.FileSystemWriteException {

        mId = id;
        mMsgType = msgType;
        mConn = conn;

        // The fetch reports its bytes back through onDataReceived on this object; the next lines
        // read mData at once, so they rely on every byte having arrived by the time this call
        // returns.
        mConn.fetchBodyPart(mId, "HEADER", this);

        // Unboxes the collected bytes into a plain array for the parser.
        byte[] headers = new byte[mData.size()];
        for (int i = 0; i < mData.size(); i++) {
            headers[i] = mData.get(i);
        }

        parseMimeMsg(headers);
    }

    public MimeMessageParser(InputStream is, Context context) throws IOException {
        mContext = context;
        parseMimeMsg(is);
        // getInboxMessageType gives -1 when no known type matches, and that value is stored as is.
        int msgType = getInboxMessageType();
        // The uid is set to 0 here; MimeMessage.setUid can replace it.
        mMsg = new MimeMessage(0, msgType, isUrgent(), isConfidential(), getDate(), getSenderMSISDN());
        // Copies the parts in the order the handler found them, which includes any
        // partial-transcript marker added at the end of parseMimeMsg.
        for(PartMessage part : mParts) {
            mMsg.addPart(part);
        }
    } 

    private void parseMimeMsg(InputStream is) throws IOException {
        
        ContentHandler cb  = new ContentHandler();
        final MimeStreamParser parser = new MimeStreamParser();
        parser.setContentHandler(cb);
        parser.parse(is);
        fields = cb.getFields();
        // When X-Transcription-State was InProcess, no transcript body is saved; instead a
        // text/plain part with neither data nor path, in state 2, is added after all body parts.
        if(cb.mVm2TInProgress) {
            if(VvmSettings.DEBUG) Log.v(TAG, "Partial transcript");
            PartMessage pm = new PartMessage("Text/Plain", false, null, null);
            pm.setState(2);
            mParts.add(pm);
        }
        
        if(VvmSettings.DEBUG) Log.d(TAG, "parseHeader():: fields length: " + fields.length);
    }
    
    /**
     * Header-only variant: it adds no partial-transcript marker, and mContext is not set on this
     * path.
     */
    private void parseMimeMsg(byte[] header) throws IOException {

        ContentHandler cb  = new ContentHandler();
        final MimeStreamParser parser = new MimeStreamParser();
        parser.setContentHandler(cb);
        parser.parse(new ByteArrayInputStream(header));
        fields = cb.getFields();
        if(VvmSettings.DEBUG) Log.d(TAG, "parseHeader():: fields length: " + fields.length);
    }

    public MimeMessage getParsedMessage() {
        return mMsg;
    }
    
    /**
     * Matches names case-insensitively and returns the first match, or null when none is found.
     */
    private Field findFieldByName(String name) {
        for(int i = 0; i < fields.length; i++) {
            if(fields[i].getName().equalsIgnoreCase(name)) {
                return fields[i];
            }
        }
        return null;
    }

    /**
     * Gives the local part of the first From mailbox, trimmed, which is the text before the @. A
     * missing From, an empty mailbox list, a null local part or the text "Unknown" in any case all
     * yield "Unknown".
     */
    public String getSenderMSISDN() {
        
        String msisdn = null;

        Field fromField = findFieldByName("From");
        if (fromField != null && fromField.isFrom()) {
            MailboxListField mbField = (MailboxListField) fromField;
            MailboxList mbList = mbField.getMailboxList();
            if(mbList == null || mbList.size() == 0) {
                return "Unknown";
            }
            Mailbox mailbox = mbList.get(0);
            msisdn = (mailbox.getLocalPart());
            return (msisdn != null && !msisdn.equalsIgnoreCase("Unknown")) ? msisdn.trim() : "Unknown";
        }

        return "Unknown";
    }
    
    public boolean isVoiceMessage() {
        
        Field msgCntxtField = findFieldByName("Message-Context");
        if (msgCntxtField != null && msgCntxtField.getBody().equalsIgnoreCase("voice-message")) {
            return true;
        }
        
        return false;
    }

    /**
     * The order of checks matters: a Content-Type containing delivery-status wins over
     * Message-Context. The contains test is case-sensitive, while the context tests ignore case.
     * Anything else gives -1.
     */
    public int getInboxMessageType() {

        Field msgCntxtField = findFieldByName("Message-Context");
        Field msgContentField = findFieldByName("Content-Type");

        if (msgContentField != null && msgContentField.getBody().contains("delivery-status")) {
            return VoiceMails.TYPE_DSN;
        } else if (msgCntxtField != null && msgCntxtField.getBody().equalsIgnoreCase(
                "voice-message")) {
            return VoiceMails.TYPE_VOICEMAIL;
        } else if (msgCntxtField != null && msgCntxtField.getBody().equalsIgnoreCase("fax-message")) {
            return VoiceMails.TYPE_FAX;
        }

        return -1;
    }

    public boolean isGreeting() {

        Field msgCntxtField = findFieldByName("X-CNS-Message-Context");
        if (msgCntxtField != null && msgCntxtField.getBody().equalsIgnoreCase(
                "x-voice-greeting-message")) {
            return true;
        }
        return false;
    }

    /**
     * Only answers for parsers built with MessageType.GREETING, and gives -1 otherwise. The value
     * normal-greeting maps to 1000 and voice-signature to 1001. For cli-dependent-greeting-N the
     * suffix is parsed, so "cli-dependent-greeting-3" gives 3, and a non-numeric suffix throws
     * NumberFormatException.
     */
    public int getGreetingType() {

        int ret_val = -1;

        if (mMsgType == MessageType.GREETING) {
            if(VvmSettings.DEBUG) Log.d(TAG, "getGreetingType():: querying for X-CNS-GREETING-TYPE");
            Field greetingType = findFieldByName("X-CNS-GREETING-TYPE");
            if (greetingType != null) {
                if(VvmSettings.DEBUG) Log.d(TAG, "got the X-CNS-GREETING-TYPE as: " + greetingType.getBody());
                String value = greetingType.getBody();
                if (value.equalsIgnoreCase("normal-greeting")) {
                    ret_val = 1000;
                } else if (value.equalsIgnoreCase("voice-signature")) {
                    ret_val = 1001;
                } else if (value.toLowerCase(Locale.US).startsWith("cli-dependent-greeting-".toLowerCase(Locale.US))) {
                    ret_val = Integer.parseInt(value.substring("cli-dependent-greeting-".length()));
                }
            }
        }
        return ret_val;
    }

    /**
     * Converts the header from seconds to milliseconds, so "30" gives 30000; a non-numeric body
     * throws, and a missing header gives 0.
     */
    public int getDuration() {
        
        Field field = findFieldByName("Content-Duration");
        if (field != null) {
            return Integer.parseInt(field.getBody()) * 1000;
        }
        
        return 0;
    }

    /**
     * Gives null when the Date header is absent or mime4j did not parse it as a DateTimeField.
     */
    public Date getDate() {
        
        Date date = null;
        
        Field dateField = findFieldByName("Date");
        if (dateField != null && dateField instanceof DateTimeField) {
            DateTimeField dtf = (DateTimeField) dateField;
            date = dtf.getDate();
        }
        
        return date;
    }

    public boolean isConfidential() {
        
        boolean ret_val = false;
        
        Field field = findFieldByName("Sensitivity");
        if(field != null && field.getBody().equalsIgnoreCase("Private")) {
            ret_val = true;
        }

        return ret_val;
    }

    public boolean isUrgent() {
        
        boolean ret_val = false;
        
        Field field = findFieldByName("Importance");
        if(field != null && field.getBody().equalsIgnoreCase("High")) {
            ret_val = true;
        }

        return ret_val;
    }

    /**
     * Clears the buffer so bytes from an earlier fetch do not mix with this one.
     */
    public void onFetchingStart() {

        mData.clear();

    }

    /**
     * Nothing to do here, because the constructor reads mData once the fetch returns.
     */
    public void onFetchingEnd() throws MemoryManager.FileSystemWriteException, IOException {

    }

    public void onFetchingDiscard() {

    }

    /**
     * Appends every received byte in order, one boxed element per byte.
     */
    public void onDataReceived(byte[] data) throws MemoryManager.FileSystemWriteException, IOException {

        for (int i = 0; i < data.length; i++) {
            mData.add(data[i]);
        }

    }
    
    public enum MessageType { VOICEMAIL, GREETING }

    /**
     * Receives mime4j parse events. It keeps the top-level headers and tracks per-part state so
     * each body can be sorted. The mVm2TSuccessful codes are: 0 none, 1 transcript successful, 2
     * partial transcript, 3 system or unrecognised error, 4 not transcribable.
     */
    private class ContentHandler implements org.apache.james.mime4j.ContentHandler {
        
        private boolean mVm2TReady;
        private boolean mVm2TInProgress;
        private int mVm2TSuccessful;
        private ArrayList<Field> fields = new ArrayList<Field>();
        /**
         * Turns true at the first endHeader and never goes back; later header fields then drive
         * the flags below but are not stored.
         */
        private boolean mainHeadersParsed = false;
        private boolean mIsDSN = false;
        private boolean mIs7BitEncoding = false;

        @Override
        public void raw(InputStream is) {
            if(VvmSettings.DEBUG) Log.v(TAG, "raw()");
        }

        @Override
        public void body(BodyDescriptor bd, InputStream is) {
            if(VvmSettings.DEBUG) Log.v(TAG, "body()");

            try {

                String mimeType = bd.getMimeType();
                if(VvmSettings.DEBUG) Log.v(TAG, "mime type: " + mimeType);

                String fileName;
                if(VvmSettings.DEBUG) Log.v(TAG, "isBase64Encoaded: " + bd.isBase64Encoded());
                // Checks run in this order: audio, pdf, a good or partial transcript text, a
                // failed transcript text, delivery-status text, and then everything else is
                // dropped. For example, a part whose header has X-Transcription-result: Successful
                // sets the code to 1, so its text body is saved to vmtot_temp.txt.
                if (mimeType.toLowerCase(Locale.US).contains("audio")) {
                    fileName = "audio_temp.amr";
                } else if(mimeType.toLowerCase(Locale.US).contains("pdf")) {
                    fileName = "fax_temp.pdf";
                } else if(mimeType.toLowerCase(Locale.US).contains("text") && (mVm2TSuccessful == 1 || mVm2TSuccessful == 2) && !mVm2TInProgress) {
                    fileName = "vmtot_temp.txt";
                } else if(mimeType.toLowerCase(Locale.US).contains("text") && mVm2TSuccessful > 2 && !mVm2TInProgress) {
                    if(VvmSettings.DEBUG) Log.v(TAG, "Error in transcript");
                    PartMessage pm = new PartMessage(bd.getMimeType(), false, null, null);
                    // Only codes 3 or 4 reach this branch, so the state becomes 3 for a system
                    // error and 4 for a body that could not be transcribed; the part holds no
                    // data.
                    pm.setState(mVm2TSuccessful == 3 ? 3 : 4);
                    mParts.add(pm);
                    mVm2TSuccessful = 0;
                    return;
                /* Delivery Status */
                } else if(mimeType.toLowerCase(Locale.US).contains("text") && mIsDSN && mIs7BitEncoding) {
                    // A delivery-status text part is kept in memory rather than in a file. It
                    // needs both an earlier multipart/report field and a field whose body is
                    // exactly 7BIT.
                    byte[] data = IOUtils.toByteArray(is);
                    PartMessage pm = new PartMessage(bd.getMimeType(), false, data, null);
                    mParts.add(pm);
                    mIsDSN = false;
                    mIs7BitEncoding = false;
                    return;
                } else {
                    // Resets every flag so a dropped part cannot change how a later part is
                    // handled.
                    mIsDSN = false;
                    mIs7BitEncoding = false;
                    mVm2TSuccessful = 0;
                    return;
                }
                
                // File names are fixed per kind inside the app's private mails directory, so a
                // second part of the same kind overwrites the first file.
                String filePath = mContext.getDir("mails", Context.MODE_PRIVATE).getAbsolutePath() + "/" + fileName;
                
                if(VvmSettings.DEBUG) Log.v(TAG, "saving data to: " + filePath);
                FileOutputStream fos = new FileOutputStream(filePath);
                try {
                // CR and LF are stripped, and the base64 text is decoded in 4096-character chunks.
                // Since 4096 is 1024 groups of 4, each full chunk decodes on its own.
                if (bd.isBase64Encoded()) {
                    byte[] buffer = new byte[4096];
                    int nRead = 0;
                    while (true) {
                        int bRead = is.read();
                        if(bRead == -1) {
                            break;
                        }
                        if (bRead > -1 && bRead != '\r' && bRead != '\n') {
                            buffer[nRead++] = (byte) bRead;
                            if (nRead == 4096) {
                                decodeAndWrite(buffer, nRead, fos);
                                nRead = 0;
                            }
                        }
                    }
                    if (nRead != 0) {
                        decodeAndWrite(buffer, nRead, fos);
                    }
                } else {
                    IOUtils.copy(is, fos);
                }
                // A partial transcript gets "..." written after its text.
                if(mVm2TSuccessful == 2) {
                    IOUtils.write("...", fos, (String) null);
                }
                fos.flush();
                } finally {
                    fos.close();
                }
                
                
                // A part is recorded only after its file is written; when an IOException occurs,
                // the error is printed and no part is added.
                PartMessage pm = new PartMessage(mimeType, true, null, filePath);
                mParts.add(pm);
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Resets the transcript code so that a later text part is not treated as a transcript.
            mVm2TSuccessful = 0;
        }
        
        private void decodeAndWrite(byte[] buffer, int len, FileOutputStream fos) {
            try {
                // Flag 0 is Base64.DEFAULT. A chunk that fails to decode is logged and skipped,
                // and writing goes on with the next chunk.
                byte[] decodedBytes = android.util.Base64.decode(buffer, 0, len, 0);
                if (decodedBytes != null) {
                    IOUtils.write(decodedBytes, fos);
                } else {
                    Log.e(TAG, "Couldn't decode bytes!");
                }
            } catch(Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Couldn't decode bytes!");
            }
        }

        @Override
        public void startMultipart(BodyDescriptor bd) {
            if(VvmSettings.DEBUG) Log.v(TAG, "startMultipart()");
        }

        @Override
        public void endMultipart() {
            if(VvmSettings.DEBUG) Log.v(TAG, "endMultipart()");
        }

        @Override
        public void epilogue(InputStream is) {
            if(VvmSettings.DEBUG) Log.v(TAG, "epilogue()");
        }

        @Override
        public void preamble(InputStream is) {
            if(VvmSettings.DEBUG) Log.v(TAG, "preamble()");
        }

        @Override
        public void endBodyPart() {
            if(VvmSettings.DEBUG) Log.v(TAG, "endBodyPart()");
        }

        @Override
        public void startBodyPart() {
            if(VvmSettings.DEBUG) Log.v(TAG, "startBodyPart()");
        }

        @Override
        public void endMessage() {
            if(VvmSettings.DEBUG) Log.v(TAG, "endMessage()");
        }

        @Override
        public void startMessage() {
            if(VvmSettings.DEBUG) Log.v(TAG, "startMessage()");
        }

        @Override
        public void startHeader() {
            if(VvmSettings.DEBUG) Log.v(TAG, "startHeader()");
        }

        @Override
        public void endHeader() {
            if(VvmSettings.DEBUG) Log.v(TAG, "endHeader()");
            // Runs at the end of every header block, including nested parts, but only the first
            // call changes anything that matters.
            mainHeadersParsed = true;
        }

        @Override
        public void field(String rawField) {
            if(VvmSettings.DEBUG) Log.v(TAG, "field()");
            Field f = Field.parse(rawField);
            if(VvmSettings.DEBUG) {
                Log.v("vvm", "field(): f.getName() = " + f.getName());
                Log.v("vvm", "field(): f.getBody() = " + f.getBody());
            }
            
            // The values Ready and InProcess may appear in any header block, the top-level one
            // included.
            if(f.getName().equalsIgnoreCase("X-Transcription-State")) {
                if(f.getBody().equalsIgnoreCase("Ready")) {
                    mVm2TReady = true;
                } else if(f.getBody().equalsIgnoreCase("InProcess")) {
                    mVm2TInProgress = true;
                }
            }
             
            // Result fields are read only in headers after the top-level block, and only once
            // Ready has been seen.
            if(mVm2TReady && mainHeadersParsed) {
                if(f.getName().equalsIgnoreCase("X-Transcription-result")) {
                    if(f.getBody().equalsIgnoreCase("Error-Intranscriptable")) {
                        mVm2TSuccessful = 4;
                    } else if(f.getBody().equalsIgnoreCase("Error-System")) {
                        mVm2TSuccessful = 3;
                    } else if (f.getBody().equalsIgnoreCase("Successful")) {
                        mVm2TSuccessful = 1;
                    } else {
                        mVm2TSuccessful = 3;
                    }
                }
                if(f.getName().equalsIgnoreCase("X-partial-transcription")) {
                    if(f.getBody().equalsIgnoreCase("Yes")) {
                        mVm2TSuccessful = 2;
                    }
                }
            }
            
            /* Delivery Status */
            if (f.getBody().toLowerCase(Locale.US).contains("multipart/report")) {
                mIsDSN = true;
            } else if (f.getBody().equalsIgnoreCase("7BIT")) {
                mIs7BitEncoding = true;
            }
            
            // Keeps only the top-level headers, which are the ones the getters of the outer class
            // search.
            if(!mainHeadersParsed) {
                fields.add(f);
            }
        }
        
        /**
         * Returns a new array, so later parsing does not change what the caller holds.
         */
        Field[] getFields() {
            return fields.toArray(new Field[fields.size()]);
        }

    }

}
