/*
 * Runs sdptool and dbus-send command lines, through an rsaputil helper when RootShell reports one
 * and otherwise through RootShell.runSu, to add and look up a SAP service record and to track its
 * channel number. The channel is cached in a field and mirrored in the rsap.channel system
 * property. registerSapRecord sets both, getChannel falls back to the property when the cache
 * holds no positive value, and clearChannel resets both to -1. In the cache, -1 means unknown and
 * -2 marks a failed registration, which getChannel reports as -2 without reading the property.
 */
package com.dordadex.rsap;

import android.util.Log;

import java.io.File;

import unnamed.ShellSession;
import unnamed.RootAccess;

public class SapChannelManager {
    /**
     * -1 while unknown; registerSapRecord stores 8 on success or -2 on failure.
     */
    private int channel = -1;

    /**
     * Returns the command's exit code, with its output in outputRef[0]. With rsaputil the command
     * is split on whitespace and placed after "rsaputil sdptool", so "browse local" becomes
     * {rsaputil, sdptool, browse, local}. Otherwise /system/bin/sdptool must exist (else the
     * result is -1), and the joined line goes through runSu.
     */
    private int runSdpTool(String[] outputRef, String command) {
        int exitValue;
        if (RootShell.hasRsaputil()) {
            String[] params = command.split("\\s+");
            String[] cmdline = new String[params.length + 2];
            System.arraycopy(params, 0, cmdline, 2, params.length);
            cmdline[0] = "rsaputil";
            cmdline[1] = "sdptool";
            exitValue = RootShell.runCommand(cmdline, outputRef);
        } else {
            File f = new File("/system/bin/sdptool");
            if (!f.exists()) {
                exitValue = -1;
            } else {
                String cmdline = "/system/bin/sdptool " + command;
                exitValue = RootShell.runSu(cmdline, outputRef);
                // Output containing set_aid_and_cap also queues a quit command on a root shell; a
                // failure there is only logged and leaves the exit code unchanged.
                if (outputRef[0] != null && outputRef[0].contains("set_aid_and_cap")) {
                    CommandCallback cb = new CommandCallback(1, "quit");
                    try {
                        ShellSession sh = RootAccess.getShell(true);
                        sh.addCommand(cb);
                    } catch (Exception exc) {
                        Log.e("RSAP", "sdptool quit", exc);
                    }
                }
            }
        }

        return exitValue;
    }

    /**
     * rsaputil is used only at utility version 257 or above; otherwise each argument is wrapped in
     * single quotes so the XML, with its spaces and double quotes, stays one shell word.
     */
    private int runDbusSend(String[] output, String[] params) {
        int exitValue;
        if (RootShell.hasRsaputil() && RootShell.getUtilVersion() >= 257) {
            String[] cmdline = new String[params.length + 2];
            System.arraycopy(params, 0, cmdline, 2, params.length);
            cmdline[0] = "rsaputil";
            cmdline[1] = "dbus-send";
            exitValue = RootShell.runCommand(cmdline, output);
        } else {
            StringBuilder cmdline = new StringBuilder();
            cmdline.append("/system/bin/dbus-send");
            for (String x : params) {
                cmdline.append(" '");
                cmdline.append(x);
                cmdline.append("'");
            }
            exitValue = RootShell.runSu(cmdline.toString(), output);
        }

        return exitValue;
    }

    private String getProperty(String key) {
        String[] output = new String[1];
        String result = null;
        if (RootShell.runCommand(new String[] { "getprop", key }, output) == 0) {
            output[0] = output[0].trim();
            if (!output[0].equals("")) {
                result = output[0];
            }
        }
        return result;
    }

    /**
     * Same rsaputil rule as runDbusSend; without it, key and value are joined unquoted into one
     * runSu line, so neither may contain whitespace.
     */
    private boolean setProperty(String key, String value) {
        boolean success;
        String[] output = new String[1];
        if (RootShell.hasRsaputil() && RootShell.getUtilVersion() >= 257) {
            success = RootShell.runCommand(new String[] { "rsaputil", "setprop", key, value }, output) == 0;
        } else {
            success = RootShell.runSu("setprop " + key + " " + value, output) == 0;
        }
        return success;
    }

