/*
 * Binds saved Favorites to rows showing each news item's cover, title and summary, with covers
 * fetched by an AsyncImageLoader from the small-upload folder, which is also given a default
 * picture. Rows are recycled through a ViewHolder kept in the row tag. An edit flag can be
 * toggled, which redraws the list. destory stops the loader and drops the inflater, so it must
 * come last.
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
import com.renrania.entity.Favorites;
import com.renrania.entity.News;
import com.renrania.provider.FavoriteDBService;
import com.renrania.tools.AsyncImageLoader;

import java.util.ArrayList;

public class FavAdapter extends BaseAdapter {

	private ArrayList < Favorites > dataList;
	private LayoutInflater mInflater;

	private AsyncImageLoader loader;

	private boolean isEdit;

	public FavAdapter(Context context,FavoriteDBService service) {
		this.mInflater = LayoutInflater.from(context);
		this.dataList = new ArrayList < Favorites > ();
		this.loader = new AsyncImageLoader(context,
				R.drawable.default_picture, "http://admin.newsportal.example/userdata/upload/small/");
		
		this.isEdit = false;
	}

	/**
	 * Setting the flag also refreshes every visible row through notifyDataSetChanged.
	 */
	public void setIsEdit(boolean val) {
		this.isEdit = val;
		notifyDataSetChanged();
	}

	public boolean getIsEdit() {
		return this.isEdit;
	}

	public void setDataList(ArrayList < Favorites > list) {
		this.dataList.clear();
		if (list != null) {
			this.dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void destory() {

		dataList.clear();
		loader.stop();
		loader = null;
		mInflater = null;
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
		// Uses the favorite's own id, unlike the adapters here that return 0.
		return dataList.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {

		ViewHolder holder = null;

		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_favoritefragment,
					null);
			holder.img_fav_img = (ImageView) convertView
					.findViewById(R.id.img_fav_img);
			holder.txt_fav_item_des = (TextView) convertView
					.findViewById(R.id.txt_fav_item_des);
			holder.txt_fav_title = (TextView) convertView
					.findViewById(R.id.txt_fav_title);
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		Favorites fav = dataList.get(position);
		News news = fav.news;

		// A favorite without news leaves the holder untouched, so a recycled row keeps whatever it
		// last showed.
		if (news != null) {

			holder.txt_fav_item_des.setText(news.summary);

			// The title view's tag holds the news id of the row currently bound, rewritten on each
			// bind of a favorite that has news.
			holder.txt_fav_title.setTag(news.nid);
			holder.txt_fav_title.setText(news.title);

			loader.loadPhoto(holder.img_fav_img, news.coverImg,
					new AsyncImageLoader.IFinishedAnimCallback() {
						@Override
						public void finishedLoaded(ImageView imgView) {
						}
					});

		}

		return convertView;
	}

	final class ViewHolder {
		TextView txt_fav_item_des;
		TextView txt_fav_title;
		ImageView img_fav_img;
	}

}
