package com.obvovia.rss.reader.swipedismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Lets the user swipe a list row sideways. A row dragged past half its width, or flung, is handed
 * to the callbacks; any other drag slides back. With mRemoveView the row slides out first, else
 * it slides back first.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	/** Keep the swiped row hidden (delete) or show it again once handled (mark read). */
	public boolean mRemoveView;

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final long mAnimationTime;

	private boolean mEnabled = true;
	private float mDownX;
	private boolean mSwiping;
	private View mDownView;
	private int mDownPosition;
	private VelocityTracker mVelocityTracker;

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	public SwipeDismissListViewTouchListener(ListView listView, boolean removeView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Sixteen times the system minimum, so only a fast fling dismisses. A system minimum of 50
		// px/s becomes 800 px/s.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		// In milliseconds. It is used for both the slide-out and the slide-back.
		mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mListView = listView;
		mRemoveView = removeView;
		mCallbacks = callbacks;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mEnabled) {
				return false;
			}
			// getX/getY are relative to the list, the same frame as the children's hit rects in
			// findChild. This only works with the listener set on the list itself.
			mDownView = findChild((int) event.getX(), (int) event.getY());
			if (mDownView != null) {
				// Raw coordinates keep the delta independent of the row's own translation while it
				// moves.
				mDownX = event.getRawX();
				mDownPosition = mListView.getPositionForView(mDownView);
				if (mCallbacks.canDismiss(mDownPosition)) {
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(event);
				} else {
					mDownView = null;
				}
			}
			// Not consumed, so the list still sees clicks and long presses until a swipe starts.
			return false;

		case MotionEvent.ACTION_MOVE:
			// A null tracker means the down was not on a row that canDismiss accepted.
			if (mVelocityTracker == null || !mEnabled) {
				break;
			}
			mVelocityTracker.addMovement(event);
			float deltaX = event.getRawX() - mDownX;
			if (Math.abs(deltaX) > mSlop) {
				if (!mSwiping) {
					mSwiping = true;
					// Keeps parents such as a drawer or pager from taking over the horizontal
					// drag.
					mListView.requestDisallowInterceptTouchEvent(true);
					// Cancels the list's own handling (a click or a long press) of this gesture.
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					mListView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				mDownView.setTranslationX(deltaX);
				// The row fades with distance. Dragged half its width, alpha is 0.5; a full width
				// or more gives 0.
				mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mDownView.getWidth()));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mVelocityTracker == null) {
				break;
			}
			float upDeltaX = event.getRawX() - mDownX;
			mVelocityTracker.addMovement(event);
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// CANCEL never dismisses. A fling only counts when it goes the same way as the drag,
			// so flinging back toward the start slides the row back.
			boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP && mSwiping
					&& (Math.abs(upDeltaX) > mDownView.getWidth() / 2
					|| (Math.abs(velocityX) >= mMinFlingVelocity && (velocityX < 0) == (upDeltaX < 0)));
			// Copied because the fields are cleared below, before the animation ends.
			final View downView = mDownView;
			final int downPosition = mDownPosition;
			if (dismiss) {
				// A removed row slides out; a kept one (mark read) slides back before it is handled.
				float endX = !mRemoveView ? 0 : upDeltaX < 0 ? -downView.getWidth() : downView.getWidth();
				downView.animate().translationX(endX).alpha(mRemoveView ? 0 : 1).setDuration(mAnimationTime)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// The row's view animator is shared and reused, so the listener is
								// removed before the callback runs.
								downView.animate().setListener(null);
								mCallbacks.onDismiss(mListView, new int[] { downPosition });
								// The list reuses the view for another row.
								downView.setTranslationX(0);
								downView.setAlpha(1f);
							}
						});
			} else if (downView != null) {
				downView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDownView = null;
			boolean swiped = mSwiping;
			mSwiping = false;
			// The UP is consumed only after a swipe, so a tap still reaches the list as a click.
			return swiped;
		default:
			break;
		}
		return false;
	}

	/**
	 * Returns the laid-out row under (x, y), or null for a gap or an empty area.
	 */
	private View findChild(int x, int y) {
		Rect rect = new Rect();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}
}
