/*
 * Replacement for the maker's device library, which no registry serves: one endoscope at host,
 * with its data link, its command channel and its live picture, each on a TCP port of its own.
 */
package com.velnorel.deviceshub.base;

public class Devices {

    public static final int DATA_PORT = 8030;
    public static final int VIDEO_PORT = 8031;

    private final RxTxCommunicator rxTxCommunicator;
    private final CMDCommunicator cmdCommunicator;
    private final VideoCommunicator videoCommunicator;

    public Devices(String host, CMDCommunicator cmdCommunicator) {
        this.rxTxCommunicator = new RxTxCommunicator(host, DATA_PORT);
        this.cmdCommunicator = cmdCommunicator;
        this.videoCommunicator = new VideoCommunicator(host, VIDEO_PORT);
    }

    public RxTxCommunicator getRxTxCommunicator() {
        return rxTxCommunicator;
    }

    public CMDCommunicator getCMDCommunicator() {
        return cmdCommunicator;
    }

    public VideoCommunicator getVideoCommunicator() {
        return videoCommunicator;
    }
}
