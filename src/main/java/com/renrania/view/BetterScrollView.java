/*
 * A ScrollView that takes touch events from its children only for gestures moving more vertically
 * than horizontally, leaving sideways swipes to the children. Interception needs both the
 * ScrollView's own decision and a vertical verdict from the nested gesture listener.
 */
package com.renrania.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BetterScrollView extends ScrollView {

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	public BetterScrollView(Context context) {
		this(context, null);
	}

	public BetterScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	public BetterScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		gestureDetector = new GestureDetector(new YScrollDetector());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean b = super.onInterceptTouchEvent(ev);
		// The non-short-circuit &= still feeds every event to the detector even when super
		// declines, keeping its gesture tracking complete.
		b &= gestureDetector.onTouchEvent(ev);
		return b;
	}

	// Only intercept touches that scroll more vertically than horizontally
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return Math.abs(distanceY) > Math.abs(distanceX);
		}
	}

}
