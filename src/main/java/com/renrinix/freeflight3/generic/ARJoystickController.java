/*
 * Drives two on-screen joysticks for a fragment, each fed by its own touch frame covering half of
 * the view. onCreateView inflates the layout, saves each joystick's default margins and wires the
 * frames' touch and double-tap handling; with a gamepad controller it builds no view at all. A
 * finger going down moves the joystick under the finger, later moves push the thumb relative to
 * that down point, and lifting restores the default margins. onOneFingerTouch lets a single
 * full-width view share its pointers between the two halves. Left-handed mode swaps the two
 * joysticks and their margins, and onStart/onStop run the shared motion manager only for the
 * generic controller type.
 */
package com.renrinix.freeflight3.generic;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARJoystick;
import com.renrinix.arsdk.argraphics.ARJoystickListener;
import com.renrinix.arsdk.arsal.ARSALPrint;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

/**
 * Abstract; it registers itself as the joysticks' listener in onCreateView and as the motion
 * manager's listener in onStart, so callbacks of those interfaces not defined here fall to
 * subclasses.
 */
public abstract class ARJoystickController extends ARFragment implements
		AROneFingerTouchListener,
		ARMotionManagerListener, ARJoystickListener {

	private static final String TAG = ARJoystickController.class.getSimpleName();
	protected GestureDetector doubleTapDetector;
	/**
	 * Bundle key under which the listener tag survives recreation of the fragment.
	 */
	private static final String JOYSTICK_LISTENER_TAG = "JOYSTICK_LISTENER_TAG";

	/**
	 * The float nearest one third, meant as a dead-zone ratio for getValueWithNeutralRatio.
	 */
	public static final float JOYSTICK_NEUTRAL_RATIO_DEFAULT = 0.33333334f;


	protected FrameLayout leftTouchFrame;
	protected FrameLayout rightTouchFrame;
	private int screenRotation;

	protected ARJoystick leftJoystick;
	protected ARJoystick rightJoystick;

	/**
	 * Default margins read from the layout; touch-up restores them, and swapJoysticks exchanges
	 * the left and right values.
	 */
	protected int leftJoystickBottomMargin;
	protected int leftJoystickLeftMargin;
	protected int rightJoystickBottomMargin;
	protected int rightJoystickRightMargin;

	protected ARJoystickListener joystickListener;
	protected String joystickListenerTag;

	/**
	 * Becomes true only once the views exist; until then the setters just store their values for
	 * onCreateView to apply.
	 */
	protected boolean alreadyLoaded = false;
	protected boolean leftHandedMode = false;
	private boolean leftJoystickEnabled = true;
	private boolean rightJoystickEnabled = true;

	/**
	 * A point of (0,0) marks "no finger down" for that frame; onTouch repositions a joystick only
	 * while its point holds that value.
	 */
	protected Point lastLeftDownTouchPoint;
	protected Point lastRightDownTouchPoint;
	/**
	 * Pointer id holding each half in onOneFingerTouch; -1 means the half is free.
	 */
	private int leftFrameCurrentTouchPointerId = -1;
	private int rightFrameCurrentTouchPointerId = -1;

	/**
	 * Joystick, if any, whose touch-down repositioning is clamped so it cannot be pushed past its
	 * outer screen edge.
	 */
	private ARJoystick mBoundedJs;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the tag is saved, not the listener object, so after recreation the listener is
		// found again through the fragment manager.
		outState.putString(JOYSTICK_LISTENER_TAG, joystickListenerTag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {

		// With a gamepad, no view is built, the private overload never runs and alreadyLoaded
		// stays false, so the setters below only store their values.
		if(getARActivity() != null &&
				((MainARActivity)getARActivity()).getDeviceControllerType() ==
						MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GAMEPAD)
		{
			return null;
		}

		View view = inflater.inflate(getLayoutResId(), container, false);
		leftJoystick =
				(ARJoystick) view.findViewById(R.id.jc_leftjoystick);
		rightJoystick =
				(ARJoystick) view.findViewById(R.id.jc_rightjoystick);
		leftTouchFrame =
				(FrameLayout) view.findViewById(R.id.jc_lefttouchframe);
		rightTouchFrame =
				(FrameLayout) view.findViewById(R.id.jc_righttouchframe);


		// Must follow the findViewById calls because it uses the frames and joysticks; it also
		// sets alreadyLoaded, which the setter calls below rely on.
		onCreateView(savedInstanceState);

		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Kept so onStart can pass the display rotation to the motion manager.
		screenRotation = display.getRotation();

		// Runs after the private overload, so this fragment replaces whatever listener
		// resetJoysticksListener bound there.
		setJoysticksListener(this);

		// Reapplies flags that may have been set before the views existed.
		setLeftJoystickEnabled(leftJoystickEnabled);
		setRightJoystickEnabled(rightJoystickEnabled);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A left-handed mode set before the views existed is applied once the subclass has chosen
		// its joysticks' roles.
		if (this.leftHandedMode) {
			swapJoysticks();
		}
	}

	/**
	 * Subclasses may return another layout, but it must hold the four jc_ ids, with both joysticks
	 * inside a RelativeLayout, since their layout params are cast to that type.
	 */
	protected int getLayoutResId() {
		return R.layout.arjoystickcontroller;
	}

	@Override
	public void onStart() {
		if(getARActivity() != null &&
			((MainARActivity)getARActivity()).getDeviceControllerType() ==
			MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GENERIC)
		{
			// A running instance is stopped first so it restarts with this fragment as its
			// listener.
			ARMotionManager motionManager = ARMotionManager.getInstance();
			if(motionManager.isRunning())
			{
				motionManager.stop();
			}
			motionManager.start(getActivity(), this);
			motionManager.onDisplayRotationChange(screenRotation);
		}

		super.onStart();
	}

	@Override
	public void onStop() {
		if(getARActivity() != null &&
				((MainARActivity)getARActivity()).getDeviceControllerType() ==
						MainARActivity.ENUM_DEVICE_CONTROLLER_TYPE.DEVICE_CONTROLLER_GENERIC) {
			ARMotionManager motionManager = ARMotionManager.getInstance();

			if(motionManager.isRunning())
			{
				motionManager.stop();
			}
		}

		super.onStop();
	}

	private void onCreateView(Bundle savedInstanceState) {

		/**
		 * Initialize
		 */
		lastLeftDownTouchPoint = new Point();
		lastRightDownTouchPoint = new Point();

		// One detector serves both frames; DoubleTapListener decides the side from the event's x.
		doubleTapDetector = new GestureDetector(getActivity().getApplicationContext(), new DoubleTapListener());

		this.leftTouchFrame.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Returning true claims the whole gesture, so the frame goes on to receive the
				// moves and the final up.
				ARJoystickController.this.onTouch(view, event.getAction(),
						event.getX(), event.getY());
				ARJoystickController.this.doubleTapDetector.onTouchEvent(event);
				return true;
			}
		});

		this.rightTouchFrame.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				ARJoystickController.this.onTouch(view, event.getAction(),
						event.getX(), event.getY());
				ARJoystickController.this.doubleTapDetector.onTouchEvent(event);
				return true;
			}
		});

		/**
		 * Set theme
		 */
		this.leftJoystick.setARTheme(ApplicationTheme.joystickTheme());
		this.rightJoystick.setARTheme(ApplicationTheme.joystickTheme());

		/**
		 * Keep joystick's default margins.
		 */
		RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams) this.leftJoystick.getLayoutParams();
		// Read before resetJoysticksMargins replaces the params, so these are the layout's own
		// values.
		leftJoystickLeftMargin = layoutParams.leftMargin;
		leftJoystickBottomMargin = layoutParams.bottomMargin;

		layoutParams =
				(RelativeLayout.LayoutParams) this.rightJoystick.getLayoutParams();
		rightJoystickRightMargin = layoutParams.rightMargin;
		rightJoystickBottomMargin = layoutParams.bottomMargin;

		if (savedInstanceState != null) {
			this.joystickListenerTag =
					savedInstanceState.getString(JOYSTICK_LISTENER_TAG);
		}

		this.alreadyLoaded = true;

		// Binds the direct listener, or else the one found by the restored tag.
		resetJoysticksListener();


		// Apply joystick margins
		resetJoysticksMargins();
	}

	/**
	 * Applies a dead zone and rescales the rest to the full range, keeping the sign. With ratio
	 * 1/3: 0.2 gives 0; -0.5 gives -(0.5-0.333)/0.667 = -0.25; 1 gives 1.
	 */
	protected float getValueWithNeutralRatio(float neutralRatio, float value) {
		boolean isNegative = value < 0;

		value = Math.abs(value);

		if (value < neutralRatio) {
			value = 0;
		} else {
			value = (value - neutralRatio) / (1.f - neutralRatio);
		}

		if (isNegative) {
			value = -value;
		}

		return value;
	}

	/**
	 * Stored either way; before the views exist, onCreateView applies it. A direct listener takes
	 * precedence over a tag.
	 */
	public void setJoysticksListener(ARJoystickListener listener) {
		this.joystickListener = listener;

		if (this.alreadyLoaded) {
			this.leftJoystick.setJoystickListener(listener);
			this.rightJoystick.setJoystickListener(listener);
		}
	}

	/**
	 * The tag is used only when no direct listener is set.
	 */
	public void setJoysticksListenerTag(String listenerTag) {
		this.joystickListenerTag = listenerTag;

		if (this.alreadyLoaded) {
			resetJoysticksListener();
		}
	}

	public ARJoystick getLeftJoystick() {
		return leftJoystick;
	}

	public ARJoystick getRightJoystick() {
		return rightJoystick;
	}

	public void setLeftJoystickEnabled(boolean leftJoystickEnabled) {
		this.leftJoystickEnabled = leftJoystickEnabled;
		ARSALPrint.d(TAG, "setLeftJoystickEnabled:" + leftJoystickEnabled);
		if (this.alreadyLoaded) {
			this.leftJoystick.setEnabled(leftJoystickEnabled);
			this.leftTouchFrame.setEnabled(leftJoystickEnabled);
		}
	}

	public void setRightJoystickEnabled(boolean rightJoystickEnabled) {
		this.rightJoystickEnabled = rightJoystickEnabled;

		if (this.alreadyLoaded) {
			this.rightJoystick.setEnabled(rightJoystickEnabled);
			this.rightTouchFrame.setEnabled(rightJoystickEnabled);
		}
	}

	/**
	 * Swaps only on a real change, so calling it twice with the same value does not swap back.
	 */
	public void setLeftHandedMode(boolean leftHandedMode) {
		if (this.leftHandedMode != leftHandedMode) {
			this.leftHandedMode = leftHandedMode;
			swapJoysticks();
		}
	}

	// private Methods

	private void resetJoysticksMargins() {
		resetJoystickMargins(this.leftJoystick);
		resetJoystickMargins(this.rightJoystick);
	}

	/**
	 * Builds fresh params, which drops the bottom alignment and margins set on touch-down and puts
	 * the joystick back at its default side and vertical centre. Comparison is by identity with
	 * the current fields, so after a swap each view takes the other side.
	 */
	private void resetJoystickMargins(ARJoystick joystick) {
		if (joystick != null) {
			RelativeLayout.LayoutParams layoutParams;
			RelativeLayout.LayoutParams params;

			if (joystick == this.leftJoystick) {
				layoutParams =
						(RelativeLayout.LayoutParams) this.leftJoystick.getLayoutParams();
				params =
						new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
				params.setMargins(this.leftJoystickLeftMargin, 0, 0, this.leftJoystickBottomMargin);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);

				this.leftJoystick.setLayoutParams(params);
			} else if (joystick == this.rightJoystick) {
				layoutParams =
						(RelativeLayout.LayoutParams) this.rightJoystick.getLayoutParams();
				params =
						new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
				params.setMargins(0, 0, this.rightJoystickRightMargin, this.rightJoystickBottomMargin);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				this.rightJoystick.setLayoutParams(params);
			} else {
				Log.e(TAG, "The considered joystick is not part of this joystick controller");
			}
		}
	}

	/**
	 * Maps a frame to its joystick and down point; x and y are relative to that frame.
	 */
	private void onTouch(View view, int action, float x, float y) {
		ARJoystick joystick = null;
		Point lastDownTouchPoint = null;

		if (view == this.leftTouchFrame) {
			joystick = this.leftJoystick;
			lastDownTouchPoint = this.lastLeftDownTouchPoint;
		} else if (view == this.rightTouchFrame) {
			joystick = this.rightJoystick;
			lastDownTouchPoint = this.lastRightDownTouchPoint;
		} else {
			Log.e(TAG, "Invalid touch !");
		}

		if (joystick != null && this.getView() != null) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_1_DOWN:
					if ((lastDownTouchPoint.x == 0) && (lastDownTouchPoint.y == 0)) {
						/**
						 * Move the joystick to the finger position.
						 */

						lastDownTouchPoint.set((int) x, (int) y);

						// Add this to be right if on the right side
						if (joystick == this.rightJoystick) {
							// Converts to fragment-view coordinates, taking the right frame to
							// start at half the view width.
							lastDownTouchPoint.x += this.getView().getWidth() / 2;
						}


						RelativeLayout.LayoutParams layoutParams;
						RelativeLayout.LayoutParams params;
						// Margins put the thumb's rest point under the finger. Example: view
						// 1000x600, joystick 200x200, offset (0,0), left-frame down at (300,400):
						// left margin 300-100 = 200, bottom 600-400-100 = 100; a right-frame down
						// at x=100 becomes 600, giving a right margin of 1000-600-100 = 300.
						Point joystickCenter = joystick.getThumbRelativePosition();
						int leftJoystickLeft =
								lastDownTouchPoint.x - joystick.getWidth() / 2 - joystickCenter.x;
						int leftJoystickRight =
								this.getView().getWidth() - lastDownTouchPoint.x - joystick.getWidth() / 2 + joystickCenter.x;
						int leftJoystickBottom =
								this.getView().getHeight() - lastDownTouchPoint.y - joystick.getHeight() / 2 + joystickCenter.y;
						int leftJoystickTop =
								-joystick.getHeight();

						layoutParams =
								(RelativeLayout.LayoutParams) joystick.getLayoutParams();
						if (joystick == this.leftJoystick) {
							if(mBoundedJs == joystick)
							{
								// When clamped, the down point is also moved to where the thumb
								// really sits, so later moves are measured from it.
								if(leftJoystickLeft < 0)
								{
									leftJoystickLeft = 0;

									lastDownTouchPoint.x = joystick.getWidth() / 2 + joystickCenter.x;
								}
							}
							// The existing params object is changed in place and then set again so
							// the new margins take effect.
							params = layoutParams;
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							params.setMargins(leftJoystickLeft, leftJoystickTop, 0, leftJoystickBottom);
						} else {
							if(mBoundedJs == joystick)
							{
								if(leftJoystickRight < 0)
								{
									leftJoystickRight = 0;

									lastDownTouchPoint.x = this.getView().getWidth() - joystick.getWidth() / 2 + joystickCenter.x;
								}
							}
							params = layoutParams;
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							params.setMargins(0, leftJoystickTop, leftJoystickRight, leftJoystickBottom);
						}
						joystick.setLayoutParams(params);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					/**
					 * Update the joystick according to the finger position.
					 */
					int fingerY = (int) y - lastDownTouchPoint.y;
					int fingerX = (int) x - lastDownTouchPoint.x;

					// Add this to be right if on the right side
					if (joystick == this.rightJoystick) {
						fingerX += this.getView().getWidth() / 2;
					}

					joystick.updateThumb(fingerX, fingerY);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_1_UP:
					/**
					 * Reset the joystick margins.
					 */
					lastDownTouchPoint.set(0, 0);

					resetJoystickMargins(joystick);

					joystick.joystickControllerDidTouchUp();
					break;
				default:
					// Do nothing
			}
		}
	}

	/**
	 * Pass null to stop clamping. Matching is by object, so after a swap the clamp follows the
	 * joystick to its new side.
	 */
	public void setBoundedJoystick(@Nullable ARJoystick js)
	{
		mBoundedJs = js;
	}

	/**
	 * v spans both halves. A pointer claims a half only if that half is free and the pointer does
	 * not already hold the other one. Right-half x is shifted into frame coordinates, which
	 * onTouch shifts back. Claims are released only after forwarding, so the up still reaches its
	 * joystick.
	 */
	public void onOneFingerTouch(View v, int pointerId, MotionEvent m) {

		switch (m.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_1_DOWN:
				int leftHalf = v.getWidth() / 2;
				if (m.getX() < leftHalf && pointerId != rightFrameCurrentTouchPointerId && leftFrameCurrentTouchPointerId == -1) {
					leftFrameCurrentTouchPointerId = pointerId;
				} else if (m.getX() >= leftHalf && pointerId != leftFrameCurrentTouchPointerId && rightFrameCurrentTouchPointerId == -1) {
					rightFrameCurrentTouchPointerId = pointerId;
				}
				break;
		}

		if (leftFrameCurrentTouchPointerId == pointerId) {
			onTouch(leftTouchFrame, m.getAction(), m.getX(), m.getY());
		} else if (rightFrameCurrentTouchPointerId == pointerId) {
			onTouch(rightTouchFrame, m.getAction(), m.getX() - v.getWidth() / 2, m.getY());
		}

		switch (m.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_1_UP:
				if (pointerId == leftFrameCurrentTouchPointerId) {
					leftFrameCurrentTouchPointerId = -1;
				}
				if (pointerId == rightFrameCurrentTouchPointerId) {
					rightFrameCurrentTouchPointerId = -1;
				}
			default:
				break;
		}
	}


	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onDoubleTap(MotionEvent e) {
			// Raw screen x is compared with half the fragment view's width to choose the side.
			ARJoystick joystickTapped = e.getRawX() < ARJoystickController.this.getView().getWidth() / 2 ?
					ARJoystickController.this.leftJoystick : ARJoystickController.this.rightJoystick;
			if (joystickTapped != null) {
				ARJoystickController.this.onDoubleTap(joystickTapped, e);
			}
			return true;
		}
	}

	private void onDoubleTap(ARJoystick joystickTapped, MotionEvent event) {
		joystickTapped.onDoubleTap();
	}

	/**
	 * Exchanges the references and the margins, left inset for right inset, then re-lays both
	 * views, so each joystick object moves to the other side. Before loading, the fields are null
	 * and the margins still zero; onCreateView then reads fresh margins and onViewCreated swaps
	 * again.
	 */
	protected void swapJoysticks() {
		ARJoystick temporaryLeftJoystick = this.leftJoystick;

		this.leftJoystick = this.rightJoystick;
		this.rightJoystick = temporaryLeftJoystick;

		int temporaryLeftJoystickBottomMargin = this.leftJoystickBottomMargin;

		this.leftJoystickBottomMargin = this.rightJoystickBottomMargin;
		this.rightJoystickBottomMargin = temporaryLeftJoystickBottomMargin;

		int temporaryLeftJoystickLeftMargin = this.leftJoystickLeftMargin;

		this.leftJoystickLeftMargin = this.rightJoystickRightMargin;
		this.rightJoystickRightMargin = temporaryLeftJoystickLeftMargin;

		this.resetJoysticksMargins();

		if (!this.alreadyLoaded) {
			return;
		}

		// Each frame takes on the enabled state of the joystick now on its side.
		if (this.leftJoystick.isEnabled() != this.leftTouchFrame.isEnabled()) {
			this.leftTouchFrame.setEnabled(this.leftJoystick.isEnabled());
		}

		if (this.rightJoystick.isEnabled() != this.rightTouchFrame.isEnabled()) {
			this.rightTouchFrame.setEnabled(this.rightJoystick.isEnabled());
		}
	}

	public void setLeftJoystickVisible(boolean isVisible) {
		// Null before the views exist or under a gamepad controller; the call then does nothing.
		if (leftJoystick != null)
			leftJoystick.setVisibility(isVisible);
	}

	public void setRightJoystickVisible(boolean isVisible) {
		if (rightJoystick != null)
			rightJoystick.setVisibility(isVisible);
	}

	/**
	 * Takes the direct listener first, else the fragment registered under the tag, cast to the
	 * listener type. If nothing is found, the joysticks keep their current listener.
	 */
	private void resetJoysticksListener() {
		if (this.alreadyLoaded) {
			if (this.joystickListener != null) {
				this.leftJoystick.setJoystickListener(this.joystickListener);
				this.rightJoystick.setJoystickListener(this.joystickListener);
			} else if (this.joystickListenerTag != null) {
				ARJoystickListener joystickListener =
						(ARJoystickListener) this.getARActivity().getSupportFragmentManager()
								.findFragmentByTag(this.joystickListenerTag);

				if (joystickListener != null) {
					this.leftJoystick.setJoystickListener(joystickListener);
					this.rightJoystick.setJoystickListener(joystickListener);
				}
			}
		}
	}
}
