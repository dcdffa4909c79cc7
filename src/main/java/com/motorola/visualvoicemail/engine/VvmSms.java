/*
 * Turns the text of an incoming visual voicemail SMS into a typed record. parseSms takes the part
 * before the first semicolon and reads the word between its last two colons as the message kind.
 * It passes everything after the last colon to parseSyncSms or parseStatusSms. Both parsers split
 * that remainder with parsePairs into a flat name/value array and fill the public fields of a new
 * SyncSms or StatusSms, leaving defaults for names that are absent. The parsers keep no state of
 * their own beyond the constants.
 */
package com.motorola.visualvoicemail.engine;

import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * parseSms returns one of the two nested subclasses, or null when the text is not recognised.
 */
public class VvmSms 
{   
    /**
     * Filled by parseSyncSms from the pairs of a SYNC message; each field keeps its default when
     * its name is absent.
     */
    public static class SyncSms extends VvmSms
    {
        /**
         * Set from the ev value: NM, MBU, GU and MLU map to the four named events, and any other
         * value gives UNKNOWN.
         */
        public static enum EEvType
        {
            UNKNOWN,
            NEW_MESSAGE,
            MAILBOX_UPDATE,
            GREETING_UPDATE,
            MAILING_LIST_UPDATE
        }
        /**
         * Set from the t value, one lower-case letter each: v, o, f, i, n and e map to the values
         * after UNKNOWN in declaration order, and anything else gives UNKNOWN.
         */
        public static enum EMessageType
        {
            UNKNOWN,
            VOICE,
            VIDEO,
            FAX,
            INFOTAINMENT,
            NUMBER_MESSAGE,
            ECC
        }
        
        public EEvType evType = EEvType.UNKNOWN;
        /**
         * -1 means no id pair was seen and 0 means the id value did not parse as a long, so the
         * two cases stay distinct.
         */
        public long uid = -1;
        public int numNewMessages = -1;  
        public EMessageType msgType = EMessageType.UNKNOWN;
        public String senderMSISDN = null;
        /**
         * Stays null unless a dt value parses under the pattern used in parseSyncSms.
         */
        public Date dateTime = null;
        /**
         * As with uid and numNewMessages, -1 means the pair was absent and 0 means its value did
         * not parse.
         */
        public int msgLength = -1;
        /**
         * Parsed from dev_t, the only SYNC name matched case-insensitively; it is 0 both by
         * default and on a bad value.
         */
        public int devSub = 0;
    }
    
    /**
     * Filled by parseStatusSms, which matches names case-insensitively but values
     * case-sensitively.
     */
    public static class StatusSms extends VvmSms
    {
        /**
         * Set from st, which may be a bare letter N, R, P, B or U, or the same letter in double
         * quotes; U and any other value give UNKNOWN.
         */
        public static enum EStatus
        {
            UNKNOWN,
            NEW,
            READY,
            PROVISIONED,
            BLOCKED
        }
        /**
         * Set from rc by exact string match: "0" to "7" map to the values in declaration order, so
         * "01" or " 1" gives UNKNOWN.
         */
        public static enum ERetCode
        {
            SUCCESS,
            SYSTEM_ERROR,
            SUBSCRIBER_ERROR,
            MAILBOX_UNKNOWN,
            VVM_NOT_ACTIVATED,
            VVM_NOT_PROVISIONED,
            VVM_CLIENT_UNKNOWN,
            VVM_MAILBOX_NOT_INITIALISED,
            UNKNOWN
        }
        
        public EStatus status = EStatus.UNKNOWN;
        public ERetCode retCode = ERetCode.UNKNOWN;
        public String serverIP = null;
        public String destNumber = null;
        public String webURL = null;
        public int imapPort = 0;
        /**
         * Defaults to 25 when spt is absent, but a present spt that does not parse gives 0, not
         * 25.
         */
        public int smtpPort = 25;
        /**
         * Gets IMAP_LOGIN_SUFFIX appended unless the u value already contains it, the same rule
         * applied to serverIP.
         */
        public String imapLogin = null;
        public String imapPassword = null;
        public int maxGreetingLength = 0;
        public int maxVSLength = 0;
        /**
         * Both stay -1 until a pw_len pair is seen; parseStatusSms splits that value into the two
         * bounds.
         */
        public int minTUIPinLength = -1;
        public int maxTUIPinLength = -1;
        /**
         * Parsed as a long; a value that is not a number or is out of range gives 0.
         */
        public long tuiAccessNumber = 0;
        public String smtpLogin = null;
        public String smtpPassword = null;
        public int cdgLength = 0;
        public String vmgURL = null;
        public String vmsLanguages = null;
        public int devSub = 0;
    }

