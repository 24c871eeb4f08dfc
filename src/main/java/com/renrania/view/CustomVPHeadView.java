/*
 * Puts a translucent title strip along the bottom of a ViewPager slider and keeps it naming the
 * current slide. initParams must run after inflation, because it takes child 0 as the pager. The
 * first call hooks page changes and adds the strip. Later calls only swap the list and refresh the
 * title.
 */
package com.renrania.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrania.entity.Indexs;

import java.util.ArrayList;

/**
 * 首页幻灯片的头部：包含幻灯片的 ViewPager，底部半透明条显示当前幻灯片的标题，随翻页更新
 */
public class CustomVPHeadView extends RelativeLayout {

	private ArrayList<Indexs> dataList = new ArrayList<Indexs>();
	private ViewPager pager;
	private TextView txtTitle;

	public CustomVPHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 显示这些幻灯片的标题（与 ViewPager 的 adapter 用同一个列表）；第一次调用时加上标题条
	 */
	public void initParams(ArrayList<Indexs> list) {
		dataList = list;
		if (pager == null) {
			pager = (ViewPager) getChildAt(0);
			pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					showPage(position);
				}
			});
			addTitleBar();
		}
		// Sets the title at once, because no page-change event comes for the page already on
		// screen.
		showPage(pager.getCurrentItem());
	}

	/**
	 * 底部的半透明标题条
	 */
	private void addTitleBar() {
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		txtTitle = new TextView(getContext());
		txtTitle.setBackgroundColor(0x88000000);
		txtTitle.setPadding(pad, pad, pad, pad);
		txtTitle.setTextColor(0xFFFFFFFF);
		txtTitle.setTextSize(15);
		txtTitle.setSingleLine(true);
		txtTitle.setEllipsize(TextUtils.TruncateAt.END);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		addView(txtTitle, params);
	}

	/**
	 * 显示第 position 张的标题；超出列表时显示第一张的，没有幻灯片时不显示
	 */
	private void showPage(int position) {
		// E.g. position 5 in a three-item list falls back to 0.
		if (position < 0 || position >= dataList.size()) {
			position = 0;
		}
		txtTitle.setText(dataList.isEmpty() ? "" : dataList.get(position).title);
	}
}
