package unnamed;

import android.util.Log;

/**
 * Stand-in for the root-shell library's entry point (an obfuscated outside library that can't be
 * had): shell sessions, the root check and logging.
 */
public class RootAccess {

    public static ShellSession getShell(boolean root) {
        return new ShellSession(root);
    }

    /** True when su runs commands as uid 0. */
    public static boolean isGranted() {
        final StringBuilder uid = new StringBuilder();
        final int[] exit = { -1 };
        getShell(true).addCommand(new ShellCallback(0, false, "id -u") {
            @Override
            public void onCommandOutput(int id, String line) {
                uid.append(line.trim());
            }

            @Override
            public void onCommandResult(int id, int exitCode) {
                exit[0] = exitCode;
            }
        });
        return exit[0] == 0 && uid.toString().equals("0");
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
