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

/** A RIL helper that fails is reported and launched again. */
@RunWith(RobolectricTestRunner.class)
public class RilHelperFailureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFailingHelperIsReportedAndLaunchedAgain() throws Exception {
        File helper = new File(folder.getRoot(), "librilaccess.so");
        final File runs = new File(folder.getRoot(), "runs");
        Files.write(helper.toPath(), ("#!/bin/sh\necho run >> " + runs + "\nexit 1\n").getBytes());
        helper.setExecutable(true);
        Phone.setUp(folder.getRoot());

        RsapServices.getSimInfo().getClient(RuntimeEnvironment.getApplication());
        final InstallerStatus status = RsapServices.getInstallerStatus();
        Phone.waitFor(() -> status.getState() == -1);
        assertEquals("Unexpected handshake", status.getMessage());
        Phone.waitFor(() -> runs.exists() && lines(runs) >= 2);
    }

    private static int lines(File file) {
        try {
            return Files.readAllLines(file.toPath()).size();
        } catch (Exception e) {
            return 0;
        }
    }
}
