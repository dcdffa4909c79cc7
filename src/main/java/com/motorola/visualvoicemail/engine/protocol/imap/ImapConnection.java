/*
 * Runs an IMAP session for visual voicemail over the mobile data network. openTCP binds a socket
 * to the network that DataConnectivity provides and checks the greeting. capability() upgrades the
 * connection to TLS when the server lists STARTTLS, then login or authenticate signs in. Each
 * command goes out through sendCommand with a rising numeric tag, and its replies are collected by
 * the inner ResponsesList. That list stops at a tagged reply, or early at a continuation or an
 * unread literal so the caller can send data or stream the literal before calling readFurther. The
 * state field gates which commands may run, and the shared socket, in and out fields are swapped
 * by the TLS upgrade and cleared by closeTCP.
 */
package com.motorola.visualvoicemail.engine.protocol.imap;

import android.content.Context;
import android.net.Network;
import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import com.motorola.visualvoicemail.engine.MemoryManager;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.utils.DataConnectivity;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Host and port are fixed at construction and reused both by openTCP and by the TLS wrap, and one
 * socket with its buffered streams is held at a time.
 */
public class ImapConnection {

    /**
     * Milliseconds that socket.connect in openTCP may wait before failing.
     */
    protected static final int SOCKET_CONNECT_TIMEOUT = 20000;
    /**
     * Read timeout in milliseconds, set on both the plain and the TLS socket, so a silent server
     * makes a read throw instead of blocking the thread.
     */
    protected static final int SOCKET_READ_TIMEOUT = 60000;
    /**
     * Handshake timeout in milliseconds passed to the SSL socket factory used for the STARTTLS
     * upgrade.
     */
    private static final int SSL_HANDSHAKE_TIMEOUT = 30000;
    private static final String TAG = "ImapConnection";
    private String hostAddr;
    private int portNum;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Tag of the command most recently sent, written by sendCommand.
     */
    private int curTag = 0;
    /**
     * Next tag to use: tags run 1, 2, 3 and so on, which is why readOneResponse can parse every
     * tagged reply with Integer.parseInt.
     */
    private int nextTag = 1;
    /**
     * Gates commands. authenticate and login set LOGGED_IN, selectMailbox sets SELECTED, and
     * examineMailbox sets LOGGED_IN.
     */
    private EImapState state = EImapState.NOT_LOGGED_IN;
    private Context mContext;
    /**
     * Used by openTCP to wait for the network and resolve the route, and by closeTCP to end the
     * data connection.
     */
    private DataConnectivity mDataConnectivity;

    /**
     * Does no network I/O; the socket is opened only by login or authenticate.
     */
    public ImapConnection(String host, int port, Context ctx) {
        hostAddr = host;
        portNum = port;
        mContext = ctx;
        mDataConnectivity = new DataConnectivity(mContext);
    }

