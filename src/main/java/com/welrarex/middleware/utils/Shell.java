package com.welrarex.middleware.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs one command line in sh, or in su when root is asked.
 */
public class Shell {

    public static class ShellResult {
        /**
         * Standard output, or null when the shell could not be run.
         */
        public final String output;

        ShellResult(String output) {
            this.output = output;
        }
    }

    public static ShellResult execute(String cmd, boolean root) {
        try {
            Process process = new ProcessBuilder(root ? "su" : "sh").start();
            try (OutputStream in = process.getOutputStream()) {
                in.write((cmd + "\nexit\n").getBytes());
            } catch (Exception e) {
                // The shell may end before it reads the command (su refused); its output says so.
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream stream = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = stream.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            process.waitFor();
            return new ShellResult(out.toString());
        } catch (Exception e) {
            return new ShellResult(null);
        }
    }
}
