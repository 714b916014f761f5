/*
 * Plays an MJPEG file on a SurfaceView by running a background thread that reads each sample from
 * an MJpegRandomAccessFile, scales it onto the surface and waits out that sample's duration before
 * moving on. The shared sampleCounter, guarded by sampleCounterLock, is the playback position:
 * seekTo and resetCounter write it, the render thread advances it, and getCurrentPosition maps it
 * to milliseconds. mRun and surfaceDone are volatile flags that the thread polls. setSource must
 * come before startPlayback does anything, and seek calls are also passed to a JSAudioController
 * built from the same file, which startAudio and stopAudio drive separately.
 */
package com.renrinix.freeflight3.Media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renrinix.arsdk.arsal.ARSALPrint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Display modes read by destRect; any other value leaves the destination null, so nothing is
	 * drawn.
	 */
	public final static int		SIZE_STANDARD	= 1;
	public final static int		SIZE_BEST_FIT	= 4;
	public final static int		SIZE_FULLSCREEN	= 8;

	private final static String	TAG				= "MjpegView";

	private static final boolean	DEBUG	= true;

	/**
	 * Set by the UI side, and cleared by the render thread itself at end of file, on an I/O error
	 * or in single-frame mode; the loop exits once it reads false.
	 */
	private volatile boolean		mRun			= false;
	/**
	 * True only between surfaceCreated and surfaceDestroyed; while it is false the render loop
	 * keeps spinning without drawing.
	 */
	private volatile boolean		surfaceDone		= false;

	private SurfaceHolder		mSurfaceHolder;
	private final Object		surfaceHolderLock	= new Object();

	private final static int 		MILLIS_TO_NANO = 1000000;
	private final Object 	sampleCounterLock = new Object();
	/**
	 * Starts at 0; resetCounter, checkEOF and single-frame mode put it back to 1.
	 */
	private int 			sampleCounter = 0;
	private MjpegViewThread 	thread;
	private int				dispWidth;
	private int 			dispHeight;
	private int 			displayMode;
	private MJpegRandomAccessFile mJpegRandomAccessFile;
	private boolean showOnlyFirstSample = false;
	private boolean seeking = false;
	/**
	 * Holds the play state at startSeeking, so stopSeeking can stop the thread again if it was
	 * started only to show frames during the seek.
	 */
	private boolean wasPlaying = false;
	private MediaPlayer.OnCompletionListener mCompletionListener;
	private JSAudioController audioController;
	private final Handler mHandler = new Handler();

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
		Log.d(TAG, "surfaceChanged");

		thread.setSurfaceSize( width, height );
		if ( !isPlaying() && mJpegRandomAccessFile != null) {
			startPlayback();
			mHandler.postDelayed( new Runnable() {
				@Override
				public void run() {
					synchronized ( sampleCounterLock) {
						seekTo(getCurrentPosition());
					}

					stopPlayback();
				}
			}, 5 );
		}
	}

	public void surfaceCreated( SurfaceHolder holder ) {
		surfaceDone = true;
	}

	public void surfaceDestroyed( SurfaceHolder holder ) {
		// Cleared before joining, so the loop stops using the holder before the surface goes away.
		surfaceDone = false;
		stopPlayback();
	}

	public MjpegView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init();
	}

	public MjpegView( Context context ) {
		super( context );
		init();
	}

	/**
	 * The view has no layout yet at construction, so the real size arrives later through
	 * surfaceChanged.
	 */
	private void init() {

		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback( this );
		thread = new MjpegViewThread();
		setFocusable( true );
		displayMode = MjpegView.SIZE_STANDARD;

		synchronized (surfaceHolderLock) {
			dispWidth = getWidth();
			dispHeight = getHeight();
		}
	}

	/**
	 * A finished Thread cannot be restarted, so a new MjpegViewThread is created whenever the
	 * current one is not alive; a live thread keeps running and just sees mRun set.
	 */
	public void startPlayback() {
		Log.d( TAG, "startPlayback" );
		if (mJpegRandomAccessFile != null) {
			mRun = true;
			if (!thread.isAlive()) {
				thread = new MjpegViewThread();
				thread.start();
			} else {
				Log.d(TAG, "thread is alive");
			}
		} else {
			Log.d(TAG, "mJpegRandomAccessFile is null");
		}
	}

	public void startAudio() {
		if (audioController != null) {
			audioController.play();
		}
	}

	public void stopAudio() {
		if (audioController != null) {
			audioController.stop();
		}
	}

	public void resetCounter() {
		Log.d( TAG, "resetCounter" );
		synchronized (sampleCounterLock) {
			sampleCounter = 1;
		}
	}

	/**
	 * Blocks the caller until the render thread ends; after an interruption join is retried, so
	 * the method returns only once the thread is dead. join returns at once on a thread that never
	 * started.
	 */
	public void stopPlayback() {
		Log.d( TAG, "stopPlayback" );
		mRun = false;
		boolean retry = true;
		while ( retry ) {
			try {
				thread.join();
				retry = false;
			} catch ( InterruptedException e ) {
				e.getStackTrace();
				Log.d( TAG, "catch IOException hit in stopPlayback", e );
			}
		}
	}

	public boolean isPlaying() {
		return mRun;
	}

	public int getDuration() {
		return mJpegRandomAccessFile==null ? -1 : mJpegRandomAccessFile.getDuration();
	}

	private int getNbSamples() {
		return mJpegRandomAccessFile.getNbSamples();
	}

	/**
	 * Maps the sample index linearly onto the duration, e.g. sample 50 of 100 in a 4000 ms file
	 * gives 2000 ms. Multiplying first in long keeps precision without overflowing on long files.
	 */
	public int getCurrentPosition() {
		synchronized (sampleCounterLock) {
			return (int) ((long) sampleCounter * getDuration() / mJpegRandomAccessFile.getNbSamples());
		}
	}

	/**
	 * Setting seeking first stops the thread from advancing sampleCounter by itself, so while
	 * dragging it keeps redrawing whatever sample seekTo sets.
	 */
	public void startSeeking () {
		seeking = true;
		wasPlaying = this.isPlaying();
		if (!mRun && mJpegRandomAccessFile != null) {
			startPlayback();
		}

		if (audioController != null) {
			audioController.startSeeking();
		}
	}

	public void stopSeeking () {

		synchronized (sampleCounterLock) {
			if (sampleCounter == 0) {
				sampleCounter ++; // reading is ok but time is going wrong -> take account of one additional sample increment
			}
		}

		// If playback was off before seeking, the thread is stopped again. Otherwise resetT0
		// re-bases the clock at the new sample, so pacing resumes from there instead of skipping
		// ahead to make up for the time spent seeking.
		seeking = false;
		if (!wasPlaying && mJpegRandomAccessFile != null) {
			stopPlayback();
			wasPlaying = false;
		} else if (thread != null) {
			if (thread.isAlive()) {
				thread.resetT0();
			}
		}

		if (audioController != null) {
			audioController.stopSeeking(wasPlaying);
		}
	}

	/**
	 * The conversion to nanoseconds is done in long, since 2000 ms is already 2,000,000,000 ns and
	 * near the int limit. With no source or a non-positive duration, only the audio moves.
	 */
	public void seekTo ( int ms ) {
		int retrievedDuration = getDuration();
		if ( mJpegRandomAccessFile != null && retrievedDuration > 0 ) {
			int nbSamples = mJpegRandomAccessFile.getNbSamples();
			long timeInNs = (long) ms * MILLIS_TO_NANO;
			int sampleForTime = mJpegRandomAccessFile.getSampleForTime( timeInNs );
			Log.d( TAG, "seeking to sample " + sampleForTime + ", lastSample=" + nbSamples + ", time(ms)=" + ms );
			synchronized ( sampleCounterLock) {
				sampleCounter = sampleForTime;
			}
		}

		if (audioController != null) {
			audioController.seekToTime(ms);
		}
	}

	/**
	 * t0 and firstSample form the time base: each wait is measured against the durations summed
	 * from firstSample up to the current sample.
	 */
	public class MjpegViewThread extends Thread {

		private long		t0;
		private int 		nbSamples;
		private int firstSample = 0;

		/**
		 * Standard centres the bitmap without scaling. Best fit fills the width while keeping the
		 * aspect ratio and falls back to the height if too tall: a 640x480 bitmap in a 1000x500
		 * view gets height 750 > 500, so 500 high, 666 wide and centred at x 167.
		 */
		private Rect destRect(int bitmapwidth, int bitmapheight) {
			int tempx;
			int tempy;
			Rect rect = null;
			if (displayMode == SIZE_STANDARD) {
				tempx = (dispWidth / 2) - (bitmapwidth / 2);
				tempy = (dispHeight / 2) - (bitmapheight / 2);
				rect = new Rect(tempx, tempy, bitmapwidth + tempx, bitmapheight + tempy);
			}
			if (displayMode == SIZE_BEST_FIT) {
				float bmasp = (float) bitmapwidth / (float) bitmapheight;
				bitmapwidth = dispWidth;
				bitmapheight = (int) (dispWidth / bmasp);
				if (bitmapheight > dispHeight) {
					bitmapheight = dispHeight;
					bitmapwidth = (int) (dispHeight * bmasp);
				}
				tempx = (dispWidth / 2) - (bitmapwidth / 2);
				tempy = (dispHeight / 2) - (bitmapheight / 2);
				rect = new Rect(tempx, tempy, bitmapwidth + tempx, bitmapheight + tempy);
			}
			if (displayMode == SIZE_FULLSCREEN) {
				rect = new Rect(0, 0, dispWidth, dispHeight);
			}
			return rect;
		}

		public void setSurfaceSize( int width, int height ) {
			synchronized ( surfaceHolderLock ) {
				dispWidth = width;
				dispHeight = height;
			}
		}

		/**
		 * Runs under the counter lock, so the time origin and firstSample come from the same
		 * sampleCounter value that waitForEndOfSample reads.
		 */
		public void resetT0 () {
			ARSALPrint.d("MjpegView", "reset t0");
			synchronized ( sampleCounterLock) {
				t0 = System.nanoTime();
				firstSample = sampleCounter;
			}
		}

		public void run() {
			Bitmap bm = null;
			Canvas c = null;
			nbSamples = mJpegRandomAccessFile.getNbSamples();
			ARSALPrint.d( TAG, "duration=" + getDuration() + ", nbSamples=" + getNbSamples());

			resetT0();

			Paint p = new Paint();
			long beforeLoopTime = System.nanoTime();
			while( mRun ) {
				if ( surfaceDone ) {
					try {
						// The canvas stays locked while the frame is drawn and while
						// waitForEndOfSample sleeps, so each frame is posted only after its
						// display time has passed.
						c = mSurfaceHolder.lockCanvas();
						checkEOF();
						bm = getAndDrawBitmap( bm, c, p, sampleCounter );
						// While seeking the counter is left for seekTo to move, so the same frame
						// is redrawn on every pass.
						if ( !seeking && mRun ) {
							sampleCounter = waitForEndOfSample( sampleCounter );
						}
					} finally { if ( c != null ) mSurfaceHolder.unlockCanvasAndPost(c); }

					// Single-frame mode: after one draw the counter goes back to 1 and the loop
					// ends.
					if (showOnlyFirstSample) {
						showOnlyFirstSample = false;
						synchronized ( sampleCounterLock) {
							sampleCounter = 1;
						}
						mRun = false;
					}
				}
			}
			synchronized ( sampleCounterLock) {
				ARSALPrint.d(TAG, "read:" + (sampleCounter - firstSample) + " samples, time in loop(ns):" + (System.nanoTime() - beforeLoopTime));
			}
			Log.d( TAG, "end of thread" );
		}

		/**
		 * Past the last sample the counter wraps to 1 and the listener is called with null in
		 * place of a MediaPlayer. Sample 1 is still drawn once, because the loop only exits after
		 * this pass.
		 */
		private void checkEOF() {
			synchronized ( sampleCounterLock ) {
				if ( sampleCounter >= nbSamples ) {
					sampleCounter = 1;
					if ( mCompletionListener != null ) {
						mCompletionListener.onCompletion( null );
					}

					mRun = false;
				}
			}
		}

		@Nullable
		private Bitmap getAndDrawBitmap( Bitmap bm, Canvas c, Paint p, int currentSampleId ) {
			try {
				synchronized ( sampleCounterLock ) {
					bm = mJpegRandomAccessFile.readMjpegSample( currentSampleId, bm );
				}

				if (bm != null) {
					synchronized ( surfaceHolderLock ) {
						Rect dest = destRect( bm.getWidth(), bm.getHeight() );
						if (dest != null) {
							c.drawColor( Color.BLACK );
							c.drawBitmap( bm, null, dest, p );
						}
					}
				}
			} catch ( IOException e ) {
				e.getStackTrace();
				Log.d( TAG, "catch IOException hit in run", e );
				mRun = false;
			}

			return bm;
		}

		/**
		 * With 120 ms summed before the sample, a 40 ms sample and 130 ms elapsed since t0, the
		 * time spent is 10 ms, so the thread waits 30 ms and returns the next index. wait releases
		 * the lock while it sleeps, so other threads can take it meanwhile.
		 */
		private int waitForEndOfSample( int sample ) {
			synchronized ( sampleCounterLock ) {
				long totalRelativeDurationBeforeSample = mJpegRandomAccessFile.getTotalDurationBetweenSamples(firstSample, sample);
				long durationOfSample = mJpegRandomAccessFile.getDurationOfSample(sample);

				if (durationOfSample == -1) {
					throw new IllegalArgumentException("durationOfSample == -1 for sample:" + sample);
				}

				if (totalRelativeDurationBeforeSample == -1) {
					throw new IllegalArgumentException("totalRelativeDurationBeforeSample == -1 for sample:" + sample) ;
				}

				long relativeT = System.nanoTime() - t0;
				long timeSpentInThisSample = relativeT - totalRelativeDurationBeforeSample;
				long timeToWait = durationOfSample - timeSpentInThisSample;

				ARSALPrint.d(TAG, sample +
						", duration(ms)=" + TimeUnit.NANOSECONDS.toMillis(durationOfSample) +
						", renderTime(ms)=" + TimeUnit.NANOSECONDS.toMillis(timeSpentInThisSample) +
						", timeToWait(ms)=" + TimeUnit.NANOSECONDS.toMillis(timeToWait) +
						",firstSample=" + firstSample);

				// if time to wait then go to next sample
				if (timeToWait > 0) {
					long millis = TimeUnit.NANOSECONDS.toMillis(timeToWait);
					// The wait takes millis plus a sub-millisecond nanos part; e.g. 33,400,000 ns
					// becomes 33 ms and 400,000 ns.
					int nanos = (int) (timeToWait % MILLIS_TO_NANO);
					try {
						sampleCounterLock.wait(millis, nanos);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					sample = sample + 1;
				} else {
					// When late, steps forward until the summed duration reaches the elapsed time
					// or the file returns -1. With 40 ms per sample from 0 and 250 ms elapsed at
					// sample 3, it stops at sample 7 (280 ms).
					int sampleAtStart = sample;
					// behind schedule: skip samples until catching up with the elapsed time
					while (totalRelativeDurationBeforeSample != -1 && totalRelativeDurationBeforeSample < relativeT) {
						sample = sample + 1;
						totalRelativeDurationBeforeSample = mJpegRandomAccessFile.getTotalDurationBetweenSamples(firstSample, sample);
					}

					ARSALPrint.d(TAG, "skipped :" + (sample - sampleAtStart - 1) + " sample(s)");
				}

				return sample;
			}
		}
	}

	/**
	 * Draws once whatever sample sampleCounter points to, then run resets the counter to 1 and
	 * stops.
	 */
	public void showOnlyFirstSample () {
		Log.d( TAG, "showOnlyFirstSample" );
		showOnlyFirstSample = true;
		startPlayback();
	}

	/**
	 * On FileNotFoundException the error is only printed; fields not yet assigned keep their
	 * previous values, and a running thread is left alone.
	 */
	public void setSource( String filepath ) {
		Log.e( TAG, "setSource" );
		try {
			File file = new File(filepath);
			mJpegRandomAccessFile = new MJpegRandomAccessFile(file);
			audioController = new JSAudioController(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any earlier listener, since only one is held.
	 */
	public void addOnCompletionListener( MediaPlayer.OnCompletionListener completionListener ) {
		mCompletionListener = completionListener;
	}

	public void setDisplayMode( int mode ) {
		displayMode = mode;
	}

	public void releaseAudioController () {
		if (audioController != null) {
			audioController.release();
		}
	}
}
