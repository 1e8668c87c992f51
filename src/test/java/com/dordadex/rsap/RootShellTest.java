/*
 * Runs RootShell's root and process helpers against the host's own shell. The checks cover exit
 * codes, captured output, and the fallbacks given when device tools are missing.
 */
package com.dordadex.rsap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The root helpers on this machine's shell. */
@RunWith(RobolectricTestRunner.class)
public class RootShellTest {

    @Test
    public void runSuRunsEachLineAsRoot() {
        // A one-slot array that the call fills with the command's whole output.
        String[] output = new String[1];
        assertEquals(0, RootShell.runSu("id -u\necho done", output));
        assertEquals("0\ndone\n", output[0]);
        // A non-zero exit status is returned as it is.
        assertEquals(3, RootShell.runSu("exit 3", output));
    }

    @Test
    public void runCommandMergesStderrAndGivesTheExitCode() {
        String[] output = new String[1];
        assertEquals(2, RootShell.runCommand(new String[] { "sh", "-c", "echo out; echo err >&2; exit 2" }, output));
        assertEquals("out\nerr\n", output[0]);
        // A program that cannot be started gives -1 rather than an exit code.
        assertEquals(-1, RootShell.runCommand(new String[] { "/nonexistent/tool" }, output));
    }

    @Test
    public void deviceToolsThatAreAbsentGiveTheirFallbacks() {
        assertFalse(RootShell.hasRsaputil());
        assertEquals(0, RootShell.getUtilVersion());
        // getprop is absent, so the board name is empty
        assertEquals("/system/lib/hw/bluetooth..so", RootShell.getBluetoothLibFile().getPath());
        // This loop also passes on an empty list, so it only checks that each listed process has a
        // command.
        for (RootShell.ProcessInfo process : RootShell.getProcessList()) {
            assertFalse(process.command.isEmpty());
        }
    }
}
