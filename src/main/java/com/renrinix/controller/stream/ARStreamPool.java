/*
 * Keeps a fixed set of ARFrame objects that are created up front and reused instead of allocated
 * per frame. A frame is claimed by getNextFreeFrame or getFrameFromData, both of which mark it
 * unavailable. It stays claimed until other code marks it available again. The pool never grows,
 * so when every frame is claimed the getters return null.
 */
package com.renrinix.controller.stream;

import com.renrinix.arsdk.arsal.ARNativeData;

public class ARStreamPool {

    private ARFrame[] frameArray;

    public ARStreamPool(int capacity)
    {
        frameArray = new ARFrame[capacity];
        for (int i=0; i<capacity; i++)
        {
            frameArray[i] = new ARFrame();
        }
    }

    public ARStreamPool(int capacity, int bufferSize)
    {
        frameArray = new ARFrame[capacity];
        for (int i=0; i<capacity; i++)
        {
            frameArray[i] = new ARFrame(bufferSize);
        }
    }

    public ARFrame getNextFreeFrame()
    {
        // Scans in array order and claims the first available frame, so the lowest free index is
        // always reused first.
        ARFrame freeFrame = null;
        for (ARFrame frame : frameArray)
        {
            if (true == frame.isAvailable())
            {
                freeFrame = frame;
                freeFrame.setAvailable(false);
                break;
            }
        }

        return freeFrame;
    }

    public ARFrame getNextFreeFrame(int minCapacity)
    {
        ARFrame freeFrame = getNextFreeFrame();


        // Null means every frame was claimed; the size check is then skipped and null is passed
        // on.
        if (null != freeFrame) {
            freeFrame.ensureCapacityIsAtLeast(minCapacity);
        }

        return freeFrame;
    }

    public ARFrame getFrameFromData(ARNativeData data)
    {
        ARFrame retFrame = null;
        for (ARFrame frame : frameArray)
        {
            // Reference identity, not content equality: only the frame whose buffer is the same
            // object as data's buffer matches, and it is claimed even if it was already
            // unavailable.
            if (frame.getData() == data.getData())
            {
                retFrame = frame;
                retFrame.setAvailable(false);
                break;
            }
        }

        return retFrame;
    }

    /**
     * Disposes every frame, whether claimed or free.
     */
    public void dispose()
    {
        for (ARFrame frame : frameArray)
        {
            frame.dispose();
        }
    }
}
