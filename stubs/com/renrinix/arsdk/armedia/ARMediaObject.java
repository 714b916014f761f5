/*
 * Stand-in for the SDK's media library (armedia): one media, either on a device (filled from an
 * ARDataTransferMedia) or in the app's media folder (filled from its file). A local media's date,
 * run date and uuid come from the device's description in the file (photo: the JSON in the EXIF
 * ImageDescription; video: the pvat atom) or else from its name (see ARDataTransferMedia), its
 * date else from the file's time; its product is the one its folder is named after. A device's
 * media has its path on the device as file path. Media compare by date, older first.
 */
package com.renrinix.arsdk.armedia;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.renrinix.arsdk.ardatatransfer.ARDataTransferMedia;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ARMediaObject implements Parcelable, Comparable<ARMediaObject>
{
    private static final int THUMBNAIL_SIZE = 256;

    public String name;
    public String date;
    public String runDate;
    public String uuid;
    public String filePath;
    public String productId;
    public ARDISCOVERY_PRODUCT_ENUM product;
    public MEDIA_TYPE_ENUM mediaType;
    public double size;
    public Drawable thumbnail;
    public ARDataTransferMedia media;

    public ARMediaObject()
    {
    }

    public String getName()
    {
        return name;
    }

    public String getDate()
    {
        return date;
    }

    public String getRunDate()
    {
        return runDate;
    }

    public String getUUID()
    {
        return uuid;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public ARDISCOVERY_PRODUCT_ENUM getProduct()
    {
        return product;
    }

    public MEDIA_TYPE_ENUM getMediaType()
    {
        return mediaType;
    }

    public double getSize()
    {
        return size;
    }

    private void setProduct(ARDISCOVERY_PRODUCT_ENUM product)
    {
        this.product = product;
        this.productId = String.valueOf(ARDiscoveryService.getProductID(product));
    }

    /** Takes the name, date, uuid, product, kind and size of a media listed on a device. */
    public void updateDataTransferMedia(Resources resources, ARDataTransferMedia media)
    {
        this.media = media;
        name = media.getName();
        filePath = media.getRemotePath();
        date = media.getDate();
        uuid = media.getUUID();
        size = media.getSize();
        mediaType = MEDIA_TYPE_ENUM.fromFileName(name);
        setProduct(media.getProduct());
    }

    /** Takes the thumbnail that was read for the device's media, when it has one. */
    public void updateThumbnailWithDataTransferMedia(Resources resources, ARDataTransferMedia media)
    {
        byte[] data = (media != null) ? media.getThumbnail() : null;
        if (data != null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap != null)
            {
                thumbnail = new BitmapDrawable(resources, bitmap);
            }
        }
    }

    private static int sampleSize(BitmapFactory.Options options)
    {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE)
        {
            sample *= 2;
        }
        return sample;
    }

    /** Fills this object from a media file of the app's media folder. */
    void updateWithFile(Resources resources, File file, ARDISCOVERY_PRODUCT_ENUM folderProduct)
    {
        filePath = file.getAbsolutePath();
        name = file.getName();
        size = file.length();
        mediaType = MEDIA_TYPE_ENUM.fromFileName(name);
        setProduct(folderProduct);
        String[] parts = ARDataTransferMedia.parseName(name);
        date = parts[1];
        uuid = (parts[2] != null) ? parts[2] : "";
        String description = (mediaType == MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO) ? ARMediaVideoAtoms.getPvat(filePath)
                : Exif2Interface.getAttribute(filePath, ExifInterface.TAG_IMAGE_DESCRIPTION);
        if (description != null)
        {
            try
            {
                JSONObject json = new JSONObject(description);
                date = json.optString("media_date", date);
                runDate = json.optString("run_date", runDate);
                uuid = json.optString("uuid", uuid);
            }
            catch (JSONException e)
            {
                // not a device's description
            }
        }
        if (date == null)
        {
            date = new SimpleDateFormat(ARDataTransferMedia.DATE_FORMAT, Locale.US).format(new Date(file.lastModified()));
        }
        if (mediaType == MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO && thumbnail == null)
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            if (bitmap != null)
            {
                thumbnail = new BitmapDrawable(resources, Exif2Interface.handleOrientation(bitmap, filePath));
            }
        }
    }

    /** @return the time of a date written as ARDataTransferMedia.DATE_FORMAT (the zone may lack), -1 when unreadable */
    private static long timeOf(String date)
    {
        for (String format : new String[] {ARDataTransferMedia.DATE_FORMAT, "yyyy-MM-dd'T'HHmmss"})
        {
            try
            {
                return new SimpleDateFormat(format, Locale.US).parse(date).getTime();
            }
            catch (ParseException | RuntimeException e)
            {
                // try the next form
            }
        }
        return -1;
    }

    @Override
    public int compareTo(ARMediaObject other)
    {
        return Long.compare(timeOf(date), timeOf(other.date));
    }

    /* Parcelable: everything but the thumbnail and the device's media. */

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(runDate);
        dest.writeString(uuid);
        dest.writeString(filePath);
        dest.writeString(productId);
        dest.writeString((product != null) ? product.name() : null);
        dest.writeString((mediaType != null) ? mediaType.name() : null);
        dest.writeDouble(size);
    }

    public static final Creator<ARMediaObject> CREATOR = new Creator<ARMediaObject>()
    {
        @Override
        public ARMediaObject createFromParcel(Parcel source)
        {
            ARMediaObject object = new ARMediaObject();
            object.name = source.readString();
            object.date = source.readString();
            object.runDate = source.readString();
            object.uuid = source.readString();
            object.filePath = source.readString();
            object.productId = source.readString();
            String product = source.readString();
            object.product = (product != null) ? ARDISCOVERY_PRODUCT_ENUM.valueOf(product) : null;
            String mediaType = source.readString();
            object.mediaType = (mediaType != null) ? MEDIA_TYPE_ENUM.valueOf(mediaType) : null;
            object.size = source.readDouble();
            return object;
        }

        @Override
        public ARMediaObject[] newArray(int size)
        {
            return new ARMediaObject[size];
        }
    };
}
