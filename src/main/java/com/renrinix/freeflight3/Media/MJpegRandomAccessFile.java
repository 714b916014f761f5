/*
 * Opens an MJPEG movie file read-only and parses four atoms from its moov box while it is being
 * built: the movie timescale and duration, the per-sample byte sizes, the chunk offsets and the
 * time-to-sample table. readMjpegSample uses the size and offset lists to seek to one JPEG frame
 * and decode it into a Bitmap, reusing a caller's bitmap when it can. The duration and seek
 * methods convert between sample numbers and nanoseconds through the SampleToTimeVideo table and
 * the timescale. When parsing fails the object is still a readable file, but readMjpegSample
 * returns null.
 */
package com.renrinix.freeflight3.Media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.freeflight3.Media.model.video.SampleToTimeVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class MJpegRandomAccessFile extends RandomAccessFile {

    private static final String TAG = MJpegRandomAccessFile.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String MVHD = "moov/mvhd";
    public static final String STSZ = "moov/trak/mdia/minf/stbl/stsz";
    public static final String STTS = "moov/trak/mdia/minf/stbl/stts";
    private static final String STCO = "moov/trak/mdia/minf/stbl/stco";

    /**
     * Units per second for the mvhd duration and every stts duration.
     */
    protected int timescale;
    private int duration;
    private boolean initSuccess;
    private ArrayList<Integer> chunkOffsets;
    private ArrayList<Integer> samplesSizes;
    /**
     * Count read from stsz; readMjpegSample takes 0-based numbers below it, while the duration
     * methods accept numbers up to and including it.
     */
    protected int nbSamples;

    protected SampleToTimeVideo sampleToTime;

    /**
     * A missing file still throws, but parse failures are only logged, leaving the file open with
     * initSuccess false.
     */
    public MJpegRandomAccessFile(File file) throws FileNotFoundException {
        super(file, "r");
        try {
            initSuccess = init(file);
        } catch (IOException e) {
            initSuccess = false;
            e.printStackTrace();
        }
        if (!initSuccess) {
            Log.e(TAG, "Something went wrong in Init");
        }
    }

    /**
     * Parses no atoms, so initSuccess stays false, nbSamples stays 0 and readMjpegSample always
     * returns null.
     */
    public MJpegRandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    /**
     * Each atom is read only if the one before it was found, and true is returned only when all
     * four parse.
     */
    private boolean init(File file) throws IOException {
        boolean res = false;
        byte[] mvhd = ARMediaVideoAtoms.getAtom(file.getAbsolutePath(),
                MVHD);
        Utils.showByteArrayAsHex("mvhd", mvhd, -1);
        if (mvhd != null) {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(mvhd));
            // Skips version/flags and the creation and modification times of a version 0 mvhd,
            // leaving timescale and duration as the next two ints.
            dataInputStream.skipBytes(12);
            timescale = dataInputStream.readInt();
            duration = dataInputStream.readInt();

            byte[] stsz = ARMediaVideoAtoms.getAtom(file.getAbsolutePath(),
                    STSZ);
            Utils.showByteArrayAsHex("stsz", stsz, 16);
            if (stsz != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(stsz));
                // Skips version/flags and the uniform sample size, then reads the count and one
                // size per sample.
                dis.skipBytes(8);
                nbSamples = dis.readInt();
                samplesSizes = new ArrayList<Integer>();
                for (int i = 0; i < nbSamples; i++) {
                    samplesSizes.add(dis.readInt());
                }

                byte[] stco = ARMediaVideoAtoms.getAtom(file.getAbsolutePath(),
                        STCO);
                Utils.showByteArrayAsHex("stco", stco, 16);
                if (stco != null) {
                    DataInputStream disco = new DataInputStream(new ByteArrayInputStream(stco));
                    // After version/flags come the entry count and one file offset per chunk.
                    disco.skipBytes(4);
                    int nbChunkOffsets = disco.readInt();
                    chunkOffsets = new ArrayList<Integer>();
                    for (int i = 0; i < nbChunkOffsets; i++) {
                        chunkOffsets.add(disco.readInt());
                    }

                    byte[] stts = ARMediaVideoAtoms.getAtom(file.getAbsolutePath(),
                            STTS);
                    Utils.showByteArrayAsHex("stts", stts, 16);
                    if (stts != null) {
                        DataInputStream issttts = new DataInputStream(new ByteArrayInputStream(stts));
                        issttts.skipBytes(4);
                        int nbEntries = issttts.readInt();
                        sampleToTime = new SampleToTimeVideo();
                        for (int i = 0; i < nbEntries; i++) {
                            // Each stts entry is a sample count followed by that count's
                            // per-sample duration in timescale units; Java evaluates the arguments
                            // left to right, so the count is read first.
                            sampleToTime.add(issttts.readInt(), issttts.readInt());
                        }
                        sampleToTime.initTimeStamp();
                        res = true;
                    }
                }
            }
        }
        return res;
    }

    public Bitmap readMjpegSample(int sampleNumber, Bitmap bitmapToRecycle) throws IOException {
        // Chunk offsets are indexed by sample number, so each frame is read as its own chunk and
        // must fit all three list limits.
        if (!initSuccess || sampleNumber < 0 || sampleNumber >= nbSamples
                || sampleNumber >= samplesSizes.size() || sampleNumber >= chunkOffsets.size()) {
            return null;
        }
        int sampleSize = samplesSizes.get(sampleNumber);
        int sampleOffset = chunkOffsets.get(sampleNumber);
        // Comparing with length() minus the offset in long arithmetic rejects a read past the end
        // of the file without int overflow.
        if (sampleSize < 0 || sampleOffset < 0 || sampleSize > length() - sampleOffset) {
            Log.e(TAG, "readMjpegSample: sample " + sampleNumber + " out of file bounds");
            return null;
        }
        byte[] imageBuff = new byte[sampleSize];
        seek(sampleOffset);
        readFully(imageBuff);

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (bitmapToRecycle != null) {
            options.inBitmap = bitmapToRecycle;
            // BitmapFactory needs inSampleSize 1 here so the decoded frame matches the reused
            // bitmap's size.
            options.inSampleSize = 1;
        }
        // A mutable result can later be passed back as bitmapToRecycle.
        options.inMutable = true;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBuff), null, options);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "readMjpegSample " + e);
            // try again without reusing the bitmap
            options.inBitmap = null;
            options.inSampleSize = 0;
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBuff), null, options);
        }
        return bitmap;
    }

    /**
     * @return a duration in milliseconds like MediaPlayer.getDuration
     */
    public int getDuration() {
        // to milli seconds
        return (int) (duration * 1000L / timescale);
    }

    public int getNbSamples() {
        return nbSamples;
    }

    /**
     * @param sample sample you want the duration from
     * @return duration of the chosen sample in nanoseconds
     */
    public long getDurationOfSample(final int sample) {
        long result = -1;
        // Numbers above nbSamples, or ones the table has no duration for, return -1.
        if (sample <= nbSamples) {
            long sampleTimescaled = sampleToTime.getDurationOfSample(sample);
            if (sampleTimescaled != -1) {
                // Timescale units to nanoseconds, e.g. 1001 units at timescale 30000 give 33366666
                // ns.
                result = 1000000000L * sampleTimescaled / timescale;
            }
        }
        return result;
    }

    public long getTotalDurationBetweenSamples(final int sampleLeft, final int sampleRight) {
        long result = -1;
        if (sampleLeft == sampleRight) {
            result = 0;
        } else if (sampleRight <= nbSamples + 1) {
            long totalDurationTimescaledBeforeRight = sampleToTime.getTotalDurationBeforeSample(sampleRight);
            if (totalDurationTimescaledBeforeRight != -1) {
                long totalDurationTimescaledBeforeLeft = sampleToTime.getTotalDurationBeforeSample(sampleLeft);
                if (totalDurationTimescaledBeforeLeft != -1) {
                    long resultTimescaled = totalDurationTimescaledBeforeRight - totalDurationTimescaledBeforeLeft;
                    result = 1000000000L * resultTimescaled / timescale;
                }
            }
        }
        return result;
    }

    /**
     * Using this method we compute the sample number corresponding to the given time. The time is given in
     * nanoseconds in a long.
     *
     * @param time time in nanoseconds
     * @return sample corresponding the time (-1 when a sample duration can't be found)
     */
    public int getSampleForTime(long time) {
        // Adds durations from sample 1 until the total reaches time; e.g. 33366666 ns frames and
        // time 50000000 stop at sample 2, and time 0 or less returns 0. A time past the last
        // sample steps to nbSamples + 1, whose duration is -1, so -1 is returned.
        int seekingSample = 0;
        long samplesDurationTot = 0;
        /*
         * Handle seek past end of file
         */
        while (seekingSample <= nbSamples && samplesDurationTot < time) {
            seekingSample++;
            long nextSeekingSampleDuration = getDurationOfSample(seekingSample);
            if (nextSeekingSampleDuration == -1) {
                Log.e(TAG, "ERROR !!!! durationOfSample == -1 for sample:" + seekingSample + ", should not happen",
                        new Throwable());
                seekingSample = -1;
                break;
            }
            samplesDurationTot += nextSeekingSampleDuration;
        }
        return seekingSample;
    }
}