    /**
     * Layers TLS over the already connected plain socket after the server has accepted STARTTLS,
     * then replaces in and out so every later read and write goes through the encrypted stream.
     */
    private void openTlsTcp() throws IOException, UnknownHostException {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "openTlsTcp - Initiating TLS...");
        }
        try {
            // The null second argument gives a factory without a persistent session cache; the
            // timeout bounds the handshake.
            SSLCertificateSocketFactory socketFactory =
                    (SSLCertificateSocketFactory) SSLCertificateSocketFactory
                            .getDefault(SSL_HANDSHAKE_TIMEOUT, null);
            // Wrapping the existing socket keeps the TCP connection that carried the STARTTLS
            // exchange, and autoclose makes closing the TLS socket close the plain one too.
            socket = socketFactory.createSocket(socket, hostAddr, portNum, true /* autoclose */);
            // The TLS socket is a new object, so the read timeout must be set on it again.
            socket.setSoTimeout(SOCKET_READ_TIMEOUT);
            in = new BufferedInputStream(socket.getInputStream(), 1024);
            out = new BufferedOutputStream(socket.getOutputStream());
        } catch (UnknownHostException e) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, e.toString());
            }
            // The original exception text reaches the log only in debug builds; callers see just
            // this fixed message.
            throw new UnknownHostException("openTlsTcp(): UnknownHostException occured.");
        } catch (IOException ioe) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, ioe.toString());
            }
            throw new IOException("openTlsTcp(): IOException occured.");
        }

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "openTlsTcp Exit");
        }
    }

    /**
     * Checks that mobile data is up, waits for the connection, resolves the host through
     * DataConnectivity, connects a socket created by the network's own factory, and requires an
     * untagged OK greeting before returning.
     */
    private void openTCP(String host, int port) throws IOException,
            ImapConnection.ImapException {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "openTCP");
        }
        if (host == null) {
            throw new IOException("Host is null");
        }
        // Fails fast before any wait when mobile data is off, since the connection is opened only
        // over that network.
        if (!VVMUtils.isMobileDataAvailable(mContext)) {
            throw new IOException("Mobile data not available");
        }
        // Must precede ensureRouteToHost and getNetwork, which depend on the data connection being
        // established.
        mDataConnectivity.waitForConnection();
        // The address returned here, not the host name, is what the socket connects to below.
        InetAddress hostAddress = mDataConnectivity.ensureRouteToHost(host);
        Network network = mDataConnectivity.getNetwork();
        if (network == null) {
            throw new IOException("APN is not up");
        }
        // A socket from the Network's factory is bound to that network, so traffic goes over it
        // rather than the default route.
        socket = network.getSocketFactory().createSocket();
        socket.setSoTimeout(SOCKET_READ_TIMEOUT);
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "calling socket.connect()");
        }
        SocketAddress socketAddress = new InetSocketAddress(hostAddress, port);
        socket.connect(socketAddress, SOCKET_CONNECT_TIMEOUT);
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "socket.connect() returned");
        }
        in = new BufferedInputStream(socket.getInputStream(), 1024);
        out = new BufferedOutputStream(socket.getOutputStream());
        // An IMAP server speaks first with an untagged greeting, which must be consumed before any
        // command is sent.
        String serverGreeting = readOneLine();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "vvm:IMAP::login(): serverGreeting = " + serverGreeting);
        }
        // Only a greeting that starts with "* OK " is accepted; any other greeting closes the
        // connection and fails the open.
        if (!serverGreeting.startsWith("* OK ")) {
            // Releases the socket and the data connection before throwing, because callers of a
            // failed open do not close anything themselves.
            closeTCP();
            throw new ImapException("wrong IMAP server greeting, " + "expected \"* OK ...\","
                    + " come \"" + serverGreeting + "\"");
        }
    }

    /**
     * Each stream is closed in its own try so that a failure on one does not skip the others. A
     * null field only raises a NullPointerException that is caught, so a second call, or a call
     * before openTCP set the fields, throws nothing.
     */
    private void closeTCP() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "closeTCP");
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            out.close();
        } catch (Exception e) {
        }
        try {
            socket.close();
        } catch (Exception e) {
        }
        in = null;
        out = null;
        socket = null;
        // Runs after the socket is closed, so the data connection is ended even when every close
        // above failed.
        mDataConnectivity.endDataConnectivity();
    }

    /**
     * Writes one protocol line terminated by CRLF and flushes at once, because the buffered stream
     * would otherwise hold the command back while the caller waits for a reply. The bytes use the
     * platform default charset.
     */
    private void sendString(String str) throws IOException {
        out.write(str.getBytes());
        out.write('\r');
        out.write('\n');
        out.flush();
    }

    /**
     * Writes raw bytes with no line ending; append uses it for literal data and for the closing
     * CRLF.
     */
    private void sendBytes(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }
    
    /**
     * Prefixes the command with the next numeric tag, sends it as one line and returns the tag
     * used. For example, with nextTag 5, "SELECT INBOX" goes out as "5 SELECT INBOX" and 5 is
     * returned.
     */
    private int sendCommand(String command) throws IOException {
        assert curTag == 0;
        String tag = Integer.toString(nextTag);
        String commandToSend = tag + " " + command;
        if (VvmSettings.DEBUG) {
            // keep credentials out of the log
            String logged = command.startsWith("LOGIN ") || command.startsWith("CHANGE_TUI_PWD ")
                    ? tag + " " + command.substring(0, command.indexOf(' ')) + " ***"
                    : commandToSend;
            // For LOGIN and CHANGE_TUI_PWD only the tag and verb are logged, for example "3 LOGIN
            // ***", so credentials and PINs stay out of the debug log.
            Log.d(TAG, "vvm:sendCommand:: " + logged);
        }
        sendString(commandToSend);
        // The counters advance only after sendString returns, so a write that throws leaves the
        // same tag for the next command.
        curTag = nextTag;
        nextTag++;
        return curTag;
    }

    /**
     * Sends a command, reads its replies and resends it, each time with a new tag, while the last
     * reply is a system error or starts with BAD. Every other reply, including other NO replies
     * and a continuation, is returned to the caller unchecked.
     */
    private ResponsesList sendCommandRetry(String command) throws IOException, ImapException {
        int retry = 0;
        while (true) {
            // re-send string every time
            sendCommand(command);
            ResponsesList r = readResponses();
            Response res = r.getLastResponse();
            String responceStr = res.toString();
            // A system error in a background sync fails at once with VMS_APP_SYSTEM_ERROR. In a
            // foreground request the counter allows three resends: when the fourth reply still
            // fails, retry reaches 4 and the exception is thrown, after four sends in all.
            if (responceStr.contains("NO system error")) {
                if (!SyncVvmService.isForegroundRequest()) {
                    throw new ImapException(responceStr, VvmConstants.VMS_APP_SYSTEM_ERROR);
                }
                // retry only if it have been done by user press
                retry++;
                // Each resend follows a 3000 ms pause, so a foreground request can block for about
                // nine seconds in sleeps alone.
                if (retry > 3) {
                    throw new ImapException(responceStr, VvmConstants.VMS_APP_SYSTEM_ERROR);
                }
                // Reloading
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag before failing so that code further up the call
                    // stack can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new ImapException(responceStr, VvmConstants.VMS_APP_SYSTEM_ERROR);
                }
            } else if (responceStr.startsWith("BAD")) {
                Log.e(TAG, responceStr);
                retry++;
                if (retry > 3) {
                    throw new ImapException(responceStr);
                }
                // Reloading
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    throw new ImapException(responceStr);
                }
            } else {
                return r;
            }
        }
    }

    /**
     * Reads exactly one byte and throws unless it equals ch. End of stream returns -1, which never
     * matches, so it also ends in an IOException.
     */
    static int expect(char ch, InputStream is) throws IOException {
        int d;
        if ((d = is.read()) != ch) {
            throw new IOException(String.format("Expected %04x (%c) but got %04x (%c)", Integer
                    .valueOf(ch), Character.valueOf(ch), Integer.valueOf(d), Character.valueOf((char) d)));
        } else {
            return d;
        }
    }

    private int expect(char ch) throws IOException {
        return expect(ch, in);
    }

    /**
     * Collects bytes up to the terminator, casting each byte to one char, so bytes above 0x7F
     * become Latin-1 characters. The terminator is consumed but not returned, and reaching end of
     * stream first throws.
     */
    static String readStringUntil(char end, InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            int ch = is.read();
            if (ch == -1) {
                throw new IOException("readStringUntil(): end of stream reached");
            }
            if (ch == end) {
                return sb.toString();
            } else {
                sb.append((char) ch);
            }
        }
    }

    /**
     * Splits on CR and then requires the next byte to be LF; a bare LF inside the line stays in
     * the returned text.
     */
    private String readOneLine() throws IOException {
        String s = readStringUntil('\r', in);
        expect('\n');
        return s;
    }

    /**
     * A new list is created for each call, and its reader wraps whichever stream in refers to at
     * that moment, so lists created after the TLS upgrade read decrypted data.
     */
    private ResponsesList readResponses() throws IOException, ImapException {
        ResponsesList r = new ResponsesList();
        r.readResponses();
        return r;
    }

    /**
     * Holds the replies to one command in resp, in arrival order. Reading stops at the tagged
     * reply, or earlier when a literal or continuation leaves the stream mid-response.
     */
    private class ResponsesList extends ArrayList<Response> {
        /**
         * All reading for this list, including readFurther, goes through this one wrapper over the
         * connection's input.
         */
        private PeekableInputStream is;
        /**
         * True when reading stopped at a continuation or an unread literal rather than at the
         * tagged reply; readFurther clears it before reading on.
         */
        private boolean pendingResponses;
        public ArrayList<Response> resp;

        public ResponsesList() {
            pendingResponses = false;
            resp = new ArrayList<Response>();
            is = new PeekableInputStream(ImapConnection.this.in);
        }

        public boolean thereArePendingResponses() {
            return pendingResponses;
        }

        /**
         * Throws when reading stopped early, so the last entry cannot be mistaken for the final
         * tagged reply.
         */
        public ResponsesList assertNoPendingResponses() throws ImapException {
            if (pendingResponses) {
                throw new ImapException("ResponsesList: "
                        + "there unexpected pending responses to be read");
            }
            return this;
        }

        /**
         * Expects the last response read to be the tagged completion; readResponses always adds at
         * least one entry, so the list is not empty here.
         */
        public Response getTaggedResponse() throws ImapException {
            assertNoPendingResponses();
            return resp.get(resp.size() - 1).assertTagged();
        }

        public ResponsesList assertOkAndTagged() throws ImapException {
            getTaggedResponse().assertOk();
            return this;
        }

        /**
         * Requires the last response to be a "+" continuation, as after APPEND with a literal size
         * or AUTHENTICATE.
         */
        public ResponsesList assertContinuation() throws ImapException {
            Response lastResp = getLastResponse();
            if (lastResp == null) {
                throw new ImapException("assertContinuation(): getLastResponse is null");
            }
            lastResp.assertContinuation();
            return this;
        }

        /**
         * Returns null only for a list that has read nothing yet.
         */
        public Response getLastResponse() {
            return (resp.size() > 0) ? resp.get(resp.size() - 1) : null;
        }

        /**
         * An untagged FETCH has the shape "* n FETCH (...)", so token 0 is the message number and
         * token 1 the FETCH atom. The first match is returned and left in the list, so repeated
         * calls return the same response.
         */
        public Response getFetchResponse() throws ImapException {
            Response ret = null;
            Iterator<Response> i = resp.iterator();
            while (i.hasNext()) {
                Response r = i.next();
                if (r.tokens.get(1).isAtom()
                        && r.tokens.get(1).assertIsAtom().toString().equals("FETCH")) {
                    ret = r;
                    break;
                }
            }
            return ret;
        }
        
		/**
		 * Matches "* QUOTA root (...)", where the QUOTA atom is token 0; the first match is
		 * returned without being removed.
		 */
		public Response getQuotaResponse() throws ImapException {
			Response ret = null;
			Iterator<Response> i = resp.iterator();
			while (i.hasNext()) {
				Response r = i.next();
				if (r.tokens.get(0).isAtom()
						&& r.tokens.get(0).assertIsAtom().toString().equals("QUOTA")) {
					ret = r;
					break;
				}
			}
			return ret;
		}
		
        /**
         * Matches the untagged CAPABILITY reply by its first token; with no such reply it returns
         * null.
         */
        public Response getCapabilityResponse() throws ImapException {
            Response ret = null;
            Iterator<Response> i = resp.iterator();
            while (i.hasNext()) {
                Response r = i.next();
                if (r.tokens.get(0).isAtom()
                        && r.tokens.get(0).assertIsAtom().toString().equals("CAPABILITY")) {
                    ret = r;
                    break;
                }
            }
            return ret;
        }

        /**
         * Same match as getFetchResponse, but removes the hit so that the next call finds the
         * following FETCH response.
         */
        public Response extractFetchResponse() throws ImapException {
            Response ret = null;
            Iterator<Response> i = resp.iterator();
            while (i.hasNext()) {
                Response r = i.next();
                if (r.tokens.get(1).isAtom()
                        && r.tokens.get(1).assertIsAtom().toString().equals("FETCH")) {
                    ret = r;
                    i.remove();
                    break;
                }
            }
            return ret;
        }

        public Response extractMetadataResponse() throws ImapException {
            return extractUntaggedResponse("GETMETADATA");
        }

        public Response extractSearchResponse() throws ImapException {
            return extractUntaggedResponse("SEARCH");
        }

        /**
         * Scans every response, the tagged one included, and removes and returns the first whose
         * leading atom equals respType. A response before the match whose first token is not an
         * Atom fails the whole extraction, and no match gives null.
         */
        private Response extractUntaggedResponse(String respType) throws ImapException {
            Response ret = null;
            Iterator<Response> i = resp.iterator();
            while (i.hasNext()) {
                Response r = i.next();
                if (!(r.tokens.get(0) instanceof Response.Atom)) {
                    throw new ImapException("unexpected not an Atom token in the response");
                }
                if (r.tokens.get(0).toString().equals(respType)) {
                    ret = r;
                    i.remove();
                    break;
                }
            }
            return ret;
        }

        /**
         * Appends responses until a stop condition holds. A pending literal or continuation sets
         * the flag and stops with the stream positioned at the literal bytes or awaiting the
         * client's line. A tagged reply ends the command, and untagged replies simply accumulate.
         */
        public void readResponses() throws IOException, ImapException {
            while (true) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "vvm:readResponses:: reading response");
                }
                Response r = readOneResponse();
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "r = " + r + " istagged = " + r.isTagged());
                }
                resp.add(r);
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "added");
                }
                r.log();
                // The pending check comes before the tagged check, so a response with unread
                // literal bytes always halts reading, whatever its kind.
                if (r.isPendingLiteral() || r.isContinuation()) {
                    pendingResponses = true;
                    break;
                } else if (r.isTagged()) {
                    break;
                }
            }
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "vvm:readResponses:: exit");
            }
        }

        /**
         * The first byte selects the kind: '*' means untagged, '+' means a continuation, and
         * anything else is the first character of a numeric tag. For "12 OK done" the byte is '1',
         * readStringUntil returns "2" and the tag parses as 12. A non-numeric tag throws
         * NumberFormatException.
         */
        private Response readOneResponse() throws IOException, ImapException {
            Response ret;
            int ch = is.read();
            if (ch == '*') {
                expect(' ');
                ret = this.readUntaggedResp();
            } else if (ch == '+') {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "continuation response got (+)");
                }
                expect(' ');
                ret = this.readContinuationResp();
            } else {
                String tag = (char) ch + readStringUntil(' ', is);
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "tag = " + tag);
                }
                ret = this.readTaggedResp(Integer.parseInt(tag));
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "tagged response read = " + ret);
                }
            }
            return ret;
        }

        private Response readUntaggedResp() throws IOException, ImapException {
            Response r = new Response(Response.EType.UNTAGGED);
            r.readTokens(is);
            return r;
        }

        /**
         * The tokens after "+ " are the continuation text; authenticate reads token 0 of it as the
         * encoded challenge.
         */
        private Response readContinuationResp() throws IOException, ImapException {
            Response r = new Response(Response.EType.CONTINUATION);
            r.readTokens(is);
            assert !r.isPendingLiteral();
            return r;
        }

        /**
         * The numeric tag is stored in the response so that assertTagged can later tell it apart
         * from untagged replies.
         */
        private Response readTaggedResp(int tag) throws IOException, ImapException {
            Response r = new Response(tag);
            r.readTokens(is);
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "vvm:readTaggedResp:: tokens read");
            }
            assert !r.isPendingLiteral();
            return r;
        }

        /**
         * Resumes a list stopped by a continuation or a literal, so the flag must be set. For a
         * literal inside a parenthesised list the list is parsed on; a bare literal must already
         * be fully read by the caller. The rest of that response is then parsed. Another unread
         * literal sets the flag again and returns, and otherwise readResponses runs on until the
         * tagged reply.
         */
        public void readFurther() throws IOException, ImapException {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "readFurther() invoked");
            }
            if (!pendingResponses) {
                throw new IllegalStateException("readFurther(): " + "no pendingResponses flag set");
            }
            // Cleared first, so any exception below leaves the list marked as having no pending
            // responses.
            pendingResponses = false;
            Response lastResp = getLastResponse();
            if (lastResp == null) {
                throw new ImapException("readFurther(): lastResp is null");
            }
            if (lastResp.isPendingLiteral() || lastResp.isContinuation()) {
                if (lastResp.isPendingLiteral()) {
                    Response.ImapToken lastToken = lastResp.tokens.lastToken();
                    if (lastToken.isList()) {
                        lastResp.continueParsingList(is, (Response.ImapList) lastToken);
                    } else if (lastToken.isLiteral()) {
                        Response.Literal lit = (Response.Literal) lastToken;
                        // The caller must drain a bare literal before calling this, otherwise its
                        // remaining bytes would be parsed as tokens.
                        if (!lit.isReadCompletely()) {
                            throw new ImapException(
                                    "readFurther(): unexpected uncompletely read Literal");
                        }
                    } else {
                        throw new ImapException("readFurther(): unexpected "
                                + "last parsed token, should be List or Literal");
                    }
                    lastResp.readTokens(is);
                    if (lastResp.isPendingLiteral()) {
                        pendingResponses = true;
                        return;
                    }
                }
                // Reached for a continuation, after the caller has sent its reply line, and for a
                // literal that has been fully consumed; later responses are appended to this same
                // list.
                readResponses();
            } else {
                throw new ImapException("readFurther(): expected pending literal or continuation");
            }
        }
    }

    /**
     * Selects the mailbox read-write and sets SELECTED, which searchGreeting, flag changes and
     * expunge require.
     */
    public void selectMailbox(String mailbox) throws IOException, ImapException {
        assert curTag == 0;
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            throw new IllegalStateException("selectMailbox(): "
                    + "ImapConnection is in illegal state to execute SELECT ommand");
        }
        int retry = 0;
        while (true) {
            // sendCommandRetry already retries system errors and BAD replies, and this loop adds
            // retries for "NO internal error" only.
            ResponsesList r = sendCommandRetry("SELECT " + mailbox);
            Response res = r.getTaggedResponse();
            try {
                res.assertOk();
            } catch (ImapException e) {
                // Three retries after 3000 ms pauses, whether or not the request is in the
                // foreground: the fourth internal error gets the code VMS_INTERNAL_ERROR and is
                // thrown. An interrupted pause is only logged and the retry goes ahead.
                if (res.toString().contains("NO internal error")) {
                    retry++;
                    if (retry > 3) {
                        e.error = VvmConstants.VMS_INTERNAL_ERROR;
                        throw e;
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                } else {
                    throw e;
                }
            }
            state = EImapState.SELECTED;
            return;
        }
    }

    /**
     * Opens the mailbox read-only and sets the state to LOGGED_IN rather than SELECTED, so the
     * methods that need SELECTED refuse afterwards.
     */
    public void examineMailbox(String mailbox) throws IOException, ImapException {
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            throw new IllegalStateException("examineMailbox(): "
                    + "ImapConnection is in illegal state to execute EXAMINE ommand");
        }
        ResponsesList r = sendCommandRetry("EXAMINE " + mailbox);
        r.getTaggedResponse().assertOk();
        state = EImapState.LOGGED_IN;
    }

    /**
     * Returns one string per entry of the message's FLAGS list, or null when the FETCH reply
     * carried no FLAGS item.
     */
    public String[] getMessageFlags(long uid) throws IOException, ImapException {
        String[] flags = null;

        Response.ImapList imaplist = fetchMessageFlags(uid);
        if (imaplist == null) {
            Log.e(TAG, "fetchMessageFlags() returned null");
        } else {
            int no_flags = imaplist.size();
            flags = new String[no_flags];
            for (int i = 0; i < no_flags; i++) {
                flags[i] = imaplist.get(i).toString();
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "FLAG: " + flags[i]);
                }
            }
        }

        return flags;
    }

    /**
     * Sends the new and old PIN in one CHANGE_TUI_PWD command, whose debug log line is masked in
     * sendCommand. The tagged reply's text must match exactly: any known failure text maps to its
     * own code, and any other text, including other OK wording, gives ERROR_GENERAL.
     */
    public void setPin(String newPin, String oldPin) throws IOException, ImapException {
        assert curTag == 0;
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            Log.e(TAG, "setPin(): " + "ImapConnection is in illegal state to execute CNS1 "
                    + "CHANGE_TUI_PWD PWD command");
            throw new ImapException("Illegal state");
        }
        ResponsesList r = sendCommandRetry("CHANGE_TUI_PWD PWD=" + newPin + " OLD_PWD=" + oldPin);
        String response = r.getTaggedResponse().toString();
        int error = ImapException.ERROR_NOERR;
        if (!response.equals("OK password changed successfully")) {
            if (response.equals("NO password too short")) {
                error = ImapException.ERROR_TUI_PASSWORD_TOO_SHORT;
            } else if (response.equals("NO password too long")) {
                error = ImapException.ERROR_TUI_PASSWORD_TOO_LONG;
            } else if (response.equals("NO old password mismatch")) {
                error = ImapException.ERROR_TUI_PASSWORD_OLD_MISMATCH;
            } else if (response.equals("NO password contains invalid characters")) {
                error = ImapException.ERROR_TUI_PASSWORD_INVALIDCHARS;
            } else if (response.equals("NO system error")) {
                error = ImapException.ERROR_TUI_PASSWORD_SYSERR;
            } else {
                error = ImapException.ERROR_GENERAL;
            }
        }
        if (error != ImapException.ERROR_NOERR) {
            throw new ImapException(response, error);
        }
    }

    /**
     * Only the exact success text counts; any other reply is thrown as ERROR_GENERAL with the
     * server's text as the message.
     */
    public void changeLanguage(int newLanguage) throws IOException, ImapException {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Change Language(" + newLanguage + ")");
        }
        assert curTag == 0;
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            Log.e(TAG, "changeLanguage(): In illegal state to execute CHANGE_VM_LANG command");
            throw new ImapException("Illegal state");
        }
        ResponsesList r = sendCommandRetry("CHANGE_VM_LANG Lang=" + newLanguage);
        String response = r.getTaggedResponse().toString();
        int error = ImapException.ERROR_GENERAL;
        if (response.equals("OK language changed successfully")) {
            error = ImapException.ERROR_NOERR;
        }
        if (error != ImapException.ERROR_NOERR) {
            throw new ImapException(response, error);
        }
    }

    /**
     * Sends CLOSE_NUT and requires a tagged OK; any other reply is thrown.
     */
    public void closeNUT() throws IOException, ImapException {
        assert curTag == 0;
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            throw new IllegalStateException("closeNUT(): "
                    + "ImapConnection is in illegal state to execute CNS3 CLOSE_NUT command");
        }
        ResponsesList r = sendCommandRetry("CLOSE_NUT");
        r.assertOkAndTagged();
    }

    /**
     * Runs UID SEARCH with the given criteria and returns the UIDs in server order. For "* SEARCH
     * 4 7 9" the result is {4, 7, 9}, and no matches give an empty array. Unlike searchGreeting,
     * it checks no state.
     */
    public long[] search(String args) throws IOException, ImapException {
        assert curTag == 0;
        ResponsesList respList = sendCommandRetry("UID SEARCH " + args);
        respList.assertOkAndTagged();
        ArrayList<Integer> uids = new ArrayList<Integer>();
        // extractSearchResponse removes each reply it returns, so the loop ends once every
        // untagged SEARCH reply has been consumed.
        while (true) {
            Response r = respList.extractSearchResponse();
            if (r == null) {
                break;
            }
            assert r.tokens.get(0) instanceof Response.Atom;
            assert r.tokens.get(0).toString().equals("SEARCH");
            for (int i = 1; i < r.tokens.size(); i++) {
                Response.ImapToken t = r.tokens.get(i);
                // Only atom tokens after the leading SEARCH are taken as UIDs; other token kinds
                // are skipped.
                if (t instanceof Response.Atom) {
                    uids.add(Integer.parseInt(t.toString()));
                }
            }
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "VVM:uidSearch:: uids.size() = " + uids.size());
        }
        long[] ret = new long[uids.size()];
        for (int i = 0; i < uids.size(); i++) {
            ret[i] = uids.get(i);
        }
        return ret;
    }

    /**
     * Searches the selected mailbox for messages whose X-CNS-Greeting-Type header matches
     * greetingType, parsing the replies the same way as search.
     */
    public long[] searchGreeting(String greetingType) throws IOException, ImapException {
        assert curTag == 0;
        if (state != EImapState.SELECTED) {
            throw new IllegalStateException("searchGreeting: the state should be \"SELECTED\"");
        }
        ResponsesList respList = sendCommandRetry("UID SEARCH HEADER X-CNS-Greeting-Type "
                + greetingType);
        respList.assertOkAndTagged();
        ArrayList<Integer> uids = new ArrayList<Integer>();
        while (true) {
            Response r = respList.extractSearchResponse();
            if (r == null) {
                break;
            }
            assert r.tokens.get(0) instanceof Response.Atom;
            assert r.tokens.get(0).toString().equals("SEARCH");
            for (int i = 1; i < r.tokens.size(); i++) {
                Response.ImapToken t = r.tokens.get(i);
                if (t instanceof Response.Atom) {
                    uids.add(Integer.parseInt(t.toString()));
                }
            }
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "VVM:SearchGreeting:: uids.size() = " + uids.size());
        }
        long[] ret = new long[uids.size()];
        for (int i = 0; i < uids.size(); i++) {
            ret[i] = uids.get(i);
        }
        return ret;
    }

    /**
     * Criterion ALL returns the UID of every message in the current mailbox.
     */
    public long[] getListOfMessages() throws IOException, ImapException {
        return search("ALL");
    }

    /**
     * Criterion UNSEEN returns only the messages without the seen flag.
     */
    public long[] getListOfUnseen() throws IOException, ImapException {
		return search("UNSEEN");
    }
    
	/**
	 * Asks for the server capabilities, and when the list contains STARTTLS it upgrades the
	 * connection and asks again. The tokens after the CAPABILITY atom are returned, so "*
	 * CAPABILITY IMAP4rev1 STARTTLS" gives {"IMAP4rev1", "STARTTLS"}. login and authenticate call
	 * it only for the upgrade.
	 */
	private String[] capability() throws IOException, ImapException {
		assert curTag == 0;
		ResponsesList rBegin = sendCommandRetry("CAPABILITY");
		rBegin.getTaggedResponse().assertOk();
		Response respBegin = rBegin.getCapabilityResponse();
		if (respBegin == null) {
			throw new ImapException("capability(): no response");
		}
		String[] ret;
		// Checks the whole reply text, so the substring anywhere in it triggers the upgrade.
		if (respBegin.toString().contains("STARTTLS")) {
			Log.d(TAG, "Capability has StartTLS listed, hence firing StartTLS...");
			// The STARTTLS exchange is read to its tagged reply before the handshake, so no
			// plaintext reply bytes are left in front of the TLS records.
			sendCommandRetry("STARTTLS");
			Log.d(TAG, "StartTLS complete, hence firing Capability again with SSL TCP environment...");
			openTlsTcp();
			
			// The capability list is requested again over TLS, because the server may advertise a
			// different set once the connection is encrypted.
			ResponsesList r = sendCommandRetry("CAPABILITY");
			r.getTaggedResponse().assertOk();
			Response resp = r.getCapabilityResponse();
	
			if (resp == null) {
				throw new ImapException("capability(): no response");
			}
	
			ret = new String[resp.tokens.size() - 1];
			for (int i = 1; i < resp.tokens.size(); i++) {
				ret[i - 1] = resp.tokens.get(i).toString();
			}
		} else {
			ret = new String[respBegin.tokens.size() - 1];
			for (int i = 1; i < respBegin.tokens.size(); i++) {
				ret[i - 1] = respBegin.tokens.get(i).toString();
			}
		}
		return ret;
	}
    
    /**
     * Adds the flags with +FLAGS.
     */
    public void addFlags(long uid, String flags) throws IOException, ImapException {
        addOrRemoveFlags(uid, flags, false);
    }
    
    /**
     * Removes the flags with -FLAGS.
     */
    public void removeFlags(long uid, String flags) throws IOException, ImapException {
        addOrRemoveFlags(uid, flags, true);
    }
    
    /**
     * Builds a UID STORE for one message: uid 42, flags "\Seen" and remove false give "UID STORE
     * 42 +FLAGS (\Seen)". The flags string goes inside the parentheses exactly as given, and the
     * mailbox must be SELECTED.
     */
    private void addOrRemoveFlags(long uid, String flags, boolean remove) throws IOException, ImapException {
    	assert curTag == 0;
    	if (state != EImapState.SELECTED) {
    		throw new IllegalStateException("addOrRemoveFlags(): illegal state, should be \"SELECTED\"");
    	}
    	ResponsesList res = sendCommandRetry("UID STORE " + uid + " " + (remove ? "-" : "+") + "FLAGS (" + flags + ")");
    	res.assertOkAndTagged();
    }
    
    /**
     * Permanently removes the messages flagged as deleted in the selected mailbox and requires a
     * tagged OK.
     */
    public void expunge() throws IOException, ImapException {
    	assert curTag == 0;
    	if (state != EImapState.SELECTED) {
    		throw new IllegalStateException("expunge(): illegal state, should be \"SELECTED\"");
    	}
    	ResponsesList res = sendCommandRetry("EXPUNGE");
    	res.assertOkAndTagged();
    }
    
    /**
     * Receives each message parsed by fetchAllMessages, on the calling thread, before the next one
     * is read.
     */
    public static interface OnMessageFetchedCallback {
        void onMessageFetched(MimeMessage m);
    }

    /**
     * Downloads one whole message with BODY.PEEK[], which leaves its seen flag unchanged, and
     * parses it. The finally block reads the replies that remain after the body, so the next
     * command starts on a clean stream. A missing message or one with a different UID is rejected.
     */
    public MimeMessage fetchMessage(Context context, long uid) throws IOException, ImapException, MemoryManager.FileSystemWriteException {
    	if (VvmSettings.DEBUG) {
    		Log.d(TAG, "fetchAllMessages()...");
    	}
    	ResponsesList responses = sendCommandRetry(String.format("UID FETCH %d BODY.PEEK[]", uid));
        MimeMessage msg = null;
        try {
            msg = readOneMessage(context, responses);
        }
        finally {
        	// A last response that is untagged means reading stopped at the literal, so the rest
        	// up to the tagged OK is consumed here, even when parsing threw.
        	if (!responses.getLastResponse().isTagged()) {
        		responses = readResponses();
        		responses.assertOkAndTagged();
        	}
        }
        if (msg == null || msg.mUid != uid) {
            throw new ImapException("FetchMessage()..Wrong UID received");
        }
        return msg;
    }
    
    /**
     * Takes the first FETCH response and walks its item list in name and value pairs: the value
     * after UID gives msgUid, and the literal after BODY[] is copied out and parsed as MIME.
     * Without a FETCH response, or when token 2 is not a list, the reply must be a tagged OK and
     * null is returned.
     */
    private MimeMessage readOneMessage(Context context, ResponsesList responses) throws IOException, ImapException, MemoryManager.FileSystemWriteException {
    	MimeMessage msg = null;
		if (VvmSettings.DEBUG) Log.d(TAG, "readresponses: " + responses);
		Response fetchResp = responses.getFetchResponse();
		if (fetchResp == null) {
			// the last response
			if (VvmSettings.DEBUG) Log.d(TAG, "FETCH BODY[].. end reached");
			responses.assertOkAndTagged();
		} else {
			// In "* n FETCH (UID u BODY[] {size})", token 2 is the parenthesised item list.
			Response.ImapToken token = fetchResp.tokens.get(2);
			if (token == null || !token.isList()) {
				// not entry to read yet
				if (VvmSettings.DEBUG) Log.i(TAG, "FETCH BODY[].. end reached");
				responses.assertOkAndTagged();
			} else {
				Response.ImapList fetchedList = (Response.ImapList) token;
				if (VvmSettings.DEBUG) {
					Log.d(TAG, "vvm:fetchAllMessages:: looking for body struct list...");
				}
                long msgUid = -1;
				InputStream localMsgInputStream = null;
				for (int i = 0; i < fetchedList.size(); i++) {
					Response.ImapToken t = fetchedList.get(i);
					if (t.isAtom() && t.toString().equals("UID")) {
						// Advances i past the value, so the loop resumes at the next item name.
						// msgUid stays -1 when no UID item appears, which fetchMessage then
						// rejects.
						t = fetchedList.get(++i);
						if (VvmSettings.DEBUG) {
							Log.d(TAG, "vvm:fetchAllMessages:: parsing returned uid");
						}
						msgUid = Long.parseLong(fetchedList.get(i).toString());
						if (VvmSettings.DEBUG) {
							Log.d(TAG, "vvm:fetchAllMessages:: uid parsed");
						}
					} else if (t.isAtom() && t.toString().equals("BODY[]")) {
						t = fetchedList.get(++i);
						if (!(t.isLiteral())) {
							continue;
						}
						Response.Literal l = (Response.Literal) fetchedList.get(i);
						int literal_size = l.size();

						OutputStream out_stream;
						int numBytesToRead = 4096;
						// Every large message reuses this one path in the app's "mails" directory,
						// so each large download overwrites the previous temporary file.
						String filePath = context.getDir("mails", 0).getAbsolutePath() + "/literal_temp.txt";
						if (VvmSettings.DEBUG) {
							Log.d(TAG, "fetchAllMessages(): temp file: " + filePath);
						}
						// Bodies over 1 << 20 bytes (1,048,576) are buffered in the file, and
						// smaller ones in memory, sized exactly to the literal.
						if (l.size() > 1 << 20) {
							out_stream = new FileOutputStream(filePath);
						} else {
							out_stream = new ByteArrayOutputStream(literal_size);
						}
						try {
							if (VvmSettings.DEBUG) {
								Log.d(TAG, "fetchAll(): fetching started, l.size() = "
										+ l.size());
							}
							while (!l.isReadCompletely()) {
								if (VvmSettings.DEBUG) {
									Log.d(TAG, "fetchBodyPart(): l.numLeft() = "
											+ l.numLeft());
								}
								// Reads in chunks of up to 4096 bytes, trimming the last one to
								// what is left: a 10000-byte literal is read as 4096, 4096 and
								// 1808.
								if (numBytesToRead > l.numLeft()) {
									numBytesToRead = l.numLeft();
								}
								out_stream.write(l.read(numBytesToRead), 0, numBytesToRead);
								if (VvmSettings.DEBUG) {
									Log.d(TAG, "fetchBodyPart(): after read l.numLeft() = "
											+ l.numLeft());
								}
							}
							// The output must be closed before the file is reopened for reading
							// below.
							out_stream.flush();
							out_stream.close();
							if (VvmSettings.DEBUG) {
								Log.d(TAG, "fetchBodyPart(): fetching finished");
							}
							if (l.size() > 1 << 20) {
								localMsgInputStream = new FileInputStream(filePath);
							} else {
								// The cast holds because the same size test above chose a
								// ByteArrayOutputStream for this literal.
								localMsgInputStream = new ByteArrayInputStream(
										((ByteArrayOutputStream) out_stream).toByteArray());
							}
						} catch (Exception e) {
							Log.e(TAG, "Exception - Ignore the rest of the data: "
									+ e.toString());
							// On failure the rest of the literal is still read and thrown away, so
							// the connection stays aligned on the next response. The original
							// exception type is then rethrown, and any other type is wrapped in an
							// IOException.
							try {
								out_stream.close();
							} catch (IOException e3) {
							}
							try {
								while (!l.isReadCompletely()) {
									if (numBytesToRead > l.numLeft()) {
										numBytesToRead = l.numLeft();
									}
									l.read(numBytesToRead);
								}
							} catch (Exception e2) {
							}
							if (e instanceof MemoryManager.FileSystemWriteException) {
								throw (MemoryManager.FileSystemWriteException) e;
							} else if (e instanceof IOException) {
								throw (IOException) e;
							} else if (e instanceof ImapException) {							
								throw (ImapException) e;
							} else {
								throw new IOException(e.toString());
							}
						}
					}
				}
				// Consumes the rest of the FETCH line after the literal, up to and including its
				// CRLF, and discards the text.
				readOneLine(); // These lines are added to read ")\r\n" after the body is read
				if (localMsgInputStream != null) {
					try {
						// The input stream is closed in finally whether or not parsing succeeds.
						MimeMessageParser parser = new MimeMessageParser(localMsgInputStream,
								context);
						msg = parser.getParsedMessage();
						if (VvmSettings.DEBUG) Log.d(TAG, "No. of parts: " + msg.getParts().size());
					} finally {
						localMsgInputStream.close();
					}
					// The UID comes from the FETCH items rather than the MIME content, so the
					// parser cannot supply it.
					msg.setUid(msgUid);
                    }
                }
			}
			return msg;
    }

    /**
     * Fetches every message with UID FETCH 1:* and hands each parsed one to cb in server order.
     * Each pass handles one FETCH response. Its body is read by readOneMessage, and the next pass
     * reads a fresh list from the stream, which stops at the next literal or at the final tagged
     * reply.
     */
    public void fetchAllMessages(Context context, OnMessageFetchedCallback cb) throws IOException, ImapException, MemoryManager.FileSystemWriteException {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "fetchAllMessages()...");
        }
        ResponsesList responses = sendCommandRetry("UID FETCH 1:* BODY.PEEK[]");
        while (true) {
        	if (responses == null) {
	            responses = readResponses();
        	}
            Response fetchResp = responses.getFetchResponse();
            // Once no FETCH response remains, the list holds only the tagged completion, which
            // must be OK.
            if (fetchResp == null) {
            	// the last response
                if (VvmSettings.DEBUG) Log.d(TAG, "FETCH BODY[].. end reached");
                responses.assertOkAndTagged();
                return;
            }
            Response.ImapToken token = fetchResp.tokens.get(2);
            if (token == null || !token.isList()) {
            	// not entry to read yet
                if (VvmSettings.DEBUG) Log.d(TAG, "FETCH BODY[].. end reached");
                responses.assertOkAndTagged();
                return;
            }
            MimeMessage msg = readOneMessage(context, responses);
            // A FETCH reply without a BODY[] literal yields null and is skipped rather than passed
            // to the callback.
            if (msg != null) {
                cb.onMessageFetched(msg);
            }
            // Forces the next pass to read new responses, because this list's FETCH response has
            // already been consumed.
            responses = null;
        }
    }

    /**
     * Fetches the FLAGS of one message and returns that list. A UID item in the reply must equal
     * the requested uid, and the result is null when no FLAGS item is present.
     */
    private Response.ImapList fetchMessageFlags(long uid) throws IOException, ImapException {
        assert curTag == 0;
        ResponsesList r = sendCommandRetry("UID FETCH " + uid + " FLAGS");
        r.assertOkAndTagged();
        Response resp = r.extractFetchResponse();
        if (resp == null) {
            throw new ImapException("fetchMessageFlags(): not fetched");
        }
        Response.ImapList ret = null;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "vvm:fetchMessageFlags:: responses read");
        }
        // Token 2 of "* n FETCH (...)" must be a list, otherwise assertIsList throws.
        Response.ImapList fetchedList = resp.tokens.get(2).assertIsList();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "vvm:fetchMessageFlags:: looking for body struct list...");
        }
        for (int i = 0; i < fetchedList.size(); i++) {
            Response.ImapToken t = fetchedList.get(i);
            if (t.isAtom() && t.toString().equals("UID")) {
                t = fetchedList.get(++i);
                int msgUID = Integer.parseInt(fetchedList.get(i).toString());
                if (msgUID != uid) {
                    throw new ImapException("fetchMessageFlags(): "
                            + "unexpected UID returned from the server");
                }
            } else if (t.isAtom() && t.toString().equals("FLAGS")) {
                t = fetchedList.get(++i);
                ret = (Response.ImapList) fetchedList.get(i);
            }
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "vvm:fetchMessageFlags:: returning = " + ret);
        }
        return ret;
    }
    
    /**
     * Same request and checks as fetchMessageFlags, but returns the nested BODYSTRUCTURE list that
     * describes the message's parts, or null when that item is absent.
     */
    public Response.ImapList fetchBodyStructure(long uid) throws IOException, ImapException {
        assert curTag == 0;
        ResponsesList r = sendCommandRetry("UID FETCH " + uid + " BODYSTRUCTURE");
        r.assertOkAndTagged();
        Response resp = r.extractFetchResponse();
        if (resp == null) {
            throw new ImapException("fetchBodyStructure(): not fetched");
        }
        Response.ImapList ret = null;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "vvm:fetchBodyStructure:: responses read");
        }
        Response.ImapList fetchedList = resp.tokens.get(2).assertIsList();
        Log.d(TAG, "vvm:fetchBodyStructure:: looking for body struct list...");
        for (int i = 0; i < fetchedList.size(); i++) {
            Response.ImapToken t = fetchedList.get(i);
            if (t.isAtom() && t.toString().equals("UID")) {
                t = fetchedList.get(++i);
                int msgUID = Integer.parseInt(fetchedList.get(i).toString());
                if (msgUID != uid) {
                    throw new ImapException("fetchBodyStructure(): "
                            + "unexpected UID returned from the server");
                }
            } else if (t.isAtom() && t.toString().equals("BODYSTRUCTURE")) {
                t = fetchedList.get(++i);
                ret = (Response.ImapList) fetchedList.get(i);
            }
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "vvm:fetchBodyStructure:: returning = " + ret);
        }
        return ret;
    }

    /**
     * Streams one body part, such as partsToFetch "2" matched against the item "BODY[2]", through
     * cb. The order is onFetchingStart, one onDataReceived per chunk of up to 4096 bytes, then
     * onFetchingEnd. onFetchingDiscard replaces the end on any failure, including a missing FETCH
     * reply or a wrong UID.
     */
    public byte[] fetchBodyPart(long uid, String partsToFetch, IFetchCallback cb)
            throws IOException, ImapException, MemoryManager.FileSystemWriteException {
        assert curTag == 0;
        byte[] ret = null;

        ResponsesList responses;
        Response.ImapList fetchedList;
        try {
            // BODY.PEEK leaves the message's seen flag unchanged while the part is downloaded.
            responses = sendCommandRetry("UID FETCH " + uid + " BODY.PEEK[" + partsToFetch + "]");

            Response fetchResp = responses.getFetchResponse();
            if (fetchResp == null) {
                throw new ImapException("fetchBodyPart(): no response");
            }
            fetchedList = fetchResp.tokens.get(2).assertIsList();
        } catch (IOException ioe) {
            Log.e(TAG, "fetchBodyPart: IOException caught: " + ioe.getMessage());
            cb.onFetchingDiscard();
            throw ioe;
        }
        catch (ImapException ime) {
            Log.e(TAG, "fetchBodyPart: ImapException caught: " + ime.getMessage());
            cb.onFetchingDiscard();
            throw ime;
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "vvm:fetchBodyStructure:: looking for body struct list...");
        }
        for (int i = 0; i < fetchedList.size(); i++) {
            Response.ImapToken t = fetchedList.get(i);
            if (t.isAtom() && t.toString().equals("UID")) {
                t = fetchedList.get(++i);
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "vvm:fetchBodyPart:: parsing returned uid");
                }
                int msgUID = Integer.parseInt(fetchedList.get(i).toString());
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "vvm:fetchBodyPart:: uid parsed");
                }
                if (msgUID != uid) {
                    cb.onFetchingDiscard();
                    throw new ImapException("fetchBodyPart(): "
                            + "unexpected UID returned from the server");
                }
            } else if (t.isAtom() && t.toString().equals("BODY[" + partsToFetch + "]")) {
                t = fetchedList.get(++i);
                if (!(t.isLiteral())) {
                    // A value that is not a literal is skipped, and the callback is then never
                    // started for this part.
                    continue;
                }
                Response.Literal l = (Response.Literal) fetchedList.get(i);
                cb.onFetchingStart();
                int numBytesToRead = 4096;
                boolean fetchingEnded = false;
                try {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "fetchBodyPart(): fetching started, l.size() = " + l.size());
                    }
                    while (!l.isReadCompletely()) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "fetchBodyPart(): l.numLeft() = " + l.numLeft());
                        }
                        if (numBytesToRead > l.numLeft()) {
                            numBytesToRead = l.numLeft();
                        }
                        cb.onDataReceived(l.read(numBytesToRead));
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "fetchBodyPart(): after read l.numLeft() = " + l.numLeft());
                        }
                    }
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "fetchBodyPart(): fetching finished");
                    }
                    cb.onFetchingEnd();
                    fetchingEnded = true;
                } catch (Exception e) {
                    Log.e(TAG, "Exception - Ignore the rest of the data: " + e.toString());
                    cb.onFetchingDiscard();
                    // Drains what remains of the literal before rethrowing so that the responses
                    // after it can still be parsed.
                    while (!l.isReadCompletely()) {
                        if (numBytesToRead > l.numLeft()) {
                            numBytesToRead = l.numLeft();
                        }
                        l.read(numBytesToRead);
                    }
                    if (e instanceof MemoryManager.FileSystemWriteException) {
                        throw (MemoryManager.FileSystemWriteException) e;
                    } else if (e instanceof IOException) {
                        throw (IOException) e;
                    } else if (e instanceof ImapException) {
                        throw (ImapException) e;
                    } else {
                        throw new IOException(e.toString());
                    }
                } finally {
                    try {
                        // Reads the rest of the reply, following any further literal or
                        // continuation, until the tagged response arrives, so the next command
                        // does not read leftovers.
                        while (responses.thereArePendingResponses()) {
                            if (VvmSettings.DEBUG) {
                                Log.d(TAG, "There are pending responses");
                            }
                            responses.readFurther();
                        }
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Pending responses read");
                        }
                    } catch (ImapException e) {
                        Log.e(TAG, "Exception while ignoring the data: " + e.toString());
                        // A parse error while draining is rethrown only when streaming ended
                        // normally. Otherwise the exception already thrown from the catch block is
                        // the one that propagates.
                        if (fetchingEnded) {
                            throw e;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Uploads a message of exactly size bytes as a synchronizing literal: it sends "APPEND mailbox
     * {size}", requires the server's continuation, then streams the data and a closing CRLF.
     * cb.onFeedData must fill each buffer it is given.
     */
    public void append(String mailbox, IAppendCallback cb, int size) throws IOException,
            ImapException {
        assert curTag == 0;
        assert cb != null;
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            throw new IllegalStateException("append(): illegal state");
        }

        ResponsesList res = sendCommandRetry("APPEND " + mailbox + " {" + size + "}");
        res.assertContinuation();
        byte[] buf = new byte[1024];
        while (size > 0) {
            // Only the last chunk uses a shorter buffer: size 2500 sends 1024, 1024 and 452 bytes.
            // A size of exactly 2048 sends two full buffers, and size 0 sends only the CRLF.
            if (size < 1024) {
                buf = new byte[size];
            }
            cb.onFeedData(buf);
            sendBytes(buf);
            size = size - 1024;
        }
        // The CRLF ends the APPEND command line that the literal belongs to; only then does the
        // server send its tagged reply.
        sendBytes("\r\n".getBytes());

        res = readResponses();
        res.assertOkAndTagged();
    }

    /**
     * Opens the connection, upgrades to TLS if offered, and runs a DIGEST-MD5 SASL exchange. The
     * server's first continuation carries a Base64 challenge, which is answered with a Base64
     * response line. A second continuation is answered with an empty line, after which a tagged OK
     * must follow. Any failure closes the connection and rethrows, leaving the state
     * NOT_LOGGED_IN.
     */
    public void authenticate(String username, String password) throws IOException, ImapException {
        assert curTag == 0;
        if (state != EImapState.NOT_LOGGED_IN) {
            throw new IllegalStateException("login(): "
                    + "unexpected state, should be NOT_LOGGED_IN");
        }
        try {
            openTCP(hostAddr, portNum);
            capability();
            int retry = 0;
            ResponsesList r;
            while (true) {
	            // Each attempt starts a new AUTHENTICATE with a new tag on the same connection.
	            sendCommand("AUTHENTICATE DIGEST-MD5");
	            if (VvmSettings.DEBUG) {
	                Log.d(TAG, "vvm:IMAP:: login(): reading responses");
	            }
	            r = readResponses();
	            if (VvmSettings.DEBUG) {
	                Log.d(TAG, "vvm:IMAP:: login(): responses read");
	            }
	            r.assertContinuation();
	
	            Response lastResponse = r.getLastResponse();
	            if (lastResponse == null) {
	                throw new ImapException("authenticate(): getLastReponse is null");
	            }
	            // The continuation's first token is the Base64 challenge, decoded as ASCII bytes
	            // before the response is composed.
	            String challenge1 = new String(Base64.decode(lastResponse.tokens.get(0)
	                    .assertIsAtom().toString().getBytes("ASCII")));
	            if (VvmSettings.DEBUG) {
	                Log.d(TAG, "vvm:authenticate:: chal1 = " + challenge1);
	            }
	            String chalResp = DigestMD5Auther.composeResponse(challenge1, username, password);
	            String chalResp1 = new String(Base64.encode(chalResp.getBytes("ASCII")));
	            if (VvmSettings.DEBUG) {
	                Log.d(TAG, "vvm:authenticate:: sending = " + chalResp1);
	            }
	            sendString(chalResp1);
	
	            // readFurther is allowed here because assertContinuation above guarantees the list
	            // stopped at a continuation with the pending flag set.
	            r.readFurther();
	
	            Response lastResp = r.getLastResponse();
	            if (lastResp == null) {
	                throw new ImapException("authenticate(): getLastResponse is null");
	            }
	
	            // A second continuation means the server accepted the digest and sent its own
	            // proof, which ends the loop.
	            if (lastResp.isContinuation()) {
	                break;
	            }
	
	            // errors during authentication
	            Response lastRespons = r.getLastResponse();
	            if (lastRespons == null) {
	                throw new ImapException("authenticate(): getLastResponse is null");
	            }
	            // A tagged OK that arrives without the second continuation does not fit this
	            // exchange and is treated as a failure.
	            if (lastRespons.isTaggedOk()) {
	                throw new ImapException("authenticate(): unexpected OK tagged response");
	            }
	            String response = r.getTaggedResponse().toString();
	            Log.i(TAG, "## authentication failure responce: " + response);
	            // retry a blocked user or application error, at most 3 attempts
            if ((response.contains("NO user is blocked") || response.contains("NO application error")) && ++retry < 3) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            } else {
                throw new ImapException(response);
            }
            }
            
            // sending client's empty response
            sendString("");

            // last response is supposed to be OK token highlighted
            r.readFurther();
            // The reply to the empty line must be tagged OK; any other reply throws and closes the
            // connection.
            Response lResp = r.getLastResponse();
            if (lResp == null) {
                throw new ImapException("authenticate(): getLastResponse is null");
            }
            lResp.assertTagged().assertOk();

            // eventually, succeeded
            state = EImapState.LOGGED_IN;
        } catch (ImapException e) {
            // Any failure after openTCP closes the socket and data connection before rethrowing,
            // so a new attempt reopens from scratch.
            Log.e(TAG, "login(): " + e);
            closeTCP();
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "login(): " + e);
            closeTCP();
            throw e;
        }
    }

    /**
     * Plain-text LOGIN after the optional TLS upgrade. It uses sendCommand directly, so unlike
     * sendCommandRetry no reply is retried here, and any failure closes the connection.
     */
    public void login(String username, String password) throws IOException, ImapException {
        assert curTag == 0;
        if (state != EImapState.NOT_LOGGED_IN) {
            throw new IllegalStateException("login(): "
                    + "unexpected state, should be NOT_LOGGED_IN");
        }

        try {
            openTCP(hostAddr, portNum);
            capability();
            sendCommand("LOGIN " + username + " " + password);
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "login(): reading responses");
            }
            ResponsesList r = readResponses();
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "login(): responses read");
            }
            r.getTaggedResponse().assertOk();
            state = EImapState.LOGGED_IN;
        } catch (ImapException e) {
            Log.e(TAG, "login(): " + e);
            closeTCP();
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "login(): " + e);
            closeTCP();
            throw e;
        }
    }

    /**
     * Sends LOGOUT and reads its replies where possible, ignores any IMAP or I/O error, and always
     * closes the connection afterwards.
     */
    public void logout() {
        assert state != EImapState.NOT_LOGGED_IN;
        try {
            sendCommand("LOGOUT");
            readResponses();
        } catch (ImapException e) {
        } catch (IOException e) {
        }
        closeTCP();
    }

    /**
     * Reads the metadata entry that lists every mailing list and passes the text of the first list
     * token after the entry name to CDGMetaDataParser. It returns that parser's map, or null when
     * the reply holds no list.
     */
    public HashMap<String, String> getAllCDGMailingLists() throws IOException, ImapException {
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            throw new IllegalStateException("ImapConnection is in illegal state "
                    + "to execute GETMETADATA ommand");
        }
        HashMap<String, String> ret = null;
        ResponsesList resList = sendCommandRetry("GETMETADATA \"\" "
                + "/private/VVM/RetrieveAllMailingLists");
        resList.assertOkAndTagged();
        Response r = resList.extractMetadataResponse();
        for (int i = 1; i < r.tokens.size(); i++) {
            Response.ImapToken t = r.tokens.get(i);
            if (t instanceof Response.ImapList) {
                CDGMetaDataParser parser = new CDGMetaDataParser(t.toString());
                ret = parser.getMetaData();
                break;
            }
        }
        return ret;
    }
    
    /**
     * Reads the allowed greeting types and maps each value, ignoring case: "personal" becomes 1000
     * and "voicesignature" becomes 1001. A value starting with "clidependentgreeting" becomes its
     * numeric suffix, so "CLIDependentGreeting3" gives 3. Other values are logged and dropped, and
     * a reply without a list gives an empty set.
     */
    public Set<Integer> greetingTypesAllowed() throws IOException, ImapException {
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            throw new IllegalStateException("ImapConnection is in illegal state "
                    + "to execute GETMETADATA ommand");
        }
        Set<Integer> grAllowed = new HashSet<>();
        HashMap<String, String> grMap = new HashMap<>();
        ResponsesList resList = sendCommandRetry("GETMETADATA \"\" "
                + "/private/VVM/GreetingTypesAllowed");
        resList.assertOkAndTagged();
        Response r = resList.extractMetadataResponse();
        for (int i = 1; i < r.tokens.size(); i++) {
            Response.ImapToken t = r.tokens.get(i);
            if (t instanceof Response.ImapList) {
                CDGMetaDataParser parser = new CDGMetaDataParser(t.toString());
                grMap = parser.getMetaData();
                break;
            }
        }
        for (String str : grMap.values()) {
            String greeting = str.toLowerCase(Locale.US);
            if (greeting.equals("personal")) {
                grAllowed.add(1000);
            } else if (greeting.equals("voicesignature")) {
                grAllowed.add(1001);
            } else if (greeting.startsWith("clidependentgreeting")) {
                String grString = greeting.substring(("clidependentgreeting").length());
                // A suffix that is not a plain integer throws NumberFormatException out of this
                // method.
                grAllowed.add(Integer.parseInt(grString));
            } else {
                Log.e(TAG, "not supported greeting: " + str);
            }
        }
        return grAllowed;
    }
    
    /**
     * Reads the service settings entry and returns its MailingListLength value, or 0 when the
     * reply holds no list; a missing key makes Integer.parseInt(null) throw NumberFormatException.
     */
    public int getCDGMailingListLenghthSupported() throws IOException, ImapException {
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            throw new IllegalStateException("ImapConnection is in illegal state "
                    + "to execute GETMETADATA ommand");
        }
        int ret = 0;
        ResponsesList resList = sendCommandRetry("GETMETADATA \"\" "
                + "/private/VVM/ServiceSettings");
        resList.assertOkAndTagged();
        Response r = resList.extractMetadataResponse();
        for (int i = 1; i < r.tokens.size(); i++) {
            Response.ImapToken t = r.tokens.get(i);
            if (t instanceof Response.ImapList) {
                CDGMetaDataParser parser = new CDGMetaDataParser(t.toString());
                ret = Integer.parseInt(parser.getMetaData().get("MailingListLength"));
                break;
            }
        }
        return ret;
    }

    /**
     * Replaces one mailing list with the given entries: listNum 2 and "a,b" send SETMETADATA ""
     * (/private/VVM/ModifyMailingList_2 "[a,b]"). The text is inserted without escaping and must
     * be accepted with a tagged OK.
     */
    public void modifyCDGMailingList(int listNum, String commaSeparatedMdns)
            throws IOException, ImapException {
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            throw new IllegalStateException("ImapConnection is in illegal state "
                    + "to execute SETMETADATA ommand");
        }
        ResponsesList res = sendCommandRetry(String.format("SETMETADATA \"\" "
                        + "(/private/VVM/ModifyMailingList_%d \"[%s]\")",
                listNum, commaSeparatedMdns));
        res.assertOkAndTagged();
    }

    /**
     * Setting the entry to NIL asks the server to remove the numbered list; a tagged OK is
     * required.
     */
    public void deleteCDGMailingList(int listNum) throws IOException, ImapException {
        if (state == EImapState.NOT_LOGGED_IN || state == EImapState.LOGOUT) {
            throw new IllegalStateException("ImapConnection is in illegal state "
                    + "to execute SETMETADATA ommand");
        }
        ResponsesList res = sendCommandRetry(String.format("SETMETADATA \"\" "
                + "(/private/VVM/ModifyMailingList_%d NIL)", listNum));
        res.assertOkAndTagged();
    }
    
	/**
	 * Asks for the quota root of the mailbox and returns the first nine items of the QUOTA reply's
	 * list joined by single spaces. That list must begin with STORAGE and hold at least nine
	 * items. "NO getquota error" is retried up to three times in the foreground, as in
	 * sendCommandRetry, and thrown at once in the background with VMS_GETQUOTA_ERROR.
	 */
	public String checkImapServerMemory(String mailbox)
		throws IOException, ImapException {
		assert curTag == 0;
		int retry = 0;
		while (true) {
			ResponsesList r = sendCommandRetry("GETQUOTAROOT " + mailbox);
			Response res = r.getTaggedResponse();
			try {
				res.assertOk();
			} catch (ImapException e) {
				if (res.toString().contains("NO getquota error")) {
					e.error = VvmConstants.VMS_GETQUOTA_ERROR;
					if (!SyncVvmService.isForegroundRequest()) {
						throw e;
					}
					// retry only if it have been done by user press
					retry++;
					if (retry > 3) {
						throw e;
					}
					// Reloading
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						// An interrupted pause is only logged, and the retry still goes ahead.
						e1.printStackTrace();
					}
					continue;
				} else {
					throw e;
				}
			}
			Response resp = r.getQuotaResponse();
			if (resp == null) {
				throw new ImapException("checkImapServerMemory(): no response");
			}
			// Token 2 of "* QUOTA root (...)" is the resource list, which must exist before it is
			// inspected.
			if (resp.tokens.size() < 3 || resp.tokens.get(2) == null) {
				throw new ImapException("checkImapServerMemory(): wrong response");
			}
			Response.ImapList list = resp.tokens.get(2).assertIsList();
			if (list.size() < 9 || !list.get(0).toString().equals("STORAGE")) {
				throw new ImapException("checkImapServerMemory(): wrong response");
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 9; ++i) {
				sb.append(list.get(i).toString());
				sb.append(' ');
			}
			return sb.toString().trim();
		}
	}

    /**
     * Lets fetchBodyPart stream a part to the caller: onFetchingStart comes first, then data
     * chunks, then exactly one of onFetchingEnd or onFetchingDiscard. onFetchingDiscard can also
     * arrive without a start when the request fails early.
     */
    public interface IFetchCallback {
        void onDataReceived(byte[] data) throws MemoryManager.FileSystemWriteException, IOException;

        void onFetchingStart();

        void onFetchingEnd() throws MemoryManager.FileSystemWriteException, IOException;

        void onFetchingDiscard();
    }

    /**
     * append passes a buffer of the next chunk's length, and the implementation must fill it
     * completely because every byte is sent as given.
     */
    public interface IAppendCallback {
        void onFeedData(byte[] data);
    }

    // Exception that is thrown when there is an error in Imap part
    public static class ImapException extends Exception {
        /**
         * Error codes for getError. setPin uses ERROR_NOERR as its no-failure value, and the field
         * can also hold VvmConstants codes set by sendCommandRetry, selectMailbox and
         * checkImapServerMemory.
         */
        public static final int ERROR_NOERR = 0;
        public static final int ERROR_GENERAL = -1;
        public static final int ERROR_TUI_PASSWORD_TOO_SHORT = -2;
        public static final int ERROR_TUI_PASSWORD_TOO_LONG = -3;
        public static final int ERROR_TUI_PASSWORD_OLD_MISMATCH = -4;
        public static final int ERROR_TUI_PASSWORD_INVALIDCHARS = -5;
        public static final int ERROR_TUI_PASSWORD_SYSERR = -6;
        public static final int ERROR_SERVER_BYE = -7;

        /**
         * Not final: selectMailbox and checkImapServerMemory overwrite it on a caught exception
         * before rethrowing it.
         */
        private int error;

        /**
         * Messages built without a code get ERROR_GENERAL.
         */
        public ImapException(String message) {
            this(message, ERROR_GENERAL);
        }

        public ImapException(String message, int error) {
            super(message);
            this.error = error;
        }

        public int getError() {
            return this.error;
        }
    }

    /**
     * NOT_LOGGED_IN is the start and the requirement for login and authenticate. Most commands
     * refuse NOT_LOGGED_IN and LOGOUT, and flag changes, expunge and searchGreeting require
     * SELECTED.
     */
    private enum EImapState {
        NOT_LOGGED_IN, LOGGED_IN, SELECTED, LOGOUT
    }

}
