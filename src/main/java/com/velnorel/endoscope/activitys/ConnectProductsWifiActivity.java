/*
 * A single screen whose only action hands the user over to the system WiFi settings.
 */
package com.velnorel.endoscope.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.velnorel.endoscope.R;

/** Asks the user to join the endoscope's WiFi; the button opens the WiFi settings. */
public class ConnectProductsWifiActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_products_wifi);
        findViewById(R.id.connect_products_wifi_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Nothing comes back from the settings screen, and this activity does not recheck the
        // network when the user returns to it.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
