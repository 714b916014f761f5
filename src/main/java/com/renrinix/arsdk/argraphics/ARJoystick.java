/*
 * A FrameLayout that inflates a background image and a foreground thumb image, moves the thumb by
 * changing its translation, and reports axis values in [-1, 1] to an ARJoystickListener. The view
 * handles no touches itself: a caller reports moves through updateThumb, release through
 * joystickControllerDidTouchUp and double taps through onDoubleTap. Every thumb position is
 * computed relative to the shared initialCenter. initialCenter is zero for centered gravity;
 * otherwise a one-shot global layout listener derives an edge offset once both images have sizes.
 * Image, rotation and theme setters go through refreshJoystickView, which reapplies the images and
 * silently recenters the thumb.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * ARJoystick is a joystick style view with thumbstick and reset on release
 */
public class ARJoystick extends FrameLayout implements ARThemeProtocol {

    /**
     * Chooses which axes the thumb may travel along and which axes produce listener values; with
     * NONE the thumb never moves and no value is sent.
     */
    public enum eARJOYSTICK_TYPE {
        ARJOYSTICK_TYPE_NONE,
        ARJOYSTICK_TYPE_ALL,
        ARJOYSTICK_TYPE_VERTICAL,
        ARJOYSTICK_TYPE_HORIZONTAL,
    }

    /** direction for callback */
    public enum eARJOYSTICK_DIRECTION {
        /**
         * Tags each value sent to the listener; with type ALL, a single reported move produces one
         * horizontal and one vertical call.
         */
        ARJOYSTICK_DIRECTION_VERTICAL,
        ARJOYSTICK_DIRECTION_HORIZONTAL
    }

    private final String TAG = ARJoystick.class.getSimpleName();

    private ARImageView backgroundImage;
    private int backgroundImageResID;
    private ARImageView foregroundImage;
    private int foregroundImageResID;

    /**
     * Integer codes read from the XML joystickDirection attribute; convertJoystickType maps them,
     * and any unknown code falls back to ALL.
     */
    private static final int JOYSTICK_DIRECTION_NONE = 0;
    private static final int JOYSTICK_DIRECTION_ALL = 1;
    private static final int JOYSTICK_DIRECTION_HORIZONTAL = 2;
    private static final int JOYSTICK_DIRECTION_VERTICAL = 3;

    public ARJoystickListener joystickListener;
    public eARJOYSTICK_TYPE joystickType;

    /** Tell if joystick has to be recentered on release or not */
    public boolean resetOnRelease;

    /**
     * Resting thumb offset in translation pixels from the centered position; it stays (0,0) unless
     * the foreground gravity is not CENTER.
     */
    private final Point initialCenter = new Point();

    /**
     * Fraction of the normalized travel that reports 0. Assigning this public field directly
     * bypasses the large-screen halving done in setNeutralRatio.
     */
    public float neutralRatio;
    private static final float DEFAULT_NEUTRAL_RATIO = 1.0f / 3.0f;
    /**
     * Starts at 0 but is overwritten by refreshAlpha during the first recenter, before any image
     * uses it.
     */
    private float alpha;

    /**
     * Rotations in degrees, applied to the two images on every refreshJoystickView.
     */
    private float bgRotateDegree = 0f;
    private float fgRotateDegree = 0f;

    private boolean inverted;

    private int foregroundImageGravity = Gravity.CENTER;
    private boolean resetGravityOnGoing = false; // used to prevent that the reset gravity layout listener is registered several times

    public ARJoystick(Context context) {
        super(context);
        initARJoystick(context, null);
    }

    public ARJoystick(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARJoystick(context, attrs);
    }

