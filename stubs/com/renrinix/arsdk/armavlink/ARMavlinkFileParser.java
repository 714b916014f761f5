/*
 * Stand-in for the SDK's mavlink library (armavlink): reads a QGC WPL mission file (see
 * ARMavlinkFileGenerator for the format; blank lines are skipped, fields may be separated by
 * tabs or spaces).
 */
package com.renrinix.arsdk.armavlink;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class ARMavlinkFileParser
{
    public ARMavlinkFileParser() throws ARMavlinkException
    {
    }

    public ARMavlinkMissionItemList parseFile(String filePath) throws ARMavlinkException
    {
        ARMavlinkMissionItemList list = new ARMavlinkMissionItemList();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8)))
        {
            String header = in.readLine();
            if (header == null || !header.trim().startsWith("QGC WPL"))
            {
                throw new ARMavlinkException("not a QGC WPL mission file: " + filePath);
            }
            String line;
            int number = 1;
            while ((line = in.readLine()) != null)
            {
                number++;
                if (line.trim().isEmpty())
                {
                    continue;
                }
                String[] f = line.trim().split("\\s+");
                if (f.length != 12)
                {
                    throw new ARMavlinkException("line " + number + ": 12 fields expected, " + f.length + " found");
                }
                list.add(new ARMavlinkMissionItem(Integer.parseInt(f[3]), Integer.parseInt(f[2]),
                        Float.parseFloat(f[4]), Float.parseFloat(f[5]), Float.parseFloat(f[6]), Float.parseFloat(f[7]),
                        Float.parseFloat(f[8]), Float.parseFloat(f[9]), Float.parseFloat(f[10]), Integer.parseInt(f[11])));
            }
        }
        catch (IOException | NumberFormatException e)
        {
            throw new ARMavlinkException("cannot read " + filePath + ": " + e);
        }
        return list;
    }

    public void dispose()
    {
    }
}
