/*
 * Measures every adapter row off-screen at the list's content width and fixes the list's layout
 * height so that all rows fit.
 */
package com.renrania.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Helpers for lists placed inside a ScrollView, where a ListView would otherwise show only one row.
 */
public class ListViewTools {

	/**
	 * Sets the list's layout height to the sum of its rows' measured heights, its dividers and its
	 * padding, so every row shows. Call it after the adapter's data is set.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		// A list that was just made visible has no width yet, so the screen width is used.
		int width = listView.getWidth();
		if (width <= 0) {
			width = listView.getResources().getDisplayMetrics().widthPixels;
		}
		// The width is exact minus the horizontal padding and the height is unlimited, so each row
		// wraps as it will on screen and takes its natural height.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(
				Math.max(0, width - listView.getPaddingLeft() - listView.getPaddingRight()),
				View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, heightSpec);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers. E.g. three 100 px rows, 2 px dividers and 10 px padding top
		// and bottom give 300 + 4 + 20 = 324, and an empty adapter leaves only the padding.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, count - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}
}
