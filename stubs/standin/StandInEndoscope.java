/*
 * The stand-in endoscope, a plain Java program in place of the device, on the loopback address
 * only. Data port: the 16-byte sensor frames that RxDataParseTool reads, five a second; the
 * heartbeat bytes are counted and linked tells whether the app holds the link. Command port: one
 * answer line to each command line. Video port: a small JPEG picture ten times a second, each
 * behind its length.
 * Usage: java -cp target/classes standin.StandInEndoscope FLAG BUILD_DATE RAW_BATTERY TILT_DEGREES
 */
package standin;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StandInEndoscope implements Closeable {

    public volatile int battery;
    public volatile double tiltDegrees;
    public final AtomicInteger heartbeatBytes = new AtomicInteger();
    public volatile boolean linked;

    private final String devicesFlag;
    private final String firmwareBuildDate;
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private final List<Thread> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    private interface Handler {
        void handle(Socket socket) throws Exception;
    }

    private interface Task {
        void run() throws Exception;
    }

    public StandInEndoscope(String devicesFlag, String firmwareBuildDate, int battery, double tiltDegrees) throws IOException {
        this.devicesFlag = devicesFlag;
        this.firmwareBuildDate = firmwareBuildDate;
        this.battery = battery;
        this.tiltDegrees = tiltDegrees;
        serve(Devices.DATA_PORT, this::sendSensorFrames);
        serve(CMDCommunicator.CMD_PORT, this::answerCommand);
        serve(Devices.VIDEO_PORT, this::sendPictures);
    }

    public static void main(String[] args) throws Exception {
        new StandInEndoscope(args[0], args[1], Integer.parseInt(args[2]), Double.parseDouble(args[3]));
        System.out.println("stand-in endoscope on " + InetAddress.getLoopbackAddress().getHostAddress());
        Thread.currentThread().join();
    }

    /** Ends every link and stops listening, as a device that is switched off: the ports are free on return. */
    @Override
    public void close() throws IOException {
        closed = true;
        for (Closeable socket : sockets) socket.close();
        try {
            for (Thread listener : listeners) listener.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void serve(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(server);
        listeners.add(startDaemon(() -> {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                // a link accepted while close() runs is ended here
                if (closed) socket.close();
                startDaemon(() -> {
                    try (socket) {
                        handler.handle(socket);
                    }
                });
            }
        }));
    }

    private static Thread startDaemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ended) {
                // the link or the server socket was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void sendSensorFrames(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        linked = true;
        startDaemon(() -> {
            while (in.read() >= 0) heartbeatBytes.incrementAndGet();
            linked = false;
        });
        OutputStream out = socket.getOutputStream();
        while (true) {
            double tilt = Math.toRadians(tiltDegrees);
            out.write(sensorFrame((int) Math.round(1000 * Math.sin(tilt)), (int) Math.round(1000 * Math.cos(tilt)), 0, 25, battery));
            Thread.sleep(200);
        }
    }

    /** 0xCC 0x5A, byte 3 0x40, the values as little-endian 16-bit numbers from byte 5, the XOR of bytes 2 to 14 last. */
    public static byte[] sensorFrame(int ax, int ay, int az, int T, int battery) {
        byte[] frame = new byte[16];
        frame[0] = (byte) 0xCC;
        frame[1] = 0x5A;
        frame[3] = 0x40;
        int[] values = {ax, ay, az, T, battery};
        for (int i = 0; i < values.length; i++) {
            frame[5 + 2 * i] = (byte) values[i];
            frame[6 + 2 * i] = (byte) (values[i] >> 8);
        }
        for (int i = 2; i <= 14; i++) frame[15] ^= frame[i];
        return frame;
    }

    private void answerCommand(Socket socket) throws Exception {
        String command = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        String answer = "GET_DEVICES_FLAG".equals(command) ? devicesFlag
                : "GET_FIRMWARE_BUILD_DATE".equals(command) ? firmwareBuildDate : null;
        if (answer != null) socket.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void sendPictures(Socket socket) throws Exception {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        for (int count = 0; ; count++) {
            // A white top band marks up; the rest changes colour with each picture.
            BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 64; x++) picture.setRGB(x, y, y < 8 ? 0xFFFFFF : (count * 16 & 0xFF) << 8 | 0x400000);
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(picture, "jpg", jpeg);
            out.writeInt(jpeg.size());
            jpeg.writeTo(out);
            Thread.sleep(100);
        }
    }
}
