/*
 * Writes movies with MjpegMovie and reads them back through MJpegRandomAccessFile and
 * MJPEGFirstFrameExtractor. The first test checks the sample count and total duration. It also
 * checks the mappings between sample numbers and times, both ways, through an stts table of three
 * entries. The second test checks that the first frame is returned for a "jpeg" track and that
 * null is returned once the format reads "avc1".
 */
package com.renrinix.freeflight3.Media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrinix.freeflight3.ARMediaGallery.MJPEGFirstFrameExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MjpegMovieTest
{
    /**
     * One millisecond in the reader's time unit: 10^6, so the reader's per-sample times are in
     * nanoseconds.
     */
    private static final long MS = 1000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Frames of 2, 3, 1, 2 and 1 bytes, so every sample has its own size and offset.
     */
    private final byte[][] frames = {{1, 1}, {2, 2, 2}, {3}, {4, 4}, {5}};

    @Test
    public void samplesAndTimesMapBothWaysThroughTheDurationTable() throws Exception
    {
        // Samples 1-5 last 100, 100, 300, 50 and 50 ms (timescale 1000): three stts entries.
        File movie = MjpegMovie.write(folder.newFile("run.mp4"), 1000, new int[] {2, 100, 1, 300, 2, 50}, frames);
        try (MJpegRandomAccessFile file = new MJpegRandomAccessFile(movie))
        {
            assertEquals(5, file.getNbSamples());
            // getDuration stays in timescale units: 2×100 + 300 + 2×50 = 600.
            assertEquals(600, file.getDuration());
            assertEquals(100 * MS, file.getDurationOfSample(2));
            assertEquals(300 * MS, file.getDurationOfSample(3));
            assertEquals(50 * MS, file.getDurationOfSample(5));
            // Samples are numbered from 1; sample 0 gives -1.
            assertEquals(-1, file.getDurationOfSample(0));

            // Time between samples: the durations of the samples from the left one up to the right one.
            assertEquals(500 * MS, file.getTotalDurationBetweenSamples(1, 4));
            assertEquals(400 * MS, file.getTotalDurationBetweenSamples(3, 6));
            assertEquals(0, file.getTotalDurationBetweenSamples(4, 4));
            assertEquals(-1, file.getTotalDurationBetweenSamples(1, 7));

            // Time to sample: the first sample by whose end the time is reached; past the end, -1.
            assertEquals(0, file.getSampleForTime(0));
            // The samples end at 100, 200, 500, 550 and 600 ms, so 200 ms maps to sample 2 and 201
            // ms to sample 3.
            assertEquals(2, file.getSampleForTime(150 * MS));
            assertEquals(2, file.getSampleForTime(200 * MS));
            assertEquals(3, file.getSampleForTime(201 * MS));
            assertEquals(4, file.getSampleForTime(550 * MS));
            assertEquals(5, file.getSampleForTime(600 * MS));
            assertEquals(-1, file.getSampleForTime(601 * MS));
        }
    }

    @Test
    public void firstFrameIsReadOnlyFromJpegMovies() throws Exception
    {
        File movie = MjpegMovie.write(folder.newFile("run.mp4"), 1000, new int[] {5, 40}, frames);
        // The first sample's bytes, {1,1}, come back as the first frame.
        assertArrayEquals(frames[0], MJPEGFirstFrameExtractor.getFirstFrameOfVideo(movie.getPath()));

        File other = folder.newFile("other.mp4");
        byte[] bytes = java.nio.file.Files.readAllBytes(movie.toPath());
        // The same movie with an H.264 ("avc1") track instead.
        String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).replace("jpeg", "avc1");
        java.nio.file.Files.write(other.toPath(), text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        assertNull(MJPEGFirstFrameExtractor.getFirstFrameOfVideo(other.getPath()));
    }
}
