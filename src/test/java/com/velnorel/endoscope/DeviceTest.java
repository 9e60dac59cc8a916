/*
 * Each test starts a StandInEndoscope before a MainActivity built with Robolectric, fakes the WiFi
 * state, sends a connectivity broadcast, then uses waitFor to poll the activity's views or the
 * endoscope's counters until the expected state appears. The link runs on real threads, so the
 * waits mix main-looper idling with real sleeps. setWifi, waitFor and broadcastConnectivity are
 * package-visible because MainActivityTest reuses them.
 */
package com.velnorel.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnorel.endoscope.activitys.ControlFragment;
import com.velnorel.endoscope.activitys.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInEndoscope;

/** Jobs that need the device, against the stand-in endoscope of stubs/ on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private StandInEndoscope endoscope;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The phone's WiFi address; the gateway, where the endoscope is, is this machine. */
    static void setWifi(String ip) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ByteBuffer.wrap(InetAddress.getLoopbackAddress().getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * Sets the network that ConnectivityManager reports as active, which
     * NetworkUtils.checkIfNeedShowDialog compares with TYPE_MOBILE.
     */
    private static void setActiveNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round. Each round idles the main looper by 20 ms of
        // its clock, so posted UI work such as ControlFragment's picture updates runs, and sleeps
        // 20 ms of real time for work on other threads. A timeout fails with the message "timed
        // out".
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void broadcastConnectivity(Activity activity, String ip) throws Exception {
        setWifi(ip);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle delivers the broadcast and runs everything it posts on the main looper before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void startStandInAndActivity() throws Exception {
        // Agreeing up front keeps the privacy notice closed, so the only dialog a test can see is
        // the mobile-data one.
        Constants.setIsAgreePrivacyPolicy(RuntimeEnvironment.getApplication(), true);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        // Started before the activity so the device is reachable from the first attempt; the first
        // two arguments are the name and date that fiveQuickTapsShowFlagAndBuildDate expects in
        // the title.
        endoscope = new StandInEndoscope("EP-07", "2025-03-14", 3296, 0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        // Pausing unlinks first, as pauseUnlinksAndFinishReleases checks, before the endoscope
        // closes.
        controller.pause();
        activity.finish();
        endoscope.close();
    }

    @Test
    public void linkCarriesFramesAndHeartbeatsAndComesBack() throws Exception {
        broadcastConnectivity(activity, "192.168.18.100");
        // The endoscope's battery value 3296 must show as 74, and the WiFi network set up before
        // the test means no dialog opens.
        waitFor(() -> text(R.id.battery_progress_text).equals("74"));
        assertNull(ShadowDialog.getLatestDialog());
        waitFor(() -> endoscope.heartbeatBytes.get() > 0);
        int heartbeats = endoscope.heartbeatBytes.get();
        Thread.sleep(2000);
        int sent = endoscope.heartbeatBytes.get() - heartbeats;
        // A growth of 1 to 3 over 2 s fails both a stalled heartbeat and a flooding one.
        assertTrue(sent + " heartbeats in 2 s", sent >= 1 && sent <= 3);

        // A new endoscope after close, with no new broadcast; the heartbeat count rising again
        // shows that the app relinks by itself.
        endoscope.close();
        endoscope = new StandInEndoscope("EP-07", "2025-03-14", 3296, 0);
        waitFor(() -> endoscope.heartbeatBytes.get() > 0);

        // Switching the active network to mobile and broadcasting again must bring up the
        // mobile-data dialog.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        broadcastConnectivity(activity, "192.168.18.100");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void batteryShowsPercentWarnsAndRestoresConnectedLook() throws Exception {
        // Closed before the broadcast, so the first link attempt finds no device and the connected
        // look must stay off.
        endoscope.close();
        broadcastConnectivity(activity, "10.0.0.7");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.battery_progress_text).getVisibility());
        // Started again with no broadcast, so the app must find it by retrying.
        endoscope = new StandInEndoscope("EP-07", "2025-03-14", 3296, 0);
        waitFor(() -> text(R.id.battery_progress_text).equals("74"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.battery_progress_text).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.connect_wifi_btn).getVisibility());
        assertEquals(R.drawable.home_page_connected_bg, shadowOf(activity.findViewById(R.id.connect_state).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.home_page_battery_bg_normal, shadowOf(activity.findViewById(R.id.battery_bg).getBackground()).getCreatedFromResId());

        // Pause and resume drop the link and the broadcast relinks it, so the new value 3100 is
        // read over a fresh link and must show as 14 on the warning background.
        endoscope.battery = 3100;
        controller.pause().resume();
        broadcastConnectivity(activity, "192.168.18.100");
        waitFor(() -> text(R.id.battery_progress_text).equals("14"));
        assertEquals(R.drawable.home_page_battery_bg_warning, shadowOf(activity.findViewById(R.id.battery_bg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void fiveQuickTapsShowFlagAndBuildDate() throws Exception {
        View title = activity.findViewById(R.id.about_page_title);
        // Five taps before any link leave the title unchanged, because the device details need a
        // connection.
        for (int i = 0; i < 5; i++) title.performClick();
        assertEquals("Endoscope", text(R.id.about_page_title));

        broadcastConnectivity(activity, "192.168.18.100");
        // Two bursts of four taps, 600 ms apart, make eight taps with no change, so the count must
        // start over after such a pause.
        for (int burst = 0; burst < 2; burst++) {
            for (int i = 0; i < 4; i++) title.performClick();
            assertEquals("Endoscope", text(R.id.about_page_title));
            Thread.sleep(600);
        }
        for (int i = 0; i < 5; i++) title.performClick();
        // The fifth quick tap shows wait... at once, and the title changes when the device's name
        // and date arrive.
        assertEquals("wait...", text(R.id.about_page_title));
        waitFor(() -> text(R.id.about_page_title).equals("EP-07 2025-03-14"));
    }

    @Test
    public void pauseUnlinksAndFinishReleases() throws Exception {
        broadcastConnectivity(activity, "192.168.18.100");
        // The test waits for both the link and a first heartbeat, so a later freeze of the count
        // means a real stop.
        waitFor(() -> endoscope.linked && endoscope.heartbeatBytes.get() > 0);
        controller.pause();
        waitFor(() -> !endoscope.linked);
        int heartbeats = endoscope.heartbeatBytes.get();
        // No heartbeat bytes at all may arrive in the 1.5 s after the pause.
        Thread.sleep(1500);
        assertEquals(heartbeats, endoscope.heartbeatBytes.get());

        controller.resume();
        broadcastConnectivity(activity, "192.168.18.100");
        waitFor(() -> endoscope.linked);
        // Straight after finish(), with no destroy driven through the controller, the shared
        // device must already be released.
        activity.finish();
        assertNull(DevicesUtil.getCurrentConnectDevices());
        waitFor(() -> !endoscope.linked);
    }

    @Test
    public void controlScreenShowsPictureTurnedByTilt() throws Exception {
        broadcastConnectivity(activity, "192.168.18.100");
        waitFor(() -> endoscope.linked);
        // Once linked, the play button shows the control fragment, and idle commits that
        // transaction.
        activity.findViewById(R.id.play_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment control = activity.getSupportFragmentManager().findFragmentById(R.id.control_fragment_container);
        ImageView picture = control.requireView().findViewById(R.id.control_picture);
        waitFor(() -> picture.getDrawable() != null);
        // A tilt of 30 must turn the picture to -30, and -45 to 45, because ControlFragment sets
        // the rotation to minus the tilt.
        endoscope.tiltDegrees = 30;
        waitFor(() -> Math.abs(picture.getRotation() + 30) < 1);
        endoscope.tiltDegrees = -45;
        waitFor(() -> Math.abs(picture.getRotation() - 45) < 1);

        // Back hides the control fragment instead of removing it, so it keeps its helper.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(control.isHidden());
        // While the fragment is hidden, a tilt of 60 must not reach the helper. Polling with
        // Long.MAX_VALUE gives the newest sample, which must still be -45. The private field is
        // read by its name.
        endoscope.tiltDegrees = 60;
        Thread.sleep(1000);
        Field helper = ControlFragment.class.getDeclaredField("gyroDataFrameDataSyncHelper");
        helper.setAccessible(true);
        GyroDataFrameDataSyncHelper.GyroBean newest = ((GyroDataFrameDataSyncHelper) helper.get(control)).pollGyroData(Long.MAX_VALUE);
        assertEquals(-45, newest.degree, 1);

        activity.findViewById(R.id.play_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Play again shows the same fragment instance, whose picture then follows the tilt of 60
        // to -60.
        assertSame(control, activity.getSupportFragmentManager().findFragmentById(R.id.control_fragment_container));
        assertFalse(control.isHidden());
        waitFor(() -> Math.abs(picture.getRotation() + 60) < 1);
        // The first back hides the control fragment and the second finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
