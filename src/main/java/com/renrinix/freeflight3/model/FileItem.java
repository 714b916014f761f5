/*
 * Carries a media item's ARMediaObject through a Parcel, so a list of them can be stored in a
 * Bundle and rebuilt after recreation.
 */
package com.renrinix.freeflight3.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrinix.arsdk.armedia.ARMediaObject;

/**
 * The media object of a {@link MediaItem}, in a form that fits in a Bundle (for a dialog to pick
 * up the files it transfers or deletes after being recreated).
 */
public class FileItem implements Parcelable
{
    private final ARMediaObject mediaObject;

    public FileItem(MediaItem mediaItem)
    {
        this.mediaObject = mediaItem.getMediaObject();
    }

    private FileItem(Parcel in)
    {
        // Must read back exactly what writeToParcel writes. The SDK class's own loader is passed
        // so the object's class can be found when the parcel is read.
        this.mediaObject = in.readParcelable(ARMediaObject.class.getClassLoader());
    }

    public ARMediaObject getMediaObject()
    {
        return mediaObject;
    }

    @Override
    public int describeContents()
    {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(mediaObject, flags);
    }

    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>()
    {
        @Override
        public FileItem createFromParcel(Parcel in)
        {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size)
        {
            return new FileItem[size];
        }
    };
}
