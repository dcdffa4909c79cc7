// Stand-in for the carrier's voicemail system, which can't be had here: one subscriber account,
// its provisioning and billing state, and its two IMAP mailboxes (INBOX and GREETINGS).
package vvmstub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Account state. Settings are public fields that tests may read and change at any time. The
 * mailboxes, the messages' flags and the mailing lists are guarded by this object's monitor.
 */
public class Account {
    public final String mdn;
    public volatile String user;
    public volatile String password;
    public volatile String pin;
    public volatile int language = 1;             // prompt language, set by CHANGE_VM_LANG
    public volatile String languages = "1,2,5,6"; // languages CHANGE_VM_LANG accepts; STATUS "lang"
    public volatile char status = 'N';            // N new user, R ready, P provisioned, B blocked, U unknown
    public volatile int returnCode = 0;           // STATUS "rc", 0..7
    public volatile int subscriptionType = 5;     // "dev_t": 5 basic, 6 premium, 7 free trial
    public volatile LocalDate trialStart;
    public volatile LocalDate trialEnd;           // null: no free trial
    public volatile boolean ftEligible = true;
    public volatile boolean premiumEligible = true;
    public volatile String tcVersion = "2.0";
    public volatile String tcText = "Terms and Conditions";
    public volatile int pinMinLength = 4;
    public volatile int pinMaxLength = 7;
    public volatile int greetingLength = 180;     // seconds; STATUS g_len, vs_len, cdg_len
    public volatile int voiceSignatureLength = 10;
    public volatile int cdgLength = 30;
    public volatile int cdgLists = 3;             // CLI-dependent greetings / mailing lists (types 6, 7)
    public volatile int mailingListLength = 10;
    public volatile int storageLimitKb = 10240;
    public volatile int messageLimit = 40;
    public volatile int greetingLimit = 10;
    public volatile int vmgHttpStatus = 200;      // HTTP status the VMG and SPG answer this MDN with
    public volatile Integer vmgResponseCode;      // when set, every VMG operation answers this code

    final Map<Integer, List<String>> mailingLists = new TreeMap<>();
    public final Mailbox inbox = new Mailbox("INBOX");
    public final Mailbox greetings = new Mailbox("GREETINGS");

    Account(String mdn, String user, String password, String pin) {
        this.mdn = mdn;
        this.user = user;
        this.password = password;
        this.pin = pin;
    }

    public synchronized List<String> mailingList(int n) {
        return new ArrayList<>(mailingLists.getOrDefault(n, Collections.<String>emptyList()));
    }

    public synchronized void setMailingList(int n, List<String> mdns) {
        if (mdns == null || mdns.isEmpty()) {
            mailingLists.remove(n);
        } else {
            mailingLists.put(n, new ArrayList<>(mdns));
        }
    }

    boolean cdgAllowed() {
        return (subscriptionType == 6 || subscriptionType == 7) && cdgLists > 0;
    }

    Mailbox mailbox(String name) {
        return name.equalsIgnoreCase(inbox.name) ? inbox : name.equalsIgnoreCase(greetings.name) ? greetings : null;
    }

    /** KB in use over both mailboxes; the caller holds the lock. */
    int storageKb() {
        long bytes = 0;
        for (List<Message> l : Arrays.asList(inbox.list, greetings.list)) {
            for (Message m : l) {
                bytes += m.data.length;
            }
        }
        return (int) ((bytes + 1023) / 1024);
    }

    public class Mailbox {
        public final String name;
        final long uidValidity = System.currentTimeMillis() / 1000;
        long uidNext = 1;
        final List<Message> list = new ArrayList<>(); // UID order; index + 1 is the sequence number

        Mailbox(String name) {
            this.name = name;
        }

        public List<Message> messages() {
            synchronized (Account.this) {
                return new ArrayList<>(list);
            }
        }

        /** The caller holds the account lock. */
        Message add(byte[] data, Set<String> flags) {
            Message m = new Message(uidNext++, data);
            m.flags.addAll(flags);
            list.add(m);
            return m;
        }
    }

    public class Message {
        public final long uid;
        public final byte[] data;
        final Set<String> flags = new TreeSet<>(String.CASE_INSENSITIVE_ORDER); // flags compare without case
        private Mime.Part parsed;

        Message(long uid, byte[] data) {
            this.uid = uid;
            this.data = data;
        }

        public Set<String> flags() {
            synchronized (Account.this) {
                Set<String> s = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                s.addAll(flags);
                return s;
            }
        }

        Mime.Part mime() {
            if (parsed == null) parsed = Mime.parse(data, 0, data.length);
            return parsed;
        }
    }
}
