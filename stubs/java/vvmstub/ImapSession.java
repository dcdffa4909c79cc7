// Stand-in for the carrier's voicemail system, which can't be had here: one IMAP4rev1 connection
// to its message store, with the carrier's DIGEST-MD5 login texts, QUOTA and GETMETADATA reply
// forms and its custom commands (CHANGE_TUI_PWD, CHANGE_VM_LANG, CLOSE_NUT).
package vvmstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Commands: CAPABILITY, NOOP, LOGOUT, AUTHENTICATE DIGEST-MD5, LOGIN, SELECT, EXAMINE, EXPUNGE, APPEND, [UID] SEARCH / FETCH / STORE, GETQUOTAROOT, GETMETADATA, SETMETADATA,
 * CHANGE_TUI_PWD, CHANGE_VM_LANG, CLOSE_NUT. A session sees its mailbox as it is now; no
 * unsolicited updates are sent.
 */
final class ImapSession implements Runnable {
    private static final String VVM = "/private/VVM/";
    private static final String FLAGS = "\\Answered \\Flagged \\Deleted \\Seen \\Draft";
    private static final Pattern DIGEST_PAIR =
            Pattern.compile("\\s*([\\w-]+)=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,]*))\\s*(?:,|$)");

    private final VvmStubServer server;
    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    private Account account;
    private Account.Mailbox selected;
    private boolean readOnly;

    /** A command the server answers with BAD. */
    @SuppressWarnings("serial")
    private static final class Bad extends Exception {
        String tag = "*";
        boolean lineRead;

        Bad(String message) {
            super(message);
        }

        Bad(String message, int lastChar) {
            super(message);
            lineRead = lastChar == '\n';
        }
    }

