/*
 * Writes a minimal movie file built from atoms, for the reader and extractor tests. atom prefixes
 * a body with its 8-byte big-endian size and 4-character type. write places the frames' mdat atom
 * first, so each frame's file offset is known before the moov atom is built. The moov atom then
 * records the timescale and total duration in mvhd, and the sizes, offsets and stts durations in
 * the stbl atom.
 */
package com.renrinix.freeflight3.Media;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes a small movie as the robots record them: the JPEG frames in an mdat atom, then a moov
 * atom with one video track (format "jpeg") whose stts gives the frames' durations.
 */
public final class MjpegMovie
{
    /**
     * Only static helpers; no instances.
     */
    private MjpegMovie()
    {
    }

    /** @return a small JPEG photo of one colour */
    public static byte[] jpeg(Color color) throws IOException
    {
        // A 64×48 RGB image filled with one colour, encoded as JPEG in memory.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Four big-endian bytes per value (ByteBuffer's default order); ints(1) gives 0,0,0,1.
     */
    static byte[] ints(int... values)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values)
        {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /**
     * The size field counts the 8-byte header as well: atom("mdat", {1,1}, {2}) gives size 11. The
     * type is written as ISO-8859-1 bytes and is expected to be 4 characters.
     */
    static byte[] atom(String type, byte[]... contents)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] content : contents)
        {
            out.write(content, 0, content.length);
        }
        byte[] body = out.toByteArray();
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes(StandardCharsets.ISO_8859_1)).put(body).array();
    }

    /**
     * @param stts (sample count, duration in timescale units) pairs
     */
    public static File write(File file, int timescale, int[] stts, byte[][] frames) throws IOException
    {
        int[] sizes = new int[frames.length];
        int[] offsets = new int[frames.length];
        // The mdat header takes the first 8 bytes, so frames of 2, 3 and 1 bytes start at 8, 10
        // and 13. Each frame is its own chunk in stco.
        int offset = 8;
        for (int i = 0; i < frames.length; i++)
        {
            sizes[i] = frames[i].length;
            offsets[i] = offset;
            offset += frames[i].length;
        }
        int duration = 0;
        // The total duration sums count × delta over the pairs: {2,100,1,300,2,50} gives
        // 200+300+100 = 600.
        for (int i = 0; i < stts.length; i += 2)
        {
            duration += stts[i] * stts[i + 1];
        }
        // stts body: zero version/flags, then the number of pairs, then the pairs as given.
        ByteBuffer counts = ByteBuffer.allocate(8 + 4 * stts.length).putInt(0).putInt(stts.length / 2);
        for (int value : stts)
        {
            counts.putInt(value);
        }
        // stsz body: zero version/flags, a sample size of 0 so that per-sample sizes follow, then
        // the count and the sizes.
        ByteBuffer sampleSizes = ByteBuffer.allocate(12 + 4 * sizes.length).putInt(0).putInt(0).putInt(sizes.length);
        ByteBuffer chunkOffsets = ByteBuffer.allocate(8 + 4 * offsets.length).putInt(0).putInt(offsets.length);
        for (int i = 0; i < frames.length; i++)
        {
            sampleSizes.putInt(sizes[i]);
            chunkOffsets.putInt(offsets[i]);
        }
        // stsd holds zero version/flags and one entry. That entry is 16 bytes: the size 16, the
        // type "jpeg" and 8 zero bytes.
        byte[] stbl = atom("stbl", atom("stsd", ints(0, 1, 16), "jpeg".getBytes(StandardCharsets.ISO_8859_1), ints(0, 0)),
                atom("stts", counts.array()), atom("stsz", sampleSizes.array()), atom("stco", chunkOffsets.array()));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(atom("mdat", frames));
            // mvhd holds zero version/flags, zero creation and modification times, then the
            // timescale and the duration in timescale units.
            out.write(atom("moov", atom("mvhd", ints(0, 0, 0, timescale, duration)), atom("trak", atom("mdia", atom("minf", stbl)))));
        }
        return file;
    }
}
