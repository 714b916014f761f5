package com.renrinix.controller.devicecontrollers;

/**
 * Optional control for turning video streaming on or off.
 */
public interface DeviceControllerVideoStreamControl
{
    /**
     * @return true if video streaming can be enabled or disabled with this controller
     */
    boolean supportsVideoStreamingControl();

    /**
     * @brief Enables or disables video streaming
     */
    void enableVideoStreaming(boolean enable);

    /**
     * @return true if video streaming is enabled
     */
    boolean isVideoStreamingEnabled();
}
