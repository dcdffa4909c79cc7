/*
 * Robolectric tests that drive the voicemail app end to end through a VvmHost harness, from the
 * inbox's multi-select bar, its rows, the archive folder screen and the player. Each test gets a
 * fresh host from setUp, calls completeSetup to reach the inbox, deposits messages on the host's
 * server, then acts through views, menus and dialogs. It checks the provider rows, files under
 * external storage, toasts, dialogs and the intents the app sends to other apps. The private
 * helpers share the host and call pump or waitUntil after each action, because list refreshes,
 * screen launches and provider writes land later than the click that causes them.
 */
package com.motorola.visualvoicemail.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import com.motorola.visualvoicemail.HostContacts;
import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VVMUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * What the user does with synced voicemails, from the inbox's multi-select bar, its rows and the
 * player: star, notes, archive and the archive folder, call back, reply and forward, contacts,
 * faxes and playing all unheard.
 */
@RunWith(VvmHost.NewProcessRunner.class)
public class VoicemailActionsTest {
    /**
     * The two callers differ only in which one the contact tests put in the phonebook; STRANGER
     * stays unnamed until a test adds it.
     */
    private static final String CALLER = "5557654321";
    private static final String STRANGER = "5550001111";

    /**
     * Created for each test in setUp and stopped in tearDown; every helper reaches the app, the
     * server, the account and the clock through it.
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

    /** Deposits a 3 s voicemail, waits until the inbox shows it and returns its row id. */
    private long deposit(InboxActivity inbox, String caller, String transcript) {
        // Passes 3000 ms of AMR audio and null as the last argument, where the fax tests pass PDF
        // bytes, so this is a voice-only message.
        return shown(inbox, host.server.depositVoicemail(VvmHost.MDN, caller, VvmHost.amr(3000),
                transcript, null));
    }

    /** Waits until the inbox shows the message with this server uid; returns its row id. */
    private long shown(InboxActivity inbox, long uid) {
        // Waits for both the stored row and its rendered list row; a row that is stored but not
        // yet drawn would make the next rowView call return null.
        host.waitUntil(() -> {
            ContentValues row = stored("_uid=" + uid);
            return row != null && rowView(inbox, row.getAsLong("_id")) != null;
        });
        // The returned id is the provider's _id, looked up again by server uid, not the uid
        // itself.
        return stored("_uid=" + uid).getAsLong("_id");
    }

