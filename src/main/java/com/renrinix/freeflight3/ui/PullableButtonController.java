/*
 * Turns an ARButton into a pull-to-trigger control that rests half off the right screen edge.
 * onTouch drives a small state machine held in state: dragging moves the button left with the
 * finger, and it locks once it passes minX. Releasing a locked button reports pullableButtonPulled
 * and animates back over one second, and releasing an unlocked drag animates back over 250 ms. A
 * short tap in RELEASED reports pullableButtonPressed. Positions come from the screen width and
 * the button width measured on first layout, and the return animations re-arm the button by ending
 * in RELEASED.
 */
package com.renrinix.freeflight3.ui;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.renrinix.arsdk.argraphics.ARButton;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.piloting.R;

public class PullableButtonController implements View.OnTouchListener {

    private static final String TAG = "PullableButtonController";

    /**
     * Both callbacks are made from onTouch; the pulled callback runs while state is still LOCKED,
     * just before the return animation starts.
     */
    public interface PullableButtonControllerListener {

        void pullableButtonPulled(View pullableButton);

        void pullableButtonPressed(View pullableButton);
    }

    /**
     * Transitions checked in setCurrentState: MAX to RELEASED at start, RELEASED to MOVABLE when a
     * drag enters the band, MOVABLE to LOCKED past minX or to RETURNING on release, LOCKED to
     * LOCKED_RETURNING on release, and either returning state to RELEASED when its animation ends.
     * MAX is only the initial value.
     */
    private enum ePULLABLEBUTTON_STATE {

        PULLABLEBUTTON_STATE_RELEASED,
        PULLABLEBUTTON_STATE_MOVABLE,
        PULLABLEBUTTON_STATE_LOCKED,
        PULLABLEBUTTON_STATE_LOCKED_RETURNING,
        PULLABLEBUTTON_STATE_RETURNING,
        PULLABLEBUTTON_STATE_MAX
    }

    private PullableButtonControllerListener listener;

    private ePULLABLEBUTTON_STATE state;
    /**
     * Event time of the last processed move, or the down time, used to throttle move handling.
     */
    private long lastUpdateTime;

    private boolean enabled;
    private boolean pullEnabled;

    /**
     * Width of the default display in pixels, read once in init.
     */
    private int screenWidth;
    /**
     * defaultX and minX are the button's left-edge positions at rest and when fully pulled; both
     * stay 0 until the first layout pass sets them.
     */
    private int defaultX;
    private int minX;

    private ARButton mButton;
    private Activity mActivity;

    /**
     * Set once a gesture has moved more than 50 px from initialX; cleared on release and cancel.
     */
    private boolean isDrag;
    private float initialX;
    /**
     * State at the last ACTION_DOWN, checked on release.
     */
    private ePULLABLEBUTTON_STATE stateOnActionDown;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPullEnabled() {
        return pullEnabled;
    }

    public void setPullEnabled(boolean pullEnabled) {
        this.pullEnabled = pullEnabled;
    }

    public void setListener(PullableButtonControllerListener listener) {
        this.listener = listener;
    }

    public PullableButtonController(Activity activity, ARButton button) {
        super();
        // MAX means not yet initialised, so that init's move to RELEASED passes the transition
        // check.
        state = ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MAX;
        isDrag = false;
        stateOnActionDown = ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MAX;
        mButton = button;
        mActivity = activity;
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // The button width is unknown until layout, so the positions are computed in a one-shot
        // layout listener. Example: a 1080 px screen and a 200 px button give defaultX 980, with
        // half the button visible, and minX 880, with the whole button visible.
        mButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // destination x default value
                defaultX = screenWidth - mButton.getWidth() / 2;

                // destination x button is pull
                minX = screenWidth - mButton.getWidth();

                // Move the button to the begining position
                mButton.animate().x(defaultX).setDuration(0);
                // The listener removes itself after its first run, using the older method name
                // below API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { //if SDK is under Jelly Bean
                    mButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mButton.setARTheme(new ARTheme());

        // state is MAX here, so this is the allowed MAX to RELEASED transition.
        setCurrentState(ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_RELEASED);

        pullEnabled = true;
        enabled = true;
        mButton.setOnTouchListener(this);
    }

