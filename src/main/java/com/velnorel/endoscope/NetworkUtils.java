/*
 * A single static check, given an Activity because the dialog needs a window; it reads
 * ConnectivityManager, only shows UI and returns nothing.
 */
package com.velnorel.endoscope;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

public class NetworkUtils {

    /**
     * The endoscope's WiFi has no internet, so the phone may move its traffic to mobile data. When
     * mobile data is the active network, a dialog asks the user to turn it off.
     */
    public static void checkIfNeedShowDialog(Activity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and no dialog, and WiFi or any type other than TYPE_MOBILE
        // also shows nothing.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            // The null listener makes OK just dismiss the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.turn_off_mobile_data)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
