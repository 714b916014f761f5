package com.renrinix.freeflight3.model;

import com.renrinix.arsdk.armedia.ARMediaObject;

public class MediaItemList extends ItemList<MediaItem>
{
    public MediaItemList(IProvider itemProvider, IObserver observer, MediaItem[] items)
    {
        super(itemProvider, observer, items);
    }

    /**
     * Linear scan that returns the first item whose contains method matches, or null when none
     * matches.
     */
    public MediaItem getItem(ARMediaObject mediaObject)
    {
        MediaItem result = null;

        for (MediaItem mediaItem : mItems)
        {
            if (mediaItem.contains(mediaObject))
            {
                result = mediaItem;
                break;
            }
        }

        return result;
    }
}
