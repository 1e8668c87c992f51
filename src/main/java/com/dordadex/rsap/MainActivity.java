/*
 * Runs the app's main screen: on create it registers itself with RsapServices, titles the window
 * with the package version, and closes at once when the device has no Bluetooth adapter; on
 * destroy it clears that registration. Every resume decides what happens next. If the trial
 * package is installed, the uninstall prompt is shown. Otherwise the splash dialog is shown once,
 * tracked by the ShowSplash preference, and later resumes start BluetoothRSAPService directly. The
 * splash dialog's OK button also starts the service, so on the first run the service waits for
 * that confirmation. The options menu opens either an info page in a WebView or the preferences
 * screen.
 */
package com.dordadex.rsap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dordadex.bluetooth.BluetoothSetup;

// Main screen: starts the RSAP service and offers the info and settings menus
public class MainActivity extends Activity {
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; the two values only have to
     * differ.
     */
    private static final int SPLASH_DIALOG = 4;
    private static final int TRIAL_DIALOG  = 3;

    private static MainActivity instance = null;



    // Returns the version name of this package, or "-" if it is not found
    private String getVersionName() {
        // The "-" default survives when the package lookup fails, so the title and the info page
        // still get a value.
        String versionName = "-";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch( PackageManager.NameNotFoundException e ) {
        }
        return versionName;
    }

    // Starts the service if it isn't already running
    private void startServiceIfNeeded() {
        // The null check keeps repeated resumes and splash confirmations from starting a second
        // service while one is running.
        if (BluetoothRSAPService.getInstance() == null ) {
            BluetoothRSAPService.start(this);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register this activity with the shared services
        RsapServices.setActivity(this);

        setContentView(R.layout.main);

        // Appends " V" and the version name to the app name, so version "2.0" gives a title ending
        // in " V2.0", or " V-" when the lookup fails.
        setTitle(getText(R.string.app_name) + " V" + getVersionName());

        // Get a local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available",
                Toast.LENGTH_LONG).show();
            // Returning right after finish keeps BluetoothSetup.setup from running without an
            // adapter.
            finish();
            return;
        }
        BluetoothSetup.setup(this);

    }

    /**
     * Called through showDialog for each id; ids other than the two constants yield null.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRIAL_DIALOG:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_trial_title)
                    .setMessage(R.string.dlg_trial_text)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Go to uninstall the trial package
                                Uri packageUri = Uri.parse("package:com.dordadex.BluetoothRSAP");
                                // ACTION_DELETE with a package: URI hands removal to the system
                                // uninstaller, which asks the user to confirm.
                                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                startActivity(uninstallIntent);
                            }
                        })
                    .create();
                break;
            case SPLASH_DIALOG:
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_splash_title)
                    .setMessage(R.string.dlg_splash_text)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Starting the service here means the first run does not start it
                                // until the user presses OK on the splash.
                                startServiceIfNeeded();
                            }
                        })
                    .create();
                break;
        }
        return dialog;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        RsapServices.setActivity(null);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.info: {
                // Handler for info button
                // Load HTML text dialog, and set web client for external links
                WebView infoView = (WebView) LayoutInflater.from(this).inflate(R.layout.info, null);

                // Enable Javascript to do the version number
                infoView.getSettings().setJavaScriptEnabled(true);

                infoView.setWebViewClient(new WebViewClient() {
                    // Fill in version with Javascript
                    void callReplace(WebView view, String id, String text) {
                        // Builds a javascript: URL that calls a replace(id, text) function, which
                        // the loaded info.html page has to define.
                        view.loadUrl(String.format("javascript:replace('%s','%s')", id, text));
                    }
                    // Runs only once the page has loaded, so the page's replace function exists
                    // when the version and build texts are filled in.
                    @Override public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        callReplace(view, "version", String.format("Version %s", getVersionName()));
                        // The build text uses a fixed number in the code, not one read from the
                        // package.
                        callReplace(view, "build", String.format("Build %d", 114));
                    }

                    // Open external http(s) links in a browser
                    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true stops the WebView from navigating, so http and https
                        // links open in an external viewer while other URLs still load in the
                        // dialog.
                        if( url != null && ( url.startsWith("http://") || url.startsWith("https://") ) ) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                        return false;
                    }
                });
                infoView.loadUrl("file:///android_asset/info.html");

                // The OK button has no listener, so pressing it only dismisses the dialog.
                new AlertDialog.Builder(this)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null )
                    .show();
                return true;
            }
            case R.id.preferences: {
                startActivity(new Intent(getBaseContext(), RSAPPreferenceActivity.class));
                return true;
            }
            default: break;
        }
        // Returning false passes unhandled items on to the default menu handling.
        return false;
    }

    /**
     * Runs on every return to this screen, so the trial check and the service start are repeated
     * each time.
     */
    @Override public synchronized void onResume() {
        super.onResume();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // getApplicationInfo throws NameNotFoundException when the trial package is absent,
            // and that exception selects the normal path below.
            getPackageManager().getApplicationInfo("com.dordadex.BluetoothRSAP", PackageManager.GET_META_DATA);
            // Trial package installed, prompt to uninstall it
            showDialog(TRIAL_DIALOG);

            // Mark splash screen as shown
            SharedPreferences.Editor editor = settings.edit();
            // Clearing ShowSplash here means that once the trial package is removed, later resumes
            // skip the splash and start the service directly.
            editor.putBoolean("ShowSplash", false);
            editor.commit();
        } catch( PackageManager.NameNotFoundException e ) {
            // Show the splash screen once, otherwise start the service
            if( settings.getBoolean("ShowSplash", true) ) {
                showDialog(SPLASH_DIALOG);
                SharedPreferences.Editor editor = settings.edit();
                // The flag is cleared as soon as the dialog is shown, so later resumes start the
                // service even if OK was never pressed.
                editor.putBoolean("ShowSplash", false);
                editor.commit();
            } else {
                startServiceIfNeeded();
            }
        }
    }
}
