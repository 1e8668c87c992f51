package com.dordadex.rsap;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Runs one logcat process at a time with its output in a log file.
 */
public class LogcatRunner {
    private Process process;

    /**
     * Output goes to name + ".log" in folder, or in the app's external files folder when folder is
     * null. False when one is already running or the command can't start.
     */
    public synchronized boolean run(String[] command, String name, File folder) {
        // The field stays set after the process exits on its own until stop, so a finished run
        // still blocks a new one.
        if (isRunning())
            return false;
        if (folder == null)
            folder = RsapApplication.getAppContext().getExternalFilesDir(null);
        try {
            // The mkdirs result is not checked; a folder that can't be made fails in start as an
            // IOException.
            folder.mkdirs();
            // Standard error goes into the same log, and an existing log of that name is
            // overwritten.
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(folder, name + ".log")).start();
            return true;
        } catch (IOException e) {
            Log.e("LogcatRunner", "run", e);
            return false;
        }
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    public synchronized boolean isRunning() {
        return process != null;
    }
}
