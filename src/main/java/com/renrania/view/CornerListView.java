package com.renrania.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 圆角列表: a ListView drawn as a rounded box, whose pressed row gets a selector rounded to match
 * the row's place in the box (top, bottom, both or none).
 */
public class CornerListView extends ListView {

	/** 圆角半径 dp **/
	private static final float RADIUS_DP = 8f;

	private float radius;

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
		// A background given in the layout is kept; otherwise a white rounded box is drawn.
		if (getBackground() == null) {
			GradientDrawable box = new GradientDrawable();
			box.setColor(0xFFFFFFFF);
			box.setStroke(1, 0xFFCCCCCC);
			box.setCornerRadius(radius);
			setBackgroundDrawable(box);
		}
		setCacheColorHint(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				// 第一行圆上角，最后一行圆下角，只有一行四角都圆
				boolean first = position == 0;
				boolean last = position == getAdapter().getCount() - 1;
				setSelector(roundedSelector(first ? radius : 0, last ? radius : 0));
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Pressed and focused states get a grey fill rounded by top and bottom; other states draw
	 * nothing.
	 */
	private StateListDrawable roundedSelector(float top, float bottom) {
		GradientDrawable pressed = new GradientDrawable();
		pressed.setColor(0xFFDDDDDD);
		pressed.setCornerRadii(new float[] { top, top, top, top, bottom, bottom, bottom, bottom });
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		selector.addState(new int[] { android.R.attr.state_focused }, pressed);
		return selector;
	}
}
