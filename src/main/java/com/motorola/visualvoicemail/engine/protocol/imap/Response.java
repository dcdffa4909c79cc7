/*
 * Parses one IMAP response line from a PeekableInputStream into a tree of tokens (atoms, quoted
 * strings, literals and nested parenthesised lists) and offers checks and log strings over the
 * result. readTokens fills the top-level list until the end of the line. It stops early when a
 * literal is reached, leaving isPendingLiteral set so the caller can read the literal's bytes
 * straight from the stream. continueParsingList then resumes inside the innermost list holding
 * that literal. The parse state (tokens and isPendingLiteral) lives on the Response instance, so
 * calls for one response must not be interleaved with another stream.
 */
package com.motorola.visualvoicemail.engine.protocol.imap;

import static com.motorola.visualvoicemail.engine.protocol.imap.ImapConnection.expect;
import static com.motorola.visualvoicemail.engine.protocol.imap.ImapConnection.readStringUntil;

import android.util.Log;

import com.motorola.visualvoicemail.engine.protocol.imap.ImapConnection.ImapException;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Response {

    /**
     * Top-level tokens of the line, after the tag or the "* " / "+ " marker; it keeps growing
     * across readTokens and continueParsingList calls for one response.
     */
    ImapList tokens = new ImapList();

    public enum EType {
        UNTAGGED, TAGGED, CONTINUATION
    }

    private EType type;
    /**
     * True while parsing is paused at a literal whose bytes the caller still has to consume; set
     * by parseToken, parseList and readTokens, and cleared at the start of each token and of
     * continueParsingList.
     */
    private boolean isPendingLiteral = false;
    /**
     * Only the int constructor sets this; untagged and continuation responses keep 0.
     */
    private int tag;

    public int getTag() {
        return tag;
    }

    Response(int iTag) {
        this.tag = iTag;
        this.type = Response.EType.TAGGED;
    }

    Response(Response.EType iType) {
        this.type = iType;
    }

    public boolean isPendingLiteral() {
        return isPendingLiteral;
    }

    public Response.EType type() {
        return type;
    }

    /**
     * Base of the parse tree; the is* checks default to false and each subclass overrides its own,
     * so the assert* casts fail with ImapException instead of ClassCastException.
     */
    public abstract static class ImapToken {
        public boolean isList() {
            return false;
        }

        public ImapList assertIsList() throws ImapException {
            if (!isList()) {
                throw new ImapException("assertIsList(): unexpected non-List token: " +
                        this.toString());
            }
            return (ImapList) this;
        }

        public boolean isLiteral() {
            return false;
        }

        public boolean isQuoted() {
            return false;
        }

        public boolean isAtom() {
            return false;
        }

        public Atom assertIsAtom() throws ImapException {
            if (!isAtom()) {
                throw new ImapException("assertIsAtom(): unexpected non-Atom token:" +
                        this.toString());
            }
            return (Atom) this;
        }

        // Used for logging purposes (eg. instead of logging whole string literals we log only their
        // sizes)
        public abstract String getLogString();
    }

    /**
     * Parenthesised list, and also the container for the whole response line in Response.tokens.
     */
    public static class ImapList extends ImapToken {
        public ArrayList<ImapToken> tokens = new ArrayList<ImapToken>();

        @Override
        public boolean isList() {
            return true;
        }

        public void add(ImapToken t) {
            tokens.add(t);
        }

        public ImapToken get(int i) {
            return tokens.get(i);
        }

        /**
         * Throws IndexOutOfBoundsException on an empty list, so callers check size() first where a
         * list may be empty.
         */
        public ImapToken lastToken() {
            return tokens.get(tokens.size() - 1);
        }

        public int size() {
            return tokens.size();
        }

        /**
         * Each element is followed by a space, so a list of OK and a 5-byte read literal gives
         * "(OK {5}. )" with a space before the closing parenthesis.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("(");
            for (ImapToken t : tokens) {
                buf.append(t.getLogString());
                buf.append(" ");
            }
            buf.append(")");
            return buf.toString();
        }

        @Override
        public String getLogString() {
            return toString();
        }
    }

    public static class Atom extends ImapToken {
        public String atom;

        public Atom(String iAtom) {
            atom = iAtom;
        }

        public String toString() {
            return atom;
        }

        @Override
        public boolean isAtom() {
            return true;
        }

        @Override
        public String getLogString() {
            return atom;
        }
    }

    /**
     * Holds the text without its surrounding quotes; getLogString puts them back for logging.
     */
    public static class Quoted extends ImapToken {
        public String quoted;

        public Quoted(String iQuoted) {
            quoted = iQuoted;
        }

        public String toString() {
            return quoted;
        }

        @Override
        public boolean isQuoted() {
            return true;
        }

        @Override
        public String getLogString() {
            return "\"" + quoted + "\"";
        }
    }

    /**
     * Stands in the tree for a {n} literal without buffering it: the bytes stay in the shared
     * stream and numRead tracks how many the caller has taken, which must reach numBytes before
     * parsing resumes.
     */
    public static class Literal extends ImapToken {
        private int numBytes;
        private int numRead;
        private InputStream is;

        public Literal(InputStream is, int numBytes) {
            this.numBytes = numBytes;
            this.numRead = 0;
            this.is = is;
        }

        public int size() {
            return numBytes;
        }

        public int numRead() {
            return numRead;
        }

        public int numLeft() {
            return size() - numRead();
        }

        /**
         * Counts one byte per call, including a call that returns -1 at end of stream.
         */
        public int read() throws IOException {
            numRead += 1;
            return is.read();
        }

        public byte[] read(int numBytesToRead) throws IOException, ImapException {
            // Checked only when assertions are enabled; otherwise asking for more than numLeft()
            // reads past the literal into the following protocol text.
            assert numBytesToRead <= numLeft();

            byte[] ret = new byte[numBytesToRead];

            int curOffset = 0;
            // InputStream.read may return fewer bytes than asked, so the loop repeats until the
            // array is full; -1 before then means the stream ended mid-literal.
            while (curOffset < ret.length) {
                int n = is.read(ret, curOffset, ret.length - curOffset);
                if (n == -1) {
                    throw new ImapException("Literal.read(): unexpected end of stream");
                }
                curOffset += n;
                numRead += n;
            }

            return ret;
        }

        public boolean isReadCompletely() {
            return numLeft() <= 0;
        }

        @Override
        public boolean isLiteral() {
            return true;
        }

        @Override
        public String getLogString() {
            // E.g. a 12-byte literal logs as "{12}..." until all 12 bytes are read, then as
            // "{12}.".
            return "{" + numBytes + "}" + (isReadCompletely() ? "." : "...");
        }
    }

    /**
     * @return true if the Response is a tagged Response, false otherwise.
     */
    public boolean isTagged() {
        return (type == Response.EType.TAGGED);
    }

    /**
     * @return true if the Response is a continuation Response, false otherwise.
     */
    public boolean isContinuation() {
        return (type == Response.EType.CONTINUATION);
    }

    /**
     * Checks if the Response is a tagged Response then returns it. Throws an ImapException if it's
     * not.
     */
    public Response assertTagged() throws ImapException {
        if (!isTagged()) {
            throw new ImapException("Response: the response is unexpectedly not tagged");
        }
        return this;
    }

    /**
     * Checks if the Response is a continuation response then returns it. Throws an
     * ImapException if it's not.
     */
    public Response assertContinuation() throws ImapException {
        if (!isContinuation()) {
            throw new ImapException("Response: the response is unexpectedly not " +
                    "continuation response");
        }
        return this;
    }

    /**
     * Checks if OK response. Throws an ImapException if it's not.
     */
    public Response assertOk() throws ImapException {
        // Compares the first token's text, so a quoted "OK" also passes and the response type is
        // not checked; an empty token list throws IndexOutOfBoundsException.
        if (!tokens.get(0).toString().equals("OK")) {
            throw new ImapException("Response: the response is unexpectedly not OK");
        }
        return this;
    }

    /**
     * @return true if this is a tagged response whose first token is the atom OK, false otherwise.
     */
    public boolean isTaggedOk() {
        // Stricter than assertOk: the response must be tagged and the first token must be an Atom,
        // not a Quoted with the same text.
        boolean ok = false;
        if (isTagged()) {
            ImapToken t = tokens.get(0);
            if (t instanceof Atom) {
                ok = t.toString().equals("OK");
            }
        }
        return ok;
    }

    void readTokens(PeekableInputStream is) throws IOException, ImapException {
        // A new call is only valid once any literal ending the list has been fully consumed;
        // otherwise the next bytes would be literal data, not tokens.
        if (tokens.size() > 0 && tokens.lastToken().isLiteral() &&
                !((Literal)tokens.lastToken()).isReadCompletely()) {
            throw new ImapException("readTokens(): unexpected non empty Token list");
        }

        while (true) {
            // Cleared per token so the check below reflects only the token just read, e.g. a
            // nested list that ends in a literal.
            isPendingLiteral = false;

            ImapToken token = readToken(is);
            if (token == null) {
                break;
            }

            tokens.add(token);

            // Either the token itself is a literal or it is a list whose last element, at some
            // depth, is one; both mean the caller must read literal bytes before anything else.
            if (token.isLiteral() || isPendingLiteral()) {
                if (VvmSettings.DEBUG) {
                    Log.d("vvm:readTokens", "literal encountered");
                }
                isPendingLiteral = true;
                break;
            }
        }
    }

    /**
     * Drops stray ")" atoms at the top level, since closing parentheses there carry no data; null
     * still marks the end of the line.
     */
    private ImapToken readToken(PeekableInputStream is) throws IOException {
        while (true) {
            ImapToken token = parseToken(is);
            if (token == null || !token.toString().equals(")")) {
                return token;
            }
        }
    }

    /**
     * Dispatches on the next character without consuming it; spaces are skipped by looping, and
     * CRLF or a bare LF returns null to mark the end of the line.
     */
    private ImapToken parseToken(PeekableInputStream is) throws IOException {
        while (true) {
            int ch = is.peek();
            if (ch == '(') {
                expect('(', is);
                ImapList list = parseList(is, null);
                // A list returned early because of a literal must pause the caller too, so the
                // flag is raised here for readTokens.
                if (list.size() > 0 && list.lastToken() instanceof Literal) {
                    isPendingLiteral = true;
                }
                return list;
            } else if (ch == ')') {
                expect(')', is);
                return new Atom(")");
            } else if (ch == '"') {
                expect('"', is);
                return parseQuoted(is);
            } else if (ch == '{') {
                expect('{', is);
                return parseLiteral(is);
            } else if (ch == ' ') {
                expect(' ', is);
            } else if (ch == '\r') {
                expect('\r', is);
                expect('\n', is);
                return null;
            } else if (ch == '\n') {
                expect('\n', is);
                return null;
            } else {
                // Any other character starts an atom, including one parseAtom cannot accept, which
                // then throws IOException.
                return parseAtom(is);
            }
        }
    }

    /**
     * With a non-null toList, tokens are appended to it, which is how a list resumes after a
     * literal. Returns at ")", at the end of the line, or right after adding a literal, or a list
     * ending in one, as the last element.
     */
    private ImapList parseList(PeekableInputStream is, ImapList toList) throws IOException {
        ImapList list = (toList != null) ? toList : new ImapList();
        while (true) {
            ImapToken token = parseToken(is);
            if (token == null) {
                return list;
            }
            // Parsing stops right after the literal, because its bytes follow in the stream and
            // must be read by the caller before the rest of the list.
            if (token.isLiteral()) {
                list.add(token);
                isPendingLiteral = true;
                return list;
            }
            if (token.toString().equals(")")) {
                return list;
            }
            list.add(token);
            // The element just added was a nested list that stopped at a literal, so this list
            // stops too and the pause reaches readTokens.
            if (isPendingLiteral) {
                return list;
            }
        }
    }

    /**
     * Resumes after the caller has consumed a literal: it descends through the last element until
     * it reaches the literal, then continues the innermost list and works outward. E.g. for "1
     * FETCH (BODY[] {5}" with 5 bytes read, it recurses into the list, which reads ")"; back at
     * the outer list the CRLF ends the line. If a new literal is met on the way, isPendingLiteral
     * stays true and the outer levels are not resumed.
     */
    void continueParsingList(PeekableInputStream is, ImapList list) throws IOException, ImapException {
        ImapToken lastToken = list.lastToken();
        isPendingLiteral = false;

        if (lastToken.isList()) {
            continueParsingList(is, (ImapList) lastToken);
        } else if (lastToken.isLiteral()) {
            if (!((Literal) lastToken).isReadCompletely()) {
                throw new ImapException("continueParsingList(): unexpected not completely read Literal");
            }
        } else {
            throw new ImapException("continueParsingList(): the last parsed token should be ImapList " +
                    "or Literal");
        }

        // Skipped when a nested level hit another literal, so the outer list waits for the next
        // call.
        if (!isPendingLiteral) {
            parseList(is, list);
        }
    }

    private Quoted parseQuoted(PeekableInputStream is) throws IOException {
        return new Quoted(readStringUntil('"', is));
    }

    private Literal parseLiteral(PeekableInputStream is) throws IOException {
        // The digits before '}' give the byte count, e.g. "12" in "{12}"; Integer.parseInt throws
        // NumberFormatException when that text is not a decimal number.
        int size = Integer.parseInt(readStringUntil('}', is));
        // The count must be followed by CRLF; after that the stream is at the literal's first
        // byte, which is where the Literal starts reading.
        expect('\r', is);
        expect('\n', is);
        return new Literal(is, size);
    }

    private Atom parseAtom(PeekableInputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        int ch;
        while (true) {
            // Peeks first so the delimiter is left in the stream for parseToken to handle.
            ch = is.peek();
            if (ch == -1) {
                throw new IOException("parseAtom(): end of stream reached");
            }
            if (ch == '(' || ch == ')' || ch == '{' || ch == ' ' ||
                    ch == '%' || ch == '"' || (ch >= 0 && ch <= 31) ||
                    ch == 127) {
                break;
            }
            expect((char) ch, is);
            sb.append((char) ch);
        }

        // Empty means the first character was already a delimiter not handled by parseToken, e.g.
        // '%' or a control character; the message shows its code in hex.
        if (sb.length() == 0) {
            throw new IOException(String.format("parseAtom(): (%04x %c)", ch, ch));
        }

        return new Atom(sb.toString());
    }

    /**
     * The tokens joined by single spaces, without the tag or the "* " / "+ " marker, e.g.
     * "OK password changed successfully" for "5 OK password changed successfully". Callers compare
     * it with the server's status texts.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < tokens.size(); i++) {
            if (i > 0) {
                buf.append(" ");
            }
            buf.append(tokens.get(i).getLogString());
        }
        return buf.toString();
    }

    public void log() {
        String message = tokens.getLogString();
        // Removes the outer parentheses but keeps ImapList's trailing space, e.g. "(OK done )"
        // becomes "OK done ".
        message = message.substring(1, message.length() - 1);

        // Restores the line prefix: tag 5 gives "5 OK done ", untagged gives "* OK done ",
        // continuation gives "+ OK done ".
        switch(type) {
            case TAGGED:
                message = Integer.toString(tag) + " " + message;
                break;
            case UNTAGGED:
                message = "* " + message;
                break;
            case CONTINUATION:
                message = "+ " + message;
                break;
            default:
                assert false;
        }
        if (VvmSettings.DEBUG) {
            Log.d("vvm:imapResp", message);
        }
    }
}
