/*
 * Stand-in for the SDK's device discovery library (ardiscovery): a device found over Bluetooth LE,
 * the Bluetooth device the scan found (the link opens on it) and the received signal strength of
 * its advertisement in dBm.
 */
package com.renrinix.arsdk.ardiscovery;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ARDiscoveryDeviceBLEService implements Parcelable
{
    private final String name;
    private final BluetoothDevice device;
    private final int signal;

    public ARDiscoveryDeviceBLEService(String name, BluetoothDevice device, int signal)
    {
        this.name = name;
        this.device = device;
        this.signal = signal;
    }

    public String getName()
    {
        return name;
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return device;
    }

    public int getSignal()
    {
        return signal;
    }

    /** The signal changes from one advertisement to the next: a device is known by its name. */
    @Override
    public boolean equals(Object other)
    {
        return (other instanceof ARDiscoveryDeviceBLEService) && Objects.equals(name, ((ARDiscoveryDeviceBLEService) other).name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }

    @Override
    public String toString()
    {
        return "ARDiscoveryDeviceBLEService{" + name + " " + signal + " dBm}";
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
        dest.writeParcelable(device, flags);
        dest.writeInt(signal);
    }

    public static final Parcelable.Creator<ARDiscoveryDeviceBLEService> CREATOR = new Parcelable.Creator<ARDiscoveryDeviceBLEService>()
    {
        @Override
        public ARDiscoveryDeviceBLEService createFromParcel(Parcel in)
        {
            return new ARDiscoveryDeviceBLEService(in.readString(), (BluetoothDevice) in.readParcelable(BluetoothDevice.class.getClassLoader()), in.readInt());
        }

        @Override
        public ARDiscoveryDeviceBLEService[] newArray(int size)
        {
            return new ARDiscoveryDeviceBLEService[size];
        }
    };
}
