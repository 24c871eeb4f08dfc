/*
 * Lists news items, each with a title, a summary and a cover picture. setDataList replaces the
 * rows with a copy of the given list, and addDataList appends a further batch. getItemId reports
 * the news id, which the list passes to item-click listeners. destory empties the list, clears and
 * stops the image loader, then drops the loader and inflater, so no row may be drawn afterward.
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

public class ListNewsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<News> dataList;
	private AsyncImageLoader loader;
	public ListNewsAdapter(Context context){
		mInflater = LayoutInflater.from(context);
		this.dataList=new ArrayList<News>();
		// The loader is given the small-picture base address and its own placeholder drawable.
		loader=new AsyncImageLoader(context, R.drawable.default_picture_dir, "http://admin.newsapp.example/userdata/upload/small/");
	}

	/**
	 * Returns the live list; changing it without a notify call leaves the rows out of step.
	 */
	public ArrayList<News> getDataList(){
		return dataList;
	}

	public void setDataList(ArrayList<News> datas){
		dataList.clear();
		if (datas !=null)
			dataList.addAll(datas);
		notifyDataSetChanged();
	}

	public void addDataList(ArrayList<News> datas){
		// A null or empty batch adds nothing, but the adapter still notifies.
		if (datas!=null && datas.size()>0)
			this.dataList.addAll(datas);
		notifyDataSetChanged();
	}

	public void destory(){
		dataList.clear();
		loader.clear();
		loader.stop();
		// The list is already empty when this notify runs, so no later getView call reaches the
		// loader that is nulled next.
		this.notifyDataSetChanged();
		loader=null;
		mInflater = null;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row's news id becomes its item id, e.g. a row whose News has nid 42 reports id 42.
		return dataList.get(position).nid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder=new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_news_list, null);
			holder.img_item_news_pic=(ImageView)convertView.findViewById(R.id.img_item_news_pic);
			holder.txt_item_news_content=(TextView)convertView.findViewById(R.id.txt_item_news_content);
			holder.txt_item_news_title=(TextView)convertView.findViewById(R.id.txt_item_news_title);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		News news=dataList.get(position);
		holder.img_item_news_pic.setTag(news.nid);
		holder.txt_item_news_title.setText(news.title);
		holder.txt_item_news_content.setText(news.summary);
		// Resets the picture first, so a recycled row does not show the previous cover while the
		// new one loads.
		holder.img_item_news_pic.setImageResource(R.drawable.default_picture);
		// The callback is empty; nothing happens after the cover arrives.
		loader.loadPhoto(holder.img_item_news_pic, news.coverImg, new IFinishedAnimCallback() {
			@Override
			public void finishedLoaded(ImageView imgView) {
			}
		});
		return convertView;
	}

	final class ViewHolder{
		ImageView img_item_news_pic;
		TextView txt_item_news_title;
		TextView txt_item_news_content;
	}
}