    private static final String TAG = "VvmSms";
    /**
     * parseStatusSms appends these to the u and srv values when they do not already contain them.
     */
    private static final String IMAP_LOGIN_SUFFIX = "@vvm-login.example";
    private static final String FQDN_SUFFIX = ".vvm-host.example";

    // Hides the values of "pw" and "smtp_pw" pairs before the text is logged
    private static String maskPasswords(String smsText)
    {
        // (?i) also catches PW= and smtp_pw=; $1 keeps the name, and the value up to the next
        // semicolon becomes ***, so smtp_pw=abc;x=1 turns into smtp_pw=***;x=1.
        return smsText.replaceAll("(?i)(pw=)[^;]*", "$1***");
    }

    /**
     * Returns null when the header has no colon after index 0 or the kind is neither SYNC nor
     * STATUS; smsText must not be null, since indexOf is called on it at once.
     */
    public static VvmSms parseSms(String smsText)
    {
        VvmSms sms = null;
        if(VvmSettings.DEBUG) Log.v(TAG, "some SMS Received: " + maskPasswords(smsText));
        int firstSemicolon = smsText.indexOf(';');
        // With no semicolon, or one at index 0, the whole text is treated as the header.
        if (firstSemicolon <= 0) firstSemicolon = smsText.length(); 
        String vvmSplit = smsText.substring(0, firstSemicolon);
        int lastColon = vvmSplit.lastIndexOf(':');
        if (lastColon > 0)
        {
            // balance is cut from smsText, not the header, so it keeps every pair after the first
            // semicolon: for X:SYNC:ev=NM;c=2 the header is X:SYNC:ev=NM, balance is ev=NM;c=2,
            // and the trimmed header X:SYNC yields SYNC.
            String balance = smsText.substring(lastColon + 1);
            vvmSplit = vvmSplit.substring(0, lastColon);
            String msgType = vvmSplit;
            int prevColon = vvmSplit.lastIndexOf(':');
            // Without a second colon the whole trimmed header is the kind, so SYNC:ev=NM is also
            // accepted.
            if( !(prevColon<0) )
            {
                msgType = vvmSplit.substring( prevColon+1);
                String command = vvmSplit.substring(0, prevColon);
            }
            
            if(VvmSettings.DEBUG) Log.v(TAG, "VVM SMS Received: " + maskPasswords(smsText));
            // The kind is matched case-sensitively, so sync is not recognised.
            if (msgType.equals("SYNC"))
                sms = parseSyncSms(balance);
            else if (msgType.equals("STATUS"))
                sms = parseStatusSms(balance); 
        }
        return sms;
    }
    
    /**
     * Splits on semicolons into a flat array of name, value, name, value. A segment without '=',
     * including an empty one from ;;, is skipped, and only the first '=' splits, so a=b=c gives a
     * and b=c. Entries are always added in twos.
     */
    private static String[] parsePairs(String s)
    {
        ArrayList<String> ret = new ArrayList<String>(); 
        for (int curInd = 0; curInd < s.length(); ++curInd)
        {
            int endInd = s.indexOf(';', curInd);
            if (endInd < 0)
                endInd = s.length();
            String pairStr = s.substring(curInd, endInd);
            // Setting curInd to the semicolon lets the loop's ++curInd step past it; at the end of
            // the text it moves curInd to length and the loop stops.
            curInd = endInd;
            
            int eqInd = pairStr.indexOf('='); 
            if (eqInd < 0)
                continue; 
            String left = pairStr.substring(0, eqInd);
            String right = pairStr.substring(eqInd + 1, pairStr.length());
            ret.add(left);
            ret.add(right);
        }
        return ret.toArray(new String[ret.size()]);
    }
    
