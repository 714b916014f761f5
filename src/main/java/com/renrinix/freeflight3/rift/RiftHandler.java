package com.renrinix.freeflight3.rift;

/**
 * Receives what a head tracker reports through a {@link RiftConnection}.
 */
public interface RiftHandler {

    /**
     * @param q the head orientation
     * @param frequency how many samples a second the tracker sends
     */
    void onDataReceived(Quaternion q, int frequency);

    /**
     * @param success whether the tracker answered the last keep-alive
     */
    void onKeepAlive(boolean success);
}