    /** The stored voicemail rows that match, one ContentValues each, in _id order. */
    private List<ContentValues> rows(String selection) {
        // The selection is a raw SQL string such as "_id=5"; a null projection returns all
        // columns, and rows come sorted by _id.
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                null, selection, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues values = new ContentValues();
                // Copies every column out, so the values stay readable after try-with-resources
                // closes the cursor.
                DatabaseUtils.cursorRowToContentValues(c, values);
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * Returns the first match or null; callers select by _id or _uid, so at most one row is
     * expected.
     */
    private ContentValues stored(String selection) {
        List<ContentValues> rows = rows(selection);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The stored voicemail row with this _id, or null. */
    private ContentValues stored(long id) {
        return stored("_id=" + id);
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.vvmList);
    }

    /**
     * Reads from the adapter by position, so it works for rows that are not drawn, unlike rowView.
     */
    private static long idAt(Activity screen, int position) {
        return list(screen).getItemIdAtPosition(position);
    }

    /** The list row showing the voicemail with this row id, or null while none does. */
    private static View rowView(Activity screen, long id) {
        // Only drawn children are searched: child i shows adapter position
        // getFirstVisiblePosition() + i, so with position 3 first on screen, child 0 is position
        // 3. A row scrolled off returns null, which waitUntil callers treat as "not yet".
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == id) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.contact_name)).getText().toString();
    }

    /**
     * Star state is read from the icon's content description, which tests compare with the starred
     * and unstarred strings.
     */
    private static CharSequence star(View row) {
        return row.findViewById(R.id.star_icon).getContentDescription();
    }

    private void tapRow(Activity screen, long id) {
        View row = rowView(screen, id);
        ListView list = list(screen);
        // Passes the row's real position and id, as a tap would; the pump lets the resulting
        // launch or selection change run.
        list.performItemClick(row, list.getPositionForView(row), id);
        host.pump();
    }

    /** Long-presses a row, which opens the multi-select bar, and returns that bar. */
    private ActionMode select(Activity screen, long id) {
        View row = rowView(screen, id);
        ListView list = list(screen);
        // Calls the long-click listener directly, then reads the screen's private mActionMode
        // field by reflection, so the result is null if no bar was started.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row),
                id);
        host.pump();
        return ReflectionHelpers.getField(screen, "mActionMode");
    }

    /** Taps an item of the multi-select bar. */
    private void tap(ActionMode bar, int id) {
        // Flags 0 run the item's action as a plain tap.
        bar.getMenu().performIdentifierAction(id, 0);
        host.pump();
    }

    /** The item with this title in a menu, or null. */
    private MenuItem item(Menu menu, int title) {
        // Titles are compared as resolved text with contentEquals, because getTitle returns a
        // CharSequence; the first match wins, and null lets tests assert that an item is absent.
        String text = host.app.getString(title);
        for (int i = 0; i < menu.size(); i++) {
            if (text.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Taps the item with this title in the action bar or overflow menu of a screen. */
    private void tapOption(Activity screen, int title) {
        // Robolectric's shadow keeps the menu the activity built; the assertion message names the
        // missing title.
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem item = item(menu, title);
        assertNotNull(screen.getString(title), item);
        menu.performIdentifierAction(item.getItemId(), 0);
        host.pump();
    }

    private static Menu playerMenu(VvmPlayerScreen player) {
        // The player's actions live in its Toolbar menu rather than the options menu, hence a
        // separate pair of helpers.
        return ((Toolbar) player.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the item with this title in the player's toolbar or its overflow menu. */
    private void tapPlayer(VvmPlayerScreen player, int title) {
        MenuItem item = item(playerMenu(player), title);
        assertNotNull(player.getString(title), item);
        playerMenu(player).performIdentifierAction(item.getItemId(), 0);
        host.pump();
    }

    private static boolean isPlaying(VvmPlayerScreen player) {
        // Calls the player's private isPlaying method by reflection.
        return ReflectionHelpers.<Boolean>callInstanceMethod(player, "isPlaying");
    }

    /**
     * Presses the positive button of the dialog shown last; it requires that dialog to be an
     * AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
    }

    private static String dialogMessage() {
        // Reads the standard android.R.id.message view of the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" into "null", so waits keep polling; trimming matches
        // expected strings that are trimmed too.
        return String.valueOf(ShadowToast.getTextOfLatestToast()).trim();
    }

    /** The search a user types in the screen's search box, as the platform delivers it. */
    private void search(Class<? extends Activity> screen, String query) {
        // Sends the ACTION_SEARCH intent the search box would deliver; NEW_TASK is required
        // because it starts from the application context.
        host.app.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(host.app, screen)
                .putExtra(SearchManager.QUERY, query).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
    }

    /** The last intent the app sent to another app. */
    private Intent lastOutside() {
        // Throws when nothing has been sent yet, so callers wait for a non-empty list first.
        return host.outsideIntents.get(host.outsideIntents.size() - 1);
    }

    /** The intent that the chooser the app opened last offers, after checking its title. */
    private Intent chosen(int title) {
        Intent chooser = lastOutside();
        // Checks the wrapper's action and title before unwrapping the intent it offers in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(host.app.getString(title),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File voicemailsDir() {
        // The archive writes its .amr and .txt files here, and forwarded copies go into a forwards
        // subfolder.
        return new File(Environment.getExternalStorageDirectory(), "Voicemails");
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            // Wrapping IOException as AssertionError lets these helpers be called from tests and
            // lambdas without checked exceptions and fails the test on error.
            throw new AssertionError(e);
        }
    }

    private static void write(File file, byte[] data) {
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What the app's FileProvider gives a viewer for this content URI: name and contents. */
    private String viewed(Uri uri) {
        // Asks the provider for DISPLAY_NAME, then reads the file of that name straight from the
        // app's files directory, so it yields for example "fax_temp.pdf: %PDF-1.4 fax page".
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            return name + ": " + read(new File(host.app.getFilesDir(), name));
        }
    }

    /** A red square, as a PNG. */
    private static byte[] photo() {
        // A 48 by 48 RGB image filled with one colour.
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, 0xE0301E);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            // Encoded in memory, because HostContacts.add takes the photo as bytes.
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return png.toByteArray();
    }

    @Test
    public void starFromTheRowAndThePlayer() {
        // completeSetup returns the inbox once setup has finished, and each test starts from it.
        InboxActivity inbox = host.completeSetup();
        long id = deposit(inbox, CALLER, null);

        // Two waits follow, because the provider write and the row's redraw happen at different
        // times.
        rowView(inbox, id).findViewById(R.id.star_icon).performClick();
        host.waitUntil(() -> stored(id).getAsInteger("_star") == 1);
        host.waitUntil(() -> inbox.getString(R.string.content_desc_starred)
                .contentEquals(star(rowView(inbox, id))));

        tapRow(inbox, id);
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        // The player fills its menu after it loads the message, so the test waits for the item
        // before tapping it.
        host.waitUntil(() -> item(playerMenu(player), R.string.content_desc_starred) != null);
        // Tapping the starred item unstars; the item then shows the unstarred title.
        tapPlayer(player, R.string.content_desc_starred);
        host.waitUntil(() -> stored(id).getAsInteger("_star") == 0);
        assertNotNull(item(playerMenu(player), R.string.content_desc_unstarred));
        player.onBackPressed();
        host.waitFor(InboxActivity.class);
        // The inbox row reflects the change made in the player once the test is back on it.
        host.waitUntil(() -> inbox.getString(R.string.content_desc_unstarred)
                .contentEquals(star(rowView(inbox, id))));
    }

    private static EditText noteBody(NoteAddOpenActivity note) {
        return note.findViewById(R.id.note_edit_body);
    }

    @Test
    public void noteAddedAndEditedFromTheBarIsFoundAndDeletedFromThePlayer() {
        InboxActivity inbox = host.completeSetup();
        long id = deposit(inbox, CALLER, null);
        // A second message from STRANGER gives the search something to exclude, so a count of 1
        // proves filtering.
        deposit(inbox, STRANGER, null);

        ActionMode bar = select(inbox, id);
        assertEquals(inbox.getString(R.string.add_note),
                bar.getMenu().findItem(R.id.action_addnote).getTitle().toString());
        tap(bar, R.id.action_addnote);
        NoteAddOpenActivity note = host.waitFor(NoteAddOpenActivity.class);
        // Leading and trailing spaces are typed on purpose; the stored note is expected trimmed.
        noteBody(note).setText("  Bring the blue folder ");
        host.pump();
        tapOption(note, R.string.save_copy);
        host.waitFor(InboxActivity.class);
        host.waitUntil(() -> "Bring the blue folder".equals(stored(id).getAsString("_note")));

        // The query has a leading space and a capital F yet finds "blue folder", so search here
        // trims and ignores case.
        search(InboxActivity.class, " Folder");
        host.waitUntil(() -> list(inbox).getAdapter().getCount() == 1);
        assertEquals(id, idAt(inbox, 0));
        bar = select(inbox, id);
        // The same action_addnote item changes its title to view_note once the message has a note.
        assertEquals(inbox.getString(R.string.view_note),
                bar.getMenu().findItem(R.id.action_addnote).getTitle().toString());
        tap(bar, R.id.action_addnote);
        note = host.waitFor(NoteAddOpenActivity.class);
        assertEquals("Bring the blue folder", noteBody(note).getText().toString());
        // Edit is tapped before the text is changed, and the save then replaces the stored note.
        tapOption(note, R.string.edit);
        noteBody(note).setText("Bring the red folder");
        host.pump();
        tapOption(note, R.string.save_copy);
        host.waitFor(InboxActivity.class);
        host.waitUntil(() -> "Bring the red folder".equals(stored(id).getAsString("_note")));

        tapRow(inbox, id);
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        host.waitUntil(() -> item(playerMenu(player), R.string.view_note) != null);
        tapPlayer(player, R.string.view_note);
        note = host.waitFor(NoteAddOpenActivity.class);
        assertEquals("Bring the red folder", noteBody(note).getText().toString());
        // Deleting asks for confirmation, returns to the player, clears _note and turns the menu
        // item back into add_note.
        tapOption(note, R.string.delete);
        confirm();
        host.waitFor(VvmPlayerScreen.class);
        host.waitUntil(() -> stored(id).getAsString("_note") == null);
        host.waitUntil(() -> item(playerMenu(player), R.string.add_note) != null);
    }

    @Test
    public void archiveSelectedFromTheInboxAndOneFromThePlayer() {
        InboxActivity inbox = host.completeSetup();
        long first = deposit(inbox, CALLER, "first message");
        long second = deposit(inbox, STRANGER, null);
        long third = deposit(inbox, "5550002222", null);

        // With the storage unmounted nothing is saved, and the toast says so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // select opens the bar on the first message, and saving shows a dialog that must be
        // confirmed.
        tap(select(inbox, first), R.id.action_save);
        confirm();
        host.waitUntil(() -> inbox.getString(R.string.message_not_archived).trim()
                .equals(toast()));
        // The row keeps _folder_id 0, while every archived row below reads 2.
        assertEquals(0, (int) stored(first).getAsInteger("_folder_id"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the bar open, tapping another row adds it to the selection, and the bar's title
        // counts 2.
        ActionMode bar = select(inbox, first);
        tapRow(inbox, second);
        assertEquals("2", bar.getTitle().toString());
        tap(bar, R.id.action_save);
        confirm();
        // The expected toast is built from the count 2 and the storage label followed by
        // "Voicemails".
        String archived = inbox.getString(R.string.messages_archived, 2,
                inbox.getString(R.string.internal_storage) + "Voicemails");
        host.waitUntil(() -> archived.equals(toast()));
        assertEquals(2, (int) stored(second).getAsInteger("_folder_id"));
        ContentValues row = stored(first);
        assertEquals(2, (int) row.getAsInteger("_folder_id"));
        // Archived files are named caller + "_" + _time, for example 5557654321_<time>.amr, with
        // the transcript in a .txt file of the same base name.
        String name = CALLER + "_" + row.getAsLong("_time");
        assertEquals(new File(voicemailsDir(), name + ".amr").getPath(), row.getAsString("_data"));
        assertEquals("first message", read(new File(voicemailsDir(), name + ".txt")));
        // Only the third message stays in the inbox list.
        host.waitUntil(() -> list(inbox).getAdapter().getCount() == 1
                && rowView(inbox, third) != null);

        tapRow(inbox, third);
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        host.waitUntil(() -> item(playerMenu(player), R.string.archive) != null);
        tapPlayer(player, R.string.archive);
        confirm();
        host.waitFor(InboxActivity.class);
        // Archiving from the player confirms, returns to the inbox and moves the row to folder 2,
        // like the bar.
        host.waitUntil(() -> stored(third).getAsInteger("_folder_id") == 2);
        assertTrue(new File(voicemailsDir(), "5550002222_" + stored(third).getAsLong("_time")
                + ".amr").isFile());
        // The server's copies go with the next sync.
        tapOption(inbox, R.string.refresh);
        // All three messages were archived, so the server's inbox ends empty.
        host.waitUntil(() -> host.account.inbox.messages().isEmpty());
    }

    @Test
    public void archiveFolderImportsSortsSearchesPlaysAndDeletes() {
        // Saved to the storage before, e.g. by an earlier installation.
        File dir = voicemailsDir();
        // mkdirs must return true, so the directory must not exist before the test.
        assertTrue(dir.mkdirs());
        // The imported row is parsed from this name, giving number 5553334444 and time
        // 1400000000000, and from the .txt file, giving the transcript.
        write(new File(dir, "5553334444_1400000000000.amr"), VvmHost.amr(2000));
        write(new File(dir, "5553334444_1400000000000.txt"), "saved before".getBytes());
        InboxActivity inbox = host.completeSetup();
        long archived = deposit(inbox, CALLER, "call me about the 50% rise");
        tap(select(inbox, archived), R.id.action_save);
        // The dialog's checkbox is clicked before confirming.
        ShadowDialog.getLatestDialog().findViewById(R.id.archive_confirm_checkbox).performClick();
        confirm();
        host.waitUntil(() -> stored(archived).getAsInteger("_folder_id") == 2);

        tapOption(inbox, R.string.archive_folder);
        ArchiveFolderActivity archive = host.waitFor(ArchiveFolderActivity.class);
        // Two entries appear, the archived deposit and the imported file, with the new deposit
        // listed above the one with the older file time.
        host.waitUntil(() -> list(archive).getChildCount() == 2);
        assertEquals(archived, idAt(archive, 0));
        long imported = idAt(archive, 1);
        ContentValues row = stored(imported);
        assertEquals("5553334444", row.getAsString("_phone_number"));
        assertEquals(1400000000000L, (long) row.getAsLong("_time"));
        assertEquals("saved before", row.getAsString("_vm2t_text"));
        assertEquals(new File(dir, "5553334444_1400000000000.amr").getPath(),
                row.getAsString("_data"));

        // Starred first.
        rowView(archive, imported).findViewById(R.id.star_icon).performClick();
        host.waitUntil(() -> stored(imported).getAsInteger("_star") == 1);
        ((Spinner) archive.findViewById(R.id.sort_spinner)).setSelection(4);
        host.waitUntil(() -> idAt(archive, 0) == imported);

        // The query contains '%', and exactly one entry, the archived transcript, must match it.
        search(ArchiveFolderActivity.class, "50%");
        host.waitUntil(() -> list(archive).getAdapter().getCount() == 1
                && rowView(archive, archived) != null);
        tapRow(archive, archived);
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        host.waitUntil(() -> "call me about the 50% rise".equals(
                ((TextView) player.findViewById(R.id.tv_text_msg)).getText().toString()));
        // An already archived message offers no archive item in the player.
        assertNull(item(playerMenu(player), R.string.archive));
        player.findViewById(R.id.play_pause).performClick();
        // Playback works from the archived file under the storage directory.
        host.waitUntil(() -> isPlaying(player));
        player.onBackPressed();
        host.waitFor(ArchiveFolderActivity.class);
        // Back on the archive screen leaves the search, and both entries are listed again.
        archive.onBackPressed();
        host.waitUntil(() -> list(archive).getChildCount() == 2);

        // Deleting from the bar, after confirmation, removes the imported row.
        tap(select(archive, imported), R.id.action_delete);
        confirm();
        host.waitUntil(() -> stored(imported) == null);

        // Its file gone, the entry is offered for deletion.
        assertTrue(new File(stored(archived).getAsString("_data")).delete());
        // Waiting for one child confirms the deletion above reached the list.
        host.waitUntil(() -> list(archive).getChildCount() == 1);
        // Tapping an entry whose file is missing opens this dialog instead of the player;
        // confirming removes the row.
        tapRow(archive, archived);
        assertEquals(archive.getString(R.string.file_not_found_delete_confirm), dialogMessage());
        confirm();
        host.waitUntil(() -> stored(archived) == null);
        host.waitUntil(() -> list(archive).getAdapter().getCount() == 0);
    }

    @Test
    public void basicCallsBackAndRepliesFromTheBarAndThePlayerButNeitherForwardsNorPlaysAll() {
        InboxActivity inbox = host.completeSetup();
        long id = deposit(inbox, CALLER, null);
        // In this test, where subscriptionType is not set, the inbox menu has no play_unheard
        // item.
        assertNull(item(shadowOf(inbox).getOptionsMenu(), R.string.play_unheard));

        ActionMode bar = select(inbox, id);
        // The bar hides forward while keeping call back.
        assertFalse(bar.getMenu().findItem(R.id.action_forward).isVisible());
        assertTrue(bar.getMenu().findItem(R.id.action_callback).isVisible());
        tap(bar, R.id.action_callback);
        // Call back sends ACTION_CALL to a tel: URI of the caller's number.
        assertEquals(Intent.ACTION_CALL, lastOutside().getAction());
        assertEquals("tel:" + CALLER, lastOutside().getDataString());

        // Reply opens a chooser titled reply_via around an ACTION_SEND that carries the number in
        // the "address" extra.
        tap(select(inbox, id), R.id.action_reply);
        Intent reply = chosen(R.string.reply_via);
        assertEquals(Intent.ACTION_SEND, reply.getAction());
        assertEquals(CALLER, reply.getStringExtra("address"));

        tapRow(inbox, id);
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        host.waitUntil(() -> item(playerMenu(player), R.string.reply) != null);
        assertNull(item(playerMenu(player), R.string.forward));
        // Counting first proves the player's call-back button sends exactly one intent.
        int sent = host.outsideIntents.size();
        player.findViewById(R.id.callback).performClick();
        host.pump();
        assertEquals(sent + 1, host.outsideIntents.size());
        assertEquals("tel:" + CALLER, lastOutside().getDataString());
        tapPlayer(player, R.string.reply);
        assertEquals(CALLER, chosen(R.string.reply_via).getStringExtra("address"));
    }

    @Test
    public void premiumForwardsFromTheBarAndThePlayer() {
        // subscriptionType is set to 6 before completeSetup; unlike the test above, forward then
        // appears on the bar and in the player.
        host.account.subscriptionType = 6;
        InboxActivity inbox = host.completeSetup();
        long id = deposit(inbox, CALLER, "see you at noon");

        tap(select(inbox, id), R.id.action_forward);
        // Forwarding completes after the tap, so the test waits for the intent.
        host.waitUntil(() -> !host.outsideIntents.isEmpty());
        Intent forward = chosen(R.string.forward_via);
        assertEquals("audio/amr", forward.getType());
        // The shared text is the tag line formatted with the caller, followed directly by the
        // transcript.
        assertEquals(host.app.getString(R.string.forward_tag_line, CALLER) + "see you at noon",
                forward.getStringExtra(Intent.EXTRA_TEXT));
        // The audio goes out as a content URI from the app's FileProvider, backed by a copy under
        // Voicemails/forwards with the same file name as _data.
        Uri copy = forward.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", copy.getScheme());
        assertEquals("com.motorola.visualvoicemail.fileprovider", copy.getAuthority());
        assertTrue(new File(voicemailsDir(), "forwards/"
                + new File(stored(id).getAsString("_data")).getName()).isFile());

        tapRow(inbox, id);
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        host.waitUntil(() -> item(playerMenu(player), R.string.forward) != null);
        int sent = host.outsideIntents.size();
        tapPlayer(player, R.string.forward);
        host.waitUntil(() -> host.outsideIntents.size() == sent + 1);
        // Forwarding again from the player shares the same URI.
        assertEquals(copy, chosen(R.string.forward_via).getParcelableExtra(Intent.EXTRA_STREAM));

        // No storage to copy the voicemail to: the error is explained.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tapPlayer(player, R.string.forward);
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && player.getString(R.string.sd_card_unavailable).equals(dialogMessage()));
        // Nothing new is sent when the copy cannot be made.
        assertEquals(sent + 1, host.outsideIntents.size());
    }

    @Test
    public void contactNameAndPhotoShowAndTheBadgeOpensOrAddsTheContact() {
        // The returned contact id builds the contact URIs compared below.
        long ada = HostContacts.add("Ada Lovelace", CALLER, "ada@example.com", photo());
        InboxActivity inbox = host.completeSetup();
        long fromAda = deposit(inbox, CALLER, null);
        long fromStranger = deposit(inbox, STRANGER, null);

        // The contact photo loads after the row is drawn, so the test waits for a BitmapDrawable.
        host.waitUntil(() -> ((QuickContactBadge) rowView(inbox, fromAda)
                .findViewById(R.id.contact_badge)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Ada Lovelace", name(rowView(inbox, fromAda)));
        // A number with no contact is shown formatted by VVMUtils.formatPhoneNumber.
        assertEquals(VVMUtils.formatPhoneNumber(host.app, STRANGER),
                name(rowView(inbox, fromStranger)));
        rowView(inbox, fromAda).findViewById(R.id.contact_badge).performClick();
        host.pump();
        // A known caller's badge opens QuickContact on that contact's URI.
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, lastOutside().getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ada),
                lastOutside().getData());
        rowView(inbox, fromStranger).findViewById(R.id.contact_badge).performClick();
        host.pump();
        // An unknown caller's badge sends SHOW_OR_CREATE_CONTACT with a tel: URI of the formatted
        // number.
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, lastOutside().getAction());
        assertEquals("tel:" + VVMUtils.formatPhoneNumber(host.app, STRANGER),
                lastOutside().getDataString());

        // The stranger joins the phonebook, and the inbox follows.
        HostContacts.add("Bob Stranger", STRANGER, null, null);
        // The inbox picks up the new contact without another deposit or refresh.
        host.waitUntil(() -> "Bob Stranger".equals(name(rowView(inbox, fromStranger))));

        tapRow(inbox, fromAda);
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        host.waitUntil(() -> toolbar(player).contains("Ada Lovelace")
                && ((ImageView) player.findViewById(R.id.photo)).getDrawable()
                instanceof BitmapDrawable);
        // The player labels the number with its type, here "Mobile ".
        assertTrue(host.visibleTexts().contains(
                "Mobile " + VVMUtils.formatPhoneNumber(host.app, CALLER)));
        // A known caller gets view_contact and no add_to_contacts item.
        assertNull(item(playerMenu(player), R.string.add_to_contacts));
        tapPlayer(player, R.string.view_contact);
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ada),
                lastOutside().getData());
        tapPlayer(player, R.string.reply);
        // Because the contact has an e-mail address, the reply chooser's intent carries it in
        // EXTRA_EMAIL.
        host.waitUntil(() -> Intent.ACTION_CHOOSER.equals(lastOutside().getAction()));
        assertArrayEquals(new String[] {"ada@example.com"},
                chosen(R.string.reply_via).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void faxOpensItsPdfThroughTheFileProvider() {
        InboxActivity inbox = host.completeSetup();
        // No audio and these bytes as the attachment make a fax-only message.
        String pdf = "%PDF-1.4 fax page";
        long id = shown(inbox, host.server.depositVoicemail(VvmHost.MDN, CALLER, null, null,
                pdf.getBytes()));
        ImageView faxIcon = rowView(inbox, id).findViewById(R.id.msg_type_icon);
        // Fax rows show the type icon, which opens the fax when tapped.
        assertEquals(View.VISIBLE, faxIcon.getVisibility());

        faxIcon.performClick();
        host.waitUntil(() -> !host.outsideIntents.isEmpty());
        Intent view = lastOutside();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.motorola.visualvoicemail.fileprovider", view.getData().getAuthority());
        // The read grant lets the receiving viewer open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The PDF is written to fax_temp.pdf in the app's files directory with the deposited
        // bytes.
        assertEquals("fax_temp.pdf: " + pdf, viewed(view.getData()));

        tapRow(inbox, id);
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        host.waitUntil(() -> item(playerMenu(player), R.string.content_desc_icon_fax) != null);
        tapPlayer(player, R.string.content_desc_icon_fax);
        // Two intents: the view from the row icon and this one from the player.
        host.waitUntil(() -> host.outsideIntents.size() == 2);
        // Both intents point at the same URI.
        assertEquals(view.getData(), lastOutside().getData());
        assertEquals("fax_temp.pdf: " + pdf, viewed(lastOutside().getData()));
    }

    @Test
    public void premiumForwardsAFaxAsPdfAndAVoicemailWithItsFaxAsSharedFiles() {
        host.account.subscriptionType = 6;
        InboxActivity inbox = host.completeSetup();
        long fax = shown(inbox, host.server.depositVoicemail(VvmHost.MDN, CALLER, null, null,
                "%PDF-1.4 fax page".getBytes()));
        tap(select(inbox, fax), R.id.action_forward);
        host.waitUntil(() -> host.outsideIntents.size() == 1);
        // A fax-only message is forwarded with type application/pdf.
        assertEquals("application/pdf", chosen(R.string.forward_via).getType());

        // This message carries both audio and a fax.
        long both = shown(inbox, host.server.depositVoicemail(VvmHost.MDN, CALLER,
                VvmHost.amr(3000), null, "%PDF-1.4 fax page".getBytes()));
        tap(select(inbox, both), R.id.action_forward);
        host.waitUntil(() -> host.outsideIntents.size() == 2);
        Intent forward = chosen(R.string.forward_via);
        java.util.ArrayList<Uri> files = forward.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both files go out as a list of content URIs, one for the audio and one for the PDF.
        assertEquals(2, files.size());
        for (Uri file : files) {
            assertEquals("content", file.getScheme());
        }
    }

    @Test
    public void playAllWithOnlyAFaxUnheardClosesThePlayer() {
        host.account.subscriptionType = 6;
        InboxActivity inbox = host.completeSetup();
        // The only unheard message is a fax.
        shown(inbox, host.server.depositVoicemail(VvmHost.MDN, CALLER, null, null,
                "%PDF-1.4 fax page".getBytes()));
        Menu menu = shadowOf(inbox).getOptionsMenu();
        // The item is triggered without pumping, so the queued player launch can be checked before
        // it runs; after the pump the player closes and the inbox is on top again.
        menu.performIdentifierAction(item(menu, R.string.play_unheard).getItemId(), 0);
        assertEquals(VvmPlayerScreen.class.getName(),
                shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
        host.pump();
        host.waitUntil(() -> host.top() == inbox);
    }

    /** The texts that the player's toolbar draws: its title and subtitle. */
    private static java.util.List<String> toolbar(VvmPlayerScreen player) {
        // VvmHost.drawnTexts collects what the toolbar draws, which the play-all test matches
        // against.
        return VvmHost.drawnTexts(player.findViewById(R.id.toolbar));
    }

    @Test
    public void premiumPlaysAllUnheardAnnouncingEachNextCaller() {
        host.account.subscriptionType = 6;
        // Only CALLER gets a name; STRANGER stays a bare number.
        HostContacts.add("Ada Lovelace", CALLER, null, null);
        InboxActivity inbox = host.completeSetup();
        long fromStranger = deposit(inbox, STRANGER, null);
        long fromAda = deposit(inbox, CALLER, null);

        tapOption(inbox, R.string.play_unheard);
        VvmPlayerScreen player = host.waitFor(VvmPlayerScreen.class);
        // The text-to-speech engine is bound and ready.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric does not call the init listener itself, so the test reports success.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The toolbar shows the position "1 of 2" along with the current caller.
        host.waitUntil(() -> toolbar(player).contains(
                player.getString(R.string.voicemail_position, 1, 2)));
        // The test does not assume which message plays first; adaFirst picks the expected texts
        // for either order.
        boolean adaFirst = toolbar(player).contains("Ada Lovelace");
        String number = VVMUtils.formatPhoneNumber(host.app, STRANGER);
        assertTrue(toolbar(player).contains(adaFirst ? "Ada Lovelace" : number));

        player.findViewById(R.id.play_pause).performClick();
        host.waitUntil(() -> isPlaying(player));
        // 3000 ms runs the first message to its end, matching its deposited length, and 1500 ms
        // more lets the announcement and the next message start.
        host.advanceClock(3000);
        host.advanceClock(1500);
        // The caller of the next message is announced, an unnamed number digit by digit.
        assertEquals(Collections.singletonList(adaFirst ? "Next message from  5 5 5 0 0 0 1 1 1 1 "
                : "Next message from Ada Lovelace"), shadowOf(tts).getSpokenTextList());
        // The toolbar then shows the other caller and position "2 of 2".
        host.waitUntil(() -> toolbar(player).containsAll(java.util.Arrays.asList(adaFirst ? number
                : "Ada Lovelace", player.getString(R.string.voicemail_position, 2, 2))));
        host.waitUntil(() -> isPlaying(player));
        // Both messages end marked seen after playing all.
        host.waitUntil(() -> stored(fromStranger).getAsInteger("_seen_flag") == 1
                && stored(fromAda).getAsInteger("_seen_flag") == 1);
    }
}