    public ARJoystick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARJoystick(context, attrs);
    }

    /**
     * The default label shares the ALL branch, so an unexpected code such as 7 yields
     * ARJOYSTICK_TYPE_ALL instead of throwing.
     */
    public static eARJOYSTICK_TYPE convertJoystickType(int xmlJoystickDirection) {
        eARJOYSTICK_TYPE joystickType;

        switch (xmlJoystickDirection) {
            case JOYSTICK_DIRECTION_NONE:
                joystickType = eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_NONE;
                break;
            case JOYSTICK_DIRECTION_HORIZONTAL:
                joystickType = eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_HORIZONTAL;
                break;
            case JOYSTICK_DIRECTION_VERTICAL:
                joystickType = eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_VERTICAL;
                break;
            default:
            case JOYSTICK_DIRECTION_ALL:
                joystickType = eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL;
                break;
        }

        return joystickType;
    }


    /**
     * The layout is inflated first because every later step dereferences the two image views.
     * Defaults are assigned before attributes are parsed so XML values override them.
     */
    private void initARJoystick(Context context, AttributeSet attrs) {
        LayoutInflater mInflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.arjoystick_layout, this, true);

        backgroundImage = (ARImageView)findViewById(R.id.arjoystick_background_image);
        foregroundImage = (ARImageView)findViewById(R.id.arjoystick_foreground_image);

        inverted = false;
        joystickType = eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL;
        resetOnRelease = true;
        alpha = 0.0f;
        neutralRatio = DEFAULT_NEUTRAL_RATIO;

        if (null != attrs) {
            TypedArray customAttributes = context.obtainStyledAttributes(attrs, R.styleable.ARJoystick);

            final int nbAttributes = customAttributes.getIndexCount();
            for (int i = 0; i < nbAttributes; i++) {
                int attr = customAttributes.getIndex(i);
                if (attr == R.styleable.ARJoystick_backgroundImageID) {
                    int bgImageID = customAttributes.getResourceId(attr
                            , 0);
                    // A zero resource ID is ignored, so the image from the inflated layout stays;
                    // refreshJoystickView skips zero IDs for the same reason.
                    if (0 != bgImageID)
                    {
                        backgroundImageResID = bgImageID;
                    }
                } else if (attr == R.styleable.ARJoystick_foregroundImageID) {
                    int fgImageID = customAttributes.getResourceId(attr
                            , 0);
                    if (0 != fgImageID)
                    {
                        foregroundImageResID = fgImageID;
                    }
                } else if (attr == R.styleable.ARJoystick_resetOnRelease) {
                    resetOnRelease = customAttributes.getBoolean(attr, true);
                } else if (attr == R.styleable.ARJoystick_joystickDirection) {
                    int direction = customAttributes.getInt(attr, 0);
                    joystickType = convertJoystickType(direction);
                } else if (attr == R.styleable.ARJoystick_foregroundImageGravity) {
                    foregroundImageGravity = customAttributes.getInt(attr, Gravity.CENTER);
                    // Only non-center values go through GravityManager; Gravity.CENTER is kept as
                    // read.
                    if (Gravity.CENTER != foregroundImageGravity) {
                        foregroundImageGravity = GravityManager.convertCustomGravity(foregroundImageGravity);
                    }
                } else if (attr == R.styleable.ARJoystick_foregroundRotate) {
                    fgRotateDegree = customAttributes.getFloat(attr, 0f);
                } else if (attr == R.styleable.ARJoystick_backgroundRotate) {
                    bgRotateDegree = customAttributes.getFloat(attr, 0f);
                }

            }
            // The TypedArray is recycled only after every index has been read; values already
            // copied into fields stay valid.
            customAttributes.recycle();
        }

        // apply default ARTheme at creation time
        setARTheme(new ARTheme());

        //Apply images gravity after the get the customs images
        setForegroundImageGravity(foregroundImageGravity);
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public void setInverted(boolean invert) {
        // The flag is pushed to the whole view tree before the field is stored. The refresh then
        // recenters the thumb without a callback.
        ARTheme.recursivelyApplyInverted(this, invert);
        if (inverted != invert) {
            inverted = invert;
        }
        refreshJoystickView();
    }

    @Override
    public void setARTheme(ARTheme theme) {
        // The theme is applied with false as the last argument, then the refresh reapplies the
        // custom images and rotations and puts the thumb back at initialCenter.
        ARTheme.recursivelyApplyARTheme(this, theme, false);
        refreshJoystickView();
    }

    /**
     * Set visibility of the view and of its foreground and background images
     *
     * @param isVisible set True to make this view visible, False otherwise.
     */
    public void setVisibility(boolean isVisible) {
        // Hiding uses GONE rather than INVISIBLE, so the view frees its layout space; both images
        // are switched along with it.
        if (isVisible) {
            setVisibility(View.VISIBLE);

            if (null != foregroundImage) {
                foregroundImage.setVisibility(VISIBLE);
            }

            if (null != backgroundImage) {
                backgroundImage.setVisibility(VISIBLE);
            }
        } else {
            setVisibility(View.GONE);

            if (null != foregroundImage) {
                foregroundImage.setVisibility(GONE);
            }

            if (null != backgroundImage) {
                backgroundImage.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (null != foregroundImage) {
            foregroundImage.setEnabled(enabled);
        }

        if (null != backgroundImage) {
            backgroundImage.setEnabled(enabled);
        }
    }

    /**
     * Set ratio of joystick neutral zone, and not send analog value when thumb is under this range
     * @param value ratio
     *              default 1.0f/3.0f
     */
    public void setNeutralRatio(final float value) {
        neutralRatio = value;
        // On large and xlarge screen layouts the stored ratio is half the given value, so the
        // default 1/3 becomes 1/6 there.
        int size = ARApplication.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if ((Configuration.SCREENLAYOUT_SIZE_LARGE == size) || (Configuration.SCREENLAYOUT_SIZE_XLARGE == size)) {
            neutralRatio = value / 2.0f ;
        }
    }

    public float getNeutralRatio() {
        return neutralRatio;
    }

    /**
     * Set the listener
     * @param listener
     */
    public void setJoystickListener(ARJoystickListener listener) {
        joystickListener = listener;
    }

    /**
     * Get the listener
     * @return listener currently registered with this view
     */
    public ARJoystickListener getJoystickListener() {
        return joystickListener;
    }

    /**
     * Set the joystick background image.
     * @param backgroundImageID The new image resource ID.
     */
    public void setBackgroundImage(int backgroundImageID) {
        // Passing 0 keeps the current drawable, because refreshJoystickView skips zero IDs; the
        // thumb is recentered either way.
        backgroundImageResID = backgroundImageID;
        refreshJoystickView();
    }

    public ARImageView getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Set the joystick foreground (thumb) image.
     * @param foregroundImageID The new image resource ID.
     */
    public void setForegroundImage(int foregroundImageID) {
        foregroundImageResID = foregroundImageID;
        refreshJoystickView();
    }

    /**
     * Set the foreground gravity.
     * @param gravity
     */
    public void setForegroundImageGravity(int gravity) {
        // For a non-center gravity, the layout listener is added at most once, guarded by
        // resetGravityOnGoing, and requestLayout triggers it so initialCenter is computed after
        // measurement. For CENTER, the offset and translation are zeroed at once; a listener that
        // is still pending removes itself on its next call.
        foregroundImageGravity = gravity;
        if (foregroundImageGravity != Gravity.CENTER) {
            if (!resetGravityOnGoing) {
                getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                resetGravityOnGoing = true;
            } else {
                Log.d(TAG, "reset Foreground Image Gravity OnGoing ...");
            }
            requestLayout();
        } else {
            initialCenter.x = 0;
            initialCenter.y = 0;
            foregroundImage.setTranslationX(0.f);
            foregroundImage.setTranslationY(0.f);
        }
    }

    public int getForegroundImageGravity() {
        return foregroundImageGravity;
    }

    /**
     * Set the background rotate degree.
     * @param degree
     */
    public void setBackgroundRotateDegree(float degree) {
        bgRotateDegree = degree;
        refreshJoystickView();
    }

    /**
     * Set the foreground rotate degree.
     * @param degree
     */
    public void setForegroundRotateDegree(float degree) {
        fgRotateDegree = degree;
        refreshJoystickView();
    }

    public ARImageView getForegroundImage() {
        return foregroundImage;
    }

    /**
     * Set type of supported direction of joystick
     * @param newType joystick type
     */
    public void setJoystickType(eARJOYSTICK_TYPE newType) {
        // The thumb is not moved here; the next updateThumb call clamps and reports using the new
        // type.
        joystickType = newType;
    }

    /**
     * Set if joystick will automatically goes back to center or not
     * @param resetOnrelease if true goes back on Neutral position
     */
    public void setResetOnRelease(boolean resetOnrelease) {
        resetOnRelease = resetOnrelease;
    }

    /**
     * Get the last relative (i.e foreground image , background image) thumb position
     * @return  A point at following coordinates:       X(-) 0 X(+)
     *                                                  Y(-) |
     *                                                       0
     *                                                  Y(+) v
     */
    public Point getThumbRelativePosition() {

        // With resetOnRelease on, the method returns the initialCenter instance itself; otherwise
        // it returns the current translation truncated to int. Every call also sends
        // onPressed(this, true) to the listener.
        Point retVal = initialCenter;
        if (!resetOnRelease) {
            retVal = new Point( (int) foregroundImage.getTranslationX(),
                                (int) foregroundImage.getTranslationY());
        }
        if (null != joystickListener) {
            joystickListener.onPressed(this, true);
        }
        return retVal;
    }
    
    /**
     * Update the thumb position
     * @param relativeMoveX move position in X
     * @param relativeMoveY move position in Y
     */
    public void updateThumb(int relativeMoveX, int relativeMoveY) {
       // This overload always reports the resulting values to the listener.
       updateThumb(relativeMoveX, relativeMoveY, true);
    }

    /**
     * Update the thumb position
     * @param relativeMoveX move position in X
     * @param relativeMoveY move position in Y
     */
    public void updateThumb(int relativeMoveX, int relativeMoveY, boolean needCallback) {
        float newTranslationX = foregroundImage.getTranslationX();
        float newTranslationY = foregroundImage.getTranslationY();
        // Moves are total displacements from initialCenter, not increments from the current thumb
        // position.
        int targetThumbCenterX  = initialCenter.x + relativeMoveX;
        int targetThumbCenterY  = initialCenter.y + relativeMoveY;

        // Each limit is half the free space between this view and the thumb: a 300 px wide view
        // with a 100 px thumb allows 100 px to either side.
        int horizontalLimit = (getWidth() - foregroundImage.getWidth() ) / 2;
        int verticalLimit = (getHeight() - foregroundImage.getHeight() ) / 2;
        switch (joystickType) {
            case ARJOYSTICK_TYPE_ALL: {
                // The allowed radius depends on the angle, so travel is bounded by the two limits
                // along each axis. With limits 100 and 50, a target of (200,0) has angle 0, maxX
                // 100 and maxY 0, so it is clamped to (100,0). A target of (30,20) gives maxX ≈83
                // and maxY ≈28, an allowed radius ≈88 and a distance ≈36, so it is kept.
                float targetDistanceFromCenter = (float) Math.sqrt(Math.pow(targetThumbCenterX, 2.0f) + Math.pow(targetThumbCenterY, 2.0f));
                float angle = (float) Math.atan2(targetThumbCenterY, targetThumbCenterX);

                float maxX = (float) Math.abs(horizontalLimit * Math.cos(angle));
                float maxY = (float) Math.abs(verticalLimit * Math.sin(angle));
                float allowedDistanceFromCenter = (float) Math.sqrt(Math.pow(maxX, 2.0f) + Math.pow(maxY, 2.0f));

                newTranslationX = targetThumbCenterX;
                newTranslationY = targetThumbCenterY;

                if (targetDistanceFromCenter > allowedDistanceFromCenter) {
                    // The clamped point keeps the target's signs, sits exactly at the allowed
                    // radius, and is truncated to whole pixels.
                    newTranslationX = (int) (targetThumbCenterX < 0 ? -maxX : maxX);
                    newTranslationY = (int) (targetThumbCenterY < 0 ? -maxY : maxY);
                }
            }
                break;
            case ARJOYSTICK_TYPE_HORIZONTAL:
                // Only X is recomputed; Y keeps its current translation.
                newTranslationX = targetThumbCenterX;
                if (Math.abs(targetThumbCenterX) > horizontalLimit) {
                    newTranslationX = (targetThumbCenterX < 0 ? -horizontalLimit : horizontalLimit);
                }
                break;
            case ARJOYSTICK_TYPE_VERTICAL:
                newTranslationY = targetThumbCenterY;
                if (Math.abs(targetThumbCenterY) > verticalLimit) {
                    newTranslationY = (targetThumbCenterY < 0 ? -verticalLimit : verticalLimit);
                }
                break;
            // The translation is left unchanged; joystickMoved still receives the target but
            // ignores type NONE.
            default:
            case ARJOYSTICK_TYPE_NONE:
                break;
        }

        foregroundImage.setTranslationX(newTranslationX);
        foregroundImage.setTranslationY(newTranslationY);

        // Recentering, setPercent and the layout listener pass false, so moves made in code emit
        // no values.
        if (needCallback) {
            // The unclamped target is passed, not the applied translation; applyNeutralRatio later
            // limits the ratio to [-1, 1].
            joystickMoved(targetThumbCenterX, targetThumbCenterY, horizontalLimit, verticalLimit);
        }
    }

    /**
     * Public call back accept method
     */
    public void onDoubleTap() {
        // A double tap is forwarded only when a listener is set and opts in through
        // shouldImplementDoubleTap.
        if (null != this.joystickListener) {
            if (this.joystickListener.shouldImplementDoubleTap()) {
                this.joystickListener.onDoubleTap(this);
            }
        }
    }

    /**
     * Force thumb to be rescentered.
     */
    public void resetThumbPosition() {
        // force the thumb to be centered (simulate thumb return)
        recenterJoystick();
    }

    private void joystickMoved(int targetX,
                               int targetY,
                               float horizontalLimit,
                               float verticalLimit) {
        if (joystickType != null && joystickType != eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_NONE) {
            if (null != joystickListener) {

                if (joystickType == eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL
                        || joystickType == eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_HORIZONTAL) {
                    // The target includes initialCenter, so with LEFT gravity the resting thumb
                    // gives -1 here. A target of 50 with a limit of 100 gives 0.5 before the
                    // neutral zone is applied.
                    float percent = targetX / horizontalLimit;
                    joystickListener.onValueChangedInDirection(this, applyNeutralRatio(percent, eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_HORIZONTAL)
                            , eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_HORIZONTAL);
                }

                if (joystickType == eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL
                        || joystickType == eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_VERTICAL) {
                    // Reverse y axis (i.e positive values to the top, negative values to the bottom)
                    float percent = -targetY / verticalLimit;
                    joystickListener.onValueChangedInDirection(this, applyNeutralRatio(percent, eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL)
                            , eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL);
                }
            }
        }
    }

    /**
     * First clamps the ratio to [-1, 1], then picks one of three mappings, depending on whether
     * the thumb rests at the low edge, the high edge or the center of this axis.
     */
    private float applyNeutralRatio(float rawValue, eARJOYSTICK_DIRECTION dir) {

        float retval = 0.0f;

        if (rawValue < -1.0f) {
            rawValue = -1.0f;
        } else if (rawValue > 1.0f) {
            rawValue = 1.0f;
        }

        //if horizontal and gravity left or if vertical and gravity down
        if (((dir == eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_HORIZONTAL) &&
                ((foregroundImageGravity & Gravity.LEFT) == Gravity.LEFT))|| ((dir == eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL) &&
                ((foregroundImageGravity & Gravity.BOTTOM) == Gravity.BOTTOM))) {
            // The thumb rests at -1, so the range is mapped to [0, 1]. With a neutral ratio of
            // 1/3, a raw 0 becomes 0.5, which is past the neutral zone, and gives (0.5 - 1/3) /
            // (2/3) = 0.25.
            rawValue = (rawValue + 1.f) / 2;
            if (rawValue <= neutralRatio) {
                retval = 0.f;
            } else {
                retval = (rawValue - neutralRatio) / (1.0f - neutralRatio);
            }
        }
        //if horizontal and gravity right or if vertical and gravity top
        else if (((dir == eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_HORIZONTAL) &&
                ((foregroundImageGravity & Gravity.RIGHT) == Gravity.RIGHT)) || ((dir == eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL) &&
                ((foregroundImageGravity & Gravity.TOP) == Gravity.TOP))) {
            // The thumb rests at +1, so the range is mapped to [-1, 0]. A raw 0 becomes -0.5 and
            // gives (-0.5 + 1/3) / (2/3) = -0.25; a raw -1 gives -1.
            rawValue = (rawValue - 1.f) / 2.0f;
            if (-rawValue <= neutralRatio) {
                retval = 0.f;
            } else {
                retval = (rawValue + neutralRatio) / (1.0f - neutralRatio);
            }
        }else {
            // Symmetric dead zone around the center. With a ratio of 1/3, a raw 0.5 gives 0.25, a
            // raw -0.5 gives -0.25, and a raw -0.2 gives 0.
            float percent = Math.abs(rawValue) - neutralRatio;
            if (percent <= 0.0F) {
                retval = 0.0f;
            } else {
                if (rawValue > 0) {
                    retval = percent / (1.0f - neutralRatio);
                } else {
                    retval = -percent / (1.0f - neutralRatio);
                }
            }
        }

        return retval;
    }

    /**
     * Call from View event listener when the joystick is released
     */
    public void joystickControllerDidTouchUp() {

        // The thumb is recentered without a callback, then zero is sent explicitly on both axes
        // whatever the joystick type. onPressed(false) is sent even when resetOnRelease is off.
        if (resetOnRelease) {
            recenterJoystick();

            if (null != joystickListener){
                joystickListener.onValueChangedInDirection(this, 0.0f, eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_HORIZONTAL);
                joystickListener.onValueChangedInDirection(this, 0.0f, eARJOYSTICK_DIRECTION.ARJOYSTICK_DIRECTION_VERTICAL);
            }
        }

        if (null != joystickListener) {
            joystickListener.onPressed(this, false);
        }
    }

    /**
     * Rotations are always reapplied, but images only for nonzero IDs. The final recenter moves
     * the thumb to initialCenter and recomputes the shared alpha.
     */
    private void refreshJoystickView() {
        foregroundImage.setRotation(fgRotateDegree);
        if (0 != foregroundImageResID) {
            foregroundImage.setImageResource(foregroundImageResID);
        }

        backgroundImage.setRotation(bgRotateDegree);
        if (0 != backgroundImageResID) {
            backgroundImage.setImageResource(backgroundImageResID);
        }
        recenterJoystick();
    }

    private void recenterJoystick() {
        // A zero move targets initialCenter, clamped by the current type; with type NONE the
        // translation stays where it was.
        updateThumb(0, 0, false);
        refreshAlpha();
    }

    /**
     * set thumb position by passing values (-1 < X,Y < +1)
     * @param xPercent cel coordinate that should be [-1 ,1]
     *                 [ with negative values to the "left" and positive values to the "right"]
     * @param yPercent cel coordinate with value that should be [-1 ,1]
     *                 [ with negative values to the "top" and positive values to the "bottom"]
     *                 This is the reverse of Y axe behaviour
     */
    public void setPercent(final float xPercent, final float yPercent) {

        // Percentages are scaled by half the free space of the background image: a background of
        // 300 px, a thumb of 100 px and xPercent 0.5 give 50 px. Positive Y means down here,
        // opposite to the listener values. Before layout the widths are 0 and the result is 0.
        Point newCenter = new Point();

        if ((joystickType == eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL) ||
                (joystickType == eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_HORIZONTAL)) {
            float xVal = 0f;
            float width = backgroundImage.getWidth();
            if (width != 0) {
                xVal = ((width - foregroundImage.getWidth()) * xPercent) / 2.0f;
            }
            newCenter.x = (int)(xVal);
        }

        if ((joystickType == eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_ALL) ||
                (joystickType == eARJOYSTICK_TYPE.ARJOYSTICK_TYPE_VERTICAL)) {
            float yVal = 0f;
            float height = backgroundImage.getHeight();
            if (height != 0) {
                yVal = ((height - foregroundImage.getHeight()) * yPercent) / 2.0f;
            }
            newCenter.y = (int)(yVal);
        }
        // The result is applied as a move relative to initialCenter, without a callback.
        invalidate();
        updateThumb(newCenter.x, newCenter.y, false);
    }

    private void refreshAlpha() {
        if ((null != foregroundImage.getDrawable())
                && (null != backgroundImage.getDrawable())) {
            // When both images have drawables they share the lower of their two alphas, so this
            // step never raises either one. If only one has a drawable, that image's alpha is
            // copied to both.
            alpha = Math.min(backgroundImage.getAlpha(), foregroundImage.getAlpha());
        } else if (null == foregroundImage.getDrawable()) {
            alpha = backgroundImage.getAlpha();
        } else {
            alpha = foregroundImage.getAlpha();
        }

        backgroundImage.setAlpha(alpha);
        foregroundImage.setAlpha(alpha);
    }

    /**
     * Computes initialCenter for an edge gravity once the images are measured, and stays
     * registered while the computed offset is not yet on the expected side. Before layout, equal
     * zero sizes give an offset of 0, which triggers a retry.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (foregroundImageGravity != Gravity.CENTER) {
                boolean retry = false;

                if ((foregroundImageGravity & Gravity.TOP) == Gravity.TOP) {
                    // Unary minus binds before the shift, and the arithmetic shift rounds toward
                    // negative infinity: a background of 301 px and a thumb of 100 px give -201 >>
                    // 1 = -101.
                    initialCenter.y = -(backgroundImage.getHeight() - foregroundImage.getHeight()) >> 1;
                    retry = initialCenter.y >= 0;

                } else if ((foregroundImageGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    initialCenter.y = (backgroundImage.getHeight() - foregroundImage.getHeight()) >> 1;
                    retry = initialCenter.y <= 0;
                }

                if ((foregroundImageGravity & Gravity.LEFT) == Gravity.LEFT) {
                    initialCenter.x = -(backgroundImage.getWidth() - foregroundImage.getWidth()) >> 1;
                    retry = initialCenter.x >= 0;

                } else if ((foregroundImageGravity & Gravity.RIGHT) == Gravity.RIGHT) {
                    initialCenter.x = (backgroundImage.getWidth() - foregroundImage.getWidth()) >> 1;
                    retry = initialCenter.x <= 0;
                }

                // On success the listener unregisters itself, then the thumb is moved silently to
                // the new initialCenter, clamped by the current limits and type.
                if (!retry) {
                    removeListener();
                    // Update foreground image position if necessary only when retry == false
                    if ((initialCenter.x != 0) || (initialCenter.y != 0)) {
                        foregroundImage.setTranslationX(0.0f );
                        foregroundImage.setTranslationY(0.0f);
                        updateThumb(0, 0 , false);
                    }
                }
            } else {
                removeListener();
            }
        }

        private void removeListener(){
            final ViewTreeObserver obs = ARJoystick.this.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists from API 16; older platforms only have the
            // earlier removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeOnGlobalLayoutListener(this);
            } else {
                obs.removeGlobalOnLayoutListener(this);
            }

            // Clearing the guard lets a later setForegroundImageGravity call register the listener
            // again.
            resetGravityOnGoing = false;
        }
    };
}
