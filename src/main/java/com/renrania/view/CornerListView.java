/*
 * Gives the list a white background with rounded corners and a thin grey border, sized in dp.
 */
package com.renrania.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 圆角列表：白底圆角边框的 ListView
 */
public class CornerListView extends ListView {

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		GradientDrawable box = new GradientDrawable();
		box.setColor(0xFFFFFFFF);
		box.setStroke(1, 0xFFCCCCCC);
		// The radius is 8 dp, so at density 1.5 it is 12 px.
		box.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
		setBackgroundDrawable(box);
		setCacheColorHint(0);
	}
}
