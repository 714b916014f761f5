/*
 * For one second after start, keeps the flight plan overlay in step with the map. It repeatedly
 * reads the map's projection and camera, passes them to the overlay scene and requests a render,
 * at most about 45 times a second. The work runs on a Handler bound to the main looper, so every
 * tick runs on the UI thread. Calling stop clears the flag and removes every pending callback.
 */
package com.renrinix.freeflight3.flightplan;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.renrinix.freeflight3.engine3d.GLRenderingView;

public class MapCameraAnimation
{
	private static final String TAG = MapCameraAnimation.class.getSimpleName();
	private static final int WANTED_FPS = 45;
	private static final int NS_IN_MS = 1000000;
	/**
	 * Integer division gives a 22 ms frame interval.
	 */
	private static final int DELAY_MS = 1000 / WANTED_FPS;
	private static final int ANIMATION_DURATION_MS = 1000;

	private final GoogleMap googleMap;
	private final GLRenderingView renderingView;
    private final FlightPlanOverlayScene flightPlanOverlayScene;

    private volatile boolean isRunning = false;
	private long startTime;
	private long lastTime;

    private final Handler animationHandler = new Handler(Looper.getMainLooper());

	public MapCameraAnimation(GoogleMap googleMap, GLRenderingView renderingView, FlightPlanOverlayScene flightPlanOverlayScene)
	{
		this.googleMap = googleMap;
		this.renderingView = renderingView;
        this.flightPlanOverlayScene = flightPlanOverlayScene;
    }

	public void start()
	{
		startTime = lastTime = System.nanoTime();
		isRunning = true;
		animationHandler.post(new TreatmentRunnable());
	}

	public void stop()
	{
		isRunning = false;
		animationHandler.removeCallbacksAndMessages(null);
	}

	private class TreatmentRunnable implements Runnable
	{
		@Override
		public void run()
		{
			final long time = System.nanoTime();
			final long elapsedTimeSinceStart = (time - startTime) / NS_IN_MS;
			// After stop, or once 1000 ms have passed since start, the runnable is not posted
			// again and the loop ends.
			if (isRunning)
			{
				if (elapsedTimeSinceStart < ANIMATION_DURATION_MS)
				{
                    // Time left until the next frame. Once 22 ms or more have passed since the
                    // last update, the frame is rendered and the full interval is waited again.
                    long delay = DELAY_MS - (time - lastTime) / NS_IN_MS;
					if (delay <= 0)
					{
						flightPlanOverlayScene.onMapCameraChanged(googleMap.getProjection(), googleMap.getCameraPosition());
						renderingView.requestRender();
						lastTime = System.nanoTime();
						delay = DELAY_MS;
					}
					animationHandler.postDelayed(this, delay);
				}
			}
		}
	}
}
