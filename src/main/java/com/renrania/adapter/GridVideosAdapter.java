/*
 * Binds Videos to grid cells of a cover picture and a title, with covers loaded through an
 * AsyncImageLoader from the video cover folder. setDataList replaces the contents and addDataList
 * appends a further batch, so paged results can accumulate. resume and pause forward to the
 * loader, and destory ends its use.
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
import com.renrania.entity.Videos;
import com.renrania.tools.AsyncImageLoader;

import java.util.ArrayList;

public class GridVideosAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private AsyncImageLoader loader;
	private ArrayList<Videos> dataList;

	public GridVideosAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		loader = new AsyncImageLoader(context, R.drawable.default_video,
				"http://admin.newsportal.example/userdata/video/coverImg/");
		dataList = new ArrayList < Videos > ();
	}
	
	public void setDataList(ArrayList<Videos> list) {
		dataList.clear();
		if (list != null) {
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Appends without clearing: a grid of 20 plus a batch of 10 shows 30 cells. The list is
	 * redrawn even when the batch is empty or null.
	 */
	public void addDataList(ArrayList<Videos> list) {
		if (list != null && list.size()>0) {
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the live backing list, not a copy.
	 */
	public ArrayList<Videos> getDataList() {
		return this.dataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}
	
	public void destory() {

		// The loader is cleared before it is stopped and then dropped, so getView can't be used
		// afterwards.
		loader.clear();
		loader.stop();
		loader = null;

		dataList.clear();
		mInflater = null;
	}
	
	public void resume() {
		loader.resume();
	}

	public void pause() {
		loader.pause();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_video, null);
			holder.img_item_video = (ImageView) convertView
					.findViewById(R.id.img_item_video);
			holder.txt_item_video_title = (TextView) convertView
					.findViewById(R.id.txt_item_video_title);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Videos video= dataList.get(position);
		
		holder.txt_item_video_title.setText(video.title);
		
		// The cover is requested on every bind, including for recycled cells.
		loader.loadPhoto(holder.img_item_video,video.coverImg, new AsyncImageLoader.IFinishedAnimCallback() {
			@Override
			public void finishedLoaded(ImageView imgView) {
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		TextView txt_item_video_title;
		ImageView img_item_video;
	}

}
