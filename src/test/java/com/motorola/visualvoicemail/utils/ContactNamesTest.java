/*
 * Each test builds a fresh VvmHost, completes setup and deposits one voicemail from CALLER on the
 * host's server. It then changes the contacts or the caller-ID directory and polls the voicemail
 * provider until the row's _contact_name shows the expected value. The host is stopped after every
 * test.
 */
package com.motorola.visualvoicemail.utils;

import static org.junit.Assert.assertEquals;

import com.motorola.visualvoicemail.HostContacts;
import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.provider.VvmProvider;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import ecidstub.CallerIdProvider;

/**
 * The names on the voicemail rows follow the contacts (PhonebookSyncService) and, for callers
 * without a contact, the caller-ID app (CallerNameSyncService).
 */
@RunWith(VvmHost.NewProcessRunner.class)
public class ContactNamesTest {
    private static final String CALLER = "5559876543";

    private VvmHost host;

    @Before
    public void setUp() throws Exception {
        host = new VvmHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads _contact_name from the first voicemail row, or gives null while there is no row; each
     * test deposits a single voicemail, so the first row is that one.
     */
    private String rowName() {
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                new String[] {"_contact_name"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void depositVoicemail() {
        host.server.depositVoicemail(VvmHost.MDN, CALLER, VvmHost.amr(1000), "hello", null);
        // Returns once the row exists with a non-null name; the callers then assert which name it
        // got, such as the bare number when nothing matches.
        host.waitUntil(() -> rowName() != null);
    }

    @Test
    public void addedAndRenamedContactsNameTheVoicemail() {
        host.completeSetup();
        depositVoicemail();
        assertEquals(CALLER, rowName());

        // The contact's number carries punctuation that CALLER lacks, yet the row still takes the
        // contact's name, so the match is not exact string equality.
        long bob = HostContacts.add("Bob", "(555) 987-6543", null, null);
        host.waitUntil(() -> "Bob".equals(rowName()));
        HostContacts.rename(bob, "Robert");
        host.waitUntil(() -> "Robert".equals(rowName()));
    }

    @Test
    public void callerWithoutContactGetsTheCallerIdNameAgainWhenTheContactGoes() {
        CallerIdProvider callerId = CallerIdProvider.install(host.app);
        callerId.setName(CALLER, "ACME Pharmacy");
        host.completeSetup();
        depositVoicemail();
        assertEquals("ACME Pharmacy", rowName());

        long bob = HostContacts.add("Bob", CALLER, null, null);
        host.waitUntil(() -> "Bob".equals(rowName()));
        // The directory name is changed while the contact still names the row, so the final wait
        // shows that the row was looked up again after the delete rather than restored from its
        // earlier value.
        callerId.setName(CALLER, "ACME Drugs");
        // Without its contact, the row is named by the caller-ID sync the contacts sync restarts.
        HostContacts.delete(bob);
        host.waitUntil(() -> "ACME Drugs".equals(rowName()));
    }
}
