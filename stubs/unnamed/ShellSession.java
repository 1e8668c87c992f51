package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the root-shell library's session: runs each command's lines in a real shell, su
 * when root was asked for, sh otherwise, and hands each line of its standard output on.
 */
public class ShellSession {
    private final boolean root;

    ShellSession(boolean root) {
        this.root = root;
    }

    public void addCommand(ShellCallback callback) {
        String script = String.join("\n", callback.command);
        try {
            Process p = new ProcessBuilder(root ? "su" : "sh", "-c", script)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = reader.readLine()) != null;) {
                callback.onCommandOutput(callback.id, line);
            }
            callback.onCommandResult(callback.id, p.waitFor());
        } catch (IOException | InterruptedException e) {
            callback.onCommandError(callback.id, String.valueOf(e.getMessage()));
        }
    }
}
