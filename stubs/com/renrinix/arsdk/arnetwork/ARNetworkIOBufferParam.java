// Stand-in for the SDK's description of one ARNetwork buffer: its id, the kind of frames it
// carries, its retry settings and how many frames it holds.
package com.renrinix.arsdk.arnetwork;

import com.renrinix.arsdk.arnetworkal.ARNETWORKAL_FRAME_TYPE_ENUM;

/**
 * Keeps the buffer settings in Java fields only, and dispose() just marks the object invalid,
 * whereas the SDK's class frees the native parameters it wraps and bases isValid() on that
 * allocation.
 */
public class ARNetworkIOBufferParam
{
    public static final int ARNETWORK_IOBUFFERPARAM_INFINITE_NUMBER = -1;

    private final int id;
    private final ARNETWORKAL_FRAME_TYPE_ENUM dataType;
    private final int sendingWaitTimeMs;
    private final int ackTimeoutMs;
    private final int numberOfRetry;
    private final int numberOfCell;
    private final int dataCopyMaxSize;
    private final boolean isOverwriting;
    private boolean valid = true;

    public ARNetworkIOBufferParam(int id, ARNETWORKAL_FRAME_TYPE_ENUM dataType, int sendingWaitTimeMs, int ackTimeoutMs, int numberOfRetry, int numberOfCell, int dataCopyMaxSize, boolean isOverwriting)
    {
        this.id = id;
        this.dataType = dataType;
        this.sendingWaitTimeMs = sendingWaitTimeMs;
        this.ackTimeoutMs = ackTimeoutMs;
        this.numberOfRetry = numberOfRetry;
        this.numberOfCell = numberOfCell;
        this.dataCopyMaxSize = dataCopyMaxSize;
        this.isOverwriting = isOverwriting;
    }

    public int getId()
    {
        return id;
    }

    public ARNETWORKAL_FRAME_TYPE_ENUM getDataType()
    {
        return dataType;
    }

    public int getNumberOfCell()
    {
        return numberOfCell;
    }

    public boolean isOverwriting()
    {
        return isOverwriting;
    }

    public boolean isValid()
    {
        return valid;
    }

    @Override
    public ARNetworkIOBufferParam clone()
    {
        return new ARNetworkIOBufferParam(id, dataType, sendingWaitTimeMs, ackTimeoutMs, numberOfRetry, numberOfCell, dataCopyMaxSize, isOverwriting);
    }

    public void dispose()
    {
        valid = false;
    }
}
