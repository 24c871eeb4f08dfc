/*
 * Binds a list of Comments to rows that show the text, the author's name and the author's avatar,
 * reusing inflated rows through a ViewHolder stored as the row's tag. Avatars come from an
 * AsyncImageLoader built with the app's avatar folder as base and a default head picture. The
 * owner forwards resume and pause to that loader and calls destory last, after which getView can't
 * run.
 */
package com.renrania.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrania.activity.R;
import com.renrania.entity.Comments;
import com.renrania.tools.AppConstants;
import com.renrania.tools.AsyncImageLoader;

import java.util.ArrayList;

public class DiscussAdapter extends BaseAdapter {

	private ArrayList < Comments > dataList;
	private LayoutInflater mInflater;

	private AsyncImageLoader loader;

	public DiscussAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		dataList = new ArrayList < Comments > ();
		loader = new AsyncImageLoader(context, R.drawable.default_head,
				AppConstants.BaseUrl_App + AppConstants.Url_Userdata + AppConstants.Url_Users + AppConstants.Url_Avator);
	}

	/**
	 * Replaces the contents with a copy of the given comments; null empties the list.
	 */
	public void setDataList(ArrayList < Comments > list) {
		dataList.clear();
		if (list != null) {
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void destory() {
		dataList.clear();
		this.loader.stop();
		this.loader = null;
		this.mInflater = null;
	}

	public void resume() {
		loader.resume();
	}

	public void pause() {
		loader.pause();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// Only a fresh row is inflated and has its views looked up; a recycled one already carries
		// them in its tag.
		if (convertView == null) {

			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.item_discuss, null);
			holder.txt_discuss_content = (TextView) convertView
					.findViewById(R.id.txt_discuss_content);
			holder.txt_discuss_name = (TextView) convertView
					.findViewById(R.id.txt_discuss_name);
			holder.img_item_discuss_head = (ImageView) convertView
					.findViewById(R.id.img_item_discuss_head);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Comments com = dataList.get(position);

		// Each field is set on every bind, so a recycled row never keeps the previous comment's
		// text.
		holder.txt_discuss_content.setText(com.content);

		// Name and avatar come from the comment's user; without one, a recycled row shows no name
		// and the default avatar.
		if (com.user != null) {
			holder.txt_discuss_name.setText(com.user.userName);
			loader.loadPhoto(holder.img_item_discuss_head, com.user.avator,
					new AsyncImageLoader.IFinishedAnimCallback() {
						@Override
						public void finishedLoaded(ImageView imgView) {
						}
					});
		} else {
			holder.txt_discuss_name.setText("");
			loader.loadPhoto(holder.img_item_discuss_head, null,
					new AsyncImageLoader.IFinishedAnimCallback() {
						@Override
						public void finishedLoaded(ImageView imgView) {
						}
					});
		}

		return convertView;
	}

	/**
	 * Holds the row's three child views so findViewById runs once per inflated row.
	 */
	final class ViewHolder {
		TextView txt_discuss_content;
		TextView txt_discuss_name;
		ImageView img_item_discuss_head;
	}

}
