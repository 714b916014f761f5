/*
 * Stand-in for the SDK's system-abstraction layer (arsal): ARNativeData, a byte buffer with a
 * capacity and a used size, handed between the network, stream and codec layers. Here the buffer
 * is a Java byte array; getData() returns that array itself, so two objects sharing a buffer are
 * told apart by reference, and getByteData() returns a copy of the used bytes.
 */
package com.renrinix.arsdk.arsal;

import java.util.Arrays;

public class ARNativeData
{
    public static final int DEFAULT_SIZE = 128;

    protected byte[] data;
    protected int used;

    public ARNativeData()
    {
        this(DEFAULT_SIZE);
    }

    public ARNativeData(int capacity)
    {
        data = new byte[Math.max(capacity, 0)];
        used = 0;
    }

    public boolean isValid()
    {
        return data != null;
    }

    /** The backing buffer (null after dispose). */
    public byte[] getData()
    {
        return data;
    }

    public int getDataSize()
    {
        return used;
    }

    public int getCapacity()
    {
        return (data != null) ? data.length : 0;
    }

    /** @return false when size is negative or beyond the capacity. */
    public boolean setUsedSize(int size)
    {
        if (size < 0 || size > getCapacity())
        {
            return false;
        }
        used = size;
        return true;
    }

    /** Grows the buffer, keeping the used bytes. */
    public boolean ensureCapacityIsAtLeast(int minimumCapacity)
    {
        if (data == null)
        {
            return false;
        }
        if (minimumCapacity > data.length)
        {
            data = Arrays.copyOf(data, minimumCapacity);
        }
        return true;
    }

    /** A copy of the used bytes (empty after dispose). */
    public byte[] getByteData()
    {
        return (data != null) ? Arrays.copyOf(data, used) : new byte[0];
    }

    public void dispose()
    {
        data = null;
        used = 0;
    }
}
