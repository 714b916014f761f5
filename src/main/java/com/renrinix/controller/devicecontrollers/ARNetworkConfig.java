/*
 * Holds one product's network layout as protected fields that a subclass sets in updateParams().
 * All ids and ports start at -1, meaning not set. Because the constructor calls updateParams(), it
 * runs before the subclass's own field initialisers. addStreamReaderIOBuffer later swaps in video
 * buffers sized for the connection. The param getters build new arrays, while getCommandsIOBuffers
 * and getBLENotificationIDs return the stored arrays.
 */
package com.renrinix.controller.devicecontrollers;

import com.renrinix.arsdk.arnetwork.ARNetworkIOBufferParam;
import com.renrinix.arsdk.arstream.ARStreamReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Network settings of one product: the ids of the buffers the controller sends on (c2d) and reads
 * from (d2c), their layouts, the ports of the link and whether it carries video. Subclasses fill
 * the fields in updateParams(), which the constructor calls.
 */
public abstract class ARNetworkConfig
{
    /**
     * -1 marks an unused buffer. addStreamReaderIOBuffer tests both video ids against it.
     */
    protected int iobufferC2dNack = -1;
    protected int iobufferC2dAck = -1;
    protected int iobufferC2dEmergency = -1;
    protected int iobufferC2dArstreamAck = -1;
    protected int iobufferD2cNavdata = -1;
    protected int iobufferD2cEvents = -1;
    protected int iobufferD2cArstreamData = -1;

    /**
     * Ports seen from the device: inbound, where it reads (c2d, which the device also gives at
     * connection), and outbound, where it sends, so where the controller listens (d2c).
     */
    protected int inboundPort = -1;
    protected int outboundPort = -1;

    protected boolean hasVideo;
    protected int videoMaxAckInterval;

    /** Characteristics a Bluetooth link listens to, null for Wi-Fi products. */
    protected int[] bleNotificationIDs;

    /**
     * The buffer parameters in the order they are added; the getters turn them into arrays.
     */
    protected List<ARNetworkIOBufferParam> c2dParams = new ArrayList<>();
    protected List<ARNetworkIOBufferParam> d2cParams = new ArrayList<>();

    /** The d2c buffers that carry commands, read by the controller's reader threads. */
    protected int[] commandsBuffers = new int[0];

    public ARNetworkConfig()
    {
        // This overridable call runs during construction. Anything a subclass assigns in a field
        // initialiser is set only after updateParams() has returned, and then overwrites what
        // updateParams() stored.
        updateParams();
    }

    protected abstract void updateParams();

    /**
     * Adds the video buffers (fragments from the device, acks to it), which depend on the fragment
     * size and count the device gave at connection. A second call replaces them.
     */
    public void addStreamReaderIOBuffer(int maxFragmentSize, int maxNumberOfFragment)
    {
        // Products that leave either video id at -1 get no video buffers, and the call does
        // nothing.
        if ((iobufferD2cArstreamData >= 0) && (iobufferC2dArstreamAck >= 0))
        {
            // Each removed param is also disposed, so a second call leaves only the newly sized
            // buffers.
            removeParam(d2cParams, iobufferD2cArstreamData);
            removeParam(c2dParams, iobufferC2dArstreamAck);
            // The controller receives the video, so both the data and ack buffers come from
            // ARStreamReader.
            d2cParams.add(ARStreamReader.newDataARNetworkIOBufferParam(iobufferD2cArstreamData, maxFragmentSize, maxNumberOfFragment));
            c2dParams.add(ARStreamReader.newAckARNetworkIOBufferParam(iobufferC2dArstreamAck));
        }
    }

    private static void removeParam(List<ARNetworkIOBufferParam> params, int id)
    {
        // The loop walks backwards so that removing index i does not shift entries not yet
        // checked. Every entry with the id goes.
        for (int i = params.size() - 1; i >= 0; i--)
        {
            if (params.get(i).getId() == id)
            {
                params.remove(i).dispose();
            }
        }
    }

    public int getC2dNackId()
    {
        return iobufferC2dNack;
    }

    public int getC2dAckId()
    {
        return iobufferC2dAck;
    }

    public int getC2dEmergencyId()
    {
        return iobufferC2dEmergency;
    }

    public int getC2dArstreamAckId()
    {
        return iobufferC2dArstreamAck;
    }

    public int getD2cNavdataId()
    {
        return iobufferD2cNavdata;
    }

    public int getD2cEventsId()
    {
        return iobufferD2cEvents;
    }

    public int getD2cArstreamDataId()
    {
        return iobufferD2cArstreamData;
    }

    public int getInboundPort()
    {
        return inboundPort;
    }

    public int getOutboundPort()
    {
        return outboundPort;
    }

    public boolean hasVideo()
    {
        return hasVideo;
    }

    public int getDefaultVideoMaxAckInterval()
    {
        return videoMaxAckInterval;
    }

    public int[] getBLENotificationIDs()
    {
        return bleNotificationIDs;
    }

    public ARNetworkIOBufferParam[] getC2dParams()
    {
        // The array is new on each call, but the param objects in it are the ones in the list. A
        // later addStreamReaderIOBuffer disposes the old video params.
        return c2dParams.toArray(new ARNetworkIOBufferParam[0]);
    }

    public ARNetworkIOBufferParam[] getD2cParams()
    {
        return d2cParams.toArray(new ARNetworkIOBufferParam[0]);
    }

    public int[] getCommandsIOBuffers()
    {
        // This is the stored array itself, so changes to it reach this config.
        return commandsBuffers;
    }
}
