package com.renrania.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrania.entity.Indexs;

import java.util.ArrayList;

/**
 * 首页幻灯片的头部: holds the slider pager and lays a bar over its bottom with the current slide's
 * title and one dot per slide, following the pager as it turns.
 */
public class CustomVPHeadView extends RelativeLayout {

	private ArrayList<Indexs> dataList = new ArrayList<Indexs>();
	private ViewPager pager;
	private TextView txtTitle;
	private TextView txtDots;

	public CustomVPHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the titles of these slides, the same list the pager's adapter gets. The bar is added
	 * on the first call; null empties it.
	 */
	public void initParams(ArrayList<Indexs> list) {
		dataList.clear();
		if (list != null) {
			dataList.addAll(list);
		}
		if (pager == null) {
			pager = findPager(this);
			if (pager != null) {
				pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						showPage(position);
					}
				});
			}
		}
		if (txtTitle == null) {
			addTitleBar();
		}
		showPage(pager != null ? pager.getCurrentItem() : 0);
	}

	private ViewPager findPager(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewPager) {
				return (ViewPager) child;
			}
			if (child instanceof ViewGroup) {
				ViewPager found = findPager((ViewGroup) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A translucent bar at the bottom: the title on the left, the dots on the right.
	 */
	private void addTitleBar() {
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		LinearLayout bar = new LinearLayout(getContext());
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0x88000000);
		bar.setPadding(pad, pad, pad, pad);

		txtTitle = new TextView(getContext());
		txtTitle.setTextColor(0xFFFFFFFF);
		txtTitle.setTextSize(15);
		txtTitle.setSingleLine(true);
		txtTitle.setEllipsize(TextUtils.TruncateAt.END);
		bar.addView(txtTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		txtDots = new TextView(getContext());
		txtDots.setTextColor(0xFFFFFFFF);
		txtDots.setTextSize(10);
		txtDots.setPadding(pad, 0, 0, 0);
		bar.addView(txtDots, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		addView(bar, params);
	}

	/**
	 * Shows the title of slide position, and "●" for it among "○" for the others. A position past
	 * the list shows the first slide's; no slides show nothing.
	 */
	private void showPage(int position) {
		if (position < 0 || position >= dataList.size()) {
			position = 0;
		}
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < dataList.size(); i++) {
			dots.append(i == position ? "●" : "○");
		}
		txtDots.setText(dots.toString());
		txtTitle.setText(dataList.isEmpty() ? "" : dataList.get(position).title);
	}
}
