/*
 * Holds an array of items given to an observer, together with the provider that holds that
 * observer, so closing the list detaches the observer only once. Reads tolerate a null array: size
 * returns 0, get returns null and contains returns false.
 */
package com.renrinix.freeflight3.model;

import java.util.Arrays;

public abstract class ItemList<T>
{
    private static final String TAG = "ItemList";
    protected final IProvider mItemProvider;
    protected final IObserver mObserver;
    protected final T[] mItems;
    protected boolean mClosed;

    public ItemList(IProvider itemProvider, IObserver observer, T[] items)
    {
        mItemProvider = itemProvider;
        mObserver = observer;
        mItems = items;
    }

    /**
     * Repeat calls do nothing; when the observer is null, the provider is not touched.
     */
    public void close()
    {
        if (!mClosed)
        {
            mClosed = true;

            if (mObserver != null)
            {
                mItemProvider.unregisterItemListObserver(mObserver);
            }
        }
    }

    public int size()
    {
        return mItems != null ? mItems.length : 0;
    }

    public T get(int idx)
    {
        // When the array is present, an index outside it throws ArrayIndexOutOfBoundsException.
        return mItems != null ? mItems[idx] : null;
    }

    public T[] getItems()
    {
        // Returns a shallow copy, so reordering it does not affect mItems, while the item objects
        // themselves are shared.
        return Arrays.copyOf(mItems, mItems.length);
    }

    /**
     * True when every slot from pos to pos+length-1 that lies inside the array is non-null. With
     * items [a, null, b], contains(0,1) is true, contains(0,2) is false, and contains(2,5) is true
     * because the range is cut at the array end.
     */
    public boolean contains(int pos, int length)
    {
        boolean result = false;

        if (mItems != null)
        {
            int maxCount = pos + length;
            result = true;
            for (int i = pos, c = mItems.length; i < c && i < maxCount && result; i++)
            {
                result = mItems[i] != null;
            }
        }

        return result;
    }

    public interface IProvider<T>
    {
        void unregisterItemListObserver(IObserver<T> observer);
    }
}
