/*
 * Runs shell commands either through a root session or as plain child processes, and parses their
 * text output. The ps listing becomes process records, the rsaputil version becomes one packed
 * integer, and the board platform becomes a library path. Each entry point catches its own
 * failures and falls back to -1, 0, an empty array or an empty string.
 */
package com.dordadex.rsap;

import android.util.Log;

import unnamed.RootAccess;
import unnamed.ShellSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RootShell {

    /**
     * Each line of command becomes a separate command in one root session. output needs at least
     * one slot. Any exception, including a missing slot, is logged and gives -1, and output[0] is
     * left unchanged.
     */
    static public int runSu(String command, String[] output) {
        try {
            // request root
            ShellSession suSession = RootAccess.getShell(true);
            final String[] commands = command.split("\n");
            CommandCallback cmd = new CommandCallback(0, commands);
            suSession.addCommand(cmd);
            int exitCode = cmd.waitForExitCode();
            output[0] = cmd.toString();
            return exitCode;
        } catch (final Exception e) {
            Log.e("RSAPUtils", "su", e);
        }
        return -1;
    }

    public static class ProcessInfo {
        public int pid;
        public int ppid;
        public String user, command;
    }

    static public int runCommand(String[] command, String[] output) {
        int exitValue;
        try {
            Process p = new ProcessBuilder().command(command).redirectErrorStream(true).start();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

            char[] buff = new char[4096];
            int sz;
            StringBuffer outputBuff = new StringBuffer();
            // All output is drained before waitFor so the child cannot block on a full pipe. read
            // returns -1 at end of stream, which ends the loop.
            while ((sz=br.read(buff)) > 0)
                outputBuff.append(buff, 0, sz);
            br.close();
            exitValue = p.waitFor();
            // output may be null or empty when the caller does not want the text.
            if (output != null && output.length>0)
                output[0] = outputBuff.toString();
            return exitValue;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1; //error
    }


    public static ProcessInfo[] getProcessList() {
        List<ProcessInfo> result = new ArrayList<ProcessInfo>();
        boolean skipHeader = true;
        String[] output = new String[1];
        int exitCode = runCommand(new String[]{"ps"}, output);
        if (exitCode == 0) {
            final String[] lines = output[0].split("\\r?\\n");

            for (String line : lines) {
                if (skipHeader) {
                    skipHeader = false;
                    continue;
                }
                ProcessInfo info = new ProcessInfo();
                try {
                    // Uses fixed columns: user in characters 0-8, pid in 9-14, ppid in 15-20, and
                    // the command from 55 on. A line whose characters 9-14 read "  1234" gives pid
                    // 1234. Short or non-numeric lines throw, and are logged and skipped.
                    info.user = line.substring(0, 9).trim();
                    info.pid = Integer.parseInt(line.substring(9, 15).trim());
                    info.ppid = Integer.parseInt(line.substring(15, 21).trim());
                    info.command = line.substring(55);
                    result.add(info);
                } catch (Exception e) {
                    Log.e("RSAPUtils", "unexpected ps output:" + line, e);
                }
            }
        }
        return result.toArray(new ProcessInfo[result.size()]);
    }


    static public boolean hasRsaputil() {
        return new File("/system/bin/rsaputil").exists();
    }
    /**
     * Get current version of rsaputil binary
     *
     * @return 0, if not found, otherwise (major version << 8) | minor version
     */
    public static int getUtilVersion() {
        int utilVersion = 0;
        String[] output = new String[1];
        int exitCode = runCommand(new String[]{"/system/bin/rsaputil", "-v"}, output);
        if (exitCode == 0) { //success
            try {
                // The whole output must match. .* stops at a newline and the trailing \s* absorbs
                // it, so "rsaputil 1.3\n" gives (1 << 8) | 3 = 259, while any further non-blank
                // line leaves 0.
                Pattern pat = Pattern.compile("rsaputil\\s+(\\d+)\\.(\\d+).*\\s*");
                Matcher m = pat.matcher(output[0]);
                if (m.matches()) {
                    String major = m.group(1);
                    String minor = m.group(2);
                    utilVersion = (Integer.parseInt(major) << 8) | Integer.parseInt(minor);
                }
            } catch (Throwable e) {
                Log.e("", "utilVersion", e);
            }
        }
        return utilVersion;
    }

    public static File getBluetoothLibFile() {
        // A platform of "abc" gives /system/lib/hw/bluetooth.abc.so.
        return new File("/system/lib/hw/bluetooth.".concat(getBoardPlatform()).concat(".so"));
    }

    private static String getBoardPlatform() {
        String result = "";
        try {
            // Runs in a non-root shell; any failure leaves the empty string as the result.
            CommandCallback cmd = new CommandCallback(0, "/system/bin/getprop ro.board.platform");
            ShellSession session = RootAccess.getShell(false);
            session.addCommand(cmd);
            cmd.waitForExitCode();
            result = cmd.toString().trim();
        }  catch (Exception e) {
            Log.e("RSAPUtils", "getBoardPlatform", e);
        }
        return result;
    }

}
