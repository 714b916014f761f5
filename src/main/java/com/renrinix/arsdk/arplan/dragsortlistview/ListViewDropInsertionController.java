/*
 * Opens a gap in a ListView where a dragged item would drop, shows a shadow view there, and
 * reports the drop to an OnDropListener. onDrag receives each drag event and calls
 * updateListDragState, which turns the pointer's y into a gap index. When the index or the
 * dragging state changes, two 100 ms animators are started, and each frame calls animateDrag to
 * shift the visible children with translationY. A background thread started by
 * startManagingListView reads the enableAutoscroll and scrollPourcentage flags set by onDrag and
 * posts small scrolls to the list while the pointer stays near its top or bottom edge.
 */
package com.renrinix.arsdk.arplan.dragsortlistview;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

public class ListViewDropInsertionController implements View.OnDragListener {
	private ListView mListView;
	private View mDropShadow;

	/**
	 * Height of the gap in pixels. It is split into mPushSpaceUp, which is always 0 here, and
	 * mPushSpaceDown, which moves children below the gap down by the full size.
	 */
	private int mPushSpaceSize;
	private int mPushSpaceUp;
	private int mPushSpaceDown;

	/**
	 * Pointer y from the last ACTION_DRAG_LOCATION, in the list's own coordinates.
	 */
	private float mDraggingY;
	private boolean mIsDragging = false;

	/**
	 * Openness values run from 0 (gap closed) to 1 (gap fully open). The animated values are the
	 * current in-between values that animateDrag applies.
	 */
	private float mPreviousOpennessPosition;
	private float mAnimatedOpennessPosition;
	private float mAnimatedDragPosition;

	private ValueAnimator mOpennessPositionAnimator;
	private ValueAnimator mDragPositionAnimator;

	/**
	 * Gap index among visible children from the last update, starting at 0.
	 * mDraggingTargetPosition is the matching adapter position, or -1 when no gap applies.
	 */
	private int mPreviousDragPosition;
	private int mDraggingTargetPosition;

	private OnDropListener mDropListener;

	private boolean allowAutoscroll = false;
    private boolean enableAutoscroll = false;
    private float scrollPourcentage;
    private Thread autoscrollThread;

	public ListViewDropInsertionController(ListView listView,
			View dropPositionShadow, int dropPositionHeight) {
		mListView = listView;
		mDropShadow = dropPositionShadow;
		mPushSpaceSize = dropPositionHeight;
		mPushSpaceUp = 0;
		mPushSpaceDown = mPushSpaceSize - mPushSpaceUp;
		autoscrollThread = null;
	}
	
	/**
	 * Starts manipulating the listview. Call when the view is setup and ready.
	 */
	public void startManagingListView() {
		// Each call also starts the autoscroll thread if none is running, so stopManagingListView
		// must be called to end it.
		mListView.setOnDragListener(this);   
	    autoscrollListviewThread();
	}

	public void stopManagingListView() {
		mListView.setOnDragListener(null);
		if (autoscrollThread != null) {
		    // Interrupting ends the thread's loop whether it is sleeping or checking
		    // isInterrupted. join waits until it has stopped, so a later start creates a fresh
		    // thread.
		    autoscrollThread.interrupt();
		    try {
                autoscrollThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		    autoscrollThread = null;
		}
	}

	public void setOnDropListener(OnDropListener listener) {
		mDropListener = listener;
	}

	/**
	 * Returns the gap index for y: 0 is above the first visible child and childCount is below the
	 * last. A child's lower half maps to the gap after it and its upper half to the gap before it.
	 * Example: children at 0–100 and 100–200 give y=120 -> 1 and y=150 -> 2. An empty list, or y
	 * above the first child, gives -1.
	 */
	private int getDraggedItem(int y) {
		int ret = -1;
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View v = mListView.getChildAt(i);
			int yMiddle = (v.getTop() + v.getBottom()) / 2;
			if (y >= yMiddle && y <= v.getBottom()) {
				ret = i + 1;
			} else if (y >= v.getTop()) {
				ret = i;
			}
		}
		if (mListView.getChildCount() > 0) {
			View v = mListView.getChildAt(mListView.getChildCount() - 1);
			if (y >= v.getBottom()) {
				ret = mListView.getChildCount();
			}
		}
		return ret;
	}

	private void updateListDragState() {
		// The gap only opens while a drag is inside the list.
		final float targetOpenness = mIsDragging ? 1.0f : 0.0f;
		int item = getDraggedItem((int) mDraggingY);
		if (item != -1) {
			mDraggingTargetPosition = mListView.getFirstVisiblePosition() + item;
		} else {
			mDraggingTargetPosition = -1;
		}
		boolean showShadow = mIsDragging && item != -1;

		if (targetOpenness != mPreviousOpennessPosition) {
			initAnimateOpenness(mPreviousOpennessPosition, targetOpenness);
			mPreviousOpennessPosition = targetOpenness;
		}
		if (item != -1 && mPreviousDragPosition != item) {
			initAnimateDrag(mPreviousDragPosition, item);
			mPreviousDragPosition = item;
		}
		// The shadow sits at the top of the child after the gap, in the parent's coordinates. Past
		// the last child it uses that child's bottom. With no gap, position stays 0 and the clamp
		// moves it to the list's top.
		int position = 0;
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View v = mListView.getChildAt(i);

			if (i == item) {
				position = v.getTop() + mListView.getTop() - mPushSpaceUp;
 			}
		}
		if (item == mListView.getChildCount()) {
			View v = mListView.getChildAt(mListView.getChildCount() - 1);
			position = v.getBottom() + mListView.getTop() - mPushSpaceUp;
		}

