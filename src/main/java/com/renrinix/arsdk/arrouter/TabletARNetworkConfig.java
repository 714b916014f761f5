/*
 * Builds the buffer lists for the router's link to a tablet. At construction it copies the
 * ARDrone3 layout's lists once, then patches in video buffers for each connection. R2T takes the
 * layout's d2c params and T2R its c2d params, so the router writes on the ids the tablet's
 * controller reads. The getters hand out copies under the instance lock, so a list a caller
 * already holds is not changed by a later addStreamReaderIOBuffer.
 */
package com.renrinix.arsdk.arrouter;

import com.renrinix.arsdk.arnetwork.ARNetworkIOBufferParam;
import com.renrinix.arsdk.arstream.ARStreamReader;
import com.renrinix.arsdk.arstream.ARStreamSender;
import com.renrinix.controller.devicecontrollers.ARDrone3ARNetworkConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Buffers of the link between the router and a tablet. The router plays the device towards the
 * tablet, whose controller uses the ARDrone3 layout: the router sends on the tablet's d2c buffers
 * (R2T: navdata, events, video) and reads the tablet's c2d ones (T2R: non-acknowledged,
 * acknowledged, emergency, video acks).
 */
public class TabletARNetworkConfig
{
    private final ARDrone3ARNetworkConfig layout = new ARDrone3ARNetworkConfig();
    /**
     * These are wrapped in ArrayList because a list from Arrays.asList throws on add and remove,
     * which addStreamReaderIOBuffer needs.
     */
    private final List<ARNetworkIOBufferParam> r2tParams = new ArrayList<>(Arrays.asList(layout.getD2cParams()));
    private final List<ARNetworkIOBufferParam> t2rParams = new ArrayList<>(Arrays.asList(layout.getC2dParams()));

    /**
     * Adds the video buffers with the fragment size and count the drone gave, replacing those of an
     * earlier connection.
     */
    public synchronized void addStreamReaderIOBuffer(int fragmentSize, int maxFragmentNb)
    {
        // Removing by id first keeps at most one video data buffer and one ack buffer, even when
        // this runs on every reconnection.
        remove(r2tParams, layout.getD2cArstreamDataId());
        remove(t2rParams, layout.getC2dArstreamAckId());
        // The router sends the video towards the tablet, so the data buffer is built by
        // ARStreamSender. The ack buffer, which the router reads, is built by ARStreamReader.
        r2tParams.add(ARStreamSender.newDataARNetworkIOBufferParam(layout.getD2cArstreamDataId(), fragmentSize, maxFragmentNb));
        t2rParams.add(ARStreamReader.newAckARNetworkIOBufferParam(layout.getC2dArstreamAckId()));
    }

    private static void remove(List<ARNetworkIOBufferParam> params, int id)
    {
        // The loop walks backwards so that removing index i does not shift entries not yet
        // checked. Every entry with the id is removed, not only the first.
        for (int i = params.size() - 1; i >= 0; i--)
        {
            if (params.get(i).getId() == id)
            {
                params.remove(i);
            }
        }
    }

    public synchronized List<ARNetworkIOBufferParam> getR2TParamsList()
    {
        return new ArrayList<>(r2tParams);
    }

    public synchronized List<ARNetworkIOBufferParam> getT2RParamsList()
    {
        return new ArrayList<>(t2rParams);
    }

    /** The tablet's buffers that carry commands: non-acknowledged, acknowledged, emergency. */
    public List<Integer> getCommandsIOBuffers()
    {
        // Not synchronized, since it reads only the layout's fixed ids. It builds a fresh list on
        // each call, so callers may change it.
        return new ArrayList<>(Arrays.asList(layout.getC2dNackId(), layout.getC2dAckId(), layout.getC2dEmergencyId()));
    }

    public int getR2TEventsId()
    {
        return layout.getD2cEventsId();
    }

    public int getR2TNavdataId()
    {
        return layout.getD2cNavdataId();
    }
}
