// Stand-in for lib7zip's ZipUtils (a p7zip JNI wrapper): runs the same 7z command line with Debian's 7z (p7zip-full)
package com.xiaozhu.lib7zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ZipUtils {
    public enum ResultType { RESULT_SUCCESS, RESULT_WARNING, RESULT_FAULT, RESULT_COMMAND, RESULT_MEMORY, RESULT_SUER_STOP }

    /** Splits the command on spaces (a backslash-escaped space stays in its argument) and returns 7z's exit code. */
    public static int excuteCommand(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\\' && i + 1 < command.length() && command.charAt(i + 1) == ' ') {
                arg.append(' ');
                i++;
            } else if (c != ' ') {
                arg.append(c);
            } else if (arg.length() > 0) {
                args.add(arg.toString());
                arg.setLength(0);
            }
        }
        if (arg.length() > 0) args.add(arg.toString());
        if (args.isEmpty() || !args.get(0).equals("7z")) args.add(0, "7z");
        Process process = null;
        try {
            process = new ProcessBuilder(args).redirectErrorStream(true).start();
            process.getOutputStream().close();
            byte[] buffer = new byte[8192];
            try (InputStream output = process.getInputStream()) {
                while (output.read(buffer) != -1) { }
            }
            return process.waitFor();
        } catch (IOException e) {
            return 2; // 7z's code for a fatal error
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return 255; // 7z's code for a stop by the user
        }
    }
}
