// Stand-in for the SDK's ARCommandsVersion: compares dotted version strings ("4.0.0.2"), part by
// part as numbers; a missing or non-numeric part counts as 0.
package com.renrinix.arsdk.arcommands;

public class ARCommandsVersion
{
    public enum CompareResult
    {
        V1_NEWER,
        EQUAL,
        V2_NEWER
    }

    public static CompareResult compareVersions(String v1, String v2)
    {
        String[] a = (v1 == null) ? new String[0] : v1.trim().split("\\.");
        String[] b = (v2 == null) ? new String[0] : v2.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++)
        {
            int diff = Long.compare(part(a, i), part(b, i));
            if (diff != 0)
            {
                return (diff > 0) ? CompareResult.V1_NEWER : CompareResult.V2_NEWER;
            }
        }
        return CompareResult.EQUAL;
    }

    private static long part(String[] parts, int i)
    {
        try
        {
            return (i < parts.length) ? Long.parseLong(parts[i].trim()) : 0;
        }
        catch (NumberFormatException ex)
        {
            return 0;
        }
    }
}
