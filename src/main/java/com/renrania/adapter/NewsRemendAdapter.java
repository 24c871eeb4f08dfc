/*
 * Backs a list view with its own copy of News rows. setDataList replaces that copy and redraws,
 * getView fills a recycled row from the item at its position through a ViewHolder, and item ids
 * are the news nid values.
 */
package com.renrania.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrania.activity.R;
import com.renrania.entity.News;

import java.util.ArrayList;

/**
 * 相关推荐：新闻下方的推荐新闻列表，每行显示标题和摘要
 */
public class NewsRemendAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<News> dataList;

	public NewsRemendAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		dataList = new ArrayList<News>();
	}

	public void setDataList(ArrayList<News> list) {
		// The rows are copied into this adapter's own list, so later changes to the caller's list
		// do not reach the adapter until setDataList runs again; null leaves the list empty.
		dataList.clear();
		if (list != null) {
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/**
	 * Returns the News of the row.
	 */
	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return dataList.get(position).nid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only fresh rows are inflated and looked up; a recycled row carries its holder as tag, so
		// each row view pays for the two findViewById calls once.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_news_remend, null);
			holder.txt_item_remend_title = (TextView) convertView.findViewById(R.id.txt_item_remend_title);
			holder.txt_item_remend_summary = (TextView) convertView.findViewById(R.id.txt_item_remend_summary);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		News news = dataList.get(position);
		holder.txt_item_remend_title.setText(news.title);
		holder.txt_item_remend_summary.setText(news.summary);
		return convertView;
	}

	final class ViewHolder {
		TextView txt_item_remend_title;
		TextView txt_item_remend_summary;
	}
}