		int max = mListView.getBottom() - mDropShadow.getHeight();
		int min = mListView.getTop();
		position = Math.max(min, Math.min(max, position));

		if (showShadow) {
			mDropShadow.setVisibility(View.VISIBLE);
			mDropShadow.setY(position);

		} else {
			mDropShadow.setVisibility(View.GONE);
		}
	}

	/**
	 * One animator is reused. Later calls start from its current animated value, so quick index
	 * changes glide rather than jump.
	 */
	private void initAnimateDrag(int positionNow, int futurePosition) {
		float initialPosition = positionNow;
		if (mDragPositionAnimator != null) {
			initialPosition = (Float) mDragPositionAnimator.getAnimatedValue();
			if (mDragPositionAnimator.isRunning()) {
				mDragPositionAnimator.cancel();
			}
		} else {
			mDragPositionAnimator = ValueAnimator.ofFloat(initialPosition,
					futurePosition);
			mDragPositionAnimator.setDuration(100);
			mDragPositionAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							mAnimatedDragPosition = (Float) animation
									.getAnimatedValue();
							animateDrag(mAnimatedDragPosition,
									mAnimatedOpennessPosition);
						}
					});
		}
		mDragPositionAnimator.setFloatValues(initialPosition, futurePosition);
		mDragPositionAnimator.start();
	}

	/**
	 * Unlike the drag animator, this one only starts from its current value while running, and
	 * otherwise from positionNow.
	 */
	private void initAnimateOpenness(float positionNow, float futurePosition) {
		float initialPosition = positionNow;
		if (mOpennessPositionAnimator != null) {
			if (mOpennessPositionAnimator.isRunning()) {
				initialPosition = (Float) mOpennessPositionAnimator
						.getAnimatedValue();
				mOpennessPositionAnimator.cancel();
			}
		} else {
			mOpennessPositionAnimator = ValueAnimator.ofFloat(initialPosition,
					futurePosition);
			mOpennessPositionAnimator.setDuration(100);
			mOpennessPositionAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							mAnimatedOpennessPosition = (Float) animation
									.getAnimatedValue();
							animateDrag(mAnimatedDragPosition,
									mAnimatedOpennessPosition);
						}
					});
		}
		mOpennessPositionAnimator.setFloatValues(initialPosition,
				futurePosition);
		mOpennessPositionAnimator.start();
	}

	/**
	 * Used when the gap must close at once. It also updates mPreviousOpennessPosition, so the next
	 * updateListDragState with the same target starts no animation.
	 */
	private void setOpennessNoAnim(float targetPosition) {
		if (mOpennessPositionAnimator != null) {
			if (mOpennessPositionAnimator.isRunning()) {
				mOpennessPositionAnimator.cancel();
			}
		}
		mAnimatedOpennessPosition = targetPosition;
		mPreviousOpennessPosition = targetPosition;
		animateDrag(mAnimatedDragPosition, mAnimatedOpennessPosition);
	}

	private void animateDrag(float movingPosition, float movingOpenness) {
		int childCount = mListView.getChildCount();
		int localPushDown = mPushSpaceDown;
		int localPushUp = mPushSpaceUp;

		if (childCount > 0) {
			int firstAdditionalOffset = 0;
			int lastAdditionalOffset = 0;

			int i = 0;
			View v = null;
			View vprecedent = null;
			int firstTop;
			// Finds the first child whose y is not above the list's top. The next loop works from
			// the end to find the last child whose bottom still fits above the list height minus
			// the gap size.
			do {
				vprecedent = v;
				v = mListView.getChildAt(i);
				firstTop = (int) v.getY();
				i++;
			} while (firstTop < 0 && i < childCount);

			if (vprecedent != null) {
				firstAdditionalOffset = 0;
			}
			
			i = childCount;
			vprecedent = null;
			v = null;
			int lastBottom;
			do {
			    i--;
			    vprecedent = v;
			    v = mListView.getChildAt(i);
			    lastBottom = (int) (v.getY() + v.getHeight());
			} while (lastBottom > mListView.getHeight() - mPushSpaceSize && i > 0);
			int lastFittingChildPos = i;
			if (vprecedent != null) {
			    lastAdditionalOffset = 0;
			}
			
			if (movingPosition <= 1) {
				float ratio = 1.0f - movingPosition;
				Log.v("List", "Ratio start = " + ratio);
				localPushDown = (int) (localPushDown + firstAdditionalOffset * ratio);
			} else if (movingPosition >= lastFittingChildPos + 1) {
			    float ratio = movingPosition - (lastFittingChildPos + 1);
			    Log.v("List","Ratio end = " + ratio);
			    localPushUp = (int) (localPushUp + lastAdditionalOffset * ratio);
			}
		}

		// Each child gets ratio 0 if it is wholly after movingPosition, 1 if wholly before it, or
		// a fraction if it straddles it. With pushUp 0 and a gap of 60, movingPosition 1.5 gives
		// offsets 0, 30 and 60 for children 0 to 2. With openness 0.5 they become 0, 15 and 30.
		for (int i = 0; i < childCount; i++) {
			View v = mListView.getChildAt(i);
			float ratio;
			if (movingPosition < i) {
				ratio = 0;
			} else if (movingPosition >= i + 1) {
				ratio = 1;
			} else {
				ratio = movingPosition - i;
			}
			int offset = (int) (localPushDown + (-localPushUp - localPushDown)
					* ratio);
			offset *= movingOpenness;

			v.setTranslationY(offset);
		}
	}

	private void processDrop(DragEvent event) {
		// Closing the gap first puts the children back at their resting offsets before the
		// listener runs.
		setOpennessNoAnim(0);

		if (mDropListener != null) {
			mDropListener.onDrop(mListView, mDraggingTargetPosition, event);
		}
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {
		if (v == mListView) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				break;
			// Autoscroll is disarmed on entry. It is armed only once the pointer has passed
			// through the middle band below.
			case DragEvent.ACTION_DRAG_ENTERED:
			    mIsDragging = true;
                updateListDragState();
                allowAutoscroll = false;
                enableAutoscroll = false;
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				mDraggingY = (int) event.getY();
		
				// For a list 1000 px high, the scroll-up zone is y < 200 and only applies when the
				// list is scrolled away from its top. The scroll-down zone is y > 800. In either
				// zone the gap closes at once and the shadow is pinned to that edge.
				if (mDraggingY < (mListView.getHeight() * 0.2)
						&& allowAutoscroll
						&& mListView.getChildCount() > 0
						&& mListView.getChildAt(0).getTop() < 0) {
					enableAutoscroll = true;
					mDropShadow.setY(0);
					setOpennessNoAnim(0.0f);
					scrollPourcentage = -1;
				} else if (mDraggingY > (mListView.getHeight() * 0.8)
						&& allowAutoscroll) {
					enableAutoscroll = true;
					mDropShadow
							.setY(mListView.getBottom() - mDropShadow.getHeight());
					setOpennessNoAnim(0.0f);
					scrollPourcentage = 1;
				} else {
					enableAutoscroll = false;
				}
				
				// Arming needs 250 < y < 750 for a 1000 px list, so a drag that enters near an
				// edge does not scroll until it has moved inward.
				if (mDraggingY < (mListView.getHeight() * 0.75)
                        && mDraggingY > (mListView.getHeight() * 0.25)) {
                    allowAutoscroll = true;
                }
				
				// while autoscrolling, the drop state is left untouched
				if (allowAutoscroll && enableAutoscroll
						&& (enableAutoscroll || mListView.getChildAt(0).getTop() != 0))
					break;

				updateListDragState();
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				// A drag that left the list closes the gap, hides the shadow and is not dropped here.
				mIsDragging = false;
				allowAutoscroll = false;
				enableAutoscroll = false;
				updateListDragState();
				break;
			case DragEvent.ACTION_DROP:
				allowAutoscroll = false;
				enableAutoscroll = false;
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// The drop is reported here rather than on ACTION_DROP, for any drag that entered
				// the list and did not leave it.
				if (mIsDragging)
					processDrop(event);
				// updateListDragState here hides the shadow. processDrop has already set openness
				// to 0, so no closing animation starts.
				mIsDragging = false;
				allowAutoscroll = false;
				enableAutoscroll = false;
				updateListDragState();
				break;
			default:
				// Unhandled actions and other views return false. Handled actions return true,
				// which keeps drag events coming.
				return false;
			}
			return true;
		}
		return false;
	}

	public interface OnDropListener {
		public void onDrop(ListView listView, int position, DragEvent event);
	}
	
    private void autoscrollListviewThread() {
        if (autoscrollThread == null) {
            autoscrollThread = new Thread() {
                @Override
                public void run() {
                    while (!isInterrupted()) {
                        if (enableAutoscroll
                                && mListView.getChildCount() > 0) {
                            // scrollPourcentage is only ever set to -1 or 1, so each pass posts a
                            // 1 ms smoothScrollBy of 5 px up or down and then sleeps 1 ms.
                            final int duration = (int)Math.abs(scrollPourcentage);
                            final int distance = (int) (1 * 5 * scrollPourcentage);
                            // The list is only scrolled on its UI thread.
                            mListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListView.smoothScrollBy(distance, duration);
                                }
                            });
                            try {
                                Thread.sleep(duration);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // Interrupted by stopManagingListView: the loop ends here.
                                break;
                            }
                        }
                    }
                }
            };
            autoscrollThread.start();
        }
    }
}
