/*
 * Pulls frames from an ARStreamManager on its own thread and writes their bytes straight into a
 * streaming AudioTrack. start() creates the track once, starts the receiver, begins playback and
 * launches the thread. stop() clears the volatile flag, waits up to a second for the thread, then
 * stops the receiver and pauses and flushes the track, so a later start() can reuse it. release()
 * stops and frees the track; a start() after that builds a new one.
 */
package com.renrinix.controller.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.renrinix.controller.stream.ARFrame;
import com.renrinix.controller.video.ARStreamManager;

/**
 * Plays the sound a device streams: each frame of the receiver is 16-bit mono PCM at 8 kHz,
 * written to an AudioTrack by a thread that runs between start() and stop().
 */
public class AudioPlayer
{
    public static final int SAMPLE_RATE = 8000;

    private final ARStreamManager receiver;
    private AudioTrack track;
    private Thread thread;
    private volatile boolean playing;

    public AudioPlayer(ARStreamManager receiver)
    {
        this.receiver = receiver;
    }

    public synchronized void start()
    {
        if (playing)
        {
            return;
        }
        if (track == null)
        {
            int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 2 * SAMPLE_RATE / 10), AudioTrack.MODE_STREAM);
        }
        playing = true;
        receiver.startStream();
        track.play();
        // The thread works on this final local copy, so nulling the track field in release() does
        // not reach the running loop.
        final AudioTrack output = track;
        thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (playing)
                {
                    // The bounded wait lets the loop see a cleared playing flag even when no frame
                    // arrives.
                    ARFrame frame = receiver.getFrameWithTimeout(100);
                    if (frame != null)
                    {
                        byte[] pcm = frame.getByteData();
                        output.write(pcm, 0, pcm.length);
                        // Each frame is handed back to the receiver only after its bytes are
                        // written; in stream mode the write waits while the track's buffer is
                        // full.
                        receiver.freeFrame(frame);
                    }
                }
            }
        }, "AudioPlayer");
        thread.start();
    }

    public synchronized void stop()
    {
        if (!playing)
        {
            return;
        }
        playing = false;
        try
        {
            // The join waits at most 1 s. The receiver and track are stopped only after this wait,
            // so the thread has normally stopped using them by then.
            thread.join(1000);
        }
        catch (InterruptedException e)
        {
            // This restores the interrupt status that join cleared, so the caller still sees it.
            Thread.currentThread().interrupt();
        }
        receiver.stopStream();
        track.pause();
        track.flush();
    }

    public synchronized void release()
    {
        stop();
        if (track != null)
        {
            track.release();
            track = null;
        }
    }
}
