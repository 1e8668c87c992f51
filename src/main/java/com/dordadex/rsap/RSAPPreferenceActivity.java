/*
 * Builds the settings screen from XML and adapts it. One entry is added for each plugin preference
 * of the running service, and entries that do not apply are removed: the plugins category when it
 * stays empty, the SIM card list when there are fewer than two cards, and the channel 15 option
 * when Rfcomm15Channel is unsupported. A checkbox starts and stops a static LogcatRunner, and each
 * resume sets the checkbox from the runner's actual state. Each resume also looks up the
 * notification tone title in the background. If RSAP is enabled when the screen is created, a
 * change of the "gTDs" setting turns RSAP off and, one second later, back on.
 */
package com.dordadex.rsap;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;

import com.dordadex.plugins.IPluginPreference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

// Settings screen with plugin entries, logger switch and SIM card selection
public class RSAPPreferenceActivity extends PreferenceActivity {

    // Notification tone preference whose summary shows the tone title
    private Preference ringtonePreference;

    /**
     * Registered in onCreate only when channel 15 is supported and RSAP is enabled, and removed in
     * onDestroy.
     */
    private PropertyChangeListener settingsListener = new PropertyChangeListener() {
        // Restart RSAP when the observed setting has been changed
        @Override public void propertyChange(PropertyChangeEvent evt) {
            final RsapSettings settings = RsapServices.getRsapSettings();
            // Disabling first and re-enabling 1000 ms later on a Handler restarts RSAP; the
            // Handler posts to the looper of the thread that fires the change.
            settings.setRsapEnabled(false);
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    settings.setRsapEnabled(true);
                }
            }, 1000);
        }
    };
    // Runs a background task to obtain a title for the ringtone
    class RingtoneSummaryTask extends AsyncTask<Void,Void,String> {
        // Looks up the title of the configured notification tone
        protected String loadRingtoneTitle(Void... params) {
            // Stays null when there is no tone preference, which makes showRingtoneTitle leave the
            // summary unchanged.
            String name = null;
            if( ringtonePreference != null ) {
                Uri current = RsapServices.getRsapSettings().getNotificationTone();

                // Starts as the unknown text, which is replaced by the silent text, the default
                // text or a title from the media database when one applies.
                CharSequence ringtoneName = getString(R.string.ringtone_unknown);

                // The settings report a silent tone as a null Uri.
                if( current == null ) {
                    ringtoneName = getString(R.string.ringtone_silent);
                } else {
                    // A Uri equal to the system's default notification Uri is shown with the
                    // default text rather than looked up.
                    if( current.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) ) {
                        ringtoneName = getString(R.string.ringtone_default);
                    } else {
                        // Look up the title in the media database
                        try {
                            // Asks only for the TITLE column; an empty result keeps the unknown
                            // text.
                            Cursor cursor = getContentResolver().query(current,
                                new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
                            if( cursor != null ) {
                                if (cursor.moveToFirst()) {
                                    ringtoneName = cursor.getString(0);
                                }
                                cursor.close();
                            }
                        } catch( SQLiteException e ) {
                            // Keep the unknown title
                        }
                    }
                }
                name = ringtoneName.toString();
            }
            return name;
        }
        // Assigns the full title for the summary to the notification ringtone preference
        protected void showRingtoneTitle(String title) {
            if( title != null ) {
                ringtonePreference.setSummary(title);
            }
        }
        /**
         * Runs on a pool thread so the content query stays off the UI thread.
         */
        @Override protected String doInBackground(Void... params) {
            return loadRingtoneTitle(params);
        }
        /**
         * Runs on the UI thread, where changing the preference summary is allowed.
         */
        @Override protected void onPostExecute(String result) {
            showRingtoneTitle(result);
        }
    };

    private PreferenceScreen.OnPreferenceClickListener logMainClickListener = new PreferenceScreen.OnPreferenceClickListener() {
        @Override public boolean onPreferenceClick(Preference preference) {
            // Start logging with device information when checked, stop it otherwise
            CheckBoxPreference pref = (CheckBoxPreference) preference;
            // The click is reported after the checkbox has toggled, so isChecked gives the new
            // state.
            if( pref.isChecked() ) {
                logDeviceInfo();
            } else {
                logcat.stop();
            }
            return true;
        }
    };

    // Logs debugging information
    private static LogcatRunner logcat = new LogcatRunner();

    // Returns the version name of this package, or "-" if it is not found
    private String getVersionName() {
        String versionName = "-";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch( PackageManager.NameNotFoundException e ) {
        }
        return versionName;
    }

    // Starts logcat and logs version and device information
    private void logDeviceInfo() {
        // The details below are logged only if logcat actually started, so they appear in the
        // capture that run just began.
        if( logcat.run(new String[] { "logcat", "-v", "time" }, "main", null ) ) {
            // Log APK version
            Log.i("RSAPPreferenceActivity", "APK version: " + getVersionName());

            // Log version of RIL wrapper
            Log.i("RSAPPreferenceActivity", "RIL wrapper version: " + RsapServices.getSimInfo().getWrapperVersion() + " " + RsapServices.getSimInfo().getWrapperText());

            // Log method of socket creation
            Log.i("RSAPPreferenceActivity", "Socket creator: " + RsapServices.getRsapSettings().getHostName());

            // Log Bluetooth server state
            Log.i("RSAPPreferenceActivity", "Bluetooth state: " + RsapSettings.stateToString(RsapServices.getRsapSettings().getServerState()));

            // Log SIM state
            Log.i("RSAPPreferenceActivity", "SIM state: " + RsapState.simStateName(RsapServices.getSimInfo().getSimState()));

            // Log device configuration information
            Log.i("RSAPPreferenceActivity", "Model:   " + Build.MODEL);
            Log.i("RSAPPreferenceActivity", "Product: " + Build.PRODUCT);
            Log.i("RSAPPreferenceActivity", "Device:  " + Build.DEVICE);
            Log.i("RSAPPreferenceActivity", "Version: " + Build.VERSION.RELEASE);
            Log.i("RSAPPreferenceActivity", "Build:   " + Build.DISPLAY);
        }
    }

    // Loads preferences from XML into template
    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Everything below looks up keys defined in this XML, so it has to be loaded first.
        addPreferencesFromResource(R.xml.preferences);

        // Plugins are added right after the XML so that an empty plugin category can be removed
        // before the screen is shown.
        loadPluginPreferences();
        
        PreferenceScreen screen = getPreferenceScreen();
        Preference logMainActive = screen.findPreference("logMainActive");
        // Assumes the XML defines "logMainActive"; the same assumption holds in onResume.
        logMainActive.setOnPreferenceClickListener(logMainClickListener);

        ringtonePreference = screen.findPreference("notificationTone");

        // This category holds the card list and the channel 15 option, which are removed from it
        // below when they do not apply.
        PreferenceCategory settingsCategory = (PreferenceCategory) screen.findPreference("logCategorySettings");

        // Show card number if more than one card, otherwise remove from preferences
        int count = RsapServices.getSimInfo().getCardCount();
        final ListPreference card = (ListPreference) screen.findPreference("card");
        if( card != null ) {
            // With zero or one card there is nothing to choose, so the list is removed.
            if( count < 2 ) {
                settingsCategory.removePreference(card);
            } else {
                String[] entryValues,entries;
                entries     = new String[count];
                entryValues = new String[count];
    
                // Assign a list of text values to preference menu
                for( int i=0; i < count; i++ ) {
                    // Labels count from 1 and values from 0: with two cards the labels are
                    // formatted with 1 and 2 and the values are "0" and "1".
                    entries[i]     = String.format(getString(R.string.text_sim), i+1);
                    entryValues[i] = Integer.toString(i);
                }
                card.setEntries(entries);
                card.setEntryValues(entryValues);
                // Shows the label of the currently stored value as the summary.
                card.setSummary(card.getEntry());
        
                card.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final ListPreference cardList = (ListPreference) preference;
                        // newValue is one of the entry value strings, so its position equals the
                        // card number; choosing "1" gives index 1 and the second label.
                        int index = Arrays.asList(cardList.getEntryValues()).indexOf(newValue);
                        cardList.setSummary(cardList.getEntries()[index]);
        
                        // Without a running service the choice is only saved; the client selects
                        // it when the RIL helper next tells its status.
                        BluetoothRSAPService service = BluetoothRSAPService.getInstance();
                        if (service != null) {
                            service.selectCard(index);
                        }
                        // Returning true lets the preference store the new value.
                        return true;
                    }
                });
            }
        }

        // Remove some UI conditionally
        if( Rfcomm15Channel.isSupported() ) {
            // Restart RSAP on changes while it is enabled
            RsapSettings settings = RsapServices.getRsapSettings();
            // The listener is added only if RSAP is enabled when the screen opens; enabling it
            // later on this screen does not add it.
            if( settings.isRsapEnabled() ) {
                settings.addListener("gTDs", settingsListener);
            }
        }
        else {
            // Without channel 15 support the option is removed from the settings category.
            settingsCategory.removePreference(screen.findPreference("useChannel15Hack"));
        }
    }

    @Override protected void onDestroy() {
        // Stop listening for setting changes
        RsapServices.getRsapSettings().removeListener("gTDs", settingsListener);

        super.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();

        PreferenceScreen screen = getPreferenceScreen();

        CheckBoxPreference logMainActive = (CheckBoxPreference) screen.findPreference("logMainActive");
        // Reflects the logger's real state, which may have changed while this screen was away.
        logMainActive.setChecked(logcat.isRunning());

        // Run ringtone summary task in background
        new RingtoneSummaryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Loads plugin preferences into the plugins category
    private void loadPluginPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        PreferenceCategory category = (PreferenceCategory) screen.findPreference("logCategoryPlugins");

        // Without a running service no plugin entries are added, and the empty category is removed
        // below.
        BluetoothRSAPService service = BluetoothRSAPService.getInstance();
        if( service != null ) {
            List<IPluginPreference> prefs = service.getPluginPreferences();

            if( prefs != null ) {
                for( IPluginPreference pref : prefs ) {
                    try {
                        Intent intent = null;
                        // Each plugin preference becomes a plain entry built with the application
                        // context.
                        Preference navPref = new Preference(this.getApplicationContext());

                        // A null plugin preference still gets an entry, with no title and not
                        // selectable.
                        if( pref != null ) {
                            String title = pref.getTitle();
                            if( title != null ) {
                                navPref.setTitle(title);
                            }
                            String summary = pref.getSummary();
                            if( summary != null ) {
                                navPref.setSummary(summary);
                            }
                            intent = pref.getIntent();
                        }
                        // Only entries with an intent react to clicks; the rest are made
                        // unselectable.
                        if( intent != null ) {
                            navPref.setOnPreferenceClickListener(new PluginIntentClickListener(intent));
                        } else {
                            navPref.setSelectable(false);
                        }
                        category.addPreference(navPref);
                    } catch( RemoteException e ) {
                        Log.e("RSAPPreferenceActivity", "IPDUPlugin.getName()", e);
                    }
                }
            }
        }

        // Remove empty category from UI
        if( category.getPreferenceCount() == 0 ) {
            screen.removePreference(category);
        }
    }

    // Tracks preference click, launches a navigation item from plugin internal preference
    class PluginIntentClickListener implements PreferenceScreen.OnPreferenceClickListener {
        Intent intent;

        public PluginIntentClickListener(Intent intent) {
            this.intent = intent;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                startActivity(intent);
            } catch( ActivityNotFoundException e ) {
                // A missing target activity is only logged, so a click on a broken plugin entry
                // does nothing.
                Log.e("RSAPPreferenceActivity", "Activity " + intent + " not found", e);
            }
            // Returning false lets the default click handling run as well.
            return false;
        }
    }
}
