/*
 * Runs the endoscope app's main screen. Home, album and about pages switch through toggle buttons
 * that act as radio groups, and the play button opens a control fragment. While the activity is
 * resumed, a connectivity broadcast receiver fetches the current device, sends its raw bytes to a
 * shared parser, starts a one-second heartbeat and connects. The parser's battery callbacks then
 * restore the connected look that the receiver resets when the local address is outside the device
 * subnet. The devices field, the parser and the minimum battery value are shared between the
 * receiver, onResume, onPause and finish.
 */
package com.velnorel.endoscope.activitys;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.velnorel.bkdevices.BKCMDCommunicator;
import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.endoscope.Constants;
import com.velnorel.endoscope.DevicesUtil;
import com.velnorel.endoscope.NetworkUtils;
import com.velnorel.endoscope.PrivacyPolicyHelper;
import com.velnorel.endoscope.R;
import com.velnorel.endoscope.RxDataParseTool;
import com.velnorel.endoscope.media_file_list_fragment.MediaFileListFragment;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ConstraintLayout mHomePage;
    private LinearLayout mAlbumPage;
    private FrameLayout mHelpPage;
    private ToggleButton mHomeBtn;
    private ToggleButton mAlbumBtn;
    private ToggleButton mAboutBtn;
    private Button mPlayBtn;
    private ToggleButton mAlbumPhotoBtn;
    private ToggleButton mAlbumVideoBtn;
    /**
     * Both fragments are declared in the layout and found in initView; the casts elsewhere assume
     * they are MediaFileListFragment instances.
     */
    private Fragment mPhotoFragment;
    private Fragment mVideoFragment;
    private TextView mPlayText;
    private View mConnectState;
    private TextView mBatteryProgressText;
    private View mConnectWiFiBtn;
    private TextView mPrivacyPolicyText;
    private View mAboutPageConnectWiFiBtn;
    private View mBatteryBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView; Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        initView();
        ((MediaFileListFragment) mVideoFragment).setIsVideo(true);
        getSupportFragmentManager().beginTransaction().hide(mVideoFragment).commit();

        // The dialog shows until the user agrees once. Agreeing stores the flag; declining calls
        // finish, which also runs the overridden finish below and releases the device.
        if (!Constants.getIsAgreePrivacyPolicy(this)) {
            PrivacyPolicyHelper.showDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Constants.setIsAgreePrivacyPolicy(getApplicationContext(), true);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    /**
     * The album button gets both a checked listener and a click listener, but onClick has no case
     * for it, so only its checked change has any effect.
     */
    private void initView() {

        mPlayBtn = findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(this);
        mPlayText = findViewById(R.id.play_text);
        mConnectState = findViewById(R.id.connect_state);
        mBatteryProgressText = findViewById(R.id.battery_progress_text);
        mBatteryBackground = findViewById(R.id.battery_bg);
        mConnectWiFiBtn = findViewById(R.id.connect_wifi_btn);
        mConnectWiFiBtn.setOnClickListener(this);
        mPrivacyPolicyText = findViewById(R.id.privacy_policy_text);
        PrivacyPolicyHelper.initPrivacyPolicyTextView(mPrivacyPolicyText);
        mAboutPageTitle = findViewById(R.id.about_page_title);
        mAboutPageTitle.setOnClickListener(this);
        mAboutPageConnectWiFiBtn = findViewById(R.id.about_page_connect_wifi_btn);
        mAboutPageConnectWiFiBtn.setOnClickListener(this);

        mHomePage = findViewById(R.id.home_page);
        mAlbumPage = findViewById(R.id.album_page);
        mHelpPage = findViewById(R.id.about_page);
        mHomeBtn = findViewById(R.id.home_btn);
        mHomeBtn.setOnCheckedChangeListener(this);
        mAlbumBtn = findViewById(R.id.album_btn);
        mAlbumBtn.setOnCheckedChangeListener(this);
        mAboutBtn = findViewById(R.id.about_btn);
        mAboutBtn.setOnCheckedChangeListener(this);
        mAlbumBtn.setOnClickListener(this);

        mPhotoFragment = getSupportFragmentManager().findFragmentById(R.id.photo_fragment);
        mVideoFragment = getSupportFragmentManager().findFragmentById(R.id.video_fragment);
        mAlbumPhotoBtn = findViewById(R.id.album_photo_btn);
        mAlbumPhotoBtn.setOnCheckedChangeListener(this);
        mAlbumVideoBtn = findViewById(R.id.album_video_btn);
        mAlbumVideoBtn.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_btn:
                // The connect-Wi-Fi button's visibility serves as the connection state: the
                // network receiver shows it and the battery callback hides it, so play either
                // sends the user to connect or opens the controls.
                if (mConnectWiFiBtn.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(this, ConnectProductsWifiActivity.class);
                    startActivity(intent);
                } else {
                    showControlFragment();
                }
                break;
            case R.id.connect_wifi_btn:
                startActivity(new Intent(this, ConnectProductsWifiActivity.class));
                break;
            case R.id.about_page_title:
                checkIfNeedShowDevicesFlag();
                break;
            case R.id.about_page_connect_wifi_btn:
                // Opens the system Wi-Fi settings directly rather than the app's own connect
                // screen.
                Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingsIntent);
                break;
            default:
                break;
        }
    }


    /**
     * Tap-burst state for the hidden device-info gesture on the about page title.
     */
    private long lastClickAboutPageTitleTime;
    private int clickAboutPageTitleCount;

    // Five quick taps on the about page title show the device flag and firmware build date
    private void checkIfNeedShowDevicesFlag() {
        // devices is only set by the network receiver, so taps before a connectivity broadcast are
        // ignored and not counted.
        if (devices == null) return;

        // A tap more than 500 ms after the one before starts a new burst and counts as 1. Five
        // taps, each within 500 ms of the one before, reach the count of 5.
        if ((System.currentTimeMillis() - lastClickAboutPageTitleTime) < 500) {
            clickAboutPageTitleCount++;
        } else {
            clickAboutPageTitleCount = 1;
        }

        if (clickAboutPageTitleCount >= 5) {
            mAboutPageTitle.setText("wait...");
            // The cast assumes the connected device's command communicator is a BKCMDCommunicator.
            // The flag request has no callback; the title is built from both public fields the
            // communicator holds, read 200 ms after the build-date result reports success.
            BKCMDCommunicator bkcmdCommunicator = (BKCMDCommunicator) devices.getCMDCommunicator();
            bkcmdCommunicator.getDevicesFlagString(true, 5, null);
            bkcmdCommunicator.getFirmwareBuildDataString(true, 5, new CMDCommunicator.OnExecuteCMDResult() {
                @Override
                public void onResult(int resultCode, String resultString) {
                    if (resultCode >= 0) {
                        mAboutPageTitle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mAboutPageTitle.setText(bkcmdCommunicator.devicesFlagString + " " + bkcmdCommunicator.firmwareBuildDataString);
                            }
                        }, 200);
                    }
                }
            });

            // After a burst the count restarts: the next tap becomes 1 either way, via ++ from 0
            // if quick or by the reset if slow.
            clickAboutPageTitleCount = 0;
        }

        // Stored after the check so each tap is compared with the tap before it, not with the
        // start of the burst.
        lastClickAboutPageTitleTime = System.currentTimeMillis();
    }

    /**
     * Each button group acts as a radio group. Checking one unchecks its siblings, which re-enters
     * this method with isChecked false; that path is ignored because isPressed is false. A user
     * tap that unchecks the current button has isPressed true and re-checks it, so one button in
     * each group stays checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.home_btn:
                if (isChecked) {
                    mHomePage.setVisibility(View.VISIBLE);
                    mHelpPage.setVisibility(View.INVISIBLE);
                    mAlbumPage.setVisibility(View.INVISIBLE);
                    mAlbumBtn.setChecked(false);
                    mAboutBtn.setChecked(false);
                }
                if (!isChecked && buttonView.isPressed()) {
                    mHomeBtn.setChecked(true);
                }
                break;
            case R.id.album_btn:
                if (isChecked) {
                    mHomePage.setVisibility(View.INVISIBLE);
                    mHelpPage.setVisibility(View.INVISIBLE);
                    mAlbumPage.setVisibility(View.VISIBLE);
                    ((MediaFileListFragment) mPhotoFragment).discoverFile();
                    ((MediaFileListFragment) mVideoFragment).discoverFile();
                    mAboutBtn.setChecked(false);
                    mHomeBtn.setChecked(false);
                }
                if (!isChecked && buttonView.isPressed()) {
                    mAlbumBtn.setChecked(true);
                }
                break;
            case R.id.album_photo_btn:
                if (isChecked) {
                    // The photo and video sub-tabs swap which fragment is shown within the same
                    // transaction.
                    getSupportFragmentManager().beginTransaction().show(mPhotoFragment).hide(mVideoFragment).commit();
                    mAlbumVideoBtn.setChecked(false);
                }
                if (!isChecked && buttonView.isPressed()) {
                    mAlbumPhotoBtn.setChecked(true);
                }
                break;
            case R.id.album_video_btn:
                if (isChecked) {
                    getSupportFragmentManager().beginTransaction().show(mVideoFragment).hide(mPhotoFragment).commit();
                    mAlbumPhotoBtn.setChecked(false);
                }
                if (!isChecked && buttonView.isPressed()) {
                    mAlbumVideoBtn.setChecked(true);
                }
                break;
            case R.id.about_btn:
                if (isChecked) {
                    mHomePage.setVisibility(View.INVISIBLE);
                    mHelpPage.setVisibility(View.VISIBLE);
                    mAlbumPage.setVisibility(View.INVISIBLE);
                    mAlbumBtn.setChecked(false);
                    mHomeBtn.setChecked(false);
                }
                if (!isChecked && buttonView.isPressed()) {
                    mAboutBtn.setChecked(true);
                }
                break;
            default:
        }
    }

    /**
     * Created lazily on the first play and then only shown or hidden; back hides it rather than
     * removing it.
     */
    private ControlFragment controlFragment;

    private void showControlFragment() {
        // Makes sure a device object exists before the controls appear, even if no connectivity
        // broadcast has arrived yet.
        if (DevicesUtil.getCurrentConnectDevices() == null) DevicesUtil.initDevices(getApplicationContext());

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        // On API 33 and above the storage permissions are not requested and the fragment appears
        // at once. Below that, Acp asks for both storage permissions, and the fragment appears
        // only on grant; on denial nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//TIRAMISU=33
            if (controlFragment == null) {
                controlFragment = new ControlFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.control_fragment_container, controlFragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().show(controlFragment).commit();
            }
        } else {
            Acp.getInstance(this).request(new AcpOptions.Builder(this)
                            .setPermissions(permissions)
                            .build()
                    , new AcpListener() {
                @Override
                public void onGranted() {
                    if (controlFragment == null) {
                        controlFragment = new ControlFragment();
                        getSupportFragmentManager().beginTransaction().add(R.id.control_fragment_container, controlFragment).commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().show(controlFragment).commit();
                    }
                }

                @Override
                public void onDenied(List<String> permissions) {
                }
            });
        }
    }

    /**
     * Offers a jump to the system location settings; cancel just dismisses the dialog.
     */
    private void showOpenGPSDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.open_location))
                .setMessage(getString(R.string.we_need_to_known_the_devices_you_connectting_to))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 转到手机设置界面，用户设置GPS
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent); // 设置完成后返回到原来的界面
                    }
                }).show();
    }


    /**
     * 判断定位服务是否开启
     *
     * @param context
     * @return true 表示开启
     */
    public static boolean isLocServiceEnable(Context context) {
        // Returns true when either the GPS or the network location provider is enabled, so one of
        // them is enough.
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * Set only by the network receiver; null until the first connectivity broadcast while resumed.
     */
    private Devices devices;

    /**
     * Registered in onResume and unregistered in onPause, so it reacts to connectivity changes
     * only while the screen is in front.
     */
    private final BroadcastReceiver networkChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets the battery minimum so a new connection's readings are not held down by an
            // earlier low value.
            minBattery = 100;

            if (DevicesUtil.getCurrentConnectDevices() == null) DevicesUtil.initDevices(getApplicationContext());
            devices = DevicesUtil.getCurrentConnectDevices();

            if (devices != null){
                // Raw bytes from the device go to the shared parser, whose callbacks are installed
                // in onResume.
                devices.getRxTxCommunicator().setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
                    @Override
                    public void onReceive(byte[] rxData) {
                        rxDataParseTool.parse(rxData);
                    }
                });
                //autoReconnect
                devices.getRxTxCommunicator().setAutoReconnect(true, 3);
                devices.getRxTxCommunicator().setShouldReconnectTimes(-1);
                //send heart-beat
                if (sendHeartBeatTask != null) sendHeartBeatTask.dispose();
                // Any earlier heartbeat is disposed first so repeated broadcasts don't stack
                // timers; each tick reads the devices field and sends a one-byte zero packet.
                sendHeartBeatTask = Observable.interval(1, TimeUnit.SECONDS)
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {

                                devices.getRxTxCommunicator().send(new byte[1]);
                            }
                        });
                // Connect is called only after the receive callback, reconnect settings and
                // heartbeat are in place.
                devices.getRxTxCommunicator().connect();

                // Posted to a view's queue so the dialog check runs on the main thread after this
                // receiver returns.
                mPlayBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        NetworkUtils.checkIfNeedShowDialog(MainActivity.this);
                    }
                });
            }

            String ip = DevicesUtil.getLocalIpAddress(context);

            // An address outside 192.168.18. switches to the disconnected look; only a battery
            // reading from the parser switches it back.
            if (!ip.contains("192.168.18.")) {
                //not the specified devices
                mBatteryProgressText.setVisibility(View.INVISIBLE);
                mBatteryBackground.setVisibility(View.INVISIBLE);
                mConnectWiFiBtn.setVisibility(View.VISIBLE);
                mPlayBtn.setBackgroundResource(R.drawable.home_page_start_btn_gray);
                mPlayText.setTextColor(getResources().getColor(R.color.colorGary));
                mPlayText.setText(getResources().getText(R.string.connect));
                mConnectState.setBackgroundResource(R.drawable.home_page_not_connected_bg);
            }
        }
    };

    /**
     * One parser instance is shared by the receiver's callback and onResume's callback, so the
     * callbacks set in onResume apply to data wired up later by the receiver.
     */
    final RxDataParseTool rxDataParseTool = new RxDataParseTool();
    private Disposable sendHeartBeatTask;
    /**
     * Lowest battery percentage seen since the last reset, so the shown level never rises within a
     * connection.
     */
    private int minBattery = 100;
    private TextView mAboutPageTitle;

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Pairs with unregisterReceiver in onPause; registering twice without it would make that
        // call fail.
        registerReceiver(networkChangeListener, filter);

        // After onPause cleared the callback, this re-attaches it to an existing device; the
        // connection itself is restored by the next broadcast.
        if (devices != null)
            devices.getRxTxCommunicator().setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
                @Override
                public void onReceive(byte[] rxData) {
                    rxDataParseTool.parse(rxData);
                }
            });

        minBattery = 100;
        rxDataParseTool.setCallback(new RxDataParseTool.OnDataCallback() {
            @Override
            public void onSensor(int ax, int ay, int az, int T) {
                // Sensor samples reach the control fragment only while it exists and is visible;
                // otherwise they are dropped.
                if (controlFragment != null && !controlFragment.isHidden()) {
                    controlFragment.onSensor(ax, ay, az, T);
                }
            }

            @Override
            public void onBattery(final int battery) {
                // Views are updated on the main thread, since the parser callback is not
                // guaranteed to run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Piecewise linear mapping from raw battery value to percentage
                        int p;
                        // Casting truncates the result, as traced here: 3400 gives
                        // 3400×0.1549−436.519 ≈ 90.1, so 90; 3200 gives 3200×0.3127−955.33 ≈ 45.3,
                        // so 45; 3000 gives 3000×0.01786−50 ≈ 3.6, so 3.
                        if (battery > 3295) {
                            p = (int) (battery * 0.1549 - 436.519);
                        } else if (battery > 3070) {
                            p = (int) (battery * 0.3127 - 955.33);
                        } else {
                            p = (int) (battery * 0.01786 - 50);
                        }

                        // 3500 would give about 105.6 and is clamped to 100; negative results are
                        // clamped to 0.
                        if (p > 100) p = 100;

                        if (p < 0) p = 0;


                        // Readings of 80, 82 and 79 display as 80, 80 and 79, so brief upward
                        // jumps are never shown.
                        if (p < minBattery) {
                            minBattery = p;
                        }

                        p = minBattery;

                        mBatteryProgressText.setText(p + "");

                        // This restores the connected look, battery level included, that the network
                        // receiver replaces when the local address is outside 192.168.18.x. A battery
                        // reading is taken as proof that the device is reachable.
                        if (mBatteryProgressText.getVisibility() != View.VISIBLE) {
                            mBatteryProgressText.setVisibility(View.VISIBLE);
                            mBatteryBackground.setVisibility(View.VISIBLE);
                            mConnectWiFiBtn.setVisibility(View.INVISIBLE);
                            mPlayBtn.setBackgroundResource(R.drawable.home_page_start_btn);
                            mPlayText.setTextColor(getResources().getColor(R.color.colorPrimary));
                            mPlayText.setText(getResources().getText(R.string.start));
                            mConnectState.setBackgroundResource(R.drawable.home_page_connected_bg);
                        }

                        // The level shown is the held minimum, so the warning background stays on
                        // once it drops below 15, until the minimum is reset.
                        if (p < 15) {
                            mBatteryBackground.setBackgroundResource(R.drawable.home_page_battery_bg_warning);
                        } else {
                            mBatteryBackground.setBackgroundResource(R.drawable.home_page_battery_bg_normal);
                        }
                    }
                });
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Teardown mirrors onResume and the receiver: stop listening, stop the heartbeat, detach
        // the byte callback, disconnect, and finally detach the parser callback.
        unregisterReceiver(networkChangeListener);
        if (devices != null) {

            if (sendHeartBeatTask != null) sendHeartBeatTask.dispose();

            devices.getRxTxCommunicator().setOnReceiveCallback(null);
            devices.getRxTxCommunicator().disconnect();
        }

        rxDataParseTool.setCallback(null);
    }

    @Override
    public void onBackPressed() {
        // Back first hides a visible control fragment and only leaves the activity when none is
        // showing.
        if (controlFragment != null && !controlFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().hide(controlFragment).commit();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void finish() {
        // Runs on every finish, including a declined privacy policy: the heartbeat is stopped and
        // the link closed, then the device holder is released even when devices is null.
        super.finish();
        if (devices != null) {
            devices.getRxTxCommunicator().stopSendHeartBeatPackage();
            devices.getRxTxCommunicator().disconnect();
        }
        DevicesUtil.releaseDevices();
    }
}
