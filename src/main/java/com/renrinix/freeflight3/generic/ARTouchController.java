/*
 * Turns raw touches on a full-screen frame into gestures: one-finger touches, two-finger touches,
 * one-finger double taps and two-finger double taps, each sent to an optional listener set from
 * outside. Each event first goes to the two-finger double-tap counter when that listener is set,
 * and is routed by action only if that counter does not fire. Down events are copied into a
 * buffer. The first move after a short delay picks one- or two-finger handling from the pointer
 * count and the finger spacing in dp, measured against a threshold based on screen width. That
 * move replays the buffered downs to the chosen listener, and the mode then stays locked until the
 * gesture ends. Downs and ups also feed a nested detector that finds one-finger double taps by
 * distance and time.
 */
package com.renrinix.freeflight3.generic;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.piloting.R;

import java.util.ArrayList;

public class ARTouchController extends ARFragment implements View.OnTouchListener
{
    private static final String TAG = ARTouchController.class.getSimpleName();
    
    // Variables
    private AROneFingerTouchListener oneFingerTouchListener;
    private ARTwoFingerTouchListener twoFingerTouchListener;
    
    /**
     * Set by the first qualifying move of a gesture and held until the gesture ends, so a
     * gesture never switches listeners halfway.
     */
    private ENUM_TOUCH_MODE touchMode;
    
    // Two-finger double tap variables
    private final int TIMEOUT_DOUBLETAP = ViewConfiguration.getDoubleTapTimeout() + 100;
    /**
     * Milliseconds after the gesture's first down during which moves are ignored and the downs
     * stay buffered, which gives a second finger time to land before the mode is chosen.
     */
    private final int TIMEOUT_FINGERS = 150;
    /**
     * Down time of the first tap of a two-finger double tap; zero means no sequence is running.
     */
    private long firstDownTime = 0;
    /**
     * False until the first ACTION_UP of a sequence; the double tap can only be reported on a
     * later ACTION_UP.
     */
    private boolean separateTouches = false;
    /**
     * Counts pointer-ups seen while exactly two pointers were down; it must equal 2 when the final
     * up arrives.
     */
    private byte twoFingerTapCount = 0;
    private ARTwoFingerDoubleTabListener twoFingerDoubleTabListener;
    
    // Distance between two fingers (in dp) that separates
    // one-finger handling from two-finger handling
    private static int MAX_INTERVAL_BETWEEN_TWO_FINGERS = 200;
    
    // The distance between two fingers
    private int intervalBetween2fingers;
    private AROneFingerDoubleTabListener oneFingerDoubleTabListener;
    /**
     * Measured once, when two pointers are first seen, in dp; reset to zero only when the
     * gesture ends.
     */
    private int pointerCount;
    /**
     * Fed copies of every down and up event from onTouch; it reports one-finger double taps to
     * oneFingerDoubleTabListener.
     */
    protected CustomDoubleTapDetector customDoubleTapDetector;
    
    // Arrays to save different taps on Touch controller
    private ArrayList<MotionEvent> savedDownMotions;
    
    // Views
    private FrameLayout touchFrame;
    