    /**
     * Only logs an error with a stack trace when oldState is not in the allowed list; the caller
     * has already stored the new state, so the transition still takes effect.
     */
    private void checkValidPreviousMainState(ePULLABLEBUTTON_STATE[] allowedPreviousStates, ePULLABLEBUTTON_STATE oldState, ePULLABLEBUTTON_STATE newstate) {
        if (allowedPreviousStates == null) {
            Log.e(TAG, "checkValidPreviousState : allowedPreviousStates is null");
        } else {
            boolean result = false;

            for (ePULLABLEBUTTON_STATE mystate : allowedPreviousStates) {
                result |= (mystate == oldState);
            }

            if (!result) {
                Throwable throwable = new IllegalStateException("!!!! Going from state " + oldState
                        + " to "
                        + newstate
                        + " is not allowed");
                Log.e(TAG, "Should not happen !!", throwable);
            }
        }
    }

    /**
     * setLocked and setUnlocked only swap the background drawable and leave the state machine
     * untouched.
     */
    public void setLocked() {
        setButtonLocked(mButton);
    }

    public void setUnlocked() {
        setButtonReleased(mButton);
    }

    /**
     * Does nothing when newState equals the current state, so repeated calls from successive move
     * events are harmless; the state is assigned before it is validated.
     */
    private void setCurrentState(ePULLABLEBUTTON_STATE newState) {

        if (state != newState) {
            ePULLABLEBUTTON_STATE oldState = state;
            state = newState;
            Log.d(TAG, "going from " + oldState + " to " + newState);

            switch (newState) {
                case PULLABLEBUTTON_STATE_RELEASED: {
                    ePULLABLEBUTTON_STATE[] allowedPreviousStates = {ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_LOCKED_RETURNING,
                            ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_RETURNING,
                            ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MAX};
                    checkValidPreviousMainState(allowedPreviousStates, oldState, newState);
                    break;
                }
                case PULLABLEBUTTON_STATE_MOVABLE: {
                    ePULLABLEBUTTON_STATE[] allowedPreviousStates = {ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_RELEASED};
                    checkValidPreviousMainState(allowedPreviousStates, oldState, newState);
                    break;
                }
                case PULLABLEBUTTON_STATE_LOCKED: {
                    ePULLABLEBUTTON_STATE[] allowedPreviousStates = {ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MOVABLE};
                    checkValidPreviousMainState(allowedPreviousStates, oldState, newState);
                    break;
                }
                case PULLABLEBUTTON_STATE_LOCKED_RETURNING: {
                    ePULLABLEBUTTON_STATE[] allowedPreviousStates = {ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_LOCKED};
                    checkValidPreviousMainState(allowedPreviousStates, oldState, newState);
                    break;
                }
                case PULLABLEBUTTON_STATE_RETURNING: {
                    ePULLABLEBUTTON_STATE[] allowedPreviousStates = {ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MOVABLE};
                    checkValidPreviousMainState(allowedPreviousStates, oldState, newState);
                    break;
                }
                default: {
                    Log.e(TAG, "state not handled :" + newState);
                    break;
                }
            }
        }
    }

    private void setButtonLocked(View v) {
        v.setBackgroundResource(R.drawable.product_0902_long_jump_loaded_btn_icn_long);
    }

    private void setButtonReleased(View v) {
        v.setBackgroundResource(R.drawable.product_0902_long_jump_btn_icn_long);
    }

    /**
     * Start animation to set icon in touch point
     * @param v
     * @param x the touch point
     */
    private void startDragButtonAnimation(View v, int x) {
        // set the buton icon to point of touch
        v.animate().x(x).setDuration(0);
    }