    ImapSession(VvmStubServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            send("* OK IMAP4rev1 voicemail server ready");
            while (true) {
                String tag = "*";
                try {
                    List<Object> cmd = readCommand();
                    if (cmd == null) break;
                    if (cmd.isEmpty()) continue;
                    tag = string(cmd.get(0));
                    if (cmd.size() < 2) throw new Bad("Missing command");
                    if (!execute(tag, string(cmd.get(1)).toUpperCase(Locale.US),
                            new ArrayList<>(cmd.subList(2, cmd.size())))) break;
                } catch (Bad e) {
                    send((e.tag.equals("*") ? tag : e.tag) + " BAD " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // the connection dropped
        } finally {
            VvmStubServer.close(socket);
            server.sessionEnded(socket);
        }
    }

    /** Runs one command; false ends the connection. */
    private boolean execute(String tag, String name, List<Object> args) throws IOException, Bad {
        boolean uid = name.equals("UID");
        if (uid) {
            name = string(arg(args, 0)).toUpperCase(Locale.US);
            args.remove(0);
            if (!name.matches("FETCH|STORE|SEARCH")) throw new Bad("Unknown UID command");
        }
        if (name.equals("CAPABILITY")) {
            // Advertises neither METADATA nor LITERAL+, although this session serves GETMETADATA
            // and SETMETADATA and reads non-synchronising literals.
            send("* CAPABILITY IMAP4rev1 AUTH=DIGEST-MD5 QUOTA");
        } else if (name.equals("LOGOUT")) {
            send("* BYE Logging out");
            send(tag + " OK LOGOUT completed");
            return false;
        } else if (name.equals("LOGIN") || name.equals("AUTHENTICATE")) {
            if (account != null) throw new Bad("Already authenticated");
            if (name.equals("LOGIN")) {
                Account a = server.accountByLogin(string(arg(args, 0)));
                login(tag, a, a != null && a.password.equals(string(arg(args, 1))));
            } else if (string(arg(args, 0)).equalsIgnoreCase("DIGEST-MD5")) {
                authenticate(tag);
            } else {
                send(tag + " NO Unsupported mechanism");
            }
            return true;
        } else if (!name.equals("NOOP")) {
            if (account == null) throw new Bad("Command requires authentication");
            synchronized (account) {
                return authenticated(tag, name, uid, args);
            }
        }
        send(tag + " OK " + name + " completed");
        return true;
    }

    private boolean authenticated(String tag, String name, boolean uid, List<Object> args)
            throws IOException, Bad {
        String text = name + " completed";
        switch (name) {
            case "SELECT":
            case "EXAMINE":
                text = select(string(arg(args, 0)), name.equals("EXAMINE"))
                        ? "OK [" + (readOnly ? "READ-ONLY" : "READ-WRITE") + "] " + text : "NO Mailbox does not exist";
                break;
            case "EXPUNGE":
                if (selected == null) throw new Bad("No mailbox selected");
                if (readOnly) text = "NO Mailbox is read-only";
                else expunge();
                break;
            case "SEARCH":
                search(uid, args);
                break;
            case "FETCH":
                fetch(uid, args);
                break;
            case "STORE":
                if (!store(uid, args)) text = "NO Mailbox is read-only";
                break;
            case "APPEND":
                text = append(args);
                break;
            case "GETQUOTAROOT":
                if (account.mailbox(string(arg(args, 0))) == null) {
                    text = "NO Mailbox does not exist";
                    break;
                }
                // One quota root for the account: STORAGE in KB, inbox MESSAGEs, GREETINGs.
                send("* QUOTAROOT " + string(args.get(0)) + " \"\"");
                send("* QUOTA \"\" (STORAGE " + account.storageKb() + " " + account.storageLimitKb
                        + " MESSAGE " + account.inbox.list.size() + " " + account.messageLimit
                        + " GREETING " + account.greetings.list.size() + " " + account.greetingLimit + ")");
                break;
            case "GETMETADATA":
                getMetadata(args);
                break;
            case "SETMETADATA":
                text = setMetadata(args);
                break;
            case "CHANGE_TUI_PWD":
                text = changePin(keyValues(args));
                break;
            case "CHANGE_VM_LANG":
                String lang = keyValues(args).get("LANG");
                if (lang == null) throw new Bad("Lang missing");
                if (Arrays.asList(account.languages.split(",")).contains(lang)) {
                    account.language = Integer.parseInt(lang);
                    text = "OK language changed successfully";
                } else {
                    text = "NO language not supported";
                }
                break;
            case "CLOSE_NUT":
                // Ends the new-user state; the system then texts the new STATUS.
                if (account.status == 'N') {
                    account.status = 'R';
                    server.sendStatus(account.mdn);
                }
                break;
            default:
                throw new Bad("Unknown command");
        }
        send(tag + " " + (text.startsWith("OK ") || text.startsWith("NO ") ? text : "OK " + text));
        return true;
    }

    // ---- login

    /** The carrier's NO text for a login that must fail, or null. */
    private static String refusal(Account a, boolean passwordOk) {
        return a == null ? "unknown user" : !passwordOk ? "Invalid password"
                : a.status == 'B' ? "user is blocked" : a.status == 'P' ? "service is not activated"
                : a.status == 'U' ? "service is not provisioned" : a.returnCode == 6 ? "unknown client"
                : a.returnCode == 7 ? "mailbox not initialized" : null;
    }

    private void login(String tag, Account a, boolean passwordOk) throws IOException {
        if (refusal(a, passwordOk) != null) {
            send(tag + " NO " + refusal(a, passwordOk));
        } else {
            account = a;
            send(tag + " OK Logged in");
        }
    }

    /** RFC 2831 DIGEST-MD5, qop=auth, in the form the client's DigestMD5Auther reads and writes. */
    private void authenticate(String tag) throws IOException {
        byte[] nonceBytes = new byte[16];
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = hex(nonceBytes);
        String realm = server.getLoginDomain();
        continuation("realm=\"" + realm + "\",nonce=\"" + nonce + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess");
        Map<String, String> r = new HashMap<>();
        String line = readRawLine();
        if (line == null) throw new IOException("closed");
        try {
            Matcher m = DIGEST_PAIR.matcher(new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8));
            while (m.lookingAt()) {
                r.put(m.group(1).toLowerCase(Locale.US),
                        m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3).trim());
                m.region(m.end(), m.regionEnd());
            }
        } catch (IllegalArgumentException e) {
            r.clear();
        }
        String uri = r.getOrDefault("digest-uri", "");
        String host = uri.toLowerCase(Locale.US).replaceFirst("^imap/", "");
        String srv = server.getSrvHost().toLowerCase(Locale.US);
        if (line.equals("*")) {
            send(tag + " BAD AUTHENTICATE cancelled");
        } else if (r.get("username") == null || r.get("response") == null || r.get("cnonce") == null
                || r.get("nc") == null || !nonce.equals(r.get("nonce")) || !realm.equals(r.getOrDefault("realm", ""))
                || !r.getOrDefault("qop", "auth").equals("auth") || host.equals(uri.toLowerCase(Locale.US))
                || !(host.equals(srv) || host.startsWith(srv + "."))) {
            send(tag + " NO Authentication failed");
        } else {
            Account a = server.accountByLogin(r.get("username"));
            boolean ok = a != null && digest(r, a.password, "AUTHENTICATE:" + uri).equalsIgnoreCase(r.get("response"));
            if (refusal(a, ok) != null) {
                login(tag, a, ok);
                return;
            }
            continuation("rspauth=" + digest(r, a.password, ":" + uri));
            line = readRawLine();
            if (line == null) throw new IOException("closed");
            if (line.equals("*")) {
                send(tag + " BAD AUTHENTICATE cancelled");
            } else {
                login(tag, a, true);
            }
        }
    }

    private static String digest(Map<String, String> r, String password, String a2) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(md5.digest((r.get("username") + ":" + r.getOrDefault("realm", "") + ":" + password)
                    .getBytes(StandardCharsets.UTF_8)));
            md5.update((":" + r.get("nonce") + ":" + r.get("cnonce")
                    + (r.containsKey("authzid") ? ":" + r.get("authzid") : "")).getBytes(StandardCharsets.UTF_8));
            String ha1 = hex(md5.digest());
            String ha2 = hex(md5.digest(a2.getBytes(StandardCharsets.UTF_8)));
            return hex(md5.digest((ha1 + ":" + r.get("nonce") + ":" + r.get("nc") + ":" + r.get("cnonce")
                    + ":auth:" + ha2).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- mailboxes

    private boolean select(String name, boolean examine) throws IOException {
        selected = account.mailbox(name);
        if (selected == null) return false;
        readOnly = examine;
        send("* FLAGS (" + FLAGS + ")");
        send("* OK [PERMANENTFLAGS (" + (readOnly ? "" : FLAGS + " \\*") + ")] Flags permitted");
        send("* " + selected.list.size() + " EXISTS");
        // Always 0 here, because the \Recent flag of IMAP4rev1 is never set, not even on newly
        // appended messages.
        send("* 0 RECENT");
        for (int i = 0; i < selected.list.size(); i++) {
            if (!selected.list.get(i).flags.contains("\\Seen")) {
                send("* OK [UNSEEN " + (i + 1) + "] First unseen");
                break;
            }
        }
        send("* OK [UIDVALIDITY " + selected.uidValidity + "] UIDs valid");
        send("* OK [UIDNEXT " + selected.uidNext + "] Predicted next UID");
        return true;
    }

    private void expunge() throws IOException {
        for (int i = 0; i < selected.list.size(); ) {
            if (selected.list.get(i).flags.contains("\\Deleted")) {
                selected.list.remove(i);
                send("* " + (i + 1) + " EXPUNGE");
            } else {
                i++;
            }
        }
    }

    /** Messages of a sequence set of UIDs or sequence numbers, in mailbox order. */
    private List<Account.Message> resolve(String set, boolean uid) throws Bad {
        if (selected == null) throw new Bad("No mailbox selected");
        List<Account.Message> msgs = selected.list;
        long star = !uid ? msgs.size() : msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).uid;
        List<long[]> ranges = new ArrayList<>();
        try {
            for (String piece : set.split(",")) {
                String[] ab = piece.split(":", 2);
                long a = ab[0].equals("*") ? star : Long.parseLong(ab[0]);
                long b = ab.length == 1 ? a : ab[1].equals("*") ? star : Long.parseLong(ab[1]);
                ranges.add(new long[] {Math.min(a, b), Math.max(a, b)});
            }
        } catch (NumberFormatException e) {
            throw new Bad("Invalid sequence set");
        }
        List<Account.Message> result = new ArrayList<>();
        for (int i = 0; i < msgs.size(); i++) {
            long key = uid ? msgs.get(i).uid : i + 1;
            for (long[] r : ranges) {
                if (key >= r[0] && key <= r[1]) {
                    result.add(msgs.get(i));
                    break;
                }
            }
        }
        return result;
    }

    private void search(boolean uid, List<Object> args) throws IOException, Bad {
        if (selected == null) throw new Bad("No mailbox selected");
        // The charset argument is skipped without any check, whereas IMAP4rev1 answers NO
        // [BADCHARSET] for a charset the server does not support.
        if (!args.isEmpty() && "CHARSET".equalsIgnoreCase(string(args.get(0)))) args = args.subList(2, args.size());
        StringBuilder sb = new StringBuilder("* SEARCH");
        for (int i = 0; i < selected.list.size(); i++) {
            Account.Message m = selected.list.get(i);
            boolean all = true;
            // With no keys every message matches, while IMAP4rev1 requires at least one search
            // key.
            for (Iterator<Object> keys = args.iterator(); keys.hasNext(); ) {
                all &= matches(m, keys);
            }
            if (all) sb.append(' ').append(uid ? m.uid : i + 1);
        }
        send(sb.toString());
    }

    /** Evaluates the search key at the iterator, taking its arguments from it too. */
    private boolean matches(Account.Message m, Iterator<Object> keys) throws Bad {
        String key = string(keys.next()).toUpperCase(Locale.US);
        switch (key) {
            case "ALL":
                return true;
            case "SEEN":
            case "UNSEEN":
                return m.flags.contains("\\Seen") == key.equals("SEEN");
            case "DELETED":
            case "UNDELETED":
                return m.flags.contains("\\Deleted") == key.equals("DELETED");
            case "KEYWORD":
            case "UNKEYWORD":
                return m.flags.contains(string(next(keys))) == key.equals("KEYWORD");
            case "HEADER":
                String field = string(next(keys));
                String value = string(next(keys)).toLowerCase(Locale.US);
                for (String[] h : m.mime().headers) {
                    if (h[0].equalsIgnoreCase(field) && h[1].toLowerCase(Locale.US).contains(value)) return true;
                }
                return false;
            default:
                // IMAP4rev1 defines many more keys, such as FROM, SINCE, UID, OR and NOT; any key
                // outside this switch is answered BAD here.
                throw new Bad("Unsupported search key " + key);
        }
    }

    /** FETCH of UID, FLAGS, BODYSTRUCTURE and BODY[section] / BODY.PEEK[section]. */
    private void fetch(boolean uid, List<Object> args) throws IOException, Bad {
        if (args.size() != 2) throw new Bad("Invalid FETCH arguments");
        List<String> names = new ArrayList<>();
        if (uid) names.add("UID");
        for (Object o : args.get(1) instanceof List ? list(args.get(1)) : args.subList(1, 2)) {
            String item = string(o).toUpperCase(Locale.US);
            // Only these items are served. ENVELOPE, INTERNALDATE, RFC822.SIZE, the ALL, FAST and
            // FULL macros, BODY[HEADER.FIELDS (...)] and partial fetches such as BODY[]<0.100> are
            // all valid in IMAP4rev1 but get BAD here.
            if (!item.matches("UID|FLAGS|BODYSTRUCTURE|BODY(\\.PEEK)?\\[[0-9A-Z.]*\\]")) throw new Bad("Unsupported " + item);
            if (!names.contains(item)) names.add(item);
        }
        for (Account.Message m : resolve(string(args.get(0)), uid)) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            write(line, "* " + (selected.list.indexOf(m) + 1) + " FETCH (");
            boolean seenSet = false;
            for (String item : names) {
                write(line, item.equals(names.get(0)) ? "" : " ");
                if (item.equals("UID")) {
                    write(line, "UID " + m.uid);
                } else if (item.equals("FLAGS")) {
                    write(line, "FLAGS (" + String.join(" ", m.flags) + ")");
                } else if (item.equals("BODYSTRUCTURE")) {
                    write(line, "BODYSTRUCTURE " + Mime.bodyStructure(m.mime()));
                } else {
                    String section = item.substring(item.indexOf('[') + 1, item.length() - 1);
                    byte[] content = Mime.section(m.mime(), section);
                    write(line, "BODY[" + section + "] " + (content == null ? "NIL" : "{" + content.length + "}\r\n"));
                    if (content != null) line.write(content);
                    seenSet |= !item.startsWith("BODY.PEEK") && !readOnly && m.flags.add("\\Seen");
                }
            }
            write(line, (seenSet && !names.contains("FLAGS") ? " FLAGS (" + String.join(" ", m.flags) + ")" : "") + ")\r\n");
            out.write(line.toByteArray());
        }
        out.flush();
    }

    /** False when the mailbox is read-only. */
    private boolean store(boolean uid, List<Object> args) throws IOException, Bad {
        if (args.size() < 3) throw new Bad("Invalid STORE arguments");
        String op = string(args.get(1)).toUpperCase(Locale.US);
        if (!op.matches("[+-]?FLAGS(\\.SILENT)?")) throw new Bad("Invalid STORE item " + op);
        List<String> flags = new ArrayList<>();
        for (Object o : args.get(2) instanceof List ? list(args.get(2)) : args.subList(2, args.size())) {
            flags.add(string(o));
        }
        List<Account.Message> msgs = resolve(string(args.get(0)), uid);
        if (readOnly) return false;
        for (Account.Message m : msgs) {
            if (!op.matches("[+-].*")) m.flags.clear();
            for (String f : flags) {
                if (op.startsWith("-")) m.flags.remove(f);
                else m.flags.add(f);
            }
            if (!op.endsWith(".SILENT")) {
                send("* " + (selected.list.indexOf(m) + 1) + " FETCH (" + (uid ? "UID " + m.uid + " " : "")
                        + "FLAGS (" + String.join(" ", m.flags) + "))");
            }
        }
        return true;
    }

    /** APPEND mailbox [(flags)] ["date-time"] literal (no INTERNALDATE is kept); returns the reply text. */
    private String append(List<Object> args) throws Bad {
        if (args.size() < 2 || !(args.get(args.size() - 1) instanceof byte[])) throw new Bad("Invalid APPEND arguments");
        byte[] data = (byte[]) args.get(args.size() - 1);
        Set<String> flags = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Object f : args.get(1) instanceof List ? list(args.get(1)) : new ArrayList<>()) {
            flags.add(string(f));
        }
        Account.Mailbox mb = account.mailbox(string(args.get(0)));
        if (mb == null) return "NO [TRYCREATE] Mailbox does not exist";
        if (account.storageKb() + (data.length + 1023) / 1024 > account.storageLimitKb
                || mb.list.size() >= (mb == account.inbox ? account.messageLimit : account.greetingLimit)) {
            return "NO [OVERQUOTA] Quota exceeded";
        }
        mb.add(data, flags);
        return "APPEND completed";
    }

