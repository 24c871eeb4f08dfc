/*
 * Binds Indexs entries to rows of a title and a picture, with pictures loaded by an
 * AsyncImageLoader from the big-upload folder. Data can be set as one entry or as a whole list;
 * both replace what was there. destory nulls the list itself, so getCount and both setDataList
 * overloads can't be called after it.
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
import com.renrania.entity.Indexs;
import com.renrania.tools.AsyncImageLoader;

import java.util.ArrayList;

public class FlipperAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList < Indexs > dataList;
	private AsyncImageLoader loader;

	public ArrayList < Indexs > getDataList() {
		return dataList;
	}

	/**
	 * Wraps a single entry as a one-item list; null leaves it empty.
	 */
	public void setDataList(Indexs index) {
		dataList.clear();
		if (index != null) {
			dataList.add(index);
		}
		notifyDataSetChanged();
	}

	/**
	 * Shared setup run by the constructor before the given list is considered.
	 */
	private void initParams(Context context) {
		this.mContext = context;
		dataList = new ArrayList < Indexs > ();
		mInflater = LayoutInflater.from(mContext);
		loader = new AsyncImageLoader(mContext, R.drawable.default_title_pic,
				"http://admin.newsportal.example/userdata/upload/big/");
	}

	/**
	 * A non-null list is kept as the backing list itself, so later setDataList calls clear and
	 * refill the caller's own list object.
	 */
	public FlipperAdapter(Context context, ArrayList < Indexs > list) {
		this.initParams(context);
		if (list != null) {
			this.dataList = list;
		}
	}

	public void destory() {

		loader.stop();
		loader.clear();
		loader = null;
		dataList = null;
		mInflater = null;
		mContext = null;
	}

	public void setDataList(ArrayList < Indexs > list) {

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
	 * Items aren't exposed this way; callers read entries through getDataList.
	 */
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
		// Any failure while binding is logged and the row is returned as it stands, which is null
		// if inflating itself failed.
		try {
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.item_index, null);
				
				holder.txt_item_index_title = (TextView) convertView
						.findViewById(R.id.txt_item_index_title);
				holder.img_item_index = (ImageView) convertView
						.findViewById(R.id.img_item_index);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Indexs indexs = dataList.get(position);
			holder.txt_item_index_title.setText(indexs.title);

			loader.loadPhoto(holder.img_item_index, indexs.picUri,
					new AsyncImageLoader.IFinishedAnimCallback() {
						@Override
						public void finishedLoaded(ImageView imgView) {
						}
					});
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class ViewHolder {
		TextView txt_item_index_title;
		ImageView img_item_index;
	}
}
