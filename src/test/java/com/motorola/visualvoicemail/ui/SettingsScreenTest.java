/*
 * Robolectric tests that drive the settings screen reached from the inbox menu and check what each
 * list row opens: an outside intent, a dialog, a licence web view or another activity. setUp gives
 * each test a fresh VvmHost and tearDown stops it. openSettings completes setup, picks the inbox
 * menu item and waits for the settings activity. click then finds a row by its visible title
 * through entry, clicks it and pumps the host before the test reads intents or dialogs.
 */
package com.motorola.visualvoicemail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.VvmHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

/** The settings screen, opened from the inbox menu. */
@RunWith(VvmHost.NewProcessRunner.class)
public class SettingsScreenTest {
    private VvmHost host;

    @Before
    public void setUp() throws Exception {
        host = new VvmHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private VvmNotificationSettings openSettings() {
        InboxActivity inbox = host.completeSetup();
        // The settings item is picked by its menu id, Menu.FIRST + 2, not by its title.
        shadowOf(inbox).clickMenuItem(Menu.FIRST + 2);
        return host.waitFor(VvmNotificationSettings.class);
    }

    /** The row of the settings list that shows the given title, or null. */
    private static View entry(View view, String title) {
        // Depth-first search: a TextView whose text equals the title climbs to the ancestor whose
        // parent is a RecyclerView, which is the clickable list row. If the climb ends without
        // meeting a RecyclerView, this match yields null and the search goes on with the remaining
        // siblings.
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            View row = view;
            // The climb stops either at the RecyclerView's direct child or at the top of the tree,
            // where getParent is no longer a View.
            while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            return row.getParent() instanceof RecyclerView ? row : null;
        }
        if (view instanceof ViewGroup) {
            // Children are tried in layout order, so if two rows share a title the earlier one is
            // returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = entry(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(VvmNotificationSettings settings, int title) {
        View row = entry(settings.getWindow().getDecorView(), host.app.getString(title));
        // A title with no row leaves row null, so the click throws a NullPointerException and the
        // test fails there.
        row.performClick();
        host.pump();
    }

    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already been dismissed, so each caller dismisses its
        // dialog before clicking the next row.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void basicSubscriberSettingsOpenWhatTheyName() throws Exception {
        VvmNotificationSettings settings = openSettings();
        View screen = settings.getWindow().getDecorView();
        // A null row means the caller-group greetings entry is absent from the list for the
        // account's default subscription.
        assertEquals(null, entry(screen, host.app.getString(R.string.cdg_customized_greetings)));

        click(settings, R.string.pref_notifications);
        // The last recorded outside intent is the one this click has just sent.
        Intent notificationSettings = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notificationSettings.getAction());
        assertEquals(host.app.getPackageName(),
                notificationSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        click(settings, R.string.pref_privacy_policy);
        Intent privacy = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("http://www.carrier.example/about/privacy/"), privacy.getData());

        click(settings, R.string.pref_about);
        assertEquals(host.app.getString(R.string.version,
                host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0)
                .versionName), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        click(settings, R.string.archive_location);
        // The expected text is the internal-storage string with "Voicemails" appended directly,
        // with no separator.
        assertEquals(host.app.getString(R.string.internal_storage) + "Voicemails",
                dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        click(settings, R.string.open_source_notice);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        WebView licence = notice.findViewById(R.id.license_view);
        assertEquals("file:///android_asset/notice.html", shadowOf(licence).getLastLoadedUrl());
        // Opens the bundled asset to show the page the WebView loaded exists and is not empty;
        // read() returns -1 on an empty stream.
        try (InputStream asset = host.app.getAssets().open("notice.html")) {
            assertTrue(asset.read() >= 0);
        }
        notice.dismiss();

        click(settings, R.string.greetings_title);
        host.waitFor(GreetingSelectionActivity.class);
    }

    @Test
    public void premiumSubscriberHasTheCallerGroupGreetingsEntry() {
        // With subscription type 6 set before the settings screen opens, the list gains the
        // caller-group greetings row that the other test finds absent.
        host.account.subscriptionType = 6;
        VvmNotificationSettings settings = openSettings();
        assertFalse(entry(settings.getWindow().getDecorView(),
                host.app.getString(R.string.cdg_customized_greetings)) == null);

        click(settings, R.string.cdg_customized_greetings);
        host.waitFor(CDGGroupsActivity.class);
    }
}