    // ---- carrier metadata and commands

    /** The reply starts "* GETMETADATA" and carries atom values, as the client's parser needs. */
    private void getMetadata(List<Object> args) throws IOException, Bad {
        if (!args.isEmpty() && args.get(0) instanceof List) args = args.subList(1, args.size());
        if (args.size() != 2) throw new Bad("Invalid GETMETADATA arguments");
        String mailbox = string(args.get(0));
        StringBuilder sb = new StringBuilder();
        for (Object e : args.get(1) instanceof List ? list(args.get(1)) : args.subList(1, 2)) {
            // Entries on a named mailbox always answer NIL here, whereas the metadata extension
            // lets a server keep entries per mailbox.
            String value = mailbox.isEmpty() ? metadata(string(e)) : null;
            sb.append(sb.length() == 0 ? "" : " ").append(string(e)).append(' ').append(value == null ? "NIL" : value);
        }
        send("* GETMETADATA " + Mime.quote(mailbox) + " (" + sb + ")");
    }

    /** Server entries under /private/VVM/; null when the entry has no value. */
    private String metadata(String entry) {
        String name = entry.regionMatches(true, 0, VVM, 0, VVM.length()) ? entry.substring(VVM.length()) : "";
        StringBuilder sb = new StringBuilder();
        if (name.equalsIgnoreCase("GreetingTypesAllowed")) {
            sb.append("Personal,VoiceSignature");
            for (int i = 1; account.cdgAllowed() && i <= account.cdgLists; i++) {
                sb.append(",CLIDependentGreeting").append(i);
            }
        } else if (name.equalsIgnoreCase("ServiceSettings")) {
            sb.append("MailingListLength=").append(account.mailingListLength);
        } else if (name.equalsIgnoreCase("RetrieveAllMailingLists") && account.cdgAllowed()) {
            for (int i = 1; i <= account.cdgLists; i++) {
                List<String> l = account.mailingLists.get(i);
                sb.append(i > 1 ? "," : "").append("MailingList").append(i).append('=')
                        .append(l == null ? "Empty" : "[" + String.join(",", l) + "]");
            }
        } else {
            return null;
        }
        return sb.toString();
    }

