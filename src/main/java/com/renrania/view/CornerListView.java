package com.renrania.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 圆角列表: a ListView drawn as a white rounded box, unless the layout gives it a background.
 */
public class CornerListView extends ListView {

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getBackground() == null) {
			GradientDrawable box = new GradientDrawable();
			box.setColor(0xFFFFFFFF);
			box.setStroke(1, 0xFFCCCCCC);
			box.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
			setBackgroundDrawable(box);
		}
		setCacheColorHint(0);
	}
}
