/*
 * Robolectric checks of MainActivity's screens with no device at all: tab switching, the privacy
 * notice and its links, the album lists and the not-connected home page. Each test builds its
 * activity through start(), and tap() presses, clicks and idles so that transactions finish before
 * the assertions. Robolectric gives each test fresh preferences, so the privacy notice opens on
 * every start until a test agrees within itself.
 */
package com.velnorel.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.velnorel.endoscope.activitys.ConnectProductsWifiActivity;
import com.velnorel.endoscope.activitys.MainActivity;
import com.velnorel.endoscope.activitys.WebViewHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A user's tap: pressed, unlike a change made in code. */
    static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        // Idling runs whatever the click posted, such as fragment transactions, before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsSwitchPagesAndOneStaysChecked() {
        MainActivity activity = start();
        int[] tabs = {R.id.home_btn, R.id.album_btn, R.id.about_btn};
        int[] pages = {R.id.home_page, R.id.album_page, R.id.about_page};
        // With tab order 1, 2, 2, 0, the repeated 2 checks that tapping the checked tab leaves it
        // checked instead of toggling it off. After each tap exactly that tab is checked and only
        // its page is visible.
        for (int tab : new int[]{1, 2, 2, 0}) {
            tap(activity.findViewById(tabs[tab]));
            for (int i = 0; i < 3; i++) {
                assertEquals(i == tab, ((ToggleButton) activity.findViewById(tabs[i])).isChecked());
                assertEquals(i == tab ? View.VISIBLE : View.INVISIBLE, activity.findViewById(pages[i]).getVisibility());
            }
        }
    }

    @Test
    public void privacyNoticeAgreeIsStoredExitFinishes() {
        MainActivity first = start();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Refusing with the negative button must finish the activity.
        tap(notice.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(first.isFinishing());

        // Nothing was stored, so a new activity shows a new notice.
        start();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != notice && again.isShowing());
        tap(again.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(Constants.getIsAgreePrivacyPolicy(RuntimeEnvironment.getApplication()));
        start();
        // After agreeing, a third start shows no notice, so the latest dialog is still the one
        // that was agreed to.
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void linksOpenAgreementAndPolicy() {
        MainActivity activity = start();
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        // The notice's first custom child and the about page's privacy text must each carry
        // exactly two links.
        for (TextView links : new TextView[]{(TextView) custom.getChildAt(0), activity.findViewById(R.id.privacy_policy_text)}) {
            Spanned text = (Spanned) links.getText();
            ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
            // Once sorted by start position, the first link must open the user agreement and the
            // second the privacy policy, whatever order getSpans returns.
            Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
            assertEquals(2, spans.length);
            String[] pages = {"user_agreement.html", "privacy_policy.html"};
            for (int i = 0; i < 2; i++) {
                spans[i].onClick(links);
                // getNextStartedActivity takes the intent off the queue, so each span is checked
                // against its own intent.
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(WebViewHelpActivity.class.getName(), intent.getComponent().getClassName());
                // The help activity is built with that very intent, so the extra it carries
                // decides which page loads.
                Activity help = Robolectric.buildActivity(WebViewHelpActivity.class, intent).setup().get();
                WebView webView = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
                assertEquals("file:///android_asset/" + pages[i], shadowOf(webView).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void albumListsSavedPhotosAndVideos() throws Exception {
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File movies = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // The files exist before start. b.jpg is made before a.jpg, so the expected order a.jpg,
        // b.jpg comes from sorting, not creation order.
        for (String name : new String[]{"b.jpg", "a.jpg"}) assertTrue(new File(pictures, name).createNewFile());
        for (String name : new String[]{"c.mp4", "d.mp4"}) assertTrue(new File(movies, name).createNewFile());
        MainActivity activity = start();
        tap(activity.findViewById(R.id.album_btn));
        // Opening the album tab fills both lists, including the video list whose fragment is not
        // on show.
        assertEquals(List.of("a.jpg", "b.jpg"), listed(activity, R.id.photo_fragment));
        assertEquals(List.of("c.mp4", "d.mp4"), listed(activity, R.id.video_fragment));

        tap(activity.findViewById(R.id.album_video_btn));
        // The video button shows the video fragment and hides the photo one.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.video_fragment).isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.photo_fragment).isHidden());

        // After the videos are deleted, leaving the album and opening it again must list afresh,
        // which gives an empty list.
        for (File file : movies.listFiles()) assertTrue(file.delete());
        tap(activity.findViewById(R.id.home_btn));
        tap(activity.findViewById(R.id.album_btn));
        assertEquals(List.of(), listed(activity, R.id.video_fragment));
    }

    private static List<String> listed(MainActivity activity, int fragmentId) {
        // This relies on the fragment's root view being its ListView, as MediaFileListFragment
        // makes it.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(fragmentId).getView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void notConnectedLeadsToWifiSettings() throws Exception {
        // No endoscope is started here, so after the broadcast the home page must show the
        // not-connected look and the play text Connect.
        MainActivity activity = start();
        DeviceTest.broadcastConnectivity(activity, "10.0.0.7");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.battery_progress_text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_wifi_btn).getVisibility());
        assertEquals(R.drawable.home_page_not_connected_bg, shadowOf(activity.findViewById(R.id.connect_state).getBackground()).getCreatedFromResId());
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.play_text)).getText().toString());

        // While not connected, both play and connect_wifi lead to ConnectProductsWifiActivity.
        for (int button : new int[]{R.id.play_btn, R.id.connect_wifi_btn}) {
            tap(activity.findViewById(button));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ConnectProductsWifiActivity.class.getName(), intent.getComponent().getClassName());
        }
        // The activity is built on its own, and its button must then open the system WiFi
        // settings.
        Activity connect = Robolectric.buildActivity(ConnectProductsWifiActivity.class).setup().get();
        tap(connect.findViewById(R.id.connect_products_wifi_btn));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(connect).getNextStartedActivity().getAction());
        // The about page's button goes straight to the WiFi settings.
        tap(activity.findViewById(R.id.about_page_connect_wifi_btn));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.finish();
        // Even an activity that never linked must leave no shared device after finish().
        assertNull(DevicesUtil.getCurrentConnectDevices());
    }
}
