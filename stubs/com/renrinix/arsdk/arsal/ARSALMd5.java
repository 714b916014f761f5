/*
 * Stand-in for the SDK's system-abstraction layer (arsal): MD5 of a file with
 * java.security.MessageDigest, and its printable lowercase hex form.
 */
package com.renrinix.arsdk.arsal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ARSALMd5
{
    /**
     * @return the 16-byte digest of the file, or null when it cannot be read
     */
    public byte[] compute(String filePath)
    {
        byte[] digest = null;
        try (InputStream in = new FileInputStream(filePath))
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                md.update(buffer, 0, read);
            }
            digest = md.digest();
        }
        catch (IOException | NoSuchAlgorithmException | RuntimeException e)
        {
            ARSALPrint.e("ARSALMd5", "cannot compute the MD5 of " + filePath + ": " + e);
        }
        return digest;
    }

    /**
     * @return length bytes of digest from offset as lowercase hex, two characters a byte
     */
    public String getTextDigest(byte[] digest, int offset, int length)
    {
        StringBuilder text = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++)
        {
            text.append(String.format("%02x", digest[i] & 0xff));
        }
        return text.toString();
    }
}