    /**
     * A later pair with the same name overwrites an earlier one, and unknown names are ignored;
     * names other than dev_t are compared case-sensitively.
     */
    private static SyncSms parseSyncSms(String sms)
    {
        String[] pairs = parsePairs(sms);
        SyncSms ret = null;
        if (pairs.length % 2 != 0)
            return ret;
        ret = new SyncSms();
        
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (pairs[i].equals("ev"))
            {
                if (pairs[i + 1].equals("NM"))
                    ret.evType = SyncSms.EEvType.NEW_MESSAGE;
                else if (pairs[i + 1].equals("MBU"))
                    ret.evType = SyncSms.EEvType.MAILBOX_UPDATE;
                else if (pairs[i + 1].equals("GU"))
                    ret.evType = SyncSms.EEvType.GREETING_UPDATE;
                else if (pairs[i + 1].equals("MLU"))
                    ret.evType = SyncSms.EEvType.MAILING_LIST_UPDATE;
                else
                    ret.evType = SyncSms.EEvType.UNKNOWN;
            }
            else if (pairs[i].equals("id"))
            {
                try
                {
                    ret.uid = Long.parseLong(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.uid = 0;
                }
            }
            else if (pairs[i].equals("c"))
            {
                try
                {
                    ret.numNewMessages = Integer.parseInt(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.numNewMessages = 0;
                }
            }
            else if (pairs[i].equals("t"))
            {
                if (pairs[i + 1].equals("v"))
                    ret.msgType = SyncSms.EMessageType.VOICE;
                else if (pairs[i + 1].equals("o"))
                    ret.msgType = SyncSms.EMessageType.VIDEO;
                else if (pairs[i + 1].equals("f"))
                    ret.msgType = SyncSms.EMessageType.FAX;
                else if (pairs[i + 1].equals("i"))
                    ret.msgType = SyncSms.EMessageType.INFOTAINMENT;
                else if (pairs[i + 1].equals("n"))
                    ret.msgType = SyncSms.EMessageType.NUMBER_MESSAGE;
                else if (pairs[i + 1].equals("e"))
                    ret.msgType = SyncSms.EMessageType.ECC;
                else
                    ret.msgType = SyncSms.EMessageType.UNKNOWN;
            }
            else if (pairs[i].equals("s"))
            {
                ret.senderMSISDN = pairs[i + 1];
            }
            else if (pairs[i].equals("dt"))
            {
                try
                {
                    // The system sends dd/MM/yyyy HH:mm with a zone, whatever the device locale.
                    // On a parse failure dateTime stays null.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm Z", Locale.US);
                    ret.dateTime = formatter.parse(pairs[i + 1]);
                }
                catch (ParseException e)
                {
                    // Only the error is logged; the loop goes on with the next pair.
                    Log.e(TAG, "Parsing date and time: " + e.getMessage());
                }
            }
            else if (pairs[i].equals("l"))
            {
                try
                {
                    ret.msgLength = Integer.parseInt(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.msgLength = 0;
                }
            }
            else if (pairs[i].equalsIgnoreCase("dev_t"))
            {
                try
                {
                    ret.devSub = Integer.parseInt(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.devSub = 0;
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Handles pairs the same way as parseSyncSms, except that every name is matched without regard
     * to case.
     */
    private static StatusSms parseStatusSms(String sms)
    {
        String[] pairs = parsePairs(sms);
        StatusSms ret = null;
        if (pairs.length % 2 != 0)
            return ret;
        ret = new StatusSms();
        
        for (int i = 0; i < pairs.length; i += 2)
        {
            if (pairs[i].equalsIgnoreCase("st"))
            {
                if (pairs[i + 1].equals("N") || pairs[i + 1].equals("\"N\""))
                    ret.status = StatusSms.EStatus.NEW;
                else if (pairs[i + 1].equals("R") || pairs[i + 1].equals("\"R\""))
                    ret.status = StatusSms.EStatus.READY;
                else if (pairs[i + 1].equals("P") || pairs[i + 1].equals("\"P\""))
                    ret.status = StatusSms.EStatus.PROVISIONED;
                else if (pairs[i + 1].equals("B") || pairs[i + 1].equals("\"B\""))
                    ret.status = StatusSms.EStatus.BLOCKED;
                else if (pairs[i + 1].equals("U") || pairs[i + 1].equals("\"U\""))
                    ret.status = StatusSms.EStatus.UNKNOWN;
                else
                    ret.status = StatusSms.EStatus.UNKNOWN;
            }
            else if (pairs[i].equalsIgnoreCase("rc"))
            {
                if (pairs[i + 1].equals("0"))
                    ret.retCode = StatusSms.ERetCode.SUCCESS;
                else if (pairs[i + 1].equals("1"))
                    ret.retCode = StatusSms.ERetCode.SYSTEM_ERROR;
                else if (pairs[i + 1].equals("2"))
                    ret.retCode = StatusSms.ERetCode.SUBSCRIBER_ERROR;
                else if (pairs[i + 1].equals("3"))
                    ret.retCode = StatusSms.ERetCode.MAILBOX_UNKNOWN;
                else if (pairs[i + 1].equals("4"))
                    ret.retCode = StatusSms.ERetCode.VVM_NOT_ACTIVATED;
                else if (pairs[i + 1].equals("5"))
                    ret.retCode = StatusSms.ERetCode.VVM_NOT_PROVISIONED;
                else if (pairs[i + 1].equals("6"))
                    ret.retCode = StatusSms.ERetCode.VVM_CLIENT_UNKNOWN;
                else if (pairs[i + 1].equals("7"))
                    ret.retCode = StatusSms.ERetCode.VVM_MAILBOX_NOT_INITIALISED;
                else
                    ret.retCode = StatusSms.ERetCode.UNKNOWN;
            }
            else if (pairs[i].equalsIgnoreCase("srv"))
            {
                String serverIP = pairs[i + 1];
                if (serverIP.contains(FQDN_SUFFIX))
                    ret.serverIP = serverIP;
                else
                    ret.serverIP = serverIP + FQDN_SUFFIX;
            }
            else if (pairs[i].equalsIgnoreCase("ipt"))
            {
                try
                {
                    ret.imapPort = Integer.parseInt(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.imapPort = 0;
                }
            }
            else if (pairs[i].equalsIgnoreCase("spt"))
            {
                try
                {
                    ret.smtpPort = Integer.parseInt(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.smtpPort = 0;
                }
            }
            else if (pairs[i].equalsIgnoreCase("u"))
            {
                String imapLogin = pairs[i + 1];
                if (imapLogin.contains(IMAP_LOGIN_SUFFIX))
                    ret.imapLogin = imapLogin;
                else
                    ret.imapLogin = imapLogin + IMAP_LOGIN_SUFFIX;
            }
            else if (pairs[i].equalsIgnoreCase("pw"))
            {
                ret.imapPassword = pairs[i + 1];
            }
            else if (pairs[i].equalsIgnoreCase("g_len"))
            {
                try
                {
                    ret.maxGreetingLength = Integer.parseInt(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.maxGreetingLength = 0;
                }
            }
            else if (pairs[i].equalsIgnoreCase("vs_len"))
            {
                try
                {
                    ret.maxVSLength = Integer.parseInt(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.maxVSLength = 0;
                }
            }
            else if (pairs[i].equalsIgnoreCase("tui"))
            {
                try
                {
                    ret.tuiAccessNumber = Long.parseLong(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.tuiAccessNumber = 0;
                }
            }
            else if (pairs[i].equalsIgnoreCase("dn"))
            {
                ret.destNumber = pairs[i + 1];
            }
            else if (pairs[i].equalsIgnoreCase("rs"))
            {
                ret.webURL = pairs[i + 1];
            }
            else if (pairs[i].equalsIgnoreCase("smtp_u"))
            {
                ret.smtpLogin = pairs[i + 1];
            }
            else if (pairs[i].equalsIgnoreCase("smtp_pw"))
            {
                ret.smtpPassword = pairs[i + 1];
            }
            else if (pairs[i].equalsIgnoreCase("pw_len"))
            {
                // pw_len is read as min-max split at the first dash, so 4-8 gives 4 and 8; a value
                // with no dash sets both bounds to 0.
                int indexOfDash = pairs[i + 1].indexOf('-');
                if (indexOfDash < 0)
                {
                    ret.minTUIPinLength = 0;
                    ret.maxTUIPinLength = 0;
                }
                else
                {
                    String min = pairs[i + 1].substring(0, indexOfDash);
                    String max = pairs[i + 1].substring(indexOfDash+1, pairs[i + 1].length());
                    // If max fails after min has been set, the catch resets both, so the bounds
                    // are never half applied; -4-8 splits at index 0, and the empty min fails to
                    // parse.
                    try
                    {
                        ret.minTUIPinLength = Integer.parseInt(min);
                        ret.maxTUIPinLength = Integer.parseInt(max);
                    }
                    catch (NumberFormatException e)
                    {
                        ret.minTUIPinLength = 0;
                        ret.maxTUIPinLength = 0;
                    }
                }
            }
            else if (pairs[i].equalsIgnoreCase("dev_t"))
            {
                try
                {
                    ret.devSub = Integer.parseInt(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.devSub = 0;
                }
            }
            else if(pairs[i].equalsIgnoreCase("vmg_url"))
            {
                ret.vmgURL = pairs[i + 1];
            }
            else if(pairs[i].equalsIgnoreCase("lang"))
            {
                ret.vmsLanguages = pairs[i + 1];
            }
            else if(pairs[i].equalsIgnoreCase("cdg_len"))
            {
                // cdg_len follows the rule of the other integer fields: a value that does not
                // parse gives 0.
                try
                {
                    ret.cdgLength = Integer.parseInt(pairs[i + 1]);
                }
                catch (NumberFormatException e)
                {
                    ret.cdgLength = 0;
                }
            }
        }
        
        // Returned even when no name matched, with every field at its default.
        return ret;
    }
}
