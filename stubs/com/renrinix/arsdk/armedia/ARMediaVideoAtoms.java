/*
 * Stand-in for the SDK's media library (armedia): reads the atoms (boxes) of an MP4/QuickTime
 * video file, and writes and reads the "pvat" atom, the device's description of a video (JSON:
 * product_id as 4 hex digits, media_date and run_date), kept as a top-level atom at the file's end.
 */
package com.renrinix.arsdk.armedia;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class ARMediaVideoAtoms
{
    private static final String PVAT = "pvat";

    /**
     * @param atomPath atom names from the top level down, '/'-separated; "N:name" takes the Nth
     *                 atom of that name (first by default), e.g. "moov/2:trak/mdia/mdhd"
     * @return the content of the atom (without its size and type header), null when the file or
     * the atom cannot be found
     */
    public static byte[] getAtom(String filePath, String atomPath)
    {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r"))
        {
            long start = 0;
            long end = file.length();
            for (String step : atomPath.split("/"))
            {
                int wanted = 1;
                String name = step;
                int colon = step.indexOf(':');
                if (colon >= 0)
                {
                    wanted = Integer.parseInt(step.substring(0, colon));
                    name = step.substring(colon + 1);
                }
                long[] found = findAtom(file, start, end, name, wanted);
                if (found == null)
                {
                    return null;
                }
                start = found[0];
                end = found[1];
            }
            byte[] content = new byte[(int) (end - start)];
            file.seek(start);
            file.readFully(content);
            return content;
        }
        catch (IOException | NumberFormatException e)
        {
            return null;
        }
    }

    /** @return the content's start and end of the wanted-th atom named name within [start, end) */
    private static long[] findAtom(RandomAccessFile file, long start, long end, String name, int wanted) throws IOException
    {
        long position = start;
        int count = 0;
        while (position + 8 <= end)
        {
            file.seek(position);
            long size = file.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            file.readFully(type);
            long header = 8;
            if (size == 1)
            {
                size = file.readLong();
                header = 16;
            }
            else if (size == 0)
            {
                size = end - position;
            }
            if (size < header || position + size > end)
            {
                return null;
            }
            if (new String(type, StandardCharsets.ISO_8859_1).equals(name) && ++count == wanted)
            {
                return new long[] {position + header, position + size};
            }
            position += size;
        }
        return null;
    }

    /** @return the last pvat atom of the file as text, null when it has none */
    public static String getPvat(String filePath)
    {
        byte[] last = null;
        for (int i = 1; ; i++)
        {
            byte[] atom = getAtom(filePath, i + ":" + PVAT);
            if (atom == null)
            {
                break;
            }
            last = atom;
        }
        return (last != null) ? new String(last, StandardCharsets.UTF_8) : null;
    }

    /** Appends a pvat atom naming the product and the video's date. */
    public static boolean writePvat(String filePath, ARDISCOVERY_PRODUCT_ENUM product, String videoDate)
    {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw"))
        {
            JSONObject description = new JSONObject();
            description.put("product_id", String.format("%04x", ARDiscoveryService.getProductID(product)));
            description.put("media_date", videoDate);
            description.put("run_date", videoDate);
            byte[] content = description.toString().getBytes(StandardCharsets.UTF_8);
            file.seek(file.length());
            file.writeInt(content.length + 8);
            file.write(PVAT.getBytes(StandardCharsets.ISO_8859_1));
            file.write(content);
            return true;
        }
        catch (IOException | JSONException e)
        {
            return false;
        }
    }
}
