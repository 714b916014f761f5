/*
 * Builds the shared calibration screen: a product image, a status label and a back button, with a
 * frame animation decoded off the UI thread. A subclass must set rootView and backButton before it
 * calls onCreateView here, and it supplies the broadcast action, the receiver, the product image
 * id and a hook that runs after an animation starts. Animation changes run as AnimationRunnable on
 * the UI thread. Decoding is handed to a HandlerThread, and the result is posted back through
 * mHandler. Receivers live from onResume to onPause, the loading thread lives until onDestroyView,
 * and closing removes the fragment by its tag and tells the listener once.
 */
package com.renrinix.freeflight3.ARCalibration;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;

import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.utils.ARBitmapFactory;
import com.renrinix.freeflight3.utils.ApplicationTheme;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public abstract class ARCalibrationFragment extends ARFragment implements View.OnClickListener
{
    private static final String TAG = ARCalibrationFragment.class.getSimpleName();

    // Main view that will be used
    protected ImageView calibrationCommonView;
    
    // Main view
    protected View rootView;
    
    // Text view that will be used
    protected ARLabel textView;

    /* references to buttons */
    protected ARButton backButton;
    /* main thread handler */
    protected Handler mHandler;

    /** Handler on animation Loading Thread. */
    protected Handler animationLoadingHandler;

    /** Animation Loading Thread. */
    private HandlerThread animationLoadingThread;

    /* broadcast receivers */
    protected BroadcastReceiver notificationDictionaryReceiver;
    
    /**
     * Callbacks for the screen's lifecycle; onBackPressed reports closing through
     * onCalibrationFragmentClosed.
     */
    public interface CalibrationFragmentStateListener
    {
        public void onCalibrationFragmentOpened();

        public void onCalibrationFragmentClosed();
    };
    
    /**
     * Cleared right after its closed callback runs, so a second back press sends nothing until a
     * listener is set again.
     */
    protected CalibrationFragmentStateListener mCalibrationFragmentStateListener;

    /**
     * Animation Loading Runnable.
     */
    protected class AnimationRunnable implements Runnable
    {
        /**
         * True loads and plays mResId through start(); false loads it and leaves it still through
         * stop().
         */
        private boolean mStart;

        /**
         * Drawable resource to load, either an animation-list or a plain image.
         */
        private int mResId;

        public AnimationRunnable(boolean start, int resid)
        {
            this.mStart = start;
            this.mResId = resid;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run()
        {
            // Runs on the UI thread, so the old animation is halted before the new resource starts
            // loading.
            if (calibrationCommonView != null)
            {
                if (calibrationCommonView.getDrawable() instanceof AnimationDrawable)
                {
                    ((AnimationDrawable) calibrationCommonView.getDrawable()).stop();
                }
            }

            if (mStart)
            {
                start();
            }
            else
            {
                stop();
            }
        }

        private void start()
        {
            // While the new drawable decodes, a running animation is replaced by the static
            // product image and the CA000014 text.
            final Drawable drawable = calibrationCommonView.getDrawable();

            if (drawable != null && drawable instanceof AnimationDrawable)
            {
                AnimationDrawable animDrawable = (AnimationDrawable) drawable;
                animDrawable.stop();

                textView.setText(R.string.CA000014);
                calibrationCommonView.setImageBitmap(ARBitmapFactory.decodeSampledBitmapFromResource(
                        ARApplication.getAppContext().getResources(), getProductDrawableId(),
                        calibrationCommonView.getWidth(), calibrationCommonView.getHeight(), true));
            }

            final int res = mResId;

            // Decoding runs on the loading thread. The fragment may be detached by then, so the
            // isAdded check skips the work rather than calling getResources on a detached
            // fragment.
            animationLoadingHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null && ARCalibrationFragment.this.isAdded())
                    {
                        // Loading drawable
                        final Drawable d = getDrawableFromRes(getResources(), res,
                                calibrationCommonView.getWidth(), calibrationCommonView.getHeight());

                        // View changes must happen on the UI thread, so the decoded drawable is
                        // posted back through mHandler.
                        mHandler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                calibrationCommonView.setImageDrawable(d);

                                // Launch the animation.
                                if (d instanceof AnimationDrawable)
                                {
                                    AnimationDrawable animDrawable = (AnimationDrawable) d;
                                    animDrawable.start();
                                    // Runs only when the loaded resource is an animation; a plain
                                    // bitmap result skips the hook.
                                    onPostAnimationStart();
                                }
                            }
                        });
                    }
                }
            });
        }

        private void stop()
        {
            // Uses the same two-thread hand-off as start(), but keeps the text and leaves any
            // loaded animation stopped. With the product image id, the view ends on the static
            // product bitmap.
            final Drawable drawable = calibrationCommonView.getDrawable();

            if (drawable != null && drawable instanceof AnimationDrawable)
            {
                AnimationDrawable animDrawable = (AnimationDrawable) drawable;
                animDrawable.stop();
                calibrationCommonView.setImageBitmap(ARBitmapFactory.decodeSampledBitmapFromResource(
                        ARApplication.getAppContext().getResources(), getProductDrawableId(),
                        calibrationCommonView.getWidth(), calibrationCommonView.getHeight(), true));
            }

            final int res = mResId;

            animationLoadingHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null && ARCalibrationFragment.this.isAdded())
                    {
                        // Loading drawable

                        final Drawable d = getDrawableFromRes(getResources(), res,
                                calibrationCommonView.getWidth(), calibrationCommonView.getHeight());

                        mHandler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                calibrationCommonView.setImageDrawable(d);

                                if (d instanceof AnimationDrawable)
                                {
                                    AnimationDrawable animDrawable = (AnimationDrawable) d;
                                    // A loaded animation is stopped at once, so only a still frame
                                    // is shown.
                                    animDrawable.stop();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Both handlers must exist before any AnimationRunnable runs. They are created here on the
        // UI thread, so mHandler posts land there, and they are rebuilt each time the view is
        // created.
        mHandler = new Handler();

        // Calibration loading (animation loading) thread creation
        animationLoadingThread = new HandlerThread("CalibrationLoading");
        animationLoadingThread.start();
        animationLoadingHandler = new Handler(animationLoadingThread.getLooper());

        // The subclass's onCreateView must set backButton and rootView before calling this method;
        // otherwise these lines throw NullPointerException.
        backButton.setOnClickListener(this);
        
        ARTheme arTheme = ApplicationTheme.getPilotingButtonsTheme();
        backButton.setARTheme(arTheme);

        textView = (ARLabel) rootView.findViewById(R.id.text);
        calibrationCommonView = (ImageView) rootView.findViewById(R.id.calibration_common_view);

        // avoid touch events from reaching under the fragment
        rootView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true consumes every touch that reaches the root view.
                return true;
            }
        });

        ARFontUtils.applyFont(getActivity(), rootView);
        
        // Shows the static product image as the starting picture, sampled to the view's current
        // width and height.
        calibrationCommonView.setImageBitmap(ARBitmapFactory.decodeSampledBitmapFromResource(ARApplication.getAppContext().getResources(), getProductDrawableId(), calibrationCommonView.getWidth(), calibrationCommonView.getHeight(), true));
             
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts are handled only while the fragment
        // is resumed.
        registerDeviceControllerEvents(getBroadcastActionToRegister());
    }

    @Override
    public abstract String getMfcTag();

    @Override
    public boolean onBackPressed()
    {
        // Removes this fragment from the centre pane by the subclass's tag. The cast assumes the
        // centre fragment is a MultiFragmentController.
        if(getARActivity() != null)        
        { 
            MultiFragmentController mCenterPaneFragmentController = (MultiFragmentController) getARActivity().getCenterFragment(); 
            mCenterPaneFragmentController.removeFragmentWithTag(getMfcTag());
        }

        if (mCalibrationFragmentStateListener != null)
        {
            mCalibrationFragmentStateListener.onCalibrationFragmentClosed();
            mCalibrationFragmentStateListener = null;
        }

        // The press is always reported as handled, even with no activity.
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean isEventConsumed = false;

        // Only key releases are handled, so one press and release acts once.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_L2:
                    // Back and L2 both close the screen, and the event counts as consumed.
                    isEventConsumed = onBackPressed();
                    break;

                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_Z:
                    // trigger the button click event
                    View v = getActivity().getCurrentFocus();
                    if (v != null)
                    {
                        v.performClick();
                    }
                    isEventConsumed = true;
                    break;

                default:
                    break;
            }
        }

        return isEventConsumed;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterDeviceControllerEvents();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Quitting the thread and dropping its queued tasks cancels decodes that have not started
        // yet. A new thread is created the next time onCreateView runs.
        if (animationLoadingThread != null)
        {
            animationLoadingThread.quit();
            animationLoadingHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Register device controller-related broadcast receivers.
     */
    private void registerDeviceControllerEvents(String broadcastActionName)
    {
        // just in case, to be sure there are no double registrations
        unregisterDeviceControllerEvents();

        // The previous receiver was unregistered just above, before this call replaces
        // notificationDictionaryReceiver with a new instance. Reversing the order would leave the
        // old instance registered.
        initBroadcastReceivers();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationDictionaryReceiver,
                                                                          new IntentFilter(broadcastActionName));

    }

    /**
     * Unregister device controller-related broadcast receivers.
     */
    private void unregisterDeviceControllerEvents()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationDictionaryReceiver);
    }

    @Override
    public void onClick(View v)
    {
        // Only the back button is handled, matched by view id.
        if (v.getId() == backButton.getId())
        {
            Log.d(TAG, "backButton pressed");
            onBackPressed();
        }
    }

    /**
     * Builds a looping animation from the given resources, each decoded at width x height. Frame i
     * shows drawables[i] for drawablesdurations[i] milliseconds, so both arrays are read up to
     * drawables.length.
     */
    private AnimationDrawable getAnimationDrawable(int[] drawables, int[] drawablesdurations, int width, int height)
    {
        Resources res = ARApplication.getAppContext().getResources();
        AnimationDrawable animationDrawable = new AnimationDrawable();
        Log.v(TAG, "getAnimationDrawable " + width + "x" + height);

        Bitmap bitmap;
        for (int i = 0; i < drawables.length; i++)
        {
            bitmap = ARBitmapFactory.decodeSampledBitmapFromResource(res, drawables[i], width, height, true);
            animationDrawable.addFrame(new BitmapDrawable(res, bitmap), drawablesdurations[i]);
        }

        animationDrawable.setOneShot(false);
        return animationDrawable;
    }

    /**
     * Returns the resource resampled to reqWidth x reqHeight: an animation-list becomes a new
     * AnimationDrawable of resampled frames, and anything else becomes a BitmapDrawable.
     */
    private Drawable getDrawableFromRes(Resources r, int res, int reqWidth, int reqHeight)
    {
        Drawable d = null;
        Bitmap bitmap = null;
        int[] drawablesIds = null;
        int[] drawablesdurations = null;

        // Inflated first to learn whether the resource is an animation and how many frames it has.
        d = r.getDrawable(res);

        if (d instanceof AnimationDrawable)
        {
            int numberOfFrames = ((AnimationDrawable) d).getNumberOfFrames();

            drawablesIds = new int[numberOfFrames];
            drawablesdurations = new int[numberOfFrames];
            int i = 0;

            // The animation XML is parsed again to recover each frame's drawable resource id and
            // duration, which are needed for resampled decoding.
            XmlResourceParser xrp = r.getAnimation(res);

            try
            {
                int eventType = xrp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {

                    if (eventType == XmlPullParser.START_TAG)
                    {
                        // A tag lacking either android:drawable or android:duration gives -1 and
                        // is skipped, as the enclosing list tag is, so i counts only frame items.
                        // For example, a list with three items yields i = 3.
                        int drawableId = xrp.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                                "drawable", -1);
                        int drawableduration = xrp.getAttributeIntValue(
                                "http://schemas.android.com/apk/res/android", "duration", -1);

                        if (drawableId == -1 || drawableduration == -1)
                        {
                            // ignore bad drawables
                        }
                        else
                        {
                            drawablesIds[i] = drawableId;
                            drawablesdurations[i] = drawableduration;
                            i++;
                        }
                    }

                    eventType = xrp.next();
                }

            }
            catch (Exception e)
            {
                // On any parse failure the arrays are dropped, and the resource is decoded below
                // as a single bitmap.
                drawablesIds = null;
                drawablesdurations = null;
                e.printStackTrace();
            }
        }

        if (drawablesIds != null)
        {
            d = getAnimationDrawable(drawablesIds, drawablesdurations, reqWidth, reqHeight);
        }
        else
        {
            // Reached both for resources that are not animations and for animations whose parse
            // failed.
            bitmap = ARBitmapFactory.decodeSampledBitmapFromResource(r, res, reqWidth, reqHeight, true);
            d = new BitmapDrawable(r, bitmap);
        }

        return d;
    }
    
    /**
     * Replaces any earlier listener; the new one is cleared again once it is told the screen
     * closed.
     */
    public void setCalibrationFragmentStateListener(CalibrationFragmentStateListener calibrationFragmentStateListener)
    {
        this.mCalibrationFragmentStateListener = calibrationFragmentStateListener;
    }

    /**
     * Intent action the receiver listens for while the fragment is resumed.
     */
    protected abstract String getBroadcastActionToRegister();

    /**
     * Must assign notificationDictionaryReceiver. It runs on every resume, after the previous
     * receiver is unregistered.
     */
    protected abstract void initBroadcastReceivers();

    /**
     * Static image shown before and after an animation.
     */
    protected abstract int getProductDrawableId();

    /**
     * Runs on the UI thread right after a loaded animation starts.
     */
    protected abstract void onPostAnimationStart();
}
