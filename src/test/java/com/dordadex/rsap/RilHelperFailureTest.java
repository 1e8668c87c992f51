package com.dordadex.rsap;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * A RIL helper that fails is reported, stopped and launched again; a helper whose packets come
 * in pieces is read whole.
 */
@RunWith(RobolectricTestRunner.class)
public class RilHelperFailureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts the client with a helper that runs the given shell lines. */
    private void launch(String script) throws Exception {
        // The helper takes the file name the client launches and sits in the folder given to
        // Phone.setUp.
        File helper = new File(folder.getRoot(), "librilaccess.so");
        Files.write(helper.toPath(), ("#!/bin/sh\n" + script).getBytes());
        // Without the executable bit the shebang script cannot be started.
        helper.setExecutable(true);
        Phone.setUp(folder.getRoot());
        RsapServices.getSimInfo().getClient(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aFailingHelperIsReportedStoppedAndLaunchedAgain() throws Exception {
        // Each launch appends its shell's PID here. A second line shows a relaunch, and the first
        // line names the process that must be stopped.
        final File runs = new File(folder.getRoot(), "runs");
        // answers with a packet that is no card status, then stays until its input is closed
        launch("echo $$ >> " + runs + "\nprintf '\\001\\000\\000\\000'\nexec cat > /dev/null\n");

        final InstallerStatus status = RsapServices.getInstallerStatus();
        Phone.waitFor(() -> status.getState() == -1);
        assertEquals("Unexpected handshake", status.getMessage());
        Phone.waitFor(() -> runs.exists() && lines(runs) >= 2);
        long first = Long.parseLong(Files.readAllLines(runs.toPath()).get(0).trim());
        // A PID the system no longer knows counts as exited, the same as a dead process.
        Phone.waitFor(() -> !ProcessHandle.of(first).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    public void packetsThatComeInPiecesAreReadWhole() throws Exception {
        // the handshake's header in two pieces, then a status of two cards whose payload is cut
        launch("printf '\\357'; sleep 0.3; printf '\\001\\000\\000'\n"
                + "printf '\\361\\010\\000\\016\\000\\000\\000\\000sp'; sleep 0.3; printf 'lit\\000\\002\\000\\000\\000'\n"
                + "exec cat > /dev/null\n");

        // In the status above, the 14 after the version byte 8 equals the bytes that follow: four
        // zeros, "split" with its terminating zero, then the card count 2 in four bytes, low byte
        // first.
        RsapState state = RsapServices.getSimInfo();
        Phone.waitFor(() -> RsapServices.getInstallerStatus().getState() == 1 && state.getWrapperVersion() == 8);
        assertEquals("split", state.getWrapperText());
        assertEquals(2, state.getCardCount());
    }

    /**
     * Polling may read before the file exists or while it is being written. Any failure counts as
     * no lines yet.
     */
    private static int lines(File file) {
        try {
            return Files.readAllLines(file.toPath()).size();
        } catch (Exception e) {
            return 0;
        }
    }
}
