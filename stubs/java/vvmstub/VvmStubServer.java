// Stand-in for the carrier's voicemail system, which can't be had here: a small working copy of
// its IMAP message store, its SMS side (STATUS / SYNC texts) and its VMG / SPG web services, all on
// 127.0.0.1, written from what the app sends and parses.
package vvmstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The voicemail system. Public API:
 * <pre>
 *   VvmStubServer()
 *   void start(int imapPort, int httpPort) throws IOException  // 0 = any free port
 *   void stop()                                               // one start/stop per instance
 *   int getImapPort()                                         // sent as "ipt"
 *   String getVmgUrl()                                        // http://host:port/vmg, sent as "vmg_url"
 *   String getSpgUrl()                                        // http://host:port/spg, sent as "spgurl"
 *   void setSrvHost(String)      // "srv" (default "imap"); the app appends its own domain
 *   void setVmgHost(String)      // host in the two URLs (default "127.0.0.1")
 *   void setLoginDomain(String)  // IMAP login is u + "@" + domain, also the realm (default "vvm-login.example")
 *   void setSmsNumber(String)    // "dn", where the app sends STATUS (default "900080006200")
 *   void setTuiNumber(String)    // "tui" (default: not sent)
 *   void setSmsDelayMillis(long) // delay before each text reaches the listener (default 0)
 *   Account addAccount(String mdn, String user, String password, String pin)
 *   Account getAccount(String mdn)                            // null if none
 *   void setSmsListener(SmsListener)
 *   void setBilling(Billing)     // tests only: a paid SPG; without it the SPG answers unpaid
 *   boolean handleAppSms(String destination, String text, String fromMdn)
 *   long depositVoicemail(String mdn, String caller, byte[] audio, String transcript, byte[] faxPdf)
 *   long depositVoicemail(String mdn, String caller, Path audio, String transcript, Path faxPdf)
 *   void deleteVoicemail(String mdn, long uid)                // by calling in; texts SYNC ev=MBU
 *   long recordGreeting(String mdn, String type, byte[] audio, boolean active) // by calling in
 *   void sendStatus(String mdn)                               // push a STATUS text now
 *   String statusText(Account)
 * </pre>
 * MDNs are compared by their digits, without a leading country code 1. Texts to the app are sent
 * on a background thread, in order; STATUS comes from {@link #STATUS_ORIGINATOR} and SYNC from
 * {@link #SYNC_ORIGINATOR}. No SMTP server exists, so STATUS carries no spt / smtp_u / smtp_pw.
 */
public class VvmStubServer {
    public static final String STATUS_ORIGINATOR = "900080006201";
    public static final String SYNC_ORIGINATOR = "900080006202";
    private static final String PREFIX = "//VZWVVM:";

    /** A paid SPG plan change: only test code installs one; it returns the page to answer. */
    public interface Billing {
        String charge(Account account, String service);
    }

    /** Receives every text the voicemail system sends to a phone. */
    public interface SmsListener {
        void onSms(String toMdn, String originator, String text);
    }

    private final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());
    private final ScheduledExecutorService sms = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "vvmstub-sms");
        t.setDaemon(true);
        return t;
    });
    private final VmgHttpServer http = new VmgHttpServer(this);
    private ServerSocket imap;
    private volatile SmsListener listener;
    private volatile Billing billing;
    private volatile String srvHost = "imap";
    private volatile String vmgHost = "127.0.0.1";
    private volatile String loginDomain = "vvm-login.example";
    private volatile String smsNumber = "900080006200";
    private volatile String tuiNumber;
    private volatile long smsDelayMillis;

    public void start(int imapPort, int httpPort) throws IOException {
        imap = new ServerSocket();
        imap.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), imapPort));
        http.start(httpPort);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = imap.accept();
                    sockets.add(s);
                    Thread t = new Thread(new ImapSession(this, s), "vvmstub-imap");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "vvmstub-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        close(imap);
        synchronized (sockets) {
            sockets.forEach(VvmStubServer::close);
        }
        http.stop();
        sms.shutdownNow();
    }

    static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    void sessionEnded(Socket s) { sockets.remove(s); }
    public int getImapPort() { return imap.getLocalPort(); }
    public String getVmgUrl() { return "http://" + vmgHost + ":" + http.port() + "/vmg"; }
    public String getSpgUrl() { return "http://" + vmgHost + ":" + http.port() + "/spg"; }
    public void setSrvHost(String host) { srvHost = host; }
    String getSrvHost() { return srvHost; }
    public void setVmgHost(String host) { vmgHost = host; }
    public void setLoginDomain(String domain) { loginDomain = domain; }
    String getLoginDomain() { return loginDomain; }
    public void setSmsNumber(String number) { smsNumber = number; }
    public void setTuiNumber(String number) { tuiNumber = number; }
    public void setSmsDelayMillis(long millis) { smsDelayMillis = millis; }
    public void setSmsListener(SmsListener l) { listener = l; }
    public void setBilling(Billing b) { billing = b; }
    Billing getBilling() { return billing; }

    public Account addAccount(String mdn, String user, String password, String pin) {
        Account a = new Account(normalize(mdn), user, password, pin);
        accounts.put(a.mdn, a);
        return a;
    }

    public Account getAccount(String mdn) { return mdn == null ? null : accounts.get(normalize(mdn)); }

    Account accountByLogin(String login) {
        synchronized (accounts) {
            return accounts.values().stream().filter(a -> (a.user + "@" + loginDomain).equalsIgnoreCase(login))
                    .findFirst().orElse(null);
        }
    }

    /**
     * Takes a text the app sends. Returns false when it is not addressed to the voicemail
     * system. "STATUS" is answered with the sender's STATUS text (st=U;rc=3 for an unknown number).
     */
    public boolean handleAppSms(String destination, String text, String fromMdn) {
        if (destination == null || !digits(destination).equals(digits(smsNumber))) {
            return false;
        }
        if (text != null && text.trim().equalsIgnoreCase("STATUS")) {
            Account a = getAccount(fromMdn);
            deliver(fromMdn, STATUS_ORIGINATOR, a == null ? PREFIX + "STATUS:st=U;rc=3" : statusText(a));
        }
        return true;
    }

    public void sendStatus(String mdn) {
        deliver(getAccount(mdn).mdn, STATUS_ORIGINATOR, statusText(getAccount(mdn)));
    }

    public String statusText(Account a) {
        return PREFIX + "STATUS:st=" + a.status + ";rc=" + a.returnCode + ";srv=" + srvHost
                + ";ipt=" + getImapPort() + ";u=" + a.user + ";pw=" + a.password
                + ";pw_len=" + a.pinMinLength + "-" + a.pinMaxLength + ";g_len=" + a.greetingLength
                + ";vs_len=" + a.voiceSignatureLength + ";cdg_len=" + a.cdgLength + ";dn=" + smsNumber
                + ";vmg_url=" + getVmgUrl() + ";dev_t=" + a.subscriptionType + ";lang=" + a.languages
                + (tuiNumber == null ? "" : ";tui=" + tuiNumber);
    }

    public long depositVoicemail(String mdn, String caller, Path audio, String transcript, Path faxPdf)
            throws IOException {
        return depositVoicemail(mdn, caller, audio == null ? null : Files.readAllBytes(audio), transcript,
                faxPdf == null ? null : Files.readAllBytes(faxPdf));
    }

    /**
     * Stores a voicemail (audio given) or fax (only faxPdf given) in the INBOX and, for an active
     * mailbox (status N or R), texts a SYNC. Returns the new UID, or -1 when the mailbox is full.
     */
    public long depositVoicemail(String mdn, String caller, byte[] audio, String transcript, byte[] faxPdf) {
        Account a = getAccount(mdn);
        if (a == null || (audio == null && faxPdf == null)) {
            throw new IllegalArgumentException("unknown MDN or nothing to deposit");
        }
        Date now = new Date();
        byte[] msg = Mime.voicemail(caller, a.mdn, loginDomain, now, audio, transcript, faxPdf);
        long uid;
        int unseen = 0;
        synchronized (a) {
            if (a.inbox.list.size() >= a.messageLimit
                    || a.storageKb() + (msg.length + 1023) / 1024 > a.storageLimitKb) {
                return -1;
            }
            uid = a.inbox.add(msg, Collections.<String>emptySet()).uid;
            for (Account.Message m : a.inbox.list) {
                unseen += m.flags.contains("\\Seen") ? 0 : 1;
            }
        }
        if (a.status == 'N' || a.status == 'R') {
            deliver(a.mdn, SYNC_ORIGINATOR, PREFIX + "SYNC:ev=NM;id=" + uid + ";c=" + unseen
                    + ";t=" + (audio != null ? "v" : "f") + (caller == null ? "" : ";s=" + caller)
                    + ";dt=" + new SimpleDateFormat("dd/MM/yyyy HH:mm Z", Locale.US).format(now)
                    + ";l=" + (audio == null ? 0 : Mime.amrSeconds(audio)));
        }
        return uid;
    }

    /**
     * Deletes a message as the subscriber does by calling in to the mailbox, and texts a mailbox
     * update (SYNC ev=MBU) to an active mailbox.
     */
    public void deleteVoicemail(String mdn, long uid) {
        Account a = getAccount(mdn);
        synchronized (a) {
            a.inbox.list.removeIf(m -> m.uid == uid);
        }
        if (a.status == 'N' || a.status == 'R') {
            deliver(a.mdn, SYNC_ORIGINATOR, PREFIX + "SYNC:ev=MBU");
        }
    }

    /**
     * Stores a greeting as the subscriber records it by calling in to the mailbox, in place of the
     * one of its type (normal-greeting, voice-signature or cli-dependent-greeting-n). An active
     * personal or name greeting ($CNS-Greeting-On) turns the other one off. Returns the new UID.
     */
    public long recordGreeting(String mdn, String type, byte[] audio, boolean active) {
        Account a = getAccount(mdn);
        byte[] msg = Mime.greeting(type, a.mdn, loginDomain, new Date(), audio);
        synchronized (a) {
            a.greetings.list.removeIf(m -> type.equalsIgnoreCase(m.mime().header("X-CNS-Greeting-Type")));
            if (active && !type.startsWith("cli-dependent-greeting-")) {
                for (Account.Message m : a.greetings.list) {
                    if (!String.valueOf(m.mime().header("X-CNS-Greeting-Type")).startsWith("cli-dependent-greeting-")) {
                        m.flags.remove("$CNS-Greeting-On");
                    }
                }
            }
            return a.greetings.add(msg, active ? Collections.singleton("$CNS-Greeting-On")
                    : Collections.<String>emptySet()).uid;
        }
    }

    private void deliver(String toMdn, String originator, String text) {
        sms.schedule(() -> {
            SmsListener l = listener;
            if (l != null) {
                try {
                    l.onSms(toMdn, originator, text);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, smsDelayMillis, TimeUnit.MILLISECONDS);
    }

    private static String digits(String s) { return s.replaceAll("[^0-9]", ""); }

    private static String normalize(String mdn) { return digits(mdn).replaceFirst("^1(?=[0-9]{10}$)", ""); }
}
