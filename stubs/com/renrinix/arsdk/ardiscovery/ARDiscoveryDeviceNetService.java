/*
 * Stand-in for the SDK's device discovery library (ardiscovery): a device found on the IP network,
 * with the address and port of its connection handshake (ARDiscoveryConnection) and its published
 * text record. Equality leaves the text record out, as the app rewrites it once connected.
 */
package com.renrinix.arsdk.ardiscovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ARDiscoveryDeviceNetService implements Parcelable
{
    private String name;
    private final String ip;
    private final int port;
    private String txtRecord;

    public ARDiscoveryDeviceNetService(String name, String ip, int port)
    {
        this.name = name;
        this.ip = ip;
        this.port = port;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    public String getTxtRecord()
    {
        return txtRecord;
    }

    public void setTxtRecord(String txtRecord)
    {
        this.txtRecord = txtRecord;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ARDiscoveryDeviceNetService))
        {
            return false;
        }
        ARDiscoveryDeviceNetService service = (ARDiscoveryDeviceNetService) other;
        return Objects.equals(name, service.name) && Objects.equals(ip, service.ip) && port == service.port;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, ip, port);
    }

    @Override
    public String toString()
    {
        return "ARDiscoveryDeviceNetService{" + name + " " + ip + ":" + port + "}";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(ip);
        dest.writeInt(port);
        dest.writeString(txtRecord);
    }

    public static final Parcelable.Creator<ARDiscoveryDeviceNetService> CREATOR = new Parcelable.Creator<ARDiscoveryDeviceNetService>()
    {
        @Override
        public ARDiscoveryDeviceNetService createFromParcel(Parcel in)
        {
            ARDiscoveryDeviceNetService service = new ARDiscoveryDeviceNetService(in.readString(), in.readString(), in.readInt());
            service.txtRecord = in.readString();
            return service;
        }

        @Override
        public ARDiscoveryDeviceNetService[] newArray(int size)
        {
            return new ARDiscoveryDeviceNetService[size];
        }
    };
}
