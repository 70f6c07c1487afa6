package com.obvenia.upgrade.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShellCommandUtils {

    private ShellCommandUtils() {
    }

    /**
     * Runs the line through "sh -c" and waits for it. A command that cannot start, or an interrupt
     * while waiting, is logged and gives result -1 with an empty successMsg.
     */
    public static CommandResult executeCommand(String command) {
        CommandResult commandResult = new CommandResult();
        InputStream inputStream = null;
        try {
            Process process = new ProcessBuilder("sh", "-c", command).start();
            process.getOutputStream().close();
            inputStream = process.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int readCount;
            while ((readCount = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, readCount);
            }
            commandResult.result = process.waitFor();
            commandResult.successMsg = output.toString();
        } catch (IOException | InterruptedException e) {
            CommonLog.e(e);
        } finally {
            FileUtil.closeQuietly(inputStream);
        }
        return commandResult;
    }

    public static class CommandResult {
        public int result = -1;
        public String successMsg = "";
    }
}
