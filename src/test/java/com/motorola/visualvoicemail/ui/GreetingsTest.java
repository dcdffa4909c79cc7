/*
 * Drives the greeting and caller-group screens through a VvmHost that runs the app beside a mail
 * server account. Tests check the app's Greetings provider rows and also the greeting messages,
 * flags and mailing lists held by host.account. setUp builds a fresh host for each test and
 * tearDown stops it. Helpers reach a screen the way a user does: the inbox options menu opens
 * settings, a preference tap opens the screen, and list rows are found by their text. After each
 * UI step, host.pump() or a waitUntil lets the main thread and background sync settle, and later
 * assertions depend on that ordering.
 */
package com.motorola.visualvoicemail.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.media.AudioManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.motorola.visualvoicemail.HostContacts;
import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VvmSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import vvmstub.Account;

/**
 * Greetings and caller-group greetings, from the inbox menu's settings, against the voicemail
 * stand-in.
 */
@RunWith(VvmHost.NewProcessRunner.class)
public class GreetingsTest {
    /**
     * Rebuilt for every test by setUp. It carries the app, the server and the account that all
     * helpers and tests read.
     */
    private VvmHost host;

    @Before
    public void setUp() throws Exception {
        host = new VvmHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Selects the options-menu item with the given title, as the user does. */
    private void selectMenuItem(Activity activity, int title) {
        // A fresh RoboMenu is filled through the activity's own create and prepare callbacks, so
        // only items the activity currently shows can be matched.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matching is by the localized title string, not by item id. A title missing from the
            // prepared menu falls through to the AssertionError.
            if (activity.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onOptionsItemSelected(menu.getItem(i));
                // Lets the activity started by the item come up before the caller asks
                // host.waitFor for it.
                host.pump();
                return;
            }
        }
        throw new AssertionError("No menu item " + activity.getString(title));
    }

    /** Opens the settings from the inbox menu and taps the preference with the given key. */
    private void openFromSettings(String key) {
        selectMenuItem(host.waitFor(InboxActivity.class), R.string.settings);
        tapSetting(key);
    }

    private PreferenceFragmentCompat settings() {
        // The settings screen hosts its PreferenceFragmentCompat in android.R.id.content, so the
        // cast holds only while that fragment is the one placed there.
        return (PreferenceFragmentCompat) host.waitFor(VvmNotificationSettings.class)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference with the given key on the settings screen. */
    private void tapSetting(String key) {
        PreferenceFragmentCompat fragment = settings();
        // The preference's title is looked up by key, but the click must land on a bound
        // RecyclerView row. Rows are therefore matched by the text in their android.R.id.title
        // view.
        CharSequence title = fragment.findPreference(key).getTitle();
        RecyclerView list = fragment.getListView();
        // Only currently attached children are scanned, so a preference scrolled out of the list
        // is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.title);
            if (text != null && title.toString().equals(text.getText().toString())) {
                list.getChildAt(i).performClick();
                host.pump();
                return;
            }
        }
        throw new AssertionError("No setting " + title);
    }

