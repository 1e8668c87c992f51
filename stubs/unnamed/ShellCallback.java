package unnamed;

/**
 * Stand-in for the root-shell library's command (an obfuscated outside library that can't be had):
 * the command lines to run and the callbacks that ShellSession calls with the output and the result.
 */
public abstract class ShellCallback {
    final int id;
    final String[] command;

    /** The flag of the original library is kept in the signature; the stand-in doesn't use it. */
    public ShellCallback(int id, boolean flag, String... command) {
        this.id = id;
        this.command = command;
    }

    public void onCommandOutput(int id, String line) {
    }

    public void onCommandResult(int id, int exitCode) {
    }

    public void onCommandError(int id, String error) {
    }
}
