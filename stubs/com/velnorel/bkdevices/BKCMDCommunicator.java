/*
 * Replacement for the maker's device library, which no registry serves: the commands that ask the
 * device for its flag and its firmware build date, whose answers are kept in the public fields.
 */
package com.velnorel.bkdevices;

import com.velnorel.deviceshub.base.CMDCommunicator;

public class BKCMDCommunicator extends CMDCommunicator {

    public volatile String devicesFlagString;
    public volatile String firmwareBuildDataString;

    public BKCMDCommunicator(String host) {
        super(host);
    }

    public void getDevicesFlagString(boolean async, int timeoutSeconds, OnExecuteCMDResult onResult) {
        executeCMD("GET_DEVICES_FLAG", async, timeoutSeconds, answer -> devicesFlagString = answer, onResult);
    }

    public void getFirmwareBuildDataString(boolean async, int timeoutSeconds, OnExecuteCMDResult onResult) {
        executeCMD("GET_FIRMWARE_BUILD_DATE", async, timeoutSeconds, answer -> firmwareBuildDataString = answer, onResult);
    }
}
