/*
 * Plays the 16-bit mono PCM audio of a media file through a streaming AudioTrack, reading the
 * audio bytes straight from the file. The constructor starts a worker HandlerThread, opens the
 * file and loads the audio sample tables through AudioAtomsFactory. Any missing table, an unknown
 * rate or a sample type other than sowt makes it release everything. play() starts loopRunnable on
 * the worker thread, which writes the data from currentSample to the end of its chunk, advances
 * currentSample and reschedules itself after 50 ms while the track is playing. stop(),
 * seekToTime() and release() change the track state or currentSample, and the loop reads both on
 * its next pass.
 */
package com.renrinix.freeflight3.Media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.freeflight3.Media.model.AudioAtomsFactory;
import com.renrinix.freeflight3.Media.model.audio.ChunkOffsetAtoms;
import com.renrinix.freeflight3.Media.model.audio.MediaHeaderAtoms;
import com.renrinix.freeflight3.Media.model.audio.SampleDescriptionAtoms;
import com.renrinix.freeflight3.Media.model.audio.SampleInfo;
import com.renrinix.freeflight3.Media.model.audio.SampleSizeAtoms;
import com.renrinix.freeflight3.Media.model.audio.SampleToChunkAtoms;
import com.renrinix.freeflight3.Media.model.audio.TimeToSampleAtoms;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JSAudioController {

    public static final boolean DEBUG = false;
    public static final boolean DUMP = false;
    private static final String TAG = JSAudioController.class.getSimpleName();
    private static final String AUDIO_FORMAT_SOWT = "sowt";
    /**
     * Buffer size given to the AudioTrack; in streaming mode write() blocks while this buffer is
     * full, which paces the loop along with the 50 ms delay.
     */
    private static final int BUFFER_SIZE_IN_BYTES = 8192;
    /**
     * What-value of an empty marker message queued with each loop pass; the plain Handler does
     * nothing with it, but play() checks for it to avoid starting a second loop.
     */
    private static final int LOOPING_MESSAGE = 10;

    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Taken around every use of audioTrack and held for a whole loop pass, so stop() and release()
     * from another thread wait until the current write returns.
     */
    private final Object audioTrackLock = new Object();

    private HandlerThread workerThread;
    private Handler workerHandler;
    private RandomAccessFile randomAccessFile;

    private AudioTrack audioTrack;
    private boolean initSuccess;

    protected MediaHeaderAtoms mMediaHeaderAtoms;
    protected SampleSizeAtoms mSampleSizeAtoms;
    protected ChunkOffsetAtoms mChunkOffsetAtoms;
    protected TimeToSampleAtoms mTimeToSampleAtoms;
    protected SampleToChunkAtoms mSampleToChunkAtoms;

    /**
     * Creates no thread, file or track and leaves initSuccess false.
     */
    protected JSAudioController() {

    }

    private static File dumpFile;

    /**
     * On a false result or an IOException, release() quits the already started worker thread and
     * frees any AudioTrack, and initSuccess stays false, so any loop pass exits at once.
     */
    public JSAudioController(File file) {

        try {
            initSuccess = init(file);
        } catch (IOException e) {
            initSuccess = false;
            e.printStackTrace();
        }
        if (!initSuccess) {
            ARSALPrint.e(TAG, "Something went wrong in Init");
            release();
        }
    }

    /**
     * 1-based number of the next audio sample to write; a seek can set it to 0 or -1, which makes
     * the next pass stop playback.
     */
    private int currentSample = 1;

    private boolean init(@NonNull File file) throws IOException {
        boolean res = false;
        workerThread = new HandlerThread(JSAudioController.class.getSimpleName());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // The MJpegRandomAccessFile constructor also parses the video atoms and only logs if that
        // fails; here only seek, readFully and length are used.
        randomAccessFile = new MJpegRandomAccessFile(file);

        mMediaHeaderAtoms = AudioAtomsFactory.createMediaHeaderAtoms(file.getAbsolutePath());

        if (mMediaHeaderAtoms != null) {
            SampleDescriptionAtoms sampleDescriptionAtoms = AudioAtomsFactory.createSampleDescriptionAtoms(file.getAbsolutePath());
            if (sampleDescriptionAtoms != null) {
                mTimeToSampleAtoms = AudioAtomsFactory.createTimeToSampleAtoms(file.getAbsolutePath());
                if (mTimeToSampleAtoms != null) {
                    mChunkOffsetAtoms = AudioAtomsFactory.createChunkOffsetAtoms(file.getAbsolutePath());
                    if (mChunkOffsetAtoms != null) {
                        mSampleSizeAtoms = AudioAtomsFactory.createSampleSizeAtoms(file.getAbsolutePath());
                        if (mSampleSizeAtoms != null) {
                            mSampleToChunkAtoms = AudioAtomsFactory.createSampleToChunkAtoms(file.getAbsolutePath());
                            if (mSampleToChunkAtoms != null) {
                                // sowt marks little-endian signed 16-bit PCM, matching
                                // ENCODING_PCM_16BIT, so the file bytes are written to the track
                                // as they are.
                                if (sampleDescriptionAtoms.sampleRate == -1
                                        || !sampleDescriptionAtoms.audioSampleType.equalsIgnoreCase(AUDIO_FORMAT_SOWT)) {
                                    return false;
                                }

                                ARSALPrint.d(TAG, "rate=" + sampleDescriptionAtoms.sampleRate);

                                synchronized (audioTrackLock) {
                                    // One mono channel of 16-bit samples makes each frame 2 bytes,
                                    // the divisor the loop uses to advance currentSample.
                                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, // streamType
                                            sampleDescriptionAtoms.sampleRate, // sampleRateInHz,
                                            AudioFormat.CHANNEL_OUT_MONO, // channelConfig,
                                            AUDIO_FORMAT, // audioFormat,
                                            BUFFER_SIZE_IN_BYTES, // bufferSizeInBytes,
                                            AudioTrack.MODE_STREAM); // mode
                                    res = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Read the audio data of the chunk holding the given sample
     *
     * @param currentSample sample to read from
     * @return audio data read from the file, or null when the sample can't be found
     */
    private byte[] getSampleData(int currentSample) throws IOException {
        byte[] sampleData = null;
        // Sample numbers are 1-based; 0, -1 or a number above the count give null, which makes the
        // loop stop playback.
        if (currentSample < 1 || currentSample > mSampleSizeAtoms.getSampleCount()) {
            ARSALPrint.e(TAG, "out of bounds :" + currentSample + ", sampleSizes.size()=" + mSampleSizeAtoms.size());
        } else {
            // SampleInfo supplies the chunk holding the sample, that chunk's sample count and the
            // sample's position inside it.
            SampleInfo sampleInfo = mSampleToChunkAtoms.getSampleInfo(currentSample);
            if (sampleInfo != null) {
                int chunkOffsetInMdat = mChunkOffsetAtoms.getChunkOffsetInMdat(sampleInfo.chunk);
                // Reads from the requested sample to the end of its chunk, e.g. 1024 samples per
                // chunk, offsetInChunk 24 and static size 2 give 1000 samples, 2000 bytes, read
                // from 48 bytes into the chunk.
                int size = sampleInfo.samplePerChunk - sampleInfo.offsetInChunk;
                int sampleSize = size * mSampleSizeAtoms.getStaticSampleSize();
                // The cast makes the multiplication and sum long, so a large offset cannot wrap an
                // int before the bounds check.
                long readOffset = chunkOffsetInMdat
                        + (long) sampleInfo.offsetInChunk * mSampleSizeAtoms.getStaticSampleSize();
                // Reads only when the whole range lies inside the file, otherwise null is
                // returned; with no file open, a zero-filled array of the computed size is
                // returned.
                if (sampleSize >= 0 && (randomAccessFile == null
                        || (readOffset >= 0 && sampleSize <= randomAccessFile.length() - readOffset))) {
                    sampleData = new byte[sampleSize];
                    if (randomAccessFile != null) {
                        randomAccessFile.seek(readOffset);
                        randomAccessFile.readFully(sampleData);
                    }
                }
            }
        }
        return sampleData;
    }

    /**
     * Runs on the worker thread; only a pass that saw the track playing and wrote without error
     * schedules the next pass.
     */
    private Runnable loopRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (audioTrackLock) {
                if (!initSuccess) {
                    ARSALPrint.e(TAG, "Not initiated properly exiting loop...");
                } else {
                    // This state, read before the write, decides whether the loop continues after
                    // it.
                    int playState = audioTrack.getPlayState();
                    switch (playState) {
                        case AudioTrack.PLAYSTATE_STOPPED:
                            ARSALPrint.d(TAG, "STOPPED");
                            break;
                        case AudioTrack.PLAYSTATE_PAUSED:
                            ARSALPrint.d(TAG, "PAUSED");
                            break;
                        case AudioTrack.PLAYSTATE_PLAYING:
                            ARSALPrint.d(TAG, "PLAYING");
                            break;
                        default:
                            break;
                    }
                    byte[] audioData = null;
                    try {
                        audioData = getSampleData(currentSample);
                    } catch (IOException e) {
                        ARSALPrint.e(TAG, "could not get sampleData for sample:" + currentSample);
                    }
                    if (audioData != null) {
                        int sizeInBytes = audioData.length;
                        ARSALPrint.i(TAG, "audioData.length=" + audioData.length + ", sizeInBytes=" + sizeInBytes);
                        // In streaming mode this blocks until the bytes are queued and returns the
                        // byte count or a negative error code.
                        int writeRes = audioTrack.write(audioData, 0, sizeInBytes);
                        ARSALPrint.i(TAG, "writeRes=" + writeRes + ", currentSample=" + currentSample
                                + ", audioData.length=" + audioData.length);
                        // Each error code pauses and flushes the track and leaves the loop
                        // unscheduled; stop() takes audioTrackLock again, which a Java monitor
                        // allows because it is reentrant.
                        if (writeRes == AudioTrack.ERROR_BAD_VALUE) {
                            ARSALPrint.e(TAG, "ERROR BAD VALUE");
                            stop();
                        } else if (writeRes == AudioTrack.ERROR) {
                            ARSALPrint.e(TAG, "ERROR");
                            stop();
                        } else if (writeRes == AudioTrack.ERROR_INVALID_OPERATION) {
                            ARSALPrint.e(TAG, "ERROR INVALID OPERATION");
                            stop();
                        } else {
                            // keep looping only while the track was playing
                            switch (playState) {
                                case AudioTrack.PLAYSTATE_PAUSED:
                                case AudioTrack.PLAYSTATE_STOPPED:
                                    break;
                                case AudioTrack.PLAYSTATE_PLAYING:
                                    // Bytes divided by 2 gives 16-bit mono frames; with a static
                                    // sample size of 2 this lands on the next chunk's first
                                    // sample, e.g. 2000 bytes written from sample 25 lead to
                                    // sample 1025.
                                    currentSample = currentSample + (sizeInBytes / 2);
                                    workerHandler.postDelayed(loopRunnable, 50);
                                    // Queued with the same delay right after the runnable, so a
                                    // marker is pending whenever a pass is scheduled.
                                    workerHandler.sendEmptyMessageDelayed(LOOPING_MESSAGE, 50);
                                    break;
                            }
                        }
                    } else {
                        // Null means the sample is out of range, has no chunk info or lies past
                        // the file's end, so playback ends.
                        stop();
                    }
                }
            }
        }
    };

    /**
     * If a loop is still scheduled this only resumes the track and that loop carries on; otherwise
     * a new loop starts at currentSample.
     */
    public void play() {

        synchronized (audioTrackLock) {
            if (audioTrack != null) {
                ARSALPrint.d(TAG, "play");
                audioTrack.play();
            }
        }
        if (!workerHandler.hasMessages(LOOPING_MESSAGE)) {
            workerHandler.post(loopRunnable);
            workerHandler.sendEmptyMessage(LOOPING_MESSAGE);
        } else {
            ARSALPrint.i(TAG, "play:already looping, don't start a new one");
        }
    }

    /**
     * pause() keeps the track usable by play() and flush() drops written data not yet played; a
     * pass that is already scheduled still writes its data, sees the paused state and does not
     * reschedule.
     */
    public void stop() {
        synchronized (audioTrackLock) {
            if (audioTrack != null) {
                ARSALPrint.d(TAG, "stop");
                audioTrack.pause();
                audioTrack.flush();
            }
        }
    }

    /**
     * Pausing first keeps old audio from playing while currentSample moves; stopSeeking(true)
     * restarts from the new position.
     */
    public void startSeeking() {
        stop();
    }

    public void stopSeeking(boolean resume) {
        if (resume) {
            play();
        }
    }

    /**
     * Only moves currentSample; a time beyond the track gives -1 and a negative time gives 0, and
     * either stops playback at the next pass.
     */
    public void seekToTime(long progressTime) {
        currentSample = getSampleForTimeInMillisSeconds(progressTime);
        if (currentSample == -1) {
            ARSALPrint.e(TAG, "there was a problem while seeking for time(ms):" + progressTime);
        }
    }

    public void release() {
        synchronized (audioTrackLock) {
            // Cleared under the lock so any pass still queued exits before touching the nulled
            // track.
            initSuccess = false;
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
        // Removing callbacks and messages with a null token empties the queue before the thread
        // quits; nulling workerThread makes a second release() skip this part.
        if (workerThread != null) {
            // quit callbacks and messages
            workerHandler.removeCallbacksAndMessages(null);
            // quit thread
            workerThread.quit();
            workerThread = null;
        }
    }

    public int getSampleForTimeInMillisSeconds(long timeInMilliSecond) {
        ARSALPrint.d(TAG, "getSampleForTimeInMillisSeconds (ms):" + timeInMilliSecond);
        int result = 0;
        if (timeInMilliSecond < 0) {
            ARSALPrint.e(TAG, "getSampleForTimeInMillisSeconds: negative time input:" + timeInMilliSecond);
        } else {
            // Converts milliseconds to timescale units in long arithmetic, e.g. timescale 44100
            // and 2000 ms give 88200.
            long timeInTimescale = mMediaHeaderAtoms.timescale * timeInMilliSecond / 1000;
            result = getSampleForTimeAndCheck((int) timeInTimescale);
        }
        return result;
    }

    /*
     * Cache of the last seek.
     */
    private int previousTimeSearched = -1;
    /**
     * Only in-range lookups are cached, so an out-of-range time is checked again on every call.
     */
    private int previousResult = 0;

    /**
     * Get sample number for the given time
     *
     * @param time time in timescale.
     * @return sample number
     */
    private int getSampleForTimeAndCheck(int time) {
        int result = 0;
        if (previousTimeSearched == time) {
            result = previousResult;
        } else {
            ARSALPrint.d(TAG, "getSampleForTimeAndCheck:" + time);
            // A time beyond the table's total duration returns -1 without calling getSample.
            if (time > mTimeToSampleAtoms.getMaxDuration()) {
                ARSALPrint.e(TAG, "time out of bounds:" + time);
                result = -1;
            } else {
                result = mTimeToSampleAtoms.getSample(time);
                previousTimeSearched = time;
                previousResult = result;
            }
        }

        return result;
    }
}