    // Enume flags
    public enum ENUM_TOUCH_MODE
    {
        TOUCH_MODE_UNKNOW,
        TOUCH_MODE_ONE_FINGER,
        TOUCH_MODE_TWO_FINGER;
    }
    /**
     * Creates the buffer, mode and detector before the frame can receive touches, so onTouch can
     * use them without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.artouchcontroller, container, false);
        savedDownMotions = new ArrayList<MotionEvent>();
        touchMode = ENUM_TOUCH_MODE.TOUCH_MODE_UNKNOW;
        touchFrame = (FrameLayout) view.findViewById(R.id.tc_touchframe);
        touchFrame.setOnTouchListener(this);
        // The detector reads the activity in a field initializer, so it must be built while the
        // fragment is attached, as it is here.
        customDoubleTapDetector = new CustomDoubleTapDetector();
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize( size);
        // The threshold is 30% of the screen width in dp; e.g. 1080 px at density 3.0 is 360 dp,
        // giving 108 dp. Because the field is static, the last created instance sets it for all.
        int width = size.x;
        // 0.3 is magic constant :)
        MAX_INTERVAL_BETWEEN_TWO_FINGERS = (int)((double)width / getResources().getDisplayMetrics().density * 0.3);
    }
    
    /**
     * Always returns true, so every later event of the gesture also comes here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        pointerCount = event.getPointerCount();
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        
        // The spacing is taken only from the first event that shows two pointers and is kept until
        // reset, so the mode decision uses the starting spread, not where the fingers move later.
        // Dividing by density gives dp: e.g. 300 px at density 2.0 is 150 dp.
        if (pointerCount == 2 && intervalBetween2fingers == 0)
        {
            double x1 = Math.abs(event.getX(0) - event.getX(1));
            double y1 = Math.abs(event.getY(0) - event.getY(1));
            intervalBetween2fingers = (int)(Math.hypot(x1, y1) / getResources().getDisplayMetrics().density);
        }
        
        // Short-circuit: with no two-finger double-tap listener the counter never runs. When it
        // does fire, the final up bypasses the touch listeners and the one-finger detector, and
        // the mode and spacing are reset here.
        if (twoFingerDoubleTabListener != null && twoFingerDoubleTapDetector(event))
        {
            twoFingerDoubleTabListener.onTwoFingerDoubleTap(touchFrame, event);
            touchMode = ENUM_TOUCH_MODE.TOUCH_MODE_UNKNOW;
            intervalBetween2fingers = 0;
        }
        else
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                    // Copies are kept because the framework reuses the event after onTouch
                    // returns; they are replayed on the first routed move.
                    savedDownMotions.add(MotionEvent.obtain(event));
                    customDoubleTapDetector.touchedDown(MotionEvent.obtain(event));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel is fed to the detector as an up, so it ends or resets whatever tap
                    // sequence is in progress.
                    customDoubleTapDetector.touchedUp(MotionEvent.obtain(event));
                    
                    if (oneFingerTouchListener != null)
                    {
                        
                        // The up is rebuilt as a single-pointer event at the lifted pointer's
                        // position, and its id is passed along, so the listener knows which finger
                        // left. Both listeners get the up whatever the current mode.
                        oneFingerTouchListener.onOneFingerTouch(touchFrame, pointerId, MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getActionMasked(),
                                event.getX(pointerIndex), event.getY(pointerIndex), event.getMetaState()));
                    }
                    
                    if (twoFingerTouchListener != null)
                    {
                        twoFingerTouchListener.onTwoFingerTouch(touchFrame, MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getActionMasked(),
                                event.getX(pointerIndex), event.getY(pointerIndex), event.getMetaState()));
                    }
                    
                    // Drops downs that were never replayed, e.g. a quick tap that ended before
                    // TIMEOUT_FINGERS passed.
                    savedDownMotions.clear();
                    
                    // Only the last finger lifting, or a cancel, ends the gesture; a pointer-up
                    // with two fingers down keeps the chosen mode.
                    if (pointerCount == 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    {
                        touchMode = ENUM_TOUCH_MODE.TOUCH_MODE_UNKNOW;
                        intervalBetween2fingers = 0;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                {
                    // getDownTime is the first down of the whole gesture, so the delay counts from
                    // the first finger, not from the latest one.
                    if (event.getEventTime() - event.getDownTime() > TIMEOUT_FINGERS)
                    {
                        // Buffered downs exist, so this move chooses the mode and replays them.
                        if (!savedDownMotions.isEmpty())// === Action Move 1
                        {
                            // One-finger wins with one pointer, with two pointers wider apart than
                            // the threshold, or when already in one-finger mode, and never once
                            // two-finger is locked. With a 108 dp threshold, fingers 150 dp apart
                            // go here and 60 dp apart go to the next branch. At exactly the
                            // threshold neither branch matches, and later moves reach no listener
                            // until a new down refills the buffer.
                            if (oneFingerTouchListener != null && (pointerCount == 1
                                    || (pointerCount == 2 && intervalBetween2fingers > MAX_INTERVAL_BETWEEN_TWO_FINGERS)
                                    || (pointerCount == 2 && touchMode == ENUM_TOUCH_MODE.TOUCH_MODE_ONE_FINGER)) && touchMode != ENUM_TOUCH_MODE.TOUCH_MODE_TWO_FINGER)
                            {
                                // Each buffered down is split into one single-pointer event per
                                // pointer, so the listener sees every finger's down before any
                                // move.
                                for (int i = 0; i < savedDownMotions.size(); i++)
                                {
                                    for (int ii = 0; ii < savedDownMotions.get(i).getPointerCount(); ii++)
                                    {
                                        oneFingerTouchListener.onOneFingerTouch(touchFrame, event.getPointerId(ii), MotionEvent.obtain(savedDownMotions.get(i).getDownTime(), savedDownMotions.get(i)
                                                .getEventTime(), savedDownMotions.get(i).getActionMasked(), savedDownMotions.get(i).getX(ii), savedDownMotions.get(i).getY(ii), savedDownMotions
                                                .get(i).getMetaState()));
                                    }
                                }
                                
                                touchMode = ENUM_TOUCH_MODE.TOUCH_MODE_ONE_FINGER;
                            }
                            else if (twoFingerTouchListener != null && pointerCount == 2 && intervalBetween2fingers < MAX_INTERVAL_BETWEEN_TWO_FINGERS
                                    && touchMode != ENUM_TOUCH_MODE.TOUCH_MODE_ONE_FINGER)
                            {
                                // The two-finger listener gets the buffered downs unchanged, with
                                // all their pointers.
                                for (int i = 0; i < savedDownMotions.size(); i++)
                                {
                                    twoFingerTouchListener.onTwoFingerTouch(touchFrame, savedDownMotions.get(i));
                                }
                                
                                touchMode = ENUM_TOUCH_MODE.TOUCH_MODE_TWO_FINGER;
                            }
                            
                            // Cleared whichever branch ran, so the decision runs once per batch of
                            // downs. A new pointer down refills the buffer, and the next move runs
                            // this block again under the locked mode.
                            savedDownMotions.clear();
                        }
                        else if (twoFingerTouchListener != null && pointerCount == 2 && intervalBetween2fingers < MAX_INTERVAL_BETWEEN_TWO_FINGERS
                                && touchMode == ENUM_TOUCH_MODE.TOUCH_MODE_TWO_FINGER)// === Action Move 2
                        {
                            // The live multi-pointer move is forwarded unchanged.
                            twoFingerTouchListener.onTwoFingerTouch(touchFrame, event);
                        }
                        else if (oneFingerTouchListener != null && touchMode == ENUM_TOUCH_MODE.TOUCH_MODE_ONE_FINGER)// === Action Move 3
                        {
                            // The move is split into one single-pointer event per finger, each
                            // tagged with its pointer id.
                            for (int i = 0; i < pointerCount; i++)
                            {
                                oneFingerTouchListener.onOneFingerTouch(touchFrame, event.getPointerId(i), MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event
                                        .getX(i), event.getY(i), event.getMetaState()));
                            }
                        }
                    }
                    
                    break;
                }
            }
        }
        
        return true;
    }
    
    public AROneFingerDoubleTabListener getOneFingerDoubleTabListener()
    {
        return oneFingerDoubleTabListener;
    }
    
    public void setOneFingerDoubleTabListener(AROneFingerDoubleTabListener oneFingerDoubleTabListener)
    {
        this.oneFingerDoubleTabListener = oneFingerDoubleTabListener;
    }
    
    public ARTwoFingerDoubleTabListener getTwoFingerDoubleTabListener()
    {
        return twoFingerDoubleTabListener;
    }
    
    public void setTwoFingerDoubleTabListener(ARTwoFingerDoubleTabListener twoFingerDoubleTabListener)
    {
        this.twoFingerDoubleTabListener = twoFingerDoubleTabListener;
    }
    
    /**
     * Returns true on the ACTION_UP that completes two two-finger taps. Trace: a down at t=0
     * starts the sequence; a pointer-up with two pointers makes the count 1; an up sets
     * separateTouches; a down soon after keeps firstDownTime; a second pointer-up makes the count
     * 2; an up at t=400 returns true if 400 is under TIMEOUT_DOUBLETAP.
     */
    private boolean twoFingerDoubleTapDetector(MotionEvent event)
    {
        boolean doubleTab = false;
        
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // A down starts a new sequence only when none is running or the last one has timed
                // out; otherwise it is the second tap's down, and the count is kept.
                if (firstDownTime == 0 || event.getEventTime() - firstDownTime > TIMEOUT_DOUBLETAP)
                {
                    long downTime = event.getDownTime();
                    resetTwoFingersDoubleTab(downTime);
                }
                
                break;
            case MotionEvent.ACTION_UP:
                if (!separateTouches)
                    separateTouches = true;
                else
                {
                    // A third two-finger tap makes the count 3 and never matches; the sequence
                    // then restarts only after it times out.
                    if (twoFingerTapCount == 2 && (event.getEventTime() - firstDownTime) < TIMEOUT_DOUBLETAP)
                    {
                        firstDownTime = 0;
                        doubleTab = true;
                        break;
                    }
                }
                
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer count here includes the finger being lifted, so 2 means a two-finger
                // tap. Three or more fingers zero firstDownTime, and the next down restarts the
                // sequence.
                if (event.getPointerCount() == 2)
                {
                    twoFingerTapCount++;
                    break;
                }
                else
                    firstDownTime = 0;
                break;
            
        }
        
