/*
 * Plain JUnit with no Robolectric. A RxDataParseTool whose callback records each sensor and
 * battery call as text in calls is fed frames built by StandInEndoscope.sensorFrame, and
 * GyroDataFrameDataSyncHelper instances are filled by reflection.
 */
package com.velnorel.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import standin.StandInEndoscope;

/** The rules that the device jobs rest on: frame parsing, battery smoothing, tilt matching. */
public class RulesTest {

    private final List<String> calls = new ArrayList<>();
    private final RxDataParseTool parser = new RxDataParseTool();

    {
        // JUnit makes a new instance for each test, so calls starts empty and the parser fresh
        // every time.
        parser.setCallback(new RxDataParseTool.OnDataCallback() {
            @Override
            public void onSensor(int ax, int ay, int az, int T) {
                calls.add("sensor " + ax + " " + ay + " " + az + " " + T);
            }

            @Override
            public void onBattery(int batteryLevel) {
                calls.add("battery " + batteryLevel);
            }
        });
    }

    @Test
    public void framesAreFoundInNoiseAcrossReadsAndCheckedBySum() {
        byte[] frame = StandInEndoscope.sensorFrame(-500, 866, 3, 25, 3000);
        byte[] bad = frame.clone();
        // Flipping one bit of byte 7 must make the sum check drop the whole frame, and the three
        // stray bytes after it must yield nothing either.
        bad[7] ^= 1;
        parser.parse(bad);
        parser.parse(new byte[]{(byte) 0xCC, 0x5A, 7});
        assertEquals(List.of(), calls);

        // The good 16-byte frame, split 9 + 7 over two reads, must still give one sensor call and
        // one battery call, so a partial frame is kept between calls.
        parser.parse(Arrays.copyOf(frame, 9));
        parser.parse(Arrays.copyOfRange(frame, 9, 16));
        assertEquals(List.of("sensor -500 866 3 25", "battery 3000"), calls);
    }

    @Test
    public void batteryIsSmoothedAndReportedOnceASecond() throws InterruptedException {
        parser.parse(StandInEndoscope.sensorFrame(0, 0, 0, 0, 3000));
        parser.parse(StandInEndoscope.sensorFrame(0, 0, 0, 0, 4000));
        assertEquals(List.of("sensor 0 0 0 0", "battery 3000", "sensor 0 0 0 0"), calls);
        // 1100 ms is past the one-second report interval with 100 ms to spare.
        Thread.sleep(1100);
        parser.parse(StandInEndoscope.sensorFrame(0, 0, 0, 0, 4000));
        // 3000, then 1 % of each 4000: 3010, then 3019.9
        assertEquals("battery 3019", calls.get(calls.size() - 1));
    }

    private static GyroDataFrameDataSyncHelper.GyroBean poll(long time, long... sampleTimes) throws Exception {
        GyroDataFrameDataSyncHelper helper = new GyroDataFrameDataSyncHelper();
        // onGyroData takes only a degree, so the private queue gyroData is filled directly to
        // choose the times, with time and degree both set to sampleTime. Renaming that field
        // breaks this test.
        Field queue = GyroDataFrameDataSyncHelper.class.getDeclaredField("gyroData");
        queue.setAccessible(true);
        for (long sampleTime : sampleTimes) {
            ((Queue<GyroDataFrameDataSyncHelper.GyroBean>) queue.get(helper)).offer(new GyroDataFrameDataSyncHelper.GyroBean(sampleTime, sampleTime));
        }
        return helper.pollGyroData(time);
    }

    @Test
    public void framesTakeTheNearestTiltSample() throws Exception {
        // 140 is 40 from 100 and 60 from 200, so it gives 100, and 160 gives 200. At 150, equally
        // far from both, the later 200 wins. A time past all samples gets the newest, and no
        // samples give null.
        assertEquals(100, poll(140, 100, 200, 300).time);
        assertEquals(200, poll(160, 100, 200, 300).time);
        assertEquals(200, poll(150, 100, 200).time);
        assertEquals(200, poll(900, 100, 200).time);
        assertNull(poll(900));
    }
}
