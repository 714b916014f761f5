/*
 * Holds the connection and video-stream settings of one discovered device. reset puts every field
 * at a default, with -1 and null meaning not reported. updateFrom overlays whatever the discovery
 * JSON reply contains, and copyFrom duplicates another instance field by field. Because updateFrom
 * falls back to the current values, reset should run first; usesARStream2 then reports whether
 * both stream ports were provided.
 */
package com.renrinix.controller.devicecontrollers;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryConnection;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;

import org.json.JSONObject;

public class DeviceDiscoveryInfo
{
    /**
     * Fallbacks for the fragment settings when the reply omits them.
     */
    private static final int DEFAULT_VIDEO_FRAGMENT_SIZE = 1000;
    private static final int DEFAULT_VIDEO_FRAGMENT_MAXIMUM_NUMBER = 128;

    private String ipAddress;
    private String serial;
    private int c2dPort;
    private String napSoftVersion;

    private int videoFragmentSize;
    private int videoFragmentMaximumNumber;
    private int videoMaxAckInterval;

    private int arStream2ServerStreamPort;
    private int arStream2ServerControlPort;
    private int arStream2MaxPacketSize;
    private int arStream2MaxLatency;
    private int arStream2MaxNetworkLatency;
    private int arStream2MaxBitrate;
    private String arStream2ParameterSets;

    /**
     * netConfig must be non-null because the default ack interval is read from it; ipAddress and
     * serial are cleared here and are set only through their setters.
     */
    public void reset(ARNetworkConfig netConfig)
    {
        ipAddress = null;
        serial = null;
        c2dPort = -1;
        napSoftVersion = null;

        videoFragmentSize = DEFAULT_VIDEO_FRAGMENT_SIZE;
        videoFragmentMaximumNumber = DEFAULT_VIDEO_FRAGMENT_MAXIMUM_NUMBER;
        videoMaxAckInterval = netConfig.getDefaultVideoMaxAckInterval();

        // -1 marks each ARStream2 value as not reported; usesARStream2 tests the two ports against
        // it.
        arStream2ServerStreamPort = -1;
        arStream2ServerControlPort = -1;
        arStream2MaxPacketSize = -1;
        arStream2MaxLatency = -1;
        arStream2MaxNetworkLatency = -1;
        arStream2MaxBitrate = -1;
        arStream2ParameterSets = null;
    }

    /**
     * optInt and optString return the given fallback when a key is absent, so each field keeps its
     * value from reset or an earlier update. For example, a reply holding only the c2d port key
     * leaves the fragment size at 1000 and both stream ports at -1. ipAddress and serial are not
     * touched.
     */
    public void updateFrom(JSONObject jsonObject, ARDiscoveryDeviceService deviceService)
    {
        c2dPort = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_C2DPORT_KEY, c2dPort);
        napSoftVersion = jsonObject.optString(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_SKYCONTROLLER_VERSION, napSoftVersion);

        // optInt also falls back when the value cannot be read as a number, so a malformed entry
        // leaves the previous value in place.
        videoFragmentSize = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_SIZE_KEY, videoFragmentSize);
        videoFragmentMaximumNumber = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_MAXIMUM_NUMBER_KEY, videoFragmentMaximumNumber);
        videoMaxAckInterval = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM_MAX_ACK_INTERVAL_KEY, videoMaxAckInterval);

        arStream2ServerStreamPort = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_SERVER_STREAM_PORT_KEY, arStream2ServerStreamPort);
        arStream2ServerControlPort = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_SERVER_CONTROL_PORT_KEY, arStream2ServerControlPort);
        arStream2MaxPacketSize = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_PACKET_SIZE_KEY, arStream2MaxPacketSize);
        arStream2MaxLatency = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_LATENCY_KEY, arStream2MaxLatency);
        arStream2MaxNetworkLatency = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_NETWORK_LATENCY_KEY, arStream2MaxNetworkLatency);
        arStream2MaxBitrate = jsonObject.optInt(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_BITRATE_KEY, arStream2MaxBitrate);
        arStream2ParameterSets = jsonObject.optString(ARDiscoveryConnection.ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_PARAMETER_SETS_KEY, arStream2ParameterSets);
    }

    /**
     * Copies every field, including ipAddress and serial, which updateFrom never sets; the string
     * fields share the same immutable objects.
     */
    public void copyFrom(DeviceDiscoveryInfo deviceDiscoveryInfo)
    {
        ipAddress = deviceDiscoveryInfo.ipAddress;
        serial = deviceDiscoveryInfo.serial;
        c2dPort = deviceDiscoveryInfo.c2dPort;
        napSoftVersion = deviceDiscoveryInfo.napSoftVersion;

        videoFragmentSize = deviceDiscoveryInfo.videoFragmentSize;
        videoFragmentMaximumNumber = deviceDiscoveryInfo.videoFragmentMaximumNumber;
        videoMaxAckInterval = deviceDiscoveryInfo.videoMaxAckInterval;

        arStream2ServerStreamPort = deviceDiscoveryInfo.arStream2ServerStreamPort;
        arStream2ServerControlPort = deviceDiscoveryInfo.arStream2ServerControlPort;
        arStream2MaxPacketSize = deviceDiscoveryInfo.arStream2MaxPacketSize;
        arStream2MaxLatency = deviceDiscoveryInfo.arStream2MaxLatency;
        arStream2MaxNetworkLatency = deviceDiscoveryInfo.arStream2MaxNetworkLatency;
        arStream2MaxBitrate = deviceDiscoveryInfo.arStream2MaxBitrate;
        arStream2ParameterSets = deviceDiscoveryInfo.arStream2ParameterSets;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getSerial()
    {
        return serial;
    }

    public void setSerial(String serial)
    {
        this.serial = serial;
    }

    public int getC2dPort()
    {
        return c2dPort;
    }

    public String getNapSoftVersion()
    {
        return napSoftVersion;
    }

    public int getVideoFragmentSize()
    {
        return videoFragmentSize;
    }

    public int getVideoFragmentMaximumNumber()
    {
        return videoFragmentMaximumNumber;
    }

    public int getVideoMaxAckInterval()
    {
        return videoMaxAckInterval;
    }

    public int getArStream2ServerStreamPort()
    {
        return arStream2ServerStreamPort;
    }

    public int getArStream2ServerControlPort()
    {
        return arStream2ServerControlPort;
    }

    public int getArStream2MaxPacketSize()
    {
        return arStream2MaxPacketSize;
    }

    public int getArStream2MaxLatency()
    {
        return arStream2MaxLatency;
    }

    public int getArStream2MaxNetworkLatency()
    {
        return arStream2MaxNetworkLatency;
    }

    public int getArStream2MaxBitrate()
    {
        return arStream2MaxBitrate;
    }

    public String getArStream2ParameterSets()
    {
        return arStream2ParameterSets;
    }

    /**
     * Both ports must have been reported, so a stream port of 5004 with the control port still at
     * -1 gives false. On an instance that was never reset both ports are 0, which also passes this
     * test, so reset must run before the result means anything.
     */
    public boolean usesARStream2()
    {
        return (arStream2ServerStreamPort != -1) && (arStream2ServerControlPort != -1);
    }
}
