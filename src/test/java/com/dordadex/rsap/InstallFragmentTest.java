/*
 * Checks how the install panel in MainActivity follows InstallerStatus. A reported error followed
 * by socket state -1 shows the panel with the error text, and a positive socket state hides it and
 * clears the text. Which installer button shows depends on whether the installer package is
 * present. That is rechecked on resume, so the test adds the package to Robolectric's package
 * manager and cycles pause and resume. Each test first waits for the RIL helper, so the panel
 * starts hidden.
 */
package com.dordadex.rsap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** The RIL helper panel: shown with the failure and the installer buttons while the helper is down. */
@RunWith(RobolectricTestRunner.class)
public class InstallFragmentTest {
    /**
     * Package the get button opens a store page for and the run button launches.
     */
    private static final String INSTALLER = "com.dordadex.rsapinstall";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private InstallerStatus status;

    @Before
    public void setUp() {
        Phone.setUp();
        // setup runs create, start and resume, so the fragments and their views exist before any
        // lookup.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.waitForHelper();
        // Taken after waitForHelper so the test changes the same status object the panel follows;
        // the asserts right after each change show the panel updates without waiting.
        status = RsapServices.getInstallerStatus();
    }

    private View view(int id) {
        return main.get().findViewById(id);
    }

    private View panel() {
        // Visibility is read on the fragment's root view, which holds the text and both buttons.
        return main.get().getFragmentManager().findFragmentById(R.id.fragmentInstall).getView();
    }

    private String socketText() {
        return ((TextView) view(R.id.textSocketState)).getText().toString();
    }

    @Test
    public void failedHelperShowsErrorAndTheInstallerButtons() {
        // The error text ends with the not-installed hint because no rsaputil is found here; this
        // assert holds that precondition.
        assertFalse(RootShell.hasRsaputil());
        status.reportError("boom");
        status.setSocketState(-1);
        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals("boom\n\n" + app.getString(R.string.text_not_installed), socketText());
        assertEquals(View.VISIBLE, view(R.id.buttonGetInstaller).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonRunInstaller).getVisibility());
        view(R.id.buttonGetInstaller).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + INSTALLER, market.getDataString());

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo installer = new PackageInfo();
        installer.packageName = INSTALLER;
        installer.applicationInfo = new ApplicationInfo();
        installer.applicationInfo.packageName = INSTALLER;
        // The run button launches the package's launch intent, so the package needs an activity
        // with a MAIN and LAUNCHER filter, added below.
        pm.installPackage(installer);
        ComponentName launcher = new ComponentName(INSTALLER, INSTALLER + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);

        // The buttons are only chosen again on resume, so the added package shows only after pause
        // and resume.
        main.pause().resume();
        assertEquals(View.GONE, view(R.id.buttonGetInstaller).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.buttonRunInstaller).getVisibility());
        view(R.id.buttonRunInstaller).performClick();
        Intent run = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, run.getComponent());
    }

    @Test
    public void runningHelperHidesThePanel() {
        assertEquals(View.GONE, panel().getVisibility());
        status.reportError("boom");
        status.setSocketState(-1);
        assertEquals(View.VISIBLE, panel().getVisibility());
        // A positive socket state hides the panel, clears the error text and hides both buttons,
        // so an old error does not reappear.
        status.setSocketState(1);
        assertEquals(View.GONE, panel().getVisibility());
        assertEquals("", socketText());
        assertEquals(View.GONE, view(R.id.buttonGetInstaller).getVisibility());
        assertEquals(View.GONE, view(R.id.buttonRunInstaller).getVisibility());
    }
}
