/*
 * Stand-in for the SDK's mavlink library (armavlink): writes mission items as a QGC WPL 110
 * mission file: the line "QGC WPL 110", then one tab-separated line an item: index, current
 * (1 for the first item), frame, command, param1..param4, x (latitude), y (longitude),
 * z (altitude), autocontinue. Floats are written in full (ARMavlinkFileParser reads them back
 * exactly).
 */
package com.renrinix.arsdk.armavlink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ARMavlinkFileGenerator
{
    public static final String HEADER = "QGC WPL 110";

    private final List<ARMavlinkMissionItem> items = new ArrayList<>();

    public ARMavlinkFileGenerator() throws ARMavlinkException
    {
    }

    public void addMissionItem(ARMavlinkMissionItem item)
    {
        if (item != null)
        {
            items.add(item);
        }
    }

    private static String text(float value)
    {
        return new BigDecimal(Float.toString(value)).toPlainString();
    }

    /** @return whether the file was written */
    public boolean CreateMavlinkFile(String filePath)
    {
        File file = new File(filePath);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            out.write(HEADER + "\n");
            for (int i = 0; i < items.size(); i++)
            {
                ARMavlinkMissionItem item = items.get(i);
                out.write(i + "\t" + (i == 0 ? 1 : 0) + "\t" + item.getFrame() + "\t" + item.getCommand()
                        + "\t" + text(item.getParam1()) + "\t" + text(item.getParam2()) + "\t" + text(item.getParam3()) + "\t" + text(item.getParam4())
                        + "\t" + text(item.getX()) + "\t" + text(item.getY()) + "\t" + text(item.getZ()) + "\t" + item.getAutoContinue() + "\n");
            }
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public void dispose()
    {
        items.clear();
    }
}
