/*
 * Declares the callbacks a video consumer implements: stream availability, SPS/PPS setup returning
 * byte buffers, buffer indices handed out and reported filled, and stop.
 */
package com.renrinix.controller.devicecontrollers;

import com.renrinix.arsdk.arstream2.ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM;

import java.nio.ByteBuffer;

public interface DeviceControllerVideoStream2Listener
{
    void onVideoAvailable();

    ByteBuffer[] onSpsPpsReady(ByteBuffer sps, ByteBuffer pps);


    int getFreeBuffer();

    void onBufferReady(int bufferIndex, long aNUTimeStamp, long aDTS, ARSTREAM2_H264_FILTER_AU_SYNC_TYPE_ENUM aSyncType);

    void onVideoStopped();
}
