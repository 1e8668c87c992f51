/*
 * A shell command callback that collects output lines and lets another thread block until the
 * command finishes or fails.
 */
package com.dordadex.rsap;

import unnamed.RootAccess;
import unnamed.ShellCallback;

import java.util.concurrent.Semaphore;

/**
 * Task callback which allows to wait for results.
 */
final class CommandCallback extends ShellCallback
{
    /**
     * Starts with zero permits, so waitForExitCode blocks until one result or error callback
     * releases it; a second wait would block again.
     */
    private Semaphore done = new Semaphore(0);
    private StringBuilder output = new StringBuilder();

    // Result fields
    private int exitCode = -1;
    private String error;

    CommandCallback(int id, String... command)
    {
        super(id, false, command);
    }

    public int waitForExitCode() throws Exception
    {
        done.acquire();

        // An error takes precedence over the exit code, which stays -1 when only the error
        // callback ran.
        if (error != null)
            throw new Exception("Failed: " + error);
        else
            return exitCode;
    }

    @Override
    public void onCommandResult(int id, int exitCode)
    {
        this.exitCode = exitCode;
        done.release();
    }

    @Override
    public void onCommandError(int id, String error)
    {
        this.error = error;
        done.release();
    }

    @Override
    public void onCommandOutput(int id, String line)
    {
        output.append(line).append('\n');
        RootAccess.log("Command" , "ID: " + id + ", " + line);
    }

    @Override
    public String toString()
    {
        return output.toString();
    }
}
