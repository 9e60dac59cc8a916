/*
 * Replacement for the maker's device library, which no registry serves: the device's live
 * picture, a link that takes JPEG frames, each behind its length as a 4-byte big-endian number.
 */
package com.velnorel.deviceshub.base;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoCommunicator extends RxTxCommunicator {

    public interface OnFrameCallback {
        void onFrame(byte[] jpeg);
    }

    private volatile OnFrameCallback onFrameCallback;

    public VideoCommunicator(String host, int port) {
        super(host, port);
    }

    public void setOnFrameCallback(OnFrameCallback onFrameCallback) {
        this.onFrameCallback = onFrameCallback;
    }

    @Override
    protected void receive(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        while (true) {
            byte[] frame = new byte[data.readInt()];
            data.readFully(frame);
            OnFrameCallback callback = onFrameCallback;
            if (callback != null) callback.onFrame(frame);
        }
    }
}