    /** SETMETADATA "" (/private/VVM/ModifyMailingList_n "[mdn,mdn]" | NIL ...). */
    private String setMetadata(List<Object> args) throws Bad {
        if (args.size() != 2 || !(args.get(1) instanceof List) || list(args.get(1)).size() % 2 != 0) {
            throw new Bad("Invalid SETMETADATA arguments");
        }
        List<Object> pairs = list(args.get(1));
        String prefix = VVM + "ModifyMailingList_";
        Map<Integer, List<String>> changes = new HashMap<>();
        for (int i = 0; i < pairs.size(); i += 2) {
            String entry = string(pairs.get(i));
            String n = entry.regionMatches(true, 0, prefix, 0, prefix.length()) ? entry.substring(prefix.length()) : "";
            if (!string(args.get(0)).isEmpty() || !account.cdgAllowed() || !n.matches("[0-9]{1,4}")
                    || Integer.parseInt(n) < 1 || Integer.parseInt(n) > account.cdgLists) {
                return "NO Entry cannot be set";
            }
            String value = string(pairs.get(i + 1)).trim();
            List<String> mdns = new ArrayList<>();
            for (String s : value.equalsIgnoreCase("NIL") ? new String[0] : value.replaceAll("^\\[|\\]$", "").split(",")) {
                if (!s.trim().isEmpty()) mdns.add(s.trim());
            }
            if (mdns.size() > account.mailingListLength) return "NO Too many entries in mailing list";
            changes.put(Integer.parseInt(n), mdns);
        }
        for (Map.Entry<Integer, List<String>> c : changes.entrySet()) {
            account.setMailingList(c.getKey(), c.getValue());
        }
        return "SETMETADATA completed";
    }

