/*
 * Lists news items, each with a cover picture, a title and a summary. setDataList replaces the
 * rows with a copy of the given list. pause and resume pass through to AsyncImageLoader. destory
 * empties the list, stops the loader and drops both the loader and the inflater, so the adapter
 * must not draw rows afterward.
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
import com.renrania.entity.News;
import com.renrania.tools.AsyncImageLoader;
import com.renrania.tools.AsyncImageLoader.IFinishedAnimCallback;

import java.util.ArrayList;

public class TwentyAdapter extends BaseAdapter {
	private LayoutInflater mInfalter;
	private AsyncImageLoader loader;
	private ArrayList<News> dataList;

	public TwentyAdapter(Context context){
		mInfalter = LayoutInflater.from(context);
		dataList = new ArrayList<News>();
		// The loader is given the default picture as placeholder and the small-picture base
		// address.
		loader=new AsyncImageLoader(context,R.drawable.default_picture,"http://admin.newsapp.example/userdata/upload/small/");
	}

	public void destory(){
		dataList.clear();
		loader.stop();
		loader=null;
		mInfalter = null;
	}

	public void resume(){
		loader.resume();
	}

	public void pause(){
		loader.pause();
	}

	public void setDataList(ArrayList<News> datas) {
		// A null argument just empties the list.
		dataList.clear();
		if (datas != null)
			dataList.addAll(datas);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Rows expose no item and every id is 0, so click handlers have to work from the position.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			holder=new ViewHolder();
			convertView = mInfalter.inflate(R.layout.item_twentyfour, null);
			holder.img_item_twenty_pic = (ImageView)convertView.findViewById(R.id.img_item_twenty_pic);
			holder.txt_item_twenty_content = (TextView)convertView.findViewById(R.id.txt_item_twenty_content);
			holder.txt_item_twenty_title = (TextView)convertView.findViewById(R.id.txt_item_twenty_title);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		News news=dataList.get(position);
		// The picture view carries the row's news id as its tag.
		holder.img_item_twenty_pic.setTag(news.nid);
		holder.txt_item_twenty_content.setText(news.summary);
		holder.txt_item_twenty_title.setText(news.title);
		// The callback is empty; nothing happens after the cover arrives.
		loader.loadPhoto(holder.img_item_twenty_pic, news.coverImg, new IFinishedAnimCallback() {
			@Override
			public void finishedLoaded(ImageView imgView) {
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView img_item_twenty_pic;
		TextView txt_item_twenty_title;
		TextView txt_item_twenty_content;
	}

}
