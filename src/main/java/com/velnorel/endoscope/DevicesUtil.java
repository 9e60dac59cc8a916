/*
 * Holds the single Devices object that the app talks to, built for the WiFi gateway's address, and
 * turns WifiManager's integer addresses into dotted text.
 */
package com.velnorel.endoscope;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.velnorel.bkdevices.BKCMDCommunicator;
import com.velnorel.deviceshub.base.Devices;

public class DevicesUtil {

    /**
     * Shared by every screen; it is null before initDevices and after releaseDevices, so readers
     * such as ControlFragment must check for null.
     */
    private static Devices currentConnectDevices;

    /**
     * The endoscope is the access point that the phone joined, so the device is made for the
     * gateway address of the WiFi's DHCP info.
     */
    public static void initDevices(Context context) {
        String host = toIpAddress(getWifiManager(context).getDhcpInfo().gateway);
        currentConnectDevices = new Devices(host, new BKCMDCommunicator(host));
    }

    public static Devices getCurrentConnectDevices() {
        return currentConnectDevices;
    }

    public static void releaseDevices() {
        currentConnectDevices = null;
    }

    /** The phone's WiFi address as dotted text, "0.0.0.0" when it has none. */
    public static String getLocalIpAddress(Context context) {
        return toIpAddress(getWifiManager(context).getConnectionInfo().getIpAddress());
    }

    private static WifiManager getWifiManager(Context context) {
        // WifiManager is taken from the application context, as Android lint asks, so it never
        // holds on to an Activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    // WifiManager gives IPv4 addresses as ints with the first byte lowest.
    private static String toIpAddress(int ip) {
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >>> 24);
    }
}
