// Stand-in for the SDK's network abstraction layer: it records which link a connection uses (the
// device's address and the two ports, or a Bluetooth device) for ARNetworkManager, which carries
// the frames in-process, to the stand-in device or to another manager of this process whose ports
// are the mirror of these ones. No socket is opened.
package com.renrinix.arsdk.arnetworkal;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.concurrent.atomic.AtomicLong;

public class ARNetworkALManager
{
    /** Buffer ids of a Wi-Fi link are below this number. */
    public static final int ARNETWORKAL_MANAGER_WIFI_ID_MAX = 256;
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long cId = NEXT_ID.getAndIncrement();
    private volatile String address;
    private volatile int sendingPort = -1;
    private volatile int receivingPort = -1;
    private volatile int sendBufferSize;
    private volatile int recvBufferSize;

    public long getCId()
    {
        return cId;
    }

    public ARNETWORKAL_ERROR_ENUM initWifiNetwork(String addr, int sendingPort, int receivingPort, int recvTimeoutSec)
    {
        if (addr == null || sendingPort < 0 || receivingPort < 0)
        {
            return ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_ERROR_BAD_PARAMETER;
        }
        this.address = addr;
        this.sendingPort = sendingPort;
        this.receivingPort = receivingPort;
        return ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK;
    }

    public ARNETWORKAL_ERROR_ENUM closeWifiNetwork()
    {
        address = null;
        return ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK;
    }

    public ARNETWORKAL_ERROR_ENUM initBLENetwork(Context context, BluetoothDevice device, int recvTimeoutSec, int[] notificationIDArray)
    {
        if (device == null)
        {
            return ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_ERROR_BAD_PARAMETER;
        }
        this.address = device.getAddress();
        return ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK;
    }

    public ARNETWORKAL_ERROR_ENUM closeBLENetwork(Context context)
    {
        return closeWifiNetwork();
    }

    public ARNETWORKAL_ERROR_ENUM setSendBufferSize(int size)
    {
        sendBufferSize = size;
        return ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK;
    }

    public ARNETWORKAL_ERROR_ENUM setRecvBufferSize(int size)
    {
        recvBufferSize = size;
        return ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK;
    }

    /** Nothing blocks inside this layer here: reads wait in ARNetworkManager, with a timeout. */
    public ARNETWORKAL_ERROR_ENUM unlock()
    {
        return ARNETWORKAL_ERROR_ENUM.ARNETWORKAL_OK;
    }

    public void dispose()
    {
        address = null;
    }

    /** The device's address (Wi-Fi) or Bluetooth address, null when no link is open. */
    public String getAddress()
    {
        return address;
    }

    public int getSendingPort()
    {
        return sendingPort;
    }

    public int getReceivingPort()
    {
        return receivingPort;
    }
}
