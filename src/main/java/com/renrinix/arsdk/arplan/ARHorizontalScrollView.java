package com.renrinix.arsdk.arplan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView with more callbacks set in order to keep several scroll views synchronised.
 * {@link OnViewScrolledInterface} gives full access to the different callbacks.
 *
 */
public class ARHorizontalScrollView extends HorizontalScrollView
{
    /** additional listener */
    private OnViewScrolledInterface mListener;

    /**
     * Constructor
     *
     * @param context
     *            defines the content of the HorizontalScrollView.
     * @param attrs
     *            contains the attributes from the HorizontalScrollView's XML interface.
     *            (Links XML file to JAVA objects)
     */
    public ARHorizontalScrollView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context
     *            defines the content of the HorizontalScrollView.
     */
    public ARHorizontalScrollView(Context context)
    {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context
     *            defines the content of the HorizontalScrollView.
     * @param attrs
     *            contains the attributes from the HorizontalScrollView's XML interface.
     *            (Links XML file to JAVA objects)
     * @param style
     *            defines some style informations of the HorizontalScrollView.
     */
    public ARHorizontalScrollView(Context context, AttributeSet attrs, int style)
    {
        super(context, attrs, style);
    }

    /**
     * The listener is called after the scroll has been applied, so it reads this view's new
     * position.
     */
    @Override
    public void scrollBy(int x, int y)
    {
        super.scrollTo(getScrollX() + x, getScrollY() + y);

        // With no listener set, these overrides behave like a plain HorizontalScrollView.
        if (mListener != null) {
            mListener.onScrollBy(this, x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y)
    {
        super.scrollTo(x, y);

        if (mListener != null) {
            mListener.onScrollTo(this, x, y);
        }
    }

    @Override
    public void fling(int velocityX)
    {
        super.fling(velocityX);

        if (mListener != null) {
            mListener.onFling(this, velocityX);
        }
    }

    /**
     * Scrolls without notifying the listener, so a listener can move the other synchronised views
     * through these methods without their own callbacks firing in turn.
     */
    public void scrollByAlone(int x, int y)
    {
        super.scrollTo(getScrollX() + x, getScrollY() + y);
    }

    public void scrollToAlone(int x, int y)
    {
        super.scrollTo(x, y);
    }

    public void flingAlone(int velocityX)
    {
        super.fling(velocityX);
    }

    /**
     * Set a new OnViewScrolledInterface defining several callbacks.
     *
     * @param newListener
     *            contains the new OnViewScrolledInterface.
     */
    public void setOnViewScrolledListener(OnViewScrolledInterface newListener)
    {
        // Only one listener is kept. A new one replaces the previous one, and null stops the
        // callbacks.
        mListener = newListener;
    }
}
