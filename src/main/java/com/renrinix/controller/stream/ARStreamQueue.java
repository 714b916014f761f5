/*
 * A first-in, first-out queue of ARFrame objects in which a semaphore counts the queued frames, so
 * pop can block until push adds one. tryPop and popWithTimeout are the non-blocking and bounded
 * variants. When flushOnIFrame is set, pushing an I-frame first drains older frames and marks them
 * available, which hands them back to their pool.
 */
package com.renrinix.controller.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ARStreamQueue {

    /**
     * capacity only sizes the initial list; push never refuses a frame.
     */
    private List<ARFrame> frameArray;
    /**
     * Starts at zero permits, and push adds one per frame, so the permit count equals the list
     * size.
     */
    private Semaphore semaphore;
    private boolean flushOnIFrame;

    public ARStreamQueue(int capacity, boolean flushOnIFrame)
    {
        this.flushOnIFrame = flushOnIFrame;
        frameArray = new ArrayList<ARFrame>(capacity);
        semaphore = new Semaphore(0);
    }

    public synchronized void push(ARFrame frame)
    {
        // Example: with three frames queued and an I-frame pushed, the three are marked available
        // and only the I-frame remains, with one permit.
        if (this.flushOnIFrame && frame.isIFrame()){
            flush();
        }
        frameArray.add(frame);
        // Released after add so a consumer woken by the permit always finds an element to remove.
        semaphore.release();
    }

    public ARFrame pop() throws InterruptedException
    {
        semaphore.acquire();
        return internalPop();
    }

    public ARFrame tryPop()
    {
        ARFrame retFrame = null;
        if (semaphore.tryAcquire()){
            retFrame = internalPop();
        }
        return retFrame;
    }

    public ARFrame popWithTimeout(long timeoutMs)
    {
        ARFrame retFrame = null;
        try {
            if (semaphore.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS)){
                retFrame = internalPop();
            }
        } catch (InterruptedException e) {
            // On interrupt the stack trace is printed and null is returned, as on a timeout.
            e.printStackTrace();
        }
        return retFrame;
    }

    /**
     * empties the queue, marking every queued frame as available again
     */
    public void flush(){
        // Each tryPop consumes a permit, so the loop ends once the count reaches zero.
        ARFrame frame = tryPop();
        while (frame != null){
            frame.setAvailable(true);
            frame = tryPop();
        }
    }

    /**
     * Only called after a permit is taken, so index 0 exists; it is synchronized with push so the
     * list is not changed concurrently.
     */
    private synchronized ARFrame internalPop()
    {
        ARFrame retFrame = frameArray.get(0);
        frameArray.remove(0);
        return retFrame;
    }
}
