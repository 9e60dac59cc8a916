package com.velnorel.endoscope;

import java.util.concurrent.ConcurrentLinkedQueue;

public class GyroDataFrameDataSyncHelper {

    private final ConcurrentLinkedQueue<GyroBean> gyroData = new ConcurrentLinkedQueue<>();
    private GyroBean lastGyroBean;

    public void onGyroData(double degree){
        gyroData.offer(new GyroBean(System.currentTimeMillis(),degree));
    }

    /**
     * Drops every sample older than time, keeping the newest dropped one, and returns whichever of
     * it and the first later sample is nearer; ties go to the later. With no later sample, the kept
     * one is returned.
     */
    public GyroBean pollGyroData(long time){
        GyroBean _next = gyroData.peek();
        while (_next != null && _next.time < time){
           lastGyroBean = gyroData.poll();
           _next = gyroData.peek();
        }
        if(lastGyroBean != null && (_next == null
                || Math.abs(lastGyroBean.time-time)<Math.abs(_next.time-time)))return lastGyroBean;
        return _next;
    }

    public static class GyroBean{
        public long time;
        public double degree;

        public GyroBean(long time, double degree) {
            this.time = time;
            this.degree = degree;
        }
    }
}
