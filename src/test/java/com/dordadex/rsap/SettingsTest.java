/*
 * Exercises RSAPPreferenceActivity through Robolectric; each test opens a fresh settings screen
 * with openSettings and inspects its preferences. The tests cover the SIM card list and its
 * choice, and the options dropped with one card, no plugins or no channel 15. They also check the
 * tone summary for silent, default, known and unknown tones, and the debug log checkbox that
 * starts a logcat capture.
 */
package com.dordadex.rsap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The settings screen (RSAPPreferenceActivity): tone summary, SIM card list, removed options, debug log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A media provider with one tone, whose title is "Chime". */
    public static class Tones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Each row holds one value, so the query only works when the caller asks for a single
            // column, which then reads "Chime" whatever its name.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "Chime" });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Phone.setUp();
    }

    /** The debug logger is shared by all settings screens; a failed test must not leave logcat running. */
    @After
    public void stopLogcat() throws Exception {
        // The field is private and static, so it is read by reflection with a null receiver.
        Field field = RSAPPreferenceActivity.class.getDeclaredField("logcat");
        field.setAccessible(true);
        ((LogcatRunner) field.get(null)).stop();
    }

    private static PreferenceScreen openSettings() {
        // setup() takes the activity through create, start and resume, so the preference screen is
        // built.
        return Robolectric.buildActivity(RSAPPreferenceActivity.class).setup().get().getPreferenceScreen();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String toneSummary(String tone) {
        // A null tone leaves the stored setting as setUp left it.
        if (tone != null)
            RsapServices.getRsapSettings().setNotificationTone(Uri.parse(tone));
        Preference preference = openSettings().findPreference("notificationTone");
        // The summary is filled in later than the screen is built, so the test waits for it before
        // reading.
        Phone.waitFor(() -> preference.getSummary() != null);
        return preference.getSummary().toString();
    }

    @Test
    public void choosingTheSecondCardSelectsItInTheRil() {
        Robolectric.buildService(BluetoothRSAPService.class).create();
        Phone.waitForHelper();
        // The count is set before opening, so the new screen builds a two-entry list.
        RsapServices.getSimInfo().setCardCount(2);

        PreferenceScreen screen = openSettings();
        assertNotNull(screen.findPreference("notificationTone"));
        assertNotNull(screen.findPreference("logMainActive"));
        ListPreference card = (ListPreference) screen.findPreference("card");
        assertArrayEquals(new CharSequence[] { "SIM 1", "SIM 2" }, card.getEntries());
        // Entry values are zero-based indexes, while the entries shown are numbered from 1.
        assertArrayEquals(new CharSequence[] { "0", "1" }, card.getEntryValues());
        assertEquals("SIM 1", card.getSummary());

        // The listener returns true to accept the value, and the summary changes at once. With the
        // service created above, the choice also reaches the RIL client, which logs the selection.
        assertTrue(card.getOnPreferenceChangeListener().onPreferenceChange(card, "1"));
        assertEquals("SIM 2", card.getSummary());
        Phone.waitFor(() -> RsapServices.getSimInfo().getLogLines().contains("SIM 2 selected"));
    }

    @Test
    public void choosingACardWithoutTheServiceOnlyShowsIt() {
        RsapServices.getSimInfo().setCardCount(2);
        ListPreference card = (ListPreference) openSettings().findPreference("card");
        // Without the service only the summary is checked; no log line is awaited.
        assertTrue(card.getOnPreferenceChangeListener().onPreferenceChange(card, "1"));
        assertEquals("SIM 2", card.getSummary());
    }

    @Test
    public void withOneCardAndNoPluginsOrChannel15TheirOptionsAreRemoved() {
        PreferenceScreen screen = openSettings();
        assertNull(screen.findPreference("card"));
        assertNull(screen.findPreference("logCategoryPlugins"));
        // Channel 15 is unsupported here, so its option is expected to be gone while the wake lock
        // option stays.
        assertFalse(Rfcomm15Channel.isSupported());
        assertNull(screen.findPreference("useChannel15Hack"));
        assertNotNull(screen.findPreference("useWakeLock"));
    }

    @Test
    public void toneSummaryIsSilentDefaultOrTheTonesTitle() {
        assertEquals(text(R.string.ringtone_silent), toneSummary(null));
        assertEquals(text(R.string.ringtone_default),
                toneSummary(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
        // Registering the provider under test.tones lets the content URI below resolve to the
        // "Chime" title, while a URI with an unregistered authority gives the unknown text.
        Robolectric.setupContentProvider(Tones.class, "test.tones");
        assertEquals("Chime", toneSummary("content://test.tones/audio/7"));
        assertEquals(text(R.string.ringtone_unknown), toneSummary("content://no.such.provider/audio/7"));
    }

    @Test
    public void tickingTheDebugLogRunsLogcatIntoAFileWithDeviceInfo() throws Exception {
        PreferenceScreen screen = openSettings();
        CheckBoxPreference box = (CheckBoxPreference) screen.findPreference("logMainActive");
        assertFalse(box.isChecked());
        box.performClick(screen);
        assertTrue(box.isChecked());

        // Ticking the box starts logcat writing to main.log in the app's external files directory;
        // its first line is logcat's own buffer header.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "main.log");
        Phone.waitFor(() -> log.length() > 0);
        assertTrue(Files.readAllLines(log.toPath()).get(0).startsWith("--------- beginning of main"));
        List<String> lines = new ArrayList<String>();
        // These are the device info lines logged under the activity's tag, in this order: APK
        // version, RIL wrapper version and text, socket creator, Bluetooth state, SIM state and
        // model.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RSAPPreferenceActivity"))
            lines.add(item.msg);
        assertEquals("APK version: 2.1", lines.get(0));
        assertEquals("RIL wrapper version: " + RsapServices.getSimInfo().getWrapperVersion() + " "
                + RsapServices.getSimInfo().getWrapperText(), lines.get(1));
        assertTrue(lines.get(2).startsWith("Socket creator: "));
        assertTrue(lines.get(3).startsWith("Bluetooth state: "));
        assertEquals("SIM state: Init", lines.get(4));
        assertTrue(lines.get(5).startsWith("Model: "));

        // a new screen shows the logger running; unticking it there stops it
        PreferenceScreen second = openSettings();
        CheckBoxPreference again = (CheckBoxPreference) second.findPreference("logMainActive");
        assertTrue(again.isChecked());
        again.performClick(second);
        // A third screen confirms that unticking on the second screen stopped the shared logger.
        assertFalse(((CheckBoxPreference) openSettings().findPreference("logMainActive")).isChecked());
    }
}
