/*
 * Runs a rotation animation on the image only while three conditions hold: not stopped by the
 * caller, visible, and attached to a window. Each change to one of them calls updateAnimation.
 * That method starts the animation when it should run and none is set, and clears it when it
 * should not run.
 */
package com.renrinix.arsdk.argraphics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Turning wait indicator: the themed arspinner image rotates while the view is attached and
 * shown, until {@link #stopAnimation()}.
 */
public class ARSpinner extends ARImageView {

    private boolean stopped = false;

    public ARSpinner(Context context) {
        super(context);
        initARSpinner();
    }

    public ARSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initARSpinner();
    }

    public ARSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initARSpinner();
    }

    private void initARSpinner() {
        // A drawable that is already set, for example during superclass construction, is kept.
        if (getImageDrawable() == null) {
            setImageResource(R.drawable.arspinner);
        }
    }

    /**
     * Starts the rotation again after {@link #stopAnimation()}.
     */
    public void startAnimation() {
        // This no-argument method is distinct from View.startAnimation(Animation), which
        // updateAnimation uses to run the rotation.
        stopped = false;
        updateAnimation();
    }

    /**
     * Stops the rotation for good (until startAnimation).
     */
    public void stopAnimation() {
        stopped = true;
        updateAnimation();
    }

    private void updateAnimation() {
        boolean shouldRun = !stopped && getVisibility() == View.VISIBLE && isAttachedToWindow();
        // Checking getAnimation avoids restarting a rotation that is already running.
        if (shouldRun && getAnimation() == null) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.ar_slider_rotation));
        } else if (!shouldRun && getAnimation() != null) {
            clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared on detach whatever the flags; onAttachedToWindow starts it again unless
        // stopAnimation was called.
        clearAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only the view's own visibility counts; visibility changes of an ancestor do not reach
        // updateAnimation here.
        if (changedView == this) {
            updateAnimation();
        }
    }
}