        return doubleTab;
    }
    
    private void resetTwoFingersDoubleTab(long time)
    {
        firstDownTime = time;
        separateTouches = false;
        twoFingerTapCount = 0;
    }
    
    public AROneFingerTouchListener getOneFingerTouchListener()
    {
        return oneFingerTouchListener;
    }
    
    public void setOneFingerTouchListener(AROneFingerTouchListener oneFingerTouchListener)
    {
        this.oneFingerTouchListener = oneFingerTouchListener;
    }
    
    public ARTwoFingerTouchListener getTwoFingerTouchListener()
    {
        return twoFingerTouchListener;
    }
    
    public void setTwoFingerTouchListener(ARTwoFingerTouchListener twoFingerTouchListener)
    {
        this.twoFingerTouchListener = twoFingerTouchListener;
    }
    
    /**
     * A state machine moving from firstDown to firstUp to secondDown to a second up. Each step
     * must fall within the system double-tap slop and timeout of the step before it, or the state
     * resets. Distances use the first pointer's coordinates.
     */
    private class CustomDoubleTapDetector
    {
        /**
         * The scaled slop is in pixels for this device's density, matching the raw event
         * coordinates.
         */
        private ViewConfiguration viewConfig = ViewConfiguration.get(getActivity().getApplicationContext());
        private MotionEvent firstDown;
        private MotionEvent secondDown;
        private MotionEvent firstUp;
        
        public CustomDoubleTapDetector()
        {
            
        }
        
        public void touchedDown(MotionEvent event)
        {
            if (firstDown == null)
            {
                firstDown = event;
            }
            else
            {
                // A second down with no up in between, such as another finger landing, restarts
                // the sequence from this down.
                if (firstUp == null)
                {
                    reset();
                    firstDown = event;
                }
                else
                {
                    double distanceWithFirstUp = Math.sqrt(Math.pow(event.getX() - firstUp.getX(), 2) + Math.pow(event.getY() - firstUp.getY(), 2));
                    long timeInterval = event.getEventTime() - firstUp.getEventTime();
                    // The second tap must start near the place and soon after the time the first
                    // finger lifted.
                    if (distanceWithFirstUp < viewConfig.getScaledDoubleTapSlop() && timeInterval < ViewConfiguration.getDoubleTapTimeout())
                    {
                        secondDown = event;
                    }
                    else
                    {
                        reset();
                        firstDown = event;
                    }
                }
            }
        }
        
        public void touchedUp(MotionEvent event)
        {
            if (firstDown == null)
            {
                return;
            }
            else
            {
                if (firstUp == null)
                {
                    // A first up too far from the first down or too late counts as a drag or a
                    // long press, and the state resets.
                    double distanceWithFirstDown = Math.sqrt(Math.pow(event.getX() - firstDown.getX(), 2) + Math.pow(event.getY() - firstDown.getY(), 2));
                    long timeInterval = event.getEventTime() - firstDown.getEventTime();
                    if (distanceWithFirstDown < viewConfig.getScaledDoubleTapSlop() && timeInterval < ViewConfiguration.getDoubleTapTimeout())
                    {
                        firstUp = event;
                    }
                    else
                    {
                        reset();
                    }
                }
                else
                {
                    // A null secondDown here means a second up came with no new down in between,
                    // e.g. a pointer-up followed by the final up.
                    if (secondDown != null)
                    {
                        double distanceWithSecondDown = Math.sqrt(Math.pow(event.getX() - secondDown.getX(), 2) + Math.pow(event.getY() - secondDown.getY(), 2));
                        long timeInterval = event.getEventTime() - secondDown.getEventTime();
                        if (distanceWithSecondDown < viewConfig.getScaledDoubleTapSlop() && timeInterval < ViewConfiguration.getDoubleTapTimeout())
                        {
                            // double tap detected !
                            savedDownMotions.clear();
                            
                            // The buffer was cleared above so the second tap's downs are not
                            // replayed as a one-finger touch.
                            if (oneFingerDoubleTabListener != null)
                            {
                                getOneFingerDoubleTabListener().onOneFingerDoubleTap(touchFrame, event);
                            }
                            
                        }
                        // Resets after every second up, whether it matched or not, so a third tap
                        // starts a new sequence.
                        reset();
                    }
                    else
                    {
                        Log.e(TAG, "Custom double tap detector error : state unknown");
                        reset();
                    }
                }
            }
        }
        
        private void reset()
        {
            secondDown = null;
            firstUp = null;
            firstDown = null;
        }
    }
}
