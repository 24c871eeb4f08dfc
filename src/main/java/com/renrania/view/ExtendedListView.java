/*
 * Listens to its own scrolling and works out where the vertical scroll bar's thumb sits. It tells
 * an OnPositionChangedListener which row lies at the thumb's top and where that top is. Outside
 * scroll listeners are stored and relayed, so both they and the thumb tracking run on every
 * scroll. Each callback fires only when its value differs from the last one sent.
 */
package com.renrania.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that reports the row beside its scroll bar's thumb and where the thumb is, so a panel
 * (such as the trace clock) can follow the scroll bar and show that row.
 */
public class ExtendedListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * The list draws no panel of its own, so scrollBarPanel is null: the listener moves its own
	 * view to the top it is given.
	 */
	public interface OnPositionChangedListener {

		/**
		 * The adapter position of the row beside the thumb changed.
		 */
		public void onPositionChanged(ExtendedListView listView, int position, View scrollBarPanel);

		/**
		 * The thumb moved; top is its top edge in pixels from the list's top.
		 */
		public void onScollPositionChanged(View scrollBarPanel, int top);
	}

	private OnPositionChangedListener positionChangedListener;
	/** 外部设置的滚动监听 **/
	private AbsListView.OnScrollListener scrollListener;
	/**
	 * -1 never equals a real position or thumb top, so the first scroll always reports both.
	 */
	private int lastPosition = -1;
	private int lastThumbTop = -1;

	public ExtendedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Calls super because the override below only stores outside listeners; without this the
		// list would never call its own onScroll.
		super.setOnScrollListener(this);
	}

	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		this.positionChangedListener = listener;
	}

	/**
	 * The list keeps listening itself and passes every call on to this listener.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.scrollListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		followThumb();
	}

	/**
	 * Computes the thumb as the scroll bar draws it: its length is the visible share of the track,
	 * and its top moves over the rest of the track as the offset goes through the range.
	 */
	private void followThumb() {
		int trackHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// There is nothing to follow before layout, with no rows, or with no listener.
		if (positionChangedListener == null || getChildCount() == 0 || trackHeight <= 0) {
			return;
		}
		int range = computeVerticalScrollRange();
		int extent = computeVerticalScrollExtent();
		int offset = computeVerticalScrollOffset();
		int thumbHeight = trackHeight;
		int thumbTop = getPaddingTop();
		float scrolled = 0;
		// When all rows fit, the thumb fills the track and stays at the top. E.g. track 600, range
		// 3000, extent 600, offset 1200 give scrolled 0.5, a 120 px thumb and a top of padding +
		// 240.
		if (range > extent && extent > 0) {
			scrolled = Math.min(1f, (float) offset / (range - extent));
			thumbHeight = Math.round((float) trackHeight * extent / range);
			thumbTop += Math.round((trackHeight - thumbHeight) * scrolled);
		}

		// The row is read at the thumb's top, where the panel is placed.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A thumb top that falls in a divider gap matches no row, so no position is reported.
			if (thumbTop >= child.getTop() && thumbTop < child.getBottom()) {
				int position = getFirstVisiblePosition() + i;
				if (position != lastPosition) {
					lastPosition = position;
					positionChangedListener.onPositionChanged(this, position, null);
				}
				break;
			}
		}
		if (thumbTop != lastThumbTop) {
			lastThumbTop = thumbTop;
			positionChangedListener.onScollPositionChanged(null, thumbTop);
		}
	}
}
