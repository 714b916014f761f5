/*
 * Stand-in for the SDK's system-abstraction layer (arsal): the MD5 manager handed to the updater
 * and academy uploaders to compute and check file digests (real MD5 through ARSALMd5).
 */
package com.renrinix.arsdk.arsal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ARSALMd5Manager
{
    private ARSALMd5 md5;

    public ARSALMd5Manager() throws ARSALException
    {
        try
        {
            MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new ARSALException(ARSAL_ERROR_ENUM.ARSAL_ERROR);
        }
    }

    public void init() throws ARSALException
    {
        md5 = new ARSALMd5();
    }

    /**
     * @return the file's MD5 as lowercase hex, or null when it cannot be read or before init()
     */
    public String compute(String filePath)
    {
        byte[] digest = (md5 != null) ? md5.compute(filePath) : null;
        return (digest != null) ? md5.getTextDigest(digest, 0, digest.length) : null;
    }

    /**
     * @return ARSAL_OK when the file's MD5 equals md5Text (case ignored), ARSAL_ERROR_FILE when
     * the file cannot be read, ARSAL_ERROR otherwise
     */
    public ARSAL_ERROR_ENUM check(String filePath, String md5Text)
    {
        String computed = compute(filePath);
        if (computed == null)
        {
            return ARSAL_ERROR_ENUM.ARSAL_ERROR_FILE;
        }
        return computed.equalsIgnoreCase(md5Text != null ? md5Text.trim() : "") ? ARSAL_ERROR_ENUM.ARSAL_OK : ARSAL_ERROR_ENUM.ARSAL_ERROR;
    }

    public void close()
    {
        md5 = null;
    }

    public void dispose()
    {
        md5 = null;
    }
}
