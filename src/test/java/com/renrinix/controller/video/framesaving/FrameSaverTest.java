/*
 * Tests FrameSaver's background HandlerThread, reached by reflection, under Robolectric. The
 * thread writes queued frames to a frames file and their timestamps to a timestamp file, and it
 * must cope with stops on an unstarted saver and repeated stops. It must also drop frames, without
 * crashing, when the files were never created or cannot be opened. An uncaught-exception handler
 * on that thread stores any crash, and each test joins the thread and checks that nothing was
 * stored.
 */
package com.renrinix.controller.video.framesaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.renrinix.controller.stream.ARFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameSaverTest {

    /**
     * Set only from the saver thread's uncaught-exception handler.
     */
    private final AtomicReference<Throwable> crash = new AtomicReference<>();

    private HandlerThread start(FrameSaver saver) throws Exception {
        // The handler goes on the private thread before startSavingFrames, so a crash from the
        // first message on is caught.
        Field f = FrameSaver.class.getDeclaredField("frameSaverThread");
        f.setAccessible(true);
        HandlerThread t = (HandlerThread) f.get(saver);
        t.setUncaughtExceptionHandler((th, e) -> crash.set(e));
        saver.startSavingFrames();
        // Runs once onLooperPrepared has made the handler.
        CountDownLatch ready = new CountDownLatch(1);
        // getLooper waits until the thread has prepared its looper.
        new Handler(t.getLooper()).post(ready::countDown);
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        return t;
    }

    private static ARFrame frame(int size) {
        ARFrame frame = new ARFrame(size);
        // The used size equals the capacity, so ten 100-byte frames give the 1000 bytes checked
        // below.
        frame.setUsedSize(size);
        return frame;
    }

    private static File file(String prefix) throws Exception {
        // The file fields are static, so they are read with a null target.
        Field f = FrameSaver.class.getDeclaredField(prefix + "File");
        f.setAccessible(true);
        return (File) f.get(null);
    }

    @Test
    public void framesQueuedWhenStoppingAreAllWritten() throws Exception {
        FrameSaver.createFiles(RuntimeEnvironment.getApplication());
        FrameSaver saver = new FrameSaver();
        HandlerThread t = start(saver);
        // Hold the looper thread so the frames are still queued when stopping.
        CountDownLatch hold = new CountDownLatch(1);
        // While this runnable blocks the looper, the ten saved frames queue behind it, so stop is
        // called with all of them still waiting.
        new Handler(t.getLooper()).post(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        for (int i = 0; i < 10; i++) {
            saver.saveFrame(frame(100));
        }
        saver.stopSavingFrames();
        hold.countDown();
        t.join(5000);
        assertNull(crash.get());
        // 10 frames of 100 bytes give 1000 bytes, with one timestamp line per frame.
        assertEquals(1000, file("frame").length());
        assertEquals(10, Files.readAllLines(file("timestamp").toPath()).size());
    }

    @Test
    public void stoppingUnstartedOrTwiceDoesNotThrow() throws Exception {
        FrameSaver.createFiles(RuntimeEnvironment.getApplication());
        // A saver that was never started.
        new FrameSaver().stopSavingFrames();
        FrameSaver saver = new FrameSaver();
        HandlerThread t = start(saver);
        saver.stopSavingFrames();
        saver.stopSavingFrames();
        t.join(5000);
        assertNull(crash.get());
    }

    @Test
    public void framesAreDroppedWhenNoFilesWereCreated() throws Exception {
        for (String name : new String[] {"frameFile", "timestampFile", "filesCreated"}) {
            Field f = FrameSaver.class.getDeclaredField(name);
            f.setAccessible(true);
            // Clears the static file fields and the created flag, as if createFiles had never run.
            f.set(null, name.equals("filesCreated") ? (Object) false : null);
        }
        FrameSaver saver = new FrameSaver();
        HandlerThread t = start(saver);
        saver.saveFrame(frame(100));
        saver.stopSavingFrames();
        t.join(5000);
        assertNull(crash.get());
    }

    @Test
    public void framesAreDroppedWhenTheFilesCannotBeOpened() throws Exception {
        FrameSaver.createFiles(RuntimeEnvironment.getApplication());
        // A directory in place of the frames file makes opening it fail.
        File frames = file("frame");
        // delete removes the file createFiles made; a directory of the same name then takes its
        // place.
        assertTrue(frames.delete() && frames.mkdir());
        FrameSaver saver = new FrameSaver();
        HandlerThread t = start(saver);
        saver.saveFrame(frame(100));
        saver.stopSavingFrames();
        t.join(5000);
        assertNull(crash.get());
        // Removes the directory again so it does not stay where the frames file goes.
        assertTrue(frames.delete());
    }
}