    /** CHANGE_TUI_PWD PWD=new OLD_PWD=old, with the status texts the client compares. */
    private String changePin(Map<String, String> kv) throws Bad {
        String pin = kv.get("PWD");
        if (pin == null || kv.get("OLD_PWD") == null) throw new Bad("PWD or OLD_PWD missing");
        if (!kv.get("OLD_PWD").equals(account.pin)) return "NO old password mismatch";
        if (!pin.matches("[0-9]*")) return "NO password contains invalid characters";
        if (pin.length() < account.pinMinLength) return "NO password too short";
        if (pin.length() > account.pinMaxLength) return "NO password too long";
        account.pin = pin;
        return "OK password changed successfully";
    }

    private static Map<String, String> keyValues(List<Object> args) throws Bad {
        Map<String, String> m = new HashMap<>();
        for (Object o : args) {
            String s = string(o);
            if (s.indexOf('=') > 0) m.put(s.substring(0, s.indexOf('=')).toUpperCase(Locale.US), s.substring(s.indexOf('=') + 1));
        }
        return m;
    }

    // ---- reading commands

    /**
     * Reads one command line as atoms and quoted strings (String), lists (List) and literals
     * (byte[]); a synchronising literal is acknowledged first. Null at the end of the stream.
     */
    private List<Object> readCommand() throws IOException, Bad {
        List<Object> tokens = new ArrayList<>();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) return null;
            if (c == ' ' || c == '\r') continue;
            try {
                tokens.add(readItem(c));
            } catch (Bad e) {
                if (!e.lineRead) readRawLine();
                if (!tokens.isEmpty() && tokens.get(0) instanceof String) e.tag = (String) tokens.get(0);
                throw e;
            }
        }
        return tokens;
    }

    private Object readItem(int c) throws IOException, Bad {
        if (c == '(') {
            List<Object> list = new ArrayList<>();
            while ((c = in.read()) != ')') {
                if (c == -1 || c == '\r' || c == '\n') throw new Bad("Unterminated list", c);
                if (c != ' ') list.add(readItem(c));
            }
            return list;
        }
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        if (c == '"') {
            while ((c = in.read()) != '"') {
                if (c == '\\') c = in.read();
                if (c == -1 || c == '\r' || c == '\n') throw new Bad("Unterminated string", c);
                sb.write(c);
            }
            return new String(sb.toByteArray(), StandardCharsets.UTF_8);
        }
        if (c == '{') {
            while ((c = in.read()) != '}') {
                if (c == -1 || c == '\n') throw new Bad("Invalid literal", c);
                sb.write(c);
            }
            String size = sb.toString();
            if (!size.matches("[0-9]{1,9}\\+?") || in.read() != '\r' || in.read() != '\n') throw new Bad("Invalid literal");
            // A size ending in + is read at once without a continuation, in the LITERAL+ form,
            // even though CAPABILITY does not offer it.
            if (!size.endsWith("+")) send("+ Ready for literal data");
            byte[] data = new byte[Integer.parseInt(size.replace("+", ""))];
            for (int off = 0, n; off < data.length; off += n) {
                if ((n = in.read(data, off, data.length - off)) < 0) throw new IOException("closed in literal");
            }
            return data;
        }
        if (c == ')') throw new Bad("Unexpected )");
        // An atom; a bracketed part such as BODY.PEEK[HEADER] may hold spaces and parentheses.
        for (int depth = 0; ; ) {
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
            sb.write(c);
            in.mark(1);
            c = in.read();
            if (c == -1 || c == '\r' || c == '\n' || (depth == 0 && " ()\"{".indexOf(c) >= 0)) {
                in.reset();
                return new String(sb.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    /** One line without its CR LF, or null at the end of the stream. */
    private String readRawLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; b.write(c)) {
            if (c == -1) return null;
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8).replaceFirst("\r$", "");
    }

    private static Object arg(List<Object> args, int i) throws Bad {
        if (args.size() <= i) throw new Bad("Missing argument");
        return args.get(i);
    }

    private static Object next(Iterator<Object> it) throws Bad {
        if (!it.hasNext()) throw new Bad("Missing argument");
        return it.next();
    }

    private static String string(Object o) throws Bad {
        if (o instanceof String) return (String) o;
        if (o instanceof byte[]) return new String((byte[]) o, StandardCharsets.UTF_8);
        throw new Bad("Unexpected list");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private void send(String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void continuation(String text) throws IOException {
        send("+ " + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void write(ByteArrayOutputStream b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.write(bytes, 0, bytes.length);
    }

    private static String hex(byte[] b) {
        return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }
}