    /**
     * Calcul if icon must be drag
     *
     * @param v : view drag
     * @param event : event (x/y)
     */
    private void onDragButton(View v, MotionEvent event) {
        // If button can be drag
        if (state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_RELEASED || state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MOVABLE) {
            // If touch goes beyond minX
            if (event.getRawX() < minX && state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MOVABLE) {
                // Past minX the button snaps to minX instead of following the finger, and the
                // state locks. The drag must already be MOVABLE, so a move that lands left of minX
                // straight from RELEASED does nothing.
                startDragButtonAnimation(v, minX);
                if (state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MOVABLE) {
                    setCurrentState(ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_LOCKED);
                }
            }
            // Inside the open interval between minX and defaultX, the button follows the finger's
            // raw x. With minX 880 and defaultX 980, raw x 900 moves the button to 900 and sets
            // MOVABLE; a later raw x 850 snaps it to 880 and locks. Once LOCKED, the outer check
            // skips all further moves until release.
            if (event.getRawX() > minX && event.getRawX() < defaultX) {
                setCurrentState(ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MOVABLE);
                startDragButtonAnimation(v, (int) (event.getRawX()));
            }
        }
    }

    /**
     * Animates the button back to its default position
     * @param v
     * @param duration
     */
    private void startReturnAnimation(View v, long duration) {
        // When the animation ends, either returning state falls back to RELEASED.
        v.animate().x(defaultX).setDuration(duration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_RETURNING) {
                    setCurrentState(ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_RELEASED);
                }
                if (state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_LOCKED_RETURNING) {
                    setCurrentState(ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_RELEASED);

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Runs on release or cancel of a drag and always sends the button back to defaultX.
     */
    private void onEndDragButton(View v) {

        if (state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_LOCKED) {
            // Notify the locking action at the the end of this action
            if (listener != null) {
                listener.pullableButtonPulled(v);
            }

            // LOCKED_RETURNING keeps taps from firing while the button slides back over one
            // second.
            setCurrentState(ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_LOCKED_RETURNING);
            startReturnAnimation(v, 1000L);
        } else {
            // Otherwise MOVABLE state

            if (state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MOVABLE) {
                // If the state is RELEASED, as after a move of more than 50 px that never reached
                // the band, it stays RELEASED and only the position is reset.
                setCurrentState(ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_RETURNING);
            }

            // Unlocking duration : 0.25s instead of the locked returning one
            startReturnAnimation(v, 250L);
        }
    }

    private void onClickButton(View v) {
        // Taps are ignored while the button is movable, locked or returning.
        if (state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_RELEASED) {
            if (listener != null) {
                listener.pullableButtonPressed(v);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.v(TAG, "onTouch " + event + "enabled=" + enabled + "state=" + state);
        // When disabled, every event is ignored, but none is consumed.
        if (enabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    lastUpdateTime = event.getDownTime();
                    initialX = event.getRawX();
                    // Remembered so the release can tell whether this gesture began with the
                    // button already locked.
                    stateOnActionDown = state;
                }
                break;
                case MotionEvent.ACTION_MOVE:

                    // Lock the widget if button reaches the end
                    if (event.getEventTime() - lastUpdateTime > 10L) {
                        // More than 50 px of horizontal travel since the down event turns the
                        // gesture into a drag, even when pulling is disabled.
                        if (Math.abs(initialX - event.getRawX()) > 50) {
                            isDrag = true;
                        }

                        if (pullEnabled) {
                            onDragButton(v, event);
                        }
                        lastUpdateTime = event.getEventTime();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release counts as a tap only if the finger stayed within 50 px and the
                    // state is not MOVABLE; onClickButton further requires RELEASED.
                    if (!isDrag && state != ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MOVABLE) {
                        Log.d(TAG, "was a click");
                        onClickButton(v);
                    } else {
                        Log.d(TAG, "was not a click");
                        // When the gesture began in LOCKED, onEndDragButton, and with it the
                        // pulled callback, is not run for this gesture.
                        if (stateOnActionDown != ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_LOCKED) {
                            onEndDragButton(v);
                        } else {
                            Log.v(TAG, "Event 'locked' already sent!");
                        }
                    }
                    // isDrag is cleared on ACTION_UP and on ACTION_CANCEL.
                    isDrag = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture returns the button only if it was movable or locked, and
                    // a locked one still reports the pull.
                    if (state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_MOVABLE || state == ePULLABLEBUTTON_STATE.PULLABLEBUTTON_STATE_LOCKED) {
                        onEndDragButton(v);
                    }
                    isDrag = false;
                    break;
                default:
                    break;
            }
        }
        // Returning false leaves each event unconsumed, so the view's own touch handling also
        // runs.
        return false;
    }
}
