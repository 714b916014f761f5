/*
 * Runs a flight-plan alert: it shows a view and blinks it, vibrates once and turns on the alert
 * sound. init must be called first, otherwise startAlert does nothing. The alertStarted flag makes
 * repeated start or stop calls no-ops. release blocks any further alerts, stops a running one and
 * drops the context, sounds and animation.
 */
package com.renrinix.freeflight3.ARFlightPlan;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.renrinix.freeflight3.utils.AlertSoundUtils;
import com.renrinix.freeflight3.utils.VibratorUtils;

public class ARFlightPlanAlertDisplayer {
	
    private static final String TAG = ARFlightPlanAlertDisplayer.class.getSimpleName();

    private Context context = null;
    private View    alertView = null;
    private Animation blinkAnimation = null;
    private AlertSoundUtils alertSoundUtils = null;

    private boolean alertStarted = false;
    private boolean isInitialized = false;

    
    public ARFlightPlanAlertDisplayer()
    {
    	super();
    }
    
    public void init(Context context, View alertView)
    {
        this.context = context;
        this.alertView = alertView;
        // The alert view stays hidden until an alert starts.
        this.alertView.setVisibility(View.INVISIBLE);

        alertSoundUtils = new AlertSoundUtils();
        alertSoundUtils.initSounds(this.context);

        isInitialized = true;
    }
    
    public synchronized void startAlert() {
    	// Ignored before init, after release, or while an alert is already running.
    	if (isInitialized && !alertStarted) 
    	{
    		alertStarted = true;
    		showAlertView();
    		this.startBlinkAnimation();
        	VibratorUtils.vibrate(this.context, 500);
        	this.alertSoundUtils.setPlaySound(true);
    	}
    }
	
    public synchronized void stopAlert() {
    	if (alertStarted) 
    	{
    		alertStarted = false;
			// Cancelling the blink lets the listener's onAnimationEnd hide the view; the view is
			// hidden directly only when no animation was ever created.
			if (blinkAnimation != null) 
			{
				blinkAnimation.cancel();
			}
			else
			{
				hideAlertView();
			}
    		
			// sound utils are gone once release() has been called
			if (this.alertSoundUtils != null)
			{
				this.alertSoundUtils.setPlaySound(false);
			}
    	}
    }
    
    public synchronized void release() {
    	// isInitialized is cleared before stopAlert, so hideAlertView, reached through stopping,
    	// also drops the view reference.
    	isInitialized = false;
    	stopAlert();
    	
    	if (this.context != null)
    	{
    		this.context = null;
    	}
    	
    	if (this.alertSoundUtils != null)
    	{
    		this.alertSoundUtils.stopSounds();
    		this.alertSoundUtils = null;
    	}

    	if (this.blinkAnimation != null)
    	{
    		this.blinkAnimation.reset();
    		this.blinkAnimation = null;
    	}
    }
    
    public boolean isAlertStarted() {
    	return this.alertStarted;
    }
    
    public boolean isInitialized() {
    	return this.isInitialized;
    }
   
    private void startBlinkAnimation()
    {
    	// After a 250 ms start offset, alpha goes from 0 to 1 in 10 ms and then reverses,
    	// repeating with no limit; the animation ends only when it is cancelled.
    	blinkAnimation = new AlphaAnimation(0.0f, 1.0f) ;
    	blinkAnimation.setDuration(10);
    	blinkAnimation.setStartOffset(250);
    	blinkAnimation.setRepeatMode(Animation.REVERSE);
    	blinkAnimation.setRepeatCount(Animation.INFINITE);
    	blinkAnimation.setAnimationListener(new OnBlinkAnimationListener());
    	
    	this.alertView.startAnimation(blinkAnimation);
    }
	
    private void showAlertView()
    {
    	if (this.alertView != null)
    	{
    		this.alertView.setVisibility(View.VISIBLE);
    		this.alertView.setAlpha(1.0f);
    	}
    }
    
    private void hideAlertView()
    {
    	if (this.alertView != null)
    	{
    		this.alertView.setVisibility(View.INVISIBLE);
    		this.alertView.setAlpha(0.0f);
    		
    		// Once released, the view reference is dropped as soon as the view is hidden.
    		if (!isInitialized) {
    			this.alertView = null;
    		}
    	}
    }
    
    /**
     * Hides the alert view when the blink animation ends, for example after stopAlert cancels it.
     */
    private class OnBlinkAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			hideAlertView();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
    }
}
