/*
 * Captures the microphone on its own thread and passes each chunk to a FrameSender. start()
 * creates the AudioRecord once and starts it. If creation fails, start() logs and returns, and
 * recording stays false. stop() clears the volatile flag, stops the recording and joins the thread
 * for up to a second. release() also frees the AudioRecord, so the next start() builds a new one.
 */
package com.renrinix.controller.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.renrinix.arsdk.arsal.ARSALPrint;

/**
 * Streams the microphone to a device: between start() and stop() a thread reads 16-bit mono PCM
 * at 8 kHz and hands it to the sender in frames of 20 ms.
 */
public class AudioRecorder
{
    private static final String TAG = AudioRecorder.class.getSimpleName();
    /**
     * 8000 samples a second * 2 bytes / 50 = 320 bytes, which is 20 ms of 16-bit mono.
     */
    private static final int FRAME_SIZE = AudioPlayer.SAMPLE_RATE * 2 / 50;

    /** Where the recorded frames go (the device's audio buffer). */
    public interface FrameSender
    {
        boolean sendFrame(byte[] data, int size);
    }

    private final FrameSender sender;
    private AudioRecord record;
    private Thread thread;
    private volatile boolean recording;

    public AudioRecorder(FrameSender sender)
    {
        this.sender = sender;
    }

    public synchronized void start()
    {
        if (recording)
        {
            return;
        }
        if (record == null)
        {
            int size = AudioRecord.getMinBufferSize(AudioPlayer.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            try
            {
                // The buffer holds at least four frames (4 * 320 = 1280 bytes), even when the
                // platform's minimum is smaller.
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioPlayer.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4 * FRAME_SIZE));
            }
            catch (SecurityException | IllegalArgumentException e)
            {
                // After this return, record stays null and recording stays false, so a stop() call
                // does nothing and the next start() tries again.
                ARSALPrint.e(TAG, "microphone not available: " + e);
                return;
            }
        }
        recording = true;
        record.startRecording();
        // The thread works on this final local copy, so nulling the record field in release() does
        // not reach the running loop.
        final AudioRecord input = record;
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // One array is reused for every read. sendFrame gets the same array each time, and
                // its content is overwritten by the next read.
                byte[] frame = new byte[FRAME_SIZE];
                while (recording)
                {
                    int read = input.read(frame, 0, frame.length);
                    // A read may return fewer than 320 bytes, so the real count is passed on. Zero
                    // just loops; a negative error code ends the thread while recording is still
                    // true.
                    if (read > 0)
                    {
                        sender.sendFrame(frame, read);
                    }
                    else if (read < 0)
                    {
                        break;
                    }
                }
            }
        }, "AudioRecorder");
        thread.start();
    }

    public synchronized void stop()
    {
        if (!recording)
        {
            return;
        }
        recording = false;
        // The recording is stopped before the join. In AudioPlayer, by contrast, the receiver is
        // stopped only after its thread is joined.
        record.stop();
        try
        {
            thread.join(1000);
        }
        catch (InterruptedException e)
        {
            // This restores the interrupt status that join cleared.
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void release()
    {
        stop();
        if (record != null)
        {
            record.release();
            record = null;
        }
    }
}
