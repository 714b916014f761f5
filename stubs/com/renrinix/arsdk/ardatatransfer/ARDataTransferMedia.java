/*
 * Stand-in for the SDK's data transfer library (ardatatransfer): one media file listed on a
 * device. Its name, date, uuid and product come from the device's naming,
 * <Product_Name>_<yyyy-MM-dd'T'HHmmssZ>_<uuid>.<ext> (e.g. Quadcopter_2016-03-12T134524+0100_1A2B3C4D.jpg);
 * parts that a name lacks are left empty, and the date then comes from the file's time.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ARDataTransferMedia
{
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HHmmssZ";

    private static final Pattern NAME = Pattern.compile("^(.*?)_?(\\d{4}-\\d{2}-\\d{2}T\\d{6}(?:[+-]\\d{4})?)(?:_([^.]*))?\\.[^.]+$");

    private final String name;
    private final String remotePath;
    private final String date;
    private final String uuid;
    private final ARDISCOVERY_PRODUCT_ENUM product;
    private final double size;
    private byte[] thumbnail;
    private String filePath;

    ARDataTransferMedia(String remotePath, long size, long lastModified)
    {
        this.remotePath = remotePath;
        this.name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
        this.size = size;
        String[] parts = parseName(name);
        this.product = productOfName(parts[0]);
        this.date = (parts[1] != null) ? parts[1] : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(lastModified));
        this.uuid = (parts[2] != null) ? parts[2] : "";
    }

    /** @return the product name, date and uuid parts of a media name, each null when missing */
    public static String[] parseName(String name)
    {
        Matcher m = NAME.matcher(name);
        return m.matches() ? new String[] {m.group(1), m.group(2), m.group(3)} : new String[3];
    }

    /** @return the product whose name, spaces written as '_', is given; ARDISCOVERY_PRODUCT_MAX when none */
    public static ARDISCOVERY_PRODUCT_ENUM productOfName(String productName)
    {
        return ARDiscoveryService.getProductFromName(productName == null ? null : productName.replace('_', ' '));
    }

    public String getName()
    {
        return name;
    }

    /** @return the media's path on the device, from its storage's root */
    public String getRemotePath()
    {
        return remotePath;
    }

    public String getDate()
    {
        return date;
    }

    public String getUUID()
    {
        return uuid;
    }

    public ARDISCOVERY_PRODUCT_ENUM getProduct()
    {
        return product;
    }

    public double getSize()
    {
        return size;
    }

    /** @return the thumbnail read by getMediaThumbnail, null before */
    public byte[] getThumbnail()
    {
        return thumbnail;
    }

    void setThumbnail(byte[] thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    /** @return the local file once the media has been downloaded, null before */
    public String getFilePath()
    {
        return filePath;
    }

    void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }
}
