/*
 * Replacement for the maker's device library, which no registry serves: a TCP link to one port of
 * the device. Received bytes go to the callback, sent bytes to the device. With auto-reconnect on,
 * a refused or lost link is tried again after the set seconds, as many times as set (-1: without
 * end); disconnect ends it.
 */
package com.velnorel.deviceshub.base;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class RxTxCommunicator {

    public interface OnReceiveCallback {
        void onReceive(byte[] rxData);
    }

    private final String host;
    private final int port;
    private volatile OnReceiveCallback onReceiveCallback;
    private volatile boolean autoReconnect;
    private volatile int reconnectSeconds;
    private volatile int shouldReconnectTimes;
    private volatile Socket socket;
    private Thread linkThread;

    public RxTxCommunicator(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setOnReceiveCallback(OnReceiveCallback onReceiveCallback) {
        this.onReceiveCallback = onReceiveCallback;
    }

    public void setAutoReconnect(boolean autoReconnect, int reconnectSeconds) {
        this.autoReconnect = autoReconnect;
        this.reconnectSeconds = reconnectSeconds;
    }

    public void setShouldReconnectTimes(int shouldReconnectTimes) {
        this.shouldReconnectTimes = shouldReconnectTimes;
    }

    /** Starts the link in the background; nothing happens while it runs already. */
    public synchronized void connect() {
        if (linkThread != null) return;
        linkThread = new Thread(this::keepLinked, "link " + host + ":" + port);
        linkThread.setDaemon(true);
        linkThread.start();
    }

    public synchronized void disconnect() {
        if (linkThread != null) linkThread.interrupt();
        linkThread = null;
        close(socket);
    }

    /** This replacement sends no heartbeat of its own: the app sends its heartbeat with send. */
    public void stopSendHeartBeatPackage() {
    }

    /** Sends to the device; while there is no link, the bytes are dropped. */
    public void send(byte[] data) {
        Socket current = socket;
        if (current == null) return;
        try {
            current.getOutputStream().write(data);
        } catch (IOException e) {
            close(current);
        }
    }

    private synchronized boolean isLinkThread() {
        return linkThread == Thread.currentThread();
    }

    private void keepLinked() {
        int reconnects = 0;
        while (isLinkThread()) {
            Socket current = new Socket();
            try {
                current.connect(new InetSocketAddress(host, port), 3000);
                synchronized (this) {
                    if (!isLinkThread()) break;
                    socket = current;
                }
                reconnects = 0;
                receive(current.getInputStream());
            } catch (IOException ignored) {
                // refused or lost: tried again below when auto-reconnect allows it
            } finally {
                close(current);
                synchronized (this) {
                    if (socket == current) socket = null;
                }
            }
            if (!autoReconnect || shouldReconnectTimes >= 0 && reconnects++ >= shouldReconnectTimes) break;
            try {
                Thread.sleep(reconnectSeconds * 1000L);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (this) {
            if (isLinkThread()) linkThread = null;
        }
    }

    /** Reads until the link ends, handing each read to the callback. */
    protected void receive(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            OnReceiveCallback callback = onReceiveCallback;
            if (callback != null) callback.onReceive(Arrays.copyOf(buffer, n));
        }
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
