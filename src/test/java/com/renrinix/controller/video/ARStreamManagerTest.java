/*
 * Reaches the manager's private frame pool by reflection and takes a frame as the one being
 * filled. The test then reports a cancel for that frame and checks that the buffer given back to
 * the reader is not also the pool's next free frame.
 */
package com.renrinix.controller.video;

import static org.junit.Assert.assertNotSame;

import com.renrinix.arsdk.arsal.ARNativeData;
import com.renrinix.arsdk.arstream.ARSTREAM_READER_CAUSE_ENUM;
import com.renrinix.controller.stream.ARFrame;
import com.renrinix.controller.stream.ARStreamPool;

import org.junit.Test;

import java.lang.reflect.Field;

public class ARStreamManagerTest {

    @Test
    public void aCancelledFrameIsNotBothFreedAndHandedBackToTheReader() throws Exception {
        ARStreamManager manager = new ARStreamManager(null, 0, 0, 1000, 0);
        Field f = ARStreamManager.class.getDeclaredField("framePool");
        f.setAccessible(true);
        ARStreamPool pool = (ARStreamPool) f.get(manager);
        ARFrame filling = pool.getNextFreeFrame();
        // A cancel for the frame being filled; the returned buffer is the one the reader keeps
        // using.
        ARNativeData back = manager.didUpdateFrameStatus(ARSTREAM_READER_CAUSE_ENUM.ARSTREAM_READER_CAUSE_CANCEL, filling, false, 0, 0);
        // The pool's next free frame must not be a buffer the reader still holds.
        assertNotSame(back, pool.getNextFreeFrame());
    }
}
