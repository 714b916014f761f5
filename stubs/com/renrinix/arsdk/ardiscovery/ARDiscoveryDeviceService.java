/*
 * Stand-in for the SDK's device discovery library (ardiscovery): one discovered device as the app
 * passes it around (in intents and bundles): its name, its product ID and how it is reached (an
 * ARDiscoveryDeviceNetService, an ARDiscoveryDeviceBLEService, or null for a device known only
 * through a remote controller).
 */
package com.renrinix.arsdk.ardiscovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ARDiscoveryDeviceService implements Parcelable
{
    private String name;
    private Object device;
    private int productID;

    public ARDiscoveryDeviceService()
    {
    }

    public ARDiscoveryDeviceService(String name, Object device, int productID)
    {
        this.name = name;
        this.device = device;
        this.productID = productID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Object getDevice()
    {
        return device;
    }

    public int getProductID()
    {
        return productID;
    }

    public void setProductID(int productID)
    {
        this.productID = productID;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ARDiscoveryDeviceService))
        {
            return false;
        }
        ARDiscoveryDeviceService service = (ARDiscoveryDeviceService) other;
        return Objects.equals(name, service.name) && productID == service.productID && Objects.equals(device, service.device);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, productID, device);
    }

    @Override
    public String toString()
    {
        return "ARDiscoveryDeviceService{" + name + String.format(" %04x ", productID) + device + "}";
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
        dest.writeInt(productID);
        dest.writeParcelable((device instanceof Parcelable) ? (Parcelable) device : null, flags);
    }

    public static final Parcelable.Creator<ARDiscoveryDeviceService> CREATOR = new Parcelable.Creator<ARDiscoveryDeviceService>()
    {
        @Override
        public ARDiscoveryDeviceService createFromParcel(Parcel in)
        {
            String name = in.readString();
            int productID = in.readInt();
            Object device = in.readParcelable(ARDiscoveryDeviceService.class.getClassLoader());
            return new ARDiscoveryDeviceService(name, device, productID);
        }

        @Override
        public ARDiscoveryDeviceService[] newArray(int size)
        {
            return new ARDiscoveryDeviceService[size];
        }
    };
}
