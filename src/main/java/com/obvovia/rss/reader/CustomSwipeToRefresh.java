/*
 * Stops the swipe-to-refresh container from taking over a gesture that moves sideways more than
 * the system touch slop, so child views can still scroll horizontally.
 */
package com.obvovia.rss.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

	private float mPrevX;

	private int mTouchSlop;

	public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		final ViewConfiguration configuration = ViewConfiguration
				.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			MotionEvent copy = MotionEvent.obtain(ev);
			mPrevX = copy.getX();
			copy.recycle();
			break;

		case MotionEvent.ACTION_MOVE:
			final float eventX = ev.getX();
			float xDiff = Math.abs(eventX - mPrevX);
			// For example, with a slop of 24 px, a drag from x=100 to x=130 gives a difference of
			// 30, so the event is not intercepted.
			if (xDiff > mTouchSlop) {
				return false;
			}
		}

		return super.onInterceptTouchEvent(ev);
	}
}
