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
        GyroBean next = gyroData.peek();
        while (next != null && next.time < time){
           lastGyroBean = gyroData.poll();
           next = gyroData.peek();
        }
        if(lastGyroBean != null && (next == null
                || Math.abs(lastGyroBean.time-time)<Math.abs(next.time-time)))return lastGyroBean;
        return next;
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
