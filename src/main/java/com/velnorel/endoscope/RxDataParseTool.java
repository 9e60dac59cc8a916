/*
 * Finds 16-byte sensor frames in a byte stream and reports their motion, temperature and battery
 * values through OnDataCallback. The byte window is kept across parse calls, so a frame split over
 * several packets is still found. A frame counts only when its header bytes and XOR checksum
 * match, and battery readings are smoothed and sent at most about once a second.
 */
package com.velnorel.endoscope;

public class RxDataParseTool {

    private final byte[] dataBytes = new byte[16];//报文缓冲大小16字节
    private OnDataCallback callback;
    private float lastBattery = 0;
    private long lastUpdateBatteryTime = 0;

    /**
     * Resetting lastBattery makes the next valid frame start the smoothing again.
     */
    public void setCallback(OnDataCallback callback) {
        this.callback = callback;
        lastBattery = 0;
    }

    public void parse(byte[] value) {
        for (int i = 0,l=value.length; i < l; i++) {
            final byte v = value[i];
            //parse
            System.arraycopy(dataBytes,1,dataBytes,0,dataBytes.length-1);
            dataBytes[dataBytes.length-1] = v;
            if(dataBytes[0]==((byte)0xCC)
                    && dataBytes[1]==0x5A
                    && dataBytes[3]==0x40){
                // The checksum is the XOR of bytes 2 through 14 inclusive, compared with byte 15.
                byte checkSum = getCheckSum(dataBytes, 2, dataBytes.length - 2);
                if(checkSum == dataBytes[dataBytes.length-1]){//检查校验和
                    short ax = byte2Int16Little(dataBytes,5);
                    short ay = byte2Int16Little(dataBytes,7);
                    short az = byte2Int16Little(dataBytes,9);
                    short T = byte2Int16Little(dataBytes,11);
                    float batLevel = byte2Int16Little(dataBytes,13);
                    if(callback!=null) {
                        callback.onSensor(ax,ay,az,T);
                        if(lastBattery == 0){
                            lastBattery = batLevel;
                        }
                        // Moving average with weight 0.01: from 80, a reading of 100 gives 80.2,
                        // which is sent as 80 after truncation.
                        float smoothBat = 0.01f*batLevel+0.99f*lastBattery;
                        if(System.currentTimeMillis()-lastUpdateBatteryTime>1000){
                            callback.onBattery((int) (smoothBat));
                            lastUpdateBatteryTime = System.currentTimeMillis();
                        }
                        lastBattery = smoothBat;
                    }
                }
            }
        }
    }

    /**
     * 计算校验和
     */
    public byte getCheckSum(byte[] data,int start,int end){
        byte sum = 0;
        for (int i = start; i <=end; i++) {
            if(i==start){//校验第一个对象
                sum = data[start];
                continue;
            }
            sum = (byte) (sum ^ data[i]);
        }
        return sum;
    }

    private static short byte2Int16Little(byte[] data,int offset) {
        // Little-endian order: the bytes 0x34, 0x12 give 0x1234, which is 4660, and 0xFF, 0xFF
        // gives -1 after the short cast.
        int value = ((data[offset+1]&0xFF) << 8) | (data[offset]&0xFF);
        return (short) value;
    }

    public interface OnDataCallback{
        void onSensor(int ax,int ay,int az,int T);
        void onBattery(int batteryLevel);
    }
}
