package com.renrinix.controller.devicecontrollers;

import com.renrinix.controller.stream.ARFrame;

/**
 * Receives decoded video frames one at a time.
 */
public interface DeviceControllerVideoStreamListener
{
    /**
     * @brief Called when a new video frame has been received
     *
     * @param frame received frame
     */
    void onReceiveFrame(ARFrame frame);

    void onVideoStopped();
}
