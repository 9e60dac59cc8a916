/*
 * Replacement for the maker's device library, which no registry serves: commands to the device,
 * each a text line on a TCP connection of its own to the command port, answered by one line.
 */
package com.velnorel.deviceshub.base;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class CMDCommunicator {

    public static final int CMD_PORT = 8032;

    public interface OnExecuteCMDResult {
        void onResult(int resultCode, String resultString);
    }

    private final String host;
    private final ExecutorService commandThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "commands");
        thread.setDaemon(true);
        return thread;
    });

    public CMDCommunicator(String host) {
        this.host = host;
    }

    /**
     * Sends cmd, hands the answer to onAnswer and reports 0 with it, or -1 with the error when the
     * device does not answer within timeoutSeconds. Async commands run one after the other on the
     * command thread, others at once on the caller's. onResult may be null.
     */
    protected void executeCMD(String cmd, boolean async, int timeoutSeconds, Consumer<String> onAnswer, OnExecuteCMDResult onResult) {
        Runnable task = () -> {
            int resultCode = 0;
            String resultString;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, CMD_PORT), timeoutSeconds * 1000);
                socket.setSoTimeout(timeoutSeconds * 1000);
                socket.getOutputStream().write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
                resultString = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                if (resultString == null) throw new EOFException("no answer to " + cmd);
                onAnswer.accept(resultString);
            } catch (IOException e) {
                resultCode = -1;
                resultString = e.toString();
            }
            if (onResult != null) onResult.onResult(resultCode, resultString);
        };
        if (async) commandThread.execute(task);
        else task.run();
    }
}
