/*
 * Runs the device's video only while the fragment is both started and shown. Each frame is decoded
 * and displayed with the rotation of the tilt sample that gyroDataFrameDataSyncHelper gives for
 * the frame's arrival time. Tilt arrives separately through onSensor, which turns accelerometer
 * readings into degrees for the same helper, so the two streams meet only there.
 */
package com.velnorel.endoscope.activitys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.endoscope.DevicesUtil;
import com.velnorel.endoscope.GyroDataFrameDataSyncHelper;
import com.velnorel.endoscope.R;

/**
 * The control screen: the device's live picture while it is shown, each frame turned by the tilt
 * sample nearest its time, so that the picture stays upright.
 */
public class ControlFragment extends Fragment {

    /**
     * Made once with the fragment, so its samples survive a hide and show. DeviceTest reads it by
     * reflection under this exact name.
     */
    private final GyroDataFrameDataSyncHelper gyroDataFrameDataSyncHelper = new GyroDataFrameDataSyncHelper();
    private ImageView mPicture;
    private VideoCommunicator videoCommunicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, container, false);
        mPicture = view.findViewById(R.id.control_picture);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fragment restarted while hidden stays silent; onHiddenChanged starts the video when it
        // is shown.
        if (!isHidden()) startVideo();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopVideo();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) stopVideo();
        else startVideo();
    }

    private void startVideo() {
        Devices devices = DevicesUtil.getCurrentConnectDevices();
        // With no device yet, nothing streams until the next start or show.
        if (devices == null) return;
        videoCommunicator = devices.getVideoCommunicator();
        videoCommunicator.setOnFrameCallback(this::onFrame);
        videoCommunicator.connect();
    }

    private void stopVideo() {
        if (videoCommunicator == null) return;
        videoCommunicator.setOnFrameCallback(null);
        videoCommunicator.disconnect();
        // Clearing it makes a second stopVideo a no-op, as when the fragment is hidden and later
        // stopped.
        videoCommunicator = null;
    }

    private void onFrame(byte[] jpeg) {
        // The sample is taken before decoding, so the tilt matches when the frame arrived, not
        // when decoding ended.
        GyroDataFrameDataSyncHelper.GyroBean gyroBean = gyroDataFrameDataSyncHelper.pollGyroData(System.currentTimeMillis());
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Views may only be changed on the UI thread, so the update is posted to the view.
        mPicture.post(() -> {
            mPicture.setImageBitmap(frame);
            // The picture turns opposite to the tilt; with no sample yet it keeps its last
            // rotation.
            if (gyroBean != null) mPicture.setRotation((float) -gyroBean.degree);
        });
    }

    /** The device's accelerometer reading; ax and ay give the tilt in the picture's plane. */
    public void onSensor(int ax, int ay, int az, int T) {
        // Example: ax -500 and ay 866 give atan2 of about -30 degrees, so onFrame turns the
        // picture to about +30.
        gyroDataFrameDataSyncHelper.onGyroData(Math.toDegrees(Math.atan2(ax, ay)));
    }
}
