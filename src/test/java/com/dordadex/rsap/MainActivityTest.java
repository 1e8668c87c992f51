/*
 * Checks what MainActivity does from create to resume. It gives up without an adapter, asks to
 * turn Bluetooth on when it is off, and picks between the splash dialog, the trial-uninstall
 * dialog and starting BluetoothRSAPService straight away. The service is started after the splash
 * is confirmed, after the trial package is gone, or on a later open, but not while an instance
 * already exists. The tests read Robolectric's records of started and stopped services, started
 * activities and shown dialogs. They idle the main looper after button clicks whose work is
 * posted.
 */
package com.dordadex.rsap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The main screen: start checks, first-run dialogs, menus and the RSAP on/off box. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Phone.setUp();
    }

    /**
     * setup runs create, start and resume, so every start-up check has run when this returns.
     */
    private static ActivityController<MainActivity> open() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Compared by class name, since the intent names the service component.
     */
    private static void assertRsapService(Intent intent) {
        assertEquals(BluetoothRSAPService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void opensWithVersionTitleAndBothFragments() {
        MainActivity activity = open().get();
        assertEquals(app.getString(R.string.app_name) + " V2.1", activity.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.viewConnectState));
        assertNotNull(activity.findViewById(R.id.textSocketState));
        // A normal open starts no activity, so the enable request further down comes only from the
        // adapter being off.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutAdapterFinishesAndWithBluetoothOffAsksToEnable() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs, as the activity already finishes there.
        MainActivity noAdapter = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(noAdapter.isFinishing());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Phone.setUp turned the adapter on; it is switched off here after support is restored.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void splashShowsOnceAndItsOkStartsTheService() {
        open();
        AlertDialog splash = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(splash.isShowing());
        assertEquals(app.getString(R.string.dlg_splash_title), shadowOf(splash).getTitle().toString());
        // No service is started until the splash is confirmed.
        assertNull(shadowOf(app).getNextStartedService());
        splash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click posts its work, so the looper must idle before the service start shows up.
        shadowOf(Looper.getMainLooper()).idle();
        assertRsapService(shadowOf(app).getNextStartedService());

        ActivityController<MainActivity> later = open();
        // Shown dialogs are counted over the whole test, so a count still at 1 proves the second
        // open showed no splash.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertRsapService(shadowOf(app).getNextStartedService());

        // once the service runs, a resume does not start it again
        Robolectric.buildService(BluetoothRSAPService.class).create();
        later.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trialPackageAsksForItsUninstall() {
        PackageInfo trial = new PackageInfo();
        trial.packageName = "com.dordadex.BluetoothRSAP";
        trial.applicationInfo = new ApplicationInfo();
        trial.applicationInfo.packageName = trial.packageName;
        // With the trial package installed, the open shows the trial dialog instead of starting
        // the service.
        shadowOf(app.getPackageManager()).installPackage(trial);

        ActivityController<MainActivity> main = open();
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dlg_trial_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.dordadex.BluetoothRSAP", delete.getDataString());

        // once it is gone, the next resume starts the service without the splash
        shadowOf(app.getPackageManager()).removePackage(trial.packageName);
        main.pause().resume();
        // Still one shown dialog, the trial one, so no splash came before the start.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertRsapService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void infoShowsThePageWithVersionAndPreferencesOpenSettings() {
        MainActivity activity = open().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.info));
        // The info dialog's content is the WebView that loads the bundled page.
        WebView info = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("file:///android_asset/info.html", shadowOf(info).getLastLoadedUrl());

        List<String> loaded = new ArrayList<String>();
        // Records loadUrl calls instead of loading, so the client's script calls after the page
        // has finished can be compared as strings.
        WebView recorder = new WebView(activity) {
            @Override public void loadUrl(String url) { loaded.add(url); }
        };
        WebViewClient client = shadowOf(info).getWebViewClient();
        // When the page has finished, the client fills in the version and build through two
        // javascript calls.
        client.onPageFinished(recorder, "file:///android_asset/info.html");
        assertEquals(List.of("javascript:replace('version','Version 2.1')",
                "javascript:replace('build','Build 114')"), loaded);
        // web links go to the browser, asset links stay in the dialog
        assertTrue(client.shouldOverrideUrlLoading(info, "https://example.com/help"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
        // Returning false lets the WebView load the asset itself, and no activity is started for
        // it.
        assertFalse(client.shouldOverrideUrlLoading(info, "file:///android_asset/info.html"));
        assertNull(shadowOf(app).getNextStartedActivity());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(RSAPPreferenceActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enabledBoxStoresTheFlagAndStopsOrStartsTheService() {
        ActivityController<MainActivity> main = open();
        // Checked on a fresh preference store, matching the true default of rSAPEnabled.
        CheckBox enabled = main.get().findViewById(R.id.checkBoxEnabled);
        assertTrue(enabled.isChecked());

        // Unchecking stores false and stops the service without starting it.
        enabled.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rSAPEnabled", true));
        assertRsapService(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());

        // a new screen shows the stored flag
        main.recreate();
        enabled = main.get().findViewById(R.id.checkBoxEnabled);
        assertFalse(enabled.isChecked());
        // Checking again stores true and starts the service.
        enabled.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rSAPEnabled", false));
        assertRsapService(shadowOf(app).getNextStartedService());
    }
}
