/*
 * Fills in the inherited network settings for one device type: buffer ids, ports, video flags, and
 * the lists of parameters that describe each send and receive buffer. updateParams first disposes
 * and clears any previous parameter objects. It then rebuilds three controller-to-device buffers
 * and two device-to-controller buffers, and finally records which receive buffers carry commands.
 * Each call therefore replaces the lists rather than appending to them.
 */
package com.renrinix.controller.devicecontrollers;

import com.renrinix.arsdk.arnetwork.ARNetworkIOBufferParam;
import com.renrinix.arsdk.arnetworkal.ARNETWORKAL_FRAME_TYPE_ENUM;
import com.renrinix.arsdk.arnetworkal.ARNetworkALManager;
import com.renrinix.arsdk.arstream.ARStreamReader;

public final class ARDrone3ARNetworkConfig extends ARNetworkConfig
{
    private static final String TAG = ARDrone3ARNetworkConfig.class.getSimpleName();

    @Override
    protected void updateParams()
    {
        // Send buffer ids are fixed small numbers, kept apart from the receive ids derived below.
        iobufferC2dNack = 10;
        iobufferC2dAck = 11;
        iobufferC2dEmergency = 12;
        iobufferC2dArstreamAck = 13;

        // Valeurs des ids des buffers de reception calculees a partir de l'id wifi maximum
        iobufferD2cNavdata = ARNetworkALManager.ARNETWORKAL_MANAGER_WIFI_ID_MAX / 2 - 1;
        // Events and stream data take the next two ids below navdata, giving three consecutive
        // descending ids; with integer division, a maximum of 256 would give 127, 126 and 125.
        iobufferD2cEvents = ARNetworkALManager.ARNETWORKAL_MANAGER_WIFI_ID_MAX / 2 - 2;
        iobufferD2cArstreamData = ARNetworkALManager.ARNETWORKAL_MANAGER_WIFI_ID_MAX / 2 - 3;

        inboundPort = 54321;
        outboundPort = 43210;

        // Video is enabled with the stream reader's default acknowledgement interval.
        hasVideo = true;

        videoMaxAckInterval = ARStreamReader.DEFAULT_MAX_ACK_INTERVAL;

        bleNotificationIDs = null;

        // Prepare the c2d parameters

        if (c2dParams != null)
        {
            // Old parameter objects get dispose called before the list is cleared, rather than
            // only losing their references.
            for( ARNetworkIOBufferParam param : c2dParams)
            {
                param.dispose();
            }
        }

        c2dParams.clear();
        // The nack buffer uses plain data frames with infinite values for its fourth and fifth
        // arguments, and it is the only send buffer whose last flag is true.
        c2dParams.add(new ARNetworkIOBufferParam(iobufferC2dNack,
                                                 ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA,
                                                 0,
                                                 ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER,
                                                 ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER,
                                                 2,
                                                 128,
                                                 true) );

        c2dParams.add(new ARNetworkIOBufferParam(iobufferC2dAck,
                                                 ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA_WITH_ACK,
                                                 0,
                                                 150,
                                                 5,
                                                 20,
                                                 128,
                                                 false) );

        // The emergency buffer matches the ack buffer except that its fifth argument is infinite
        // instead of 5 and its sixth is 1 instead of 20.
        c2dParams.add(new ARNetworkIOBufferParam(iobufferC2dEmergency,
                                                 ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA_WITH_ACK,
                                                 0,
                                                 150,
                                                 ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER,
                                                 1,
                                                 128,
                                                 false) );

        // Prepare the d2c parameters

        if (d2cParams != null)
        {
            for(ARNetworkIOBufferParam param : d2cParams)
            {
                param.dispose();
            }
        }

        d2cParams.clear();


        // Navdata mirrors the nack buffer's settings except for 20 in place of 2 in the sixth
        // argument, while events below matches the ack buffer in everything but its id.
        d2cParams.add(new ARNetworkIOBufferParam(iobufferD2cNavdata,
                                                 ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA,
                                                 0,
                                                 ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER,
                                                 ARNetworkIOBufferParam.ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER,
                                                 20,
                                                 128,
                                                 true) );

        d2cParams.add(new ARNetworkIOBufferParam(iobufferD2cEvents,
                                                 ARNETWORKAL_FRAME_TYPE_ENUM.ARNETWORKAL_FRAME_TYPE_DATA_WITH_ACK,
                                                 0,
                                                 150,
                                                 5,
                                                 20,
                                                 128,
                                                 false) );

        // Prepare the net buffers Ids

        commandsBuffers = new int[1+1];
        // Only the navdata and events receive buffers are listed as command buffers; the array
        // size 1+1 must match the number of entries written here.
        commandsBuffers[0] = iobufferD2cNavdata;
        commandsBuffers[1] = iobufferD2cEvents;
    }
}