    /**
     * Substring match on each process command line, so a longer path beginning with
     * /system/bin/btld also counts.
     */
    private static boolean isBtldRunning() {
        boolean running = false;
        RootShell.ProcessInfo[] ps = RootShell.getProcessList();
        for (RootShell.ProcessInfo pi: ps) {
            if (pi.command.contains("/system/bin/btld")) {
                running = true;
                break;
            }
        }
        return running;
    }

    public int addChannel(int channel) {
        String[] output = new String[1];
        String cmd = "add --channel=" + channel + " SAP";
        return runSdpTool(output, cmd);
    }

    public int browseLocal(String[] output) {
        return runSdpTool(output, "browse local");
    }

    /**
     * Acts only on a positive cached channel; a -2 marker survives, so getChannel keeps returning
     * -2.
     */
    public void clearChannel() {
        if (channel > 0) {
            Log.i("RSAP", "clear channel");
            channel = -1;
            setProperty("rsap.channel", Integer.toString(channel));
        }
    }

    /**
     * Returns -2 when sdptool fails, else the value from the first "Channel:" line that parses,
     * else -1; the cache is not updated. Example: "  Channel: 8" is trimmed, its 8-character
     * prefix is cut and 8 is returned.
     */
    public int searchChannel() {
        int result = -1;
        String[] output = new String[1];
        int exitVal = runSdpTool(output, "search --bdaddr local SAP");
        if (exitVal != 0) {
            result  = -2;
        } else {
            String[] lines = output[0].split("\\r?\\n");
            for (String line: lines) {
                line = line.trim();
                if (line.startsWith("Channel:")) {
                    String tmp = line.substring(8).trim();
                    try {
                        result = Integer.parseInt(tmp);
                        break;
                    } catch (NumberFormatException exc) {
                        exc.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks in order: btld running, dbus-send present, cached -2, cached positive value, then the
     * rsap.channel property, whose parsed value is cached; a property of -1 written by
     * clearChannel comes back as -1.
     */
    public int getChannel() {
        int result = -1;
        if (!isBtldRunning()) {
            result = -2;
        } else {
            File f = new File("/system/bin/dbus-send");
            if (!f.exists()) {
                result = -2;
            } else {
                if (channel == -2) {
                    result = -2;
                } else {
                    if (channel > 0) {
                        result = channel;
                    } else {
                        String val = getProperty("rsap.channel");
                        if (val != null) {
                            try {
                                result = Integer.parseInt(val);
                                channel = result;
                            } catch (NumberFormatException exc) {
                                // Empty or invalid value
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public int addSap() {
        return runSdpTool(new String[1], "add SAP");
    }

    /**
     * On exit code 0 the channel is fixed at 8, otherwise at -2, in both the cache and the
     * rsap.channel property, and later getChannel calls return that value.
     */
    public boolean registerSapRecord() {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><record>"
                + "<attribute id=\"0x0001\"><sequence><uuid value=\"0x112d\" /><uuid value=\"0x1204\" /></sequence></attribute>"
                + "<attribute id=\"0x0004\"><sequence><sequence><uuid value=\"0x0100\" /></sequence>"
                + "<sequence><uuid value=\"0x0003\" /><uint8 value=\"0x08\" /></sequence></sequence></attribute>"
                + "<attribute id=\"0x0005\"><sequence><uuid value=\"0x1002\" /></sequence></attribute>"
                + "<attribute id=\"0x0009\"><sequence><sequence><uuid value=\"0x112d\" /><uint16 value=\"0x0102\" /></sequence></sequence></attribute>"
                + "<attribute id=\"0x0100\"><text value=\"SIM Access\" /></attribute></record>";
        String[] output = new String[1];
        int exitCode = runDbusSend(output, new String[] {
                "--dest=org.bluez",
                "--system",
                "--print-reply",
                "/org/bluez/btlasdp0",
                "org.bluez.Btla.AddRecord",
                "string:" + xml });
        channel = exitCode == 0 ? 8 : -2;
        setProperty("rsap.channel", Integer.toString(channel));
        return exitCode == 0;
    }
}