    /** The row of a list with a text that starts with the given one. */
    private static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // All texts in the row's view tree are collected, and a prefix match is enough.
            // "5559990000" therefore finds a row whose text begins with that number, and the first
            // matching row wins.
            for (String t : texts(list.getChildAt(i), new ArrayList<>())) {
                if (t.startsWith(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("No row " + text);
    }

    private static List<String> texts(View view, List<String> texts) {
        // A view can add its own text and then, if it is also a group, its children's texts, in
        // depth-first order into the shared list.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof test in the loop condition makes plain views skip the loop and return
        // null. The first EditText found depth-first is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) view).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** Taps a list item. */
    private void tapRow(ListView list, String text) {
        View row = rowWith(list, text);
        // The row's adapter position comes from the view itself, so the listener gets the same
        // position a real tap would. The id argument is passed as 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        host.pump();
    }

    /** Long-presses a list item and taps an item of the action mode that opens. */
    private void selectAndAct(Activity activity, ListView list, String text, int action) {
        rowWith(list, text).performLongClick();
        host.pump();
        // The action-mode items live in the window's decor view, not in the list, so the action id
        // is looked up from there after the long press has opened the mode.
        activity.getWindow().getDecorView().findViewById(action).performClick();
        host.pump();
    }

    /** The app's greetings row of a type as {type, uid, activated, file}, or null. */
    private String[] localGreeting(int type) {
        // Only the first row of the given _type is read. The projection order fixes the returned
        // array as type, uid, activated, file, all as strings.
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.Greetings.CONTENT_URI,
                new String[] {"_type", "_uid", "_activated", "_data"}, "_type=?",
                new String[] {String.valueOf(type)}, null)) {
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3)} : null;
        }
    }

    private static String typeOf(Account.Message m) {
        String text = new String(m.data);
        // The header name is searched case-insensitively. "x-cns-greeting-type:" is 20 characters
        // long, so i + 20 is the first character of the value, which runs up to the next CR and is
        // trimmed.
        int i = text.toLowerCase().indexOf("x-cns-greeting-type:");
        return text.substring(i + 20, text.indexOf('\r', i)).trim();
    }

    /** The greeting types on the stand-in that carry $CNS-Greeting-On. */
    private List<String> activeOnServer() {
        List<String> types = new ArrayList<>();
        for (Account.Message m : host.account.greetings.messages()) {
            // A greeting counts as active on the server only through this flag. Types come back in
            // the order of host.account.greetings.messages().
            if (m.flags().contains("$CNS-Greeting-On")) {
                types.add(typeOf(m));
            }
        }
        return types;
    }

    /** Waits until the stand-in is in the given state and the app has no change left to send. */
    private void waitUntilSent(BooleanSupplier serverState) {
        // Checking that the transaction queue is empty too keeps a later step from racing a change
        // the app has queued but not yet sent.
        host.waitUntil(() -> serverState.getAsBoolean()
                && MailServerTransactions.getInstance().isEmpty(host.app));
    }

    /**
     * Waits until no greetings sync is due or running. The screen starts one, and it writes the
     * server's caller-group lists over the local ones, so a group is edited after it.
     */
    private void waitUntilGreetingsSynced() {
        host.waitUntil(() -> !VvmSettings.isGreetingsOutofDate(host.app)
                && !VvmHost.syncRunning());
    }

    /** Waits until the greetings screen has synced and shows the active greeting checked. */
    private GreetingSelectionActivity greetingsShowing(int radio) {
        GreetingSelectionActivity greetings = host.waitFor(GreetingSelectionActivity.class);
        // The loading layout must be gone and the given radio checked. The radio only reflects the
        // synced active greeting after loading ends, so waiting on GONE alone could read a stale
        // choice.
        host.waitUntil(() -> greetings.findViewById(R.id.loading_layout).getVisibility() == View.GONE
                && ((RadioButton) greetings.findViewById(radio)).isChecked());
        return greetings;
    }

    /** Records for the given time on the recorder screen and saves the take. */
    private void recordAndSave(GreetingRecorderActivity recorder, long millis) {
        ToggleButton record = recorder.findViewById(R.id.tbutton_record);
        // The first click starts the take and host.run advances the host by the given
        // milliseconds. The second click stops it.
        record.performClick();
        host.run(millis);
        record.performClick();
        // The update button turns on only for a kept take. A take of a second or less leaves it
        // off, so millis should exceed 1000.
        host.waitUntil(() -> recorder.findViewById(R.id.button_update).isEnabled());
        recorder.findViewById(R.id.button_update).performClick();
        host.pump();
    }

    @Test
    public void greetingSyncDownloadsTheAllowedGreetingsAndDeletesTheOthers() throws Exception {
        byte[] personal = VvmHost.amr(2000);
        byte[] name = VvmHost.amr(1000);
        host.completeSetup();
        // The last argument marks the greeting active on the server: the personal one (true) is
        // expected locally with _activated "1", the name one (false) with "0".
        long personalUid = host.server.recordGreeting(VvmHost.MDN, "normal-greeting", personal, true);
        long nameUid = host.server.recordGreeting(VvmHost.MDN, "voice-signature", name, false);
        // Left from an earlier premium subscription; basic allows no caller-group greetings.
        host.server.recordGreeting(VvmHost.MDN, "cli-dependent-greeting-1", VvmHost.amr(500), false);

        openFromSettings("pref_key_greetings");
        GreetingSelectionActivity greetings = greetingsShowing(R.id.radio_normal_gr);
        // Three greetings were on the server, and the sync must delete the caller-group one,
        // leaving two.
        host.waitUntil(() -> host.account.greetings.messages().size() == 2);

        // Type 1000 is checked against the normal-greeting uid and type 1001 against the
        // voice-signature uid, and each downloaded file must match the bytes the server stored.
        String[] p = localGreeting(1000);
        assertEquals(String.valueOf(personalUid), p[1]);
        assertEquals("1", p[2]);
        assertArrayEquals(personal, Files.readAllBytes(new File(p[3]).toPath()));
        String[] n = localGreeting(1001);
        assertEquals(String.valueOf(nameUid), n[1]);
        assertEquals("0", n[2]);
        assertArrayEquals(name, Files.readAllBytes(new File(n[3]).toPath()));
        // No local row of type 1 is expected, next to the server check below that only the two
        // allowed greetings remain.
        assertNull(localGreeting(1));
        assertEquals(Arrays.asList("normal-greeting", "voice-signature"),
                Arrays.asList(typeOf(host.account.greetings.messages().get(0)),
                        typeOf(host.account.greetings.messages().get(1))));
        // The quota is split on spaces. Token 6 is expected to be the GREETING label and token 8
        // the greeting limit, as in the "GREETING 1 1" ending that callerGroupsKeepTheServerLimits
        // waits for with a limit of 1.
        String[] quota = VvmSettings.getServerQuota(host.app).split(" ");
        assertEquals("GREETING", quota[6]);
        assertEquals(String.valueOf(host.account.greetingLimit), quota[8]);

        greetings.onBackPressed();
        // Back returns to the settings screen, whose fragment is read again here. Under the
        // default subscription it must not offer the caller-group preference.
        assertNull("basic offers no caller groups", settings().findPreference("pref_key_changecdg"));
    }

    @Test
    public void chosenGreetingBecomesTheActiveOneOnTheServer() {
        host.completeSetup();
        host.server.recordGreeting(VvmHost.MDN, "normal-greeting", VvmHost.amr(2000), true);
        host.server.recordGreeting(VvmHost.MDN, "voice-signature", VvmHost.amr(1000), false);

        openFromSettings("pref_key_greetings");
        GreetingSelectionActivity greetings = greetingsShowing(R.id.radio_normal_gr);
        // Done stays off while the checked radio still matches the active greeting, and turns on
        // only after another choice is made.
        assertFalse(greetings.findViewById(R.id.button_done).isEnabled());
        greetings.findViewById(R.id.radio_name_gr).performClick();
        greetings.findViewById(R.id.button_done).performClick();
        // Only the voice-signature may carry the active flag afterwards, and the app's queue must
        // be empty.
        waitUntilSent(() -> activeOnServer().equals(Arrays.asList("voice-signature")));

        tapSetting("pref_key_greetings");
        GreetingSelectionActivity again = greetingsShowing(R.id.radio_name_gr);
        // Choosing radio_phone_no clears every active flag on the server, yet both greeting
        // messages stay stored, as the count of 2 confirms.
        again.findViewById(R.id.radio_phone_no).performClick();
        again.findViewById(R.id.button_done).performClick();
        host.waitUntil(() -> activeOnServer().isEmpty());
        assertEquals(2, host.account.greetings.messages().size());
    }

    @Test
    public void reRecordedGreetingIsPlayedBackAndReplacesTheOldOneOnTheServer() throws Exception {
        // With a greeting length of 2, the recorder is expected to stop a take by itself. The
        // check further down accepts 1900 to 2999 ms.
        host.account.greetingLength = 2;
        host.completeSetup();
        long oldUid = host.server.recordGreeting(VvmHost.MDN, "normal-greeting", VvmHost.amr(3000), true);

        openFromSettings("pref_key_greetings");
        greetingsShowing(R.id.radio_normal_gr).findViewById(R.id.button_edit).performClick();
        GreetingRecorderActivity recorder = host.waitFor(GreetingRecorderActivity.class);
        ToggleButton record = recorder.findViewById(R.id.tbutton_record);
        ToggleButton play = recorder.findViewById(R.id.tbutton_play_pause);
        ToggleButton speaker = recorder.findViewById(R.id.tbutton_speaker);
        View update = recorder.findViewById(R.id.button_update);
        // Editing an existing greeting labels the record button with reRecord in its off state.
        assertEquals(recorder.getString(R.string.reRecord), record.getTextOff().toString());

        record.performClick();
        host.run(300);
        record.performClick();
        host.pump();
        // The 300 ms take is dropped, so update stays disabled.
        assertFalse("a take of a second or less is not kept", update.isEnabled());

        record.performClick();
        // No second click is made. The recorder unchecks the toggle itself when the length limit
        // is reached.
        host.waitUntil(() -> !record.isChecked());
        File recorded = new File(recorder.getDir("greetings", 0), "temp.amr");
        // The estimate subtracts a 6-byte header and counts 32-byte frames of 20 ms each. For
        // example, a 3206-byte file gives (3206 - 6) / 32 = 100 frames, or 2000 ms.
        long recordedMillis = (recorded.length() - 6) / 32 * 20;
        assertTrue("stops at the greeting length: " + recordedMillis + " ms",
                recordedMillis >= 1900 && recordedMillis < 3000);
        assertTrue(update.isEnabled());

        play.performClick();
        host.run(500);
        assertTrue(play.isChecked());
        // Half a second into playback the seek bar must have moved off zero.
        assertTrue(((SeekBar) recorder.findViewById(R.id.seekbar_progress)).getProgress() > 0);
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        // Playback ends by itself and unchecks the play toggle before the take is read and
        // uploaded.
        host.waitUntil(() -> !play.isChecked());

        byte[] take = Files.readAllBytes(recorded.toPath());
        update.performClick();
        // Replacement means one message whose uid differs from the old one and which carries the
        // active flag. A delete and an upload both have to happen.
        host.waitUntil(() -> host.account.greetings.messages().size() == 1
                && host.account.greetings.messages().get(0).uid != oldUid
                && !activeOnServer().isEmpty());
        Account.Message uploaded = host.account.greetings.messages().get(0);
        assertEquals("normal-greeting", typeOf(uploaded));
        // The body is searched with CRLFs removed, so the take's one-line Base64 can be found even
        // if the message splits the encoding over lines.
        assertTrue(new String(uploaded.data).replace("\r\n", "")
                .contains(Base64.getEncoder().encodeToString(take)));
        // The local type-1000 row must take the uploaded message's uid before its file is compared
        // with the take.
        host.waitUntil(() -> String.valueOf(uploaded.uid).equals(localGreeting(1000)[1]));
        assertArrayEquals(take, Files.readAllBytes(new File(localGreeting(1000)[3]).toPath()));
    }

    @Test
    public void newGreetingOverTheQuotaIsRefused() {
        // A limit of 1 is filled by the voice-signature recorded below, so starting a second
        // greeting must be refused.
        host.account.greetingLimit = 1;
        host.completeSetup();
        host.server.recordGreeting(VvmHost.MDN, "voice-signature", VvmHost.amr(1000), true);

        openFromSettings("pref_key_greetings");
        GreetingSelectionActivity greetings = greetingsShowing(R.id.radio_name_gr);
        greetings.findViewById(R.id.radio_normal_gr).performClick();
        greetings.findViewById(R.id.button_edit).performClick();
        host.pump();
        assertEquals(greetings.getString(R.string.max_num_reeting_reached),
                ShadowToast.getTextOfLatestToast());
        // The refusal leaves the greetings screen on top, with no recorder opened.
        assertEquals(greetings, host.top());
    }

    @Test
    public void greetingSyncThatCannotSaveAGreetingLeavesNoConnectionOpen() {
        host.completeSetup();
        host.server.recordGreeting(VvmHost.MDN, "normal-greeting", VvmHost.amr(2000), true);
        // The phone cannot write the download: a folder stands where the greeting is saved.
        assertTrue(new File(host.app.getDir("greetings", 0), "temp.amr/in-the-way").mkdirs());

        openFromSettings("pref_key_greetings");
        // The screen's sync has started and ended.
        AtomicBoolean started = new AtomicBoolean();
        host.waitUntil(() -> {
            boolean running = VvmHost.syncRunning();
            // compareAndSet latches started to true at the first poll that sees a sync running,
            // and it never resets. The wait ends only once a sync has been seen and is then no
            // longer running.
            started.compareAndSet(false, running);
            return started.get() && !running;
        });
        // An extra second lets a closing connection finish before threads are inspected.
        host.run(1000);
        assertTrue("the sync logs out of the mail server", Thread.getAllStackTraces().keySet()
                .stream().noneMatch(t -> t.getName().equals("vvmstub-imap")));
    }

    @Test
    public void newCallerGroupMembersAndGreetingReachTheServer() {
        // With subscriptionType 6, unlike the default subscription in the first test, settings
        // offer the caller-group preference.
        host.account.subscriptionType = 6;
        host.completeSetup();
        HostContacts.add("Bob", "(555) 111-2222", null, null);
        HostContacts.add("Alice", "555-333-4444", null, null);

        openFromSettings("pref_key_changecdg");
        CDGGroupsActivity groups = host.waitFor(CDGGroupsActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        host.waitUntil(() -> groups.findViewById(R.id.btn_add_grp).isEnabled());
        waitUntilGreetingsSynced();
        groups.findViewById(R.id.btn_add_grp).performClick();
        CDGContactsActivity group = host.waitFor(CDGContactsActivity.class);
        host.waitUntil(() -> group.findViewById(R.id.btn_edit_contacts).isEnabled());
        // A new group with no members cannot have its greeting edited yet. The button is waited on
        // again only after members reach the server.
        assertFalse(group.findViewById(R.id.button_editgr).isEnabled());
        group.findViewById(R.id.btn_edit_contacts).performClick();

        CDGContactsSelectionActivity picker = host.waitFor(CDGContactsSelectionActivity.class);
        ListView contacts = picker.findViewById(R.id.list_contacts);
        host.waitUntil(() -> contacts.getChildCount() == 2);
        rowWith(contacts, "Bob").performClick();
        selectMenuItem(picker, R.string.add_contact);
        AddContactActivity add = host.waitFor(AddContactActivity.class);
        ((EditText) add.findViewById(R.id.contact_number)).setText("555 777 8888");
        add.findViewById(R.id.ok).performClick();
        host.waitFor(CDGContactsSelectionActivity.class);
        host.waitUntil(() -> contacts.getChildCount() == 3);
        rowWith(contacts, "5557778888").performClick();
        picker.findViewById(R.id.button_done).performClick();
        host.waitFor(CDGContactsActivity.class);
        // Mailing list 1 must hold exactly these two numbers in this order, with nothing left to
        // send.
        waitUntilSent(() -> host.account.mailingList(1).equals(
                Arrays.asList("5551112222", "5557778888")));

        host.waitUntil(() -> group.findViewById(R.id.button_editgr).isEnabled());
        group.findViewById(R.id.button_editgr).performClick();
        // 1500 ms is over the one-second minimum, so the take is kept and saved as the group's
        // greeting.
        recordAndSave(host.waitFor(GreetingRecorderActivity.class), 1500);
        host.waitFor(CDGGroupsActivity.class);
        waitUntilSent(() -> activeOnServer().equals(Arrays.asList("cli-dependent-greeting-1")));

        ListView rows = groups.findViewById(R.id.listview);
        // The default group name is formatted with the group number, here 1.
        String groupName = groups.getString(R.string.default_cdg_name, 1);
        // The row's switch shows whether the group's greeting is active. It is waited on because
        // the list refreshes after the upload.
        host.waitUntil(() -> ((Switch) rowWith(rows, groupName).findViewById(R.id.switch1))
                .isChecked());
        Switch greetingOn = rowWith(rows, groupName).findViewById(R.id.switch1);
        assertTrue(greetingOn.isEnabled());
        // Each toggle must clear or set the active flag of cli-dependent-greeting-1 on the server.
        greetingOn.performClick();
        waitUntilSent(() -> activeOnServer().isEmpty());
        greetingOn.performClick();
        waitUntilSent(() -> activeOnServer().equals(Arrays.asList("cli-dependent-greeting-1")));
    }

    @Test
    public void callerGroupFromTheServerIsRenamedTrimmedAndDeleted() {
        host.account.subscriptionType = 6;
        host.completeSetup();
        HostContacts.add("Bob", "(555) 111-2222", null, null);
        // The app learns of group 2 only from the server: its mailing list and its active
        // greeting, so the screen shows one row with the switch on.
        host.account.setMailingList(2, Arrays.asList("5551112222", "5559990000"));
        host.server.recordGreeting(VvmHost.MDN, "cli-dependent-greeting-2", VvmHost.amr(1500), true);

        openFromSettings("pref_key_changecdg");
        CDGGroupsActivity groups = host.waitFor(CDGGroupsActivity.class);
        ListView rows = groups.findViewById(R.id.listview);
        String groupName = groups.getString(R.string.default_cdg_name, 2);
        host.waitUntil(() -> rows.getChildCount() == 1);
        assertTrue(((Switch) rowWith(rows, groupName).findViewById(R.id.switch1)).isChecked());

        selectAndAct(groups, rows, groupName, R.id.action_cdg_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's first EditText takes the new name. The list then shows "Family" in
        // place of the default name.
        editText(rename.getWindow().getDecorView()).setText("Family");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitUntil(() -> texts(rows, new ArrayList<>()).contains("Family"));

        tapRow(rows, "Family");
        CDGContactsActivity group = host.waitFor(CDGContactsActivity.class);
        ListView members = group.findViewById(R.id.list_contacts);
        // Bob's number is shown under his contact name. The second number has no contact, so it is
        // matched by its digits below.
        host.waitUntil(() -> texts(members, new ArrayList<>()).contains("Bob"));
        selectAndAct(group, members, "5559990000", R.id.action_cdg_delete);
        // Deleting a member must shrink mailing list 2 on the server to Bob's number alone.
        waitUntilSent(() -> host.account.mailingList(2).equals(Arrays.asList("5551112222")));
        group.onBackPressed();

        host.waitFor(CDGGroupsActivity.class);
        selectAndAct(groups, rows, "Family", R.id.action_cdg_delete);
        // Deleting the group must empty its mailing list and also remove its greeting from the
        // server.
        host.waitUntil(() -> host.account.mailingList(2).isEmpty()
                && host.account.greetings.messages().isEmpty());
        host.waitUntil(() -> groups.findViewById(R.id.no_groups).getVisibility() == View.VISIBLE);
    }

    @Test
    public void callerGroupsKeepTheServerLimits() {
        host.account.subscriptionType = 6;
        // A mailing-list length of 1 lets the picker accept Bob but refuse Alice with the
        // max-reached toast.
        host.account.mailingListLength = 1;
        host.account.greetingLimit = 1;
        host.completeSetup();
        HostContacts.add("Bob", "(555) 111-2222", null, null);
        HostContacts.add("Alice", "555-333-4444", null, null);

        openFromSettings("pref_key_changecdg");
        CDGGroupsActivity groups = host.waitFor(CDGGroupsActivity.class);
        host.waitUntil(() -> groups.findViewById(R.id.btn_add_grp).isEnabled());
        waitUntilGreetingsSynced();
        groups.findViewById(R.id.btn_add_grp).performClick();
        CDGContactsActivity group = host.waitFor(CDGContactsActivity.class);
        host.waitUntil(() -> group.findViewById(R.id.btn_edit_contacts).isEnabled());
        group.findViewById(R.id.btn_edit_contacts).performClick();
        CDGContactsSelectionActivity picker = host.waitFor(CDGContactsSelectionActivity.class);
        ListView contacts = picker.findViewById(R.id.list_contacts);
        host.waitUntil(() -> contacts.getChildCount() == 2);
        rowWith(contacts, "Bob").performClick();
        rowWith(contacts, "Alice").performClick();
        assertEquals(picker.getString(R.string.cdg_mailinglist_maxreached),
                ShadowToast.getTextOfLatestToast());

        selectMenuItem(picker, R.string.add_contact);
        AddContactActivity add = host.waitFor(AddContactActivity.class);
        ((EditText) add.findViewById(R.id.contact_number)).setText("call me");
        add.findViewById(R.id.ok).performClick();
        host.pump();
        assertEquals(add.getString(R.string.enter_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(add, host.top());
        add.onBackPressed();

        host.waitFor(CDGContactsSelectionActivity.class).findViewById(R.id.button_done)
                .performClick();
        // Only Bob's number, the one selection accepted, reaches mailing list 1.
        waitUntilSent(() -> host.account.mailingList(1).equals(
                Collections.singletonList("5551112222")));
        // Once the list holds its one allowed member, the edit-contacts button is expected to turn
        // off.
        host.waitUntil(() -> !group.findViewById(R.id.btn_edit_contacts).isEnabled());
        group.onBackPressed();

        host.waitFor(CDGGroupsActivity.class);
        // A normal greeting added on the server now uses the greeting limit of 1. Leaving and
        // reopening the groups screen lets a new sync read the updated quota.
        host.server.recordGreeting(VvmHost.MDN, "normal-greeting", VvmHost.amr(1000), true);
        groups.onBackPressed();
        tapSetting("pref_key_changecdg");
        CDGGroupsActivity again = host.waitFor(CDGGroupsActivity.class);
        // "GREETING 1 1" means one greeting used out of a limit of one, so adding a group must be
        // refused with the same toast as for greetings.
        host.waitUntil(() -> VvmSettings.getServerQuota(host.app).endsWith("GREETING 1 1")
                && again.findViewById(R.id.btn_add_grp).isEnabled());
        again.findViewById(R.id.btn_add_grp).performClick();
        host.pump();
        assertEquals(again.getString(R.string.max_num_reeting_reached),
                ShadowToast.getTextOfLatestToast());
        assertEquals(again, host.top());
    }
}
