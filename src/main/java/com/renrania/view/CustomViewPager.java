/*
 * Decides the direction of each gesture once. On touch down the outer ListView is told not to
 * intercept. The first move beyond the system touch slop settles the direction, and lifting or
 * cancelling frees the list again. downX, downY and decided hold this state and are reset on every
 * down event. setParentView must be given a PullToRefreshBase before the first touch, because
 * every request casts it.
 */
package com.renrania.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pager placed inside a scrolling list (the home slider in the news list's header). While the user
 * drags it sideways, the list around it is kept from taking the touches; a mostly vertical drag is
 * handed back to the list.
 */
public class CustomViewPager extends ViewPager {

	/** 外层的列表 **/
	private View parentView;
	private float downX;
	private float downY;
	/** 本次手势的方向已定 **/
	private boolean decided;
	private int touchSlop;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The pull-to-refresh list whose inner ListView must not intercept horizontal drags.
	 */
	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			decided = false;
			disallowParentIntercept(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// The first move past the slop decides the gesture: sideways keeps the list out,
			// vertical is handed back to the list.
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			// E.g. with a slop of 8, dx 3 and dy 20 settle on vertical and the list may intercept.
			// dx 20 and dy 3 keep the block until the finger lifts.
			if (!decided && (dx > touchSlop || dy > touchSlop)) {
				decided = true;
				if (dy > dx) {
					disallowParentIntercept(false);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			disallowParentIntercept(false);
			break;
		}
		// The pager always gets the event as well, so its own paging works whatever was decided.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The request goes up from the inner ListView through all its parents.
	 */
	private void disallowParentIntercept(boolean disallow) {
		((ViewGroup) ((PullToRefreshBase<?>) parentView).getRefreshableView())
				.requestDisallowInterceptTouchEvent(disallow);
	}
}
