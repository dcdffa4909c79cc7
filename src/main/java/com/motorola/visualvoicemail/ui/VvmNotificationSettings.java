/*
 * Shows the app's settings screen. The activity adds an up arrow and a subtitle to the action bar
 * and attaches one VvmSettingsFragment under a fixed tag. The fragment inflates the preference
 * XML, keeps a field for each entry and registers itself as their click listener. A click on most
 * entries disables that entry to block repeated taps, then starts an activity or shows a dialog.
 * onResume re-enables every entry, and the dialog dismiss listeners do the same for the About and
 * archive entries. mDialog holds the single tracked dialog: it is closed before a new one is shown
 * and when the fragment is destroyed.
 */
package com.motorola.visualvoicemail.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.view.MenuItem;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class VvmNotificationSettings extends NotificationHandlerActivity {

    private static final String TAG = "VvmNotificationSettings";
    private VvmSettingsFragment mVvmSettingsFragment;

    // Preference key
    public static final String NOTIFICATION_SETTINGS_PREF = "pref_key_notification_settings";
    public static final String NOTIFICATION_RINGTONE = "pref_key_ringtone";
    public static final String NOTIFICATION_VIBRATE = "pref_key_vibrate";

    public static final String GREETING_PREF = "pref_key_greetings";
    public static final String ABOUT_PREF = "pref_key_about";
    public static final String PRIVACY_POLICY_PREF = "pref_key_privacypolicy";
    public static final String CHANGE_CDG_PREF = "pref_key_changecdg";
    public static final String ARCHIVE_LOCATION = "pref_key_archivelocation";
    public static final String OPEN_SOURCE_NOTICE = "pref_key_open_source_notice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (VvmSettings.DEBUG) {
            Log.v(TAG, "in onCreate");
        }

        // getActionBar is used without a null check, so the activity's theme must provide a
        // platform action bar.
        ActionBar abar = getActionBar();
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setSubtitle(R.string.notificationsettings);

        // get fragment manager and find the previously created vvmsettings fragment
        mVvmSettingsFragment = (VvmSettingsFragment) getSupportFragmentManager()
                                  .findFragmentByTag(VvmSettingsFragment.TAG);
        // if first time it is null
        if (mVvmSettingsFragment == null) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "mVvmSettingsFragment is NULL");
            }
            // create and intialize the fragment
            mVvmSettingsFragment = new VvmSettingsFragment();
            // The fragment is added only when none is found under its tag. After recreation the
            // fragment manager restores the old one, so adding again would stack a second copy.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                mVvmSettingsFragment, VvmSettingsFragment.TAG).commit();
        }
    }

    // Handle Action bar Item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity instead of navigating up; every other item goes to the
        // superclass, whose result is returned.
        boolean retval = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }
        return retval;
    }

    /**
     * settings preference fragment
     */
    public static class VvmSettingsFragment extends PreferenceFragmentCompat implements
                                                    Preference.OnPreferenceClickListener {
        /**
         * This same string is the fragment tag that the enclosing activity looks up in onCreate.
         */
        private static final String TAG = "VVM_SETTINGS";

        private Preference mNotificationSettingsPreference = null;

        private Preference mGreetingsPreference = null;
        private Preference mAboutPreference = null;
        private Preference mPrivacyPolicyPreference = null;
        private Preference mChangeCdgPreference = null;
        private Preference mArchiveLocation = null;
        private Preference mOpenSourceNotice = null;

        /**
         * The one dialog currently shown from this fragment, or null. It is cleared both by
         * closeDialog and by each dialog's dismiss listener.
         */
        private AlertDialog mDialog = null;

        /**
         * on create preferences
         * @param savedInstanceState
         * @param rootKey
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
             Log.d(TAG, "in onCreatePreferences()");
             // Load the preferences from an XML resource
             setPreferencesFromResource(R.xml.preferences, rootKey);
             // initPreferences
             initPreferences();
         }

        /**
         * on resume
         */
        @Override
        public void onResume() {
            // Clicks disable the preference they launch from, so this re-enables all of them when
            // the user returns from a launched activity or system page.
            super.onResume();
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "in onResume");
            }

            if (!mNotificationSettingsPreference.isEnabled()) {
                 mNotificationSettingsPreference.setEnabled(true);
            }
            if (!mGreetingsPreference.isEnabled()) {
                mGreetingsPreference.setEnabled(true);
            }
            if (!mChangeCdgPreference.isEnabled()) {
                mChangeCdgPreference.setEnabled(true);
            }
            if (!mPrivacyPolicyPreference.isEnabled()) {
                mPrivacyPolicyPreference.setEnabled(true);
            }
            if (!mAboutPreference.isEnabled()) {
                mAboutPreference.setEnabled(true);
            }
            if (!mArchiveLocation.isEnabled()) {
                mArchiveLocation.setEnabled(true);
            }
            if (!mOpenSourceNotice.isEnabled()) {
                mOpenSourceNotice.setEnabled(true);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d(TAG, "in onDestroy()");
            // A dialog still showing is dismissed here so its window does not outlive the
            // fragment.
            closeDialog();

        }

        /**
         * on preference click
         * @param p
         * @return boolean
         */
        @Override
        public boolean onPreferenceClick(final Preference p) {

            // Any non-null preference is reported as handled, including keys that match no branch
            // below; only a null preference returns false.
            boolean handled = false;
            Intent intent;
            AlertDialog.Builder builder;
            if (p != null) {
                 if (VvmSettings.DEBUG) {
                     Log.d(TAG, "in onPreferenceClick");
                 }
               String key = p.getKey();

               if (GREETING_PREF.equals(key)) {
                 if (mGreetingsPreference.isEnabled()) {
                    mGreetingsPreference.setEnabled(false);
                 }
                 Intent greetingintent = new Intent(getActivity(),
                                               GreetingSelectionActivity.class);
                 startActivity(greetingintent);
               } else if (ABOUT_PREF.equals(key)) {
                 if (mAboutPreference.isEnabled()) {
                    mAboutPreference.setEnabled(false);
                 }
                 // The version string comes from VvmSettings.getCurrentVersionName and is placed
                 // into the R.string.version format.
                 builder = new AlertDialog.Builder(getActivity())
                              .setTitle(R.string.app_name)
                              .setPositiveButton(android.R.string.ok, null)
                              .setMessage(getString(R.string.version,
                              VvmSettings.getCurrentVersionName()));
                 // Dismissal by OK, back or an outside tap re-enables the entry and forgets the
                 // dialog.
                 builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                       if (!mAboutPreference.isEnabled()) {
                          mAboutPreference.setEnabled(true);
                       }
                       mDialog = null;
                    }
                 });
                 // The previous dialog is closed first, so at most one dialog is ever tracked in
                 // mDialog.
                 closeDialog();
                 mDialog = builder.show();
               } else if (PRIVACY_POLICY_PREF.equals(key)) {
                 if (mPrivacyPolicyPreference.isEnabled()) {
                    mPrivacyPolicyPreference.setEnabled(false);
                 }
                 intent = new Intent(Intent.ACTION_VIEW);
                 // The privacy page opens as a plain view intent through VVMUtils.startActivity,
                 // with a label string and a flag passed along.
                 intent.setData(Uri.parse("http://www.carrier.example/about/privacy/"));
                 VVMUtils.startActivity(getActivity(), intent,
                                        "Launching privacy policy", true);
               } else if (NOTIFICATION_SETTINGS_PREF.equals(key)) {
                 if (mNotificationSettingsPreference.isEnabled()) {
                    mNotificationSettingsPreference.setEnabled(false);
                 }
                 // Opens the system notification settings page for this app's own package.
                 intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                 intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                 startActivity(intent);
               } else if (CHANGE_CDG_PREF.equals(key)) {
                 if (mChangeCdgPreference.isEnabled()) {
                    mChangeCdgPreference.setEnabled(false);
                 }
                 Intent cdgintent = new Intent(getActivity(),
                                               CDGGroupsActivity.class);
                 startActivity(cdgintent);
               } else if (ARCHIVE_LOCATION.equals(key)) {
                 if (mArchiveLocation.isEnabled()) {
                    mArchiveLocation.setEnabled(false);
                 }
                 builder = new AlertDialog.Builder(getActivity())
                                 .setTitle(R.string.archive_location)
                                 .setMessage(VVMUtils.getArchivePathForSettings(getActivity()));
                 builder.setPositiveButton(android.R.string.ok, null);
                 builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                   @Override
                   public void onDismiss(DialogInterface dialog) {
                     if (!mArchiveLocation.isEnabled()) {
                       mArchiveLocation.setEnabled(true);
                     }
                     mDialog = null;
                   }
                 });
                 closeDialog();
                 mDialog = builder.show();
               } else if (OPEN_SOURCE_NOTICE.equals(key)) {
                  // The licence notice is a DialogFragment shown through the fragment manager, so
                  // it is not held in mDialog and closeDialog does not touch it.
                  DialogFragment newFragment = OpenSourceLicenceDialogFragment.newInstance();
                  newFragment.show(getFragmentManager(), OPEN_SOURCE_NOTICE);
               }
               handled = true;
            }
            return handled;
        }

        /**
         * Every key must exist in R.xml.preferences, because each preference is used right after
         * lookup and a missing key would give null.
         */
        private void initPreferences() {
            mNotificationSettingsPreference =  (Preference) findPreference(
                                                         NOTIFICATION_SETTINGS_PREF);
            mNotificationSettingsPreference.setOnPreferenceClickListener(this);
            mGreetingsPreference = (Preference) findPreference(GREETING_PREF);
            mGreetingsPreference.setOnPreferenceClickListener(this);
            mAboutPreference = (Preference) findPreference(ABOUT_PREF);
            mAboutPreference.setOnPreferenceClickListener(this);
            mPrivacyPolicyPreference = (Preference) findPreference(PRIVACY_POLICY_PREF);
            mPrivacyPolicyPreference.setOnPreferenceClickListener(this);
            mChangeCdgPreference = (Preference) findPreference(CHANGE_CDG_PREF);
            // When the subscription type equals 5, the CDG entry is removed from the screen and
            // gets no listener. The field still holds the detached preference, so onResume can
            // keep calling it.
            if (VvmSettings.getTypeOfSubscription(getActivity()) == 5) {
                getPreferenceScreen().removePreference(mChangeCdgPreference);
            } else {
               mChangeCdgPreference.setOnPreferenceClickListener(this);
            }
            mArchiveLocation = (Preference) findPreference(ARCHIVE_LOCATION);
            mArchiveLocation.setOnPreferenceClickListener(this);
            mOpenSourceNotice = (Preference) findPreference(OPEN_SOURCE_NOTICE);
            mOpenSourceNotice.setOnPreferenceClickListener(this);

        }

        /**
         * Calling dismiss also fires the dialog's dismiss listener, which clears mDialog as well;
         * setting null here again is harmless.
         */
        private void closeDialog() {
           if (mDialog != null) {
              mDialog.dismiss();
              mDialog = null;
           }
        }
    }
}
