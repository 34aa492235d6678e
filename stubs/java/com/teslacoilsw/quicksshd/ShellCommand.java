/*
 * Stand-in for the outside ShellCommand library, which no registry serves. It holds only the
 * members that the app calls: it runs a command in a real shell, sh, or su for root, and waits
 * for what it prints.
 */
package com.teslacoilsw.quicksshd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ShellCommand {
    public final SH sh = new SH("sh");
    public final SH su = new SH("su");

    /** True when a command run through su runs as root. */
    public boolean canSU() {
        return "0".equals(su.runWaitFor("id -u").stdout);
    }

    public static class CommandResult {
        /** What the command printed, without the trailing newline. */
        public final String stdout;

        CommandResult(String stdout) {
            this.stdout = stdout;
        }
    }

    public static class SH {
        private final String shell;

        SH(String shell) {
            this.shell = shell;
        }

        /** Writes the command to the shell's input and returns once the shell has ended. */
        public CommandResult runWaitFor(String command) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                Process process = new ProcessBuilder(shell)
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                try (OutputStream in = process.getOutputStream()) {
                    in.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream is = process.getInputStream()) {
                    is.transferTo(out);
                }
                process.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String stdout = out.toString(StandardCharsets.UTF_8);
            return new CommandResult(stdout.endsWith("\n") ? stdout.substring(0, stdout.length() - 1) : stdout);
        }
    }
}
