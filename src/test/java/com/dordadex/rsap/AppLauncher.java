package com.dordadex.rsap;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its Android host (README's start command; not part of the
 * test run): the application from the manifest, the main screen as the launcher opens it, and the
 * service for the startService intent the app sends. Prints what the main window shows and saves
 * a PNG of it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Phone.setUp();
        // setup runs create, start, resume and visible, so the views are laid out for the
        // screenshot.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();

        // the first run shows the splash dialog; the user presses its OK
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            AlertDialog splash = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("Dialog: " + shadowOf(splash).getTitle() + ": " + shadowOf(splash).getMessage());
            splash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Android creates and starts the service the app asked for
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            // create runs onCreate; startCommand passes flags 0 and start id 1.
            Robolectric.buildService(BluetoothRSAPService.class, started).create().startCommand(0, 1);
        }
        // 80 rounds of 100 ms: the main looper advances 8 s of fake time, while the real sleep
        // lets the server thread run and post to it.
        for (int i = 0; i < 80; ++i) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        View content = activity.findViewById(android.R.id.content).getRootView();
        // The root must be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        // Relative to the working directory; target must exist, or opening the file throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are skipped. Buttons extend TextView, so their labels print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
