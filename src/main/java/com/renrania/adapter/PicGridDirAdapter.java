/*
 * Fills a grid with picture sets. setDataList replaces the adapter's own list, addDataList appends
 * to it, and getView binds a recycled cell through a ViewHolder and asks the shared
 * AsyncImageLoader for the set's picture. The owner forwards state through pause and resume and
 * calls destory last, after which the adapter must not be used.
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
import com.renrania.entity.NewsImageCategory;
import com.renrania.tools.AsyncImageLoader;

import java.util.ArrayList;

/**
 * Grid of picture sets showing each set's cover picture and name.
 */
public class PicGridDirAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private AsyncImageLoader loader;
	private ArrayList<NewsImageCategory> dataList;

	public PicGridDirAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// picUrl is the file name of the set's main picture, which lies with the set's pictures.
		loader = new AsyncImageLoader(context, R.drawable.default_picture_dir,
				"http://admin.newsapp.example/userdata/news/");
		dataList = new ArrayList<NewsImageCategory>();
	}

	public void setDataList(ArrayList<NewsImageCategory> list) {
		dataList.clear();
		if (list != null) {
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends a further page of sets. A null or empty list only triggers a redraw.
	 */
	public void addDataList(ArrayList<NewsImageCategory> list) {
		if (list != null && list.size() > 0) {
			// Appending leaves the positions of cells already shown unchanged, so loading a
			// further page does not shift them.
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * Loader and inflater are null afterwards, so getView, resume or pause would throw
	 * NullPointerException.
	 */
	public void destory() {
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
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Grid item ids are the set ids, so a click listener that receives an id gets
		// NewsImageCategory.id directly.
		return dataList.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation happens only when no recycled cell is offered, which keeps one inflate and two
		// lookups per cell view; a reused cell gets its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_picgriddir, null);
			holder.img_item_picgriddir = (ImageView) convertView
					.findViewById(R.id.img_item_picgriddir);
			holder.txt_item_picgriddir_name = (TextView) convertView
					.findViewById(R.id.txt_item_picgriddir_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NewsImageCategory category = dataList.get(position);
		holder.txt_item_picgriddir_name.setText(category.name);
		// The callback does nothing, so no extra step follows a finished load.
		loader.loadPhoto(holder.img_item_picgriddir, category.picUrl, new AsyncImageLoader.IFinishedAnimCallback() {
			@Override
			public void finishedLoaded(ImageView imgView) {
			}
		});
		return convertView;
	}

	final class ViewHolder {
		ImageView img_item_picgriddir;
		TextView txt_item_picgriddir_name;
	}
}
