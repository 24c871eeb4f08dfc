/*
 * Feeds a ViewPager with one page per Indexs entry, loading each picture through the shared
 * Universal Image Loader singleton while a loading animation tracks the load. A tap anywhere on a
 * page opens NewsInfoActivity with the entry's news id. The owner calls setDataList to fill it,
 * start and stop to resume or halt loading, and destory when done. destory drops the loader,
 * inflater and context, so no page may be built after it.
 */
package com.renrania.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrania.activity.NewsInfoActivity;
import com.renrania.activity.R;
import com.renrania.entity.Indexs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ContentHeadAdapter extends PagerAdapter {

	private LayoutInflater inflater;
	private ArrayList < Indexs > dataList;
	private ImageLoader loader;
	private Context mContext;

	private DisplayImageOptions options;

	public ContentHeadAdapter(Context context) {

		this.inflater = LayoutInflater.from(context);
		this.mContext = context;
		this.dataList = new ArrayList < Indexs > ();
		this.loader = ImageLoader.getInstance();
		// Nothing else in the app sets the loader up, and it refuses to load before init; a second
		// init only logs.
		this.loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));

		// Options used for every page: an empty address shows the default title picture, downloads
		// are cached on disk, and images use exact scaling to the target view.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_title_pic)
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY).build();
	}

	public void setDataList(ArrayList < Indexs > list) {

		this.dataList.clear();
		if (list != null) {
			this.dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void start() {
		this.loader.resume();
	}

	/**
	 * The loader is the app-wide singleton, so stopping it here halts loading for every user of
	 * it, not just this pager.
	 */
	public void stop() {

		this.loader.stop();
	}

	public void destory() {
		this.options = null;
		this.loader.stop();
		// The memory cache also belongs to the singleton, so clearing it empties cached bitmaps
		// for the whole app.
		this.loader.clearMemoryCache();
		this.loader = null;
		this.dataList.clear();
		this.inflater = null;
		this.mContext = null;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {

		return dataList.size();
	}

	@Override
	public Object instantiateItem(View view, final int position) {

		ViewGroup viewContent = (ViewGroup) inflater.inflate(
				R.layout.item_head, null);
		final ImageView img_content_head_pic = (ImageView) viewContent
				.findViewById(R.id.img_content_head_pic);
		final ImageView img_content_head_anim = (ImageView) viewContent
				.findViewById(R.id.img_content_head_anim);

		img_content_head_anim.setBackgroundResource(R.anim.anim_loading);
		final AnimationDrawable anim = (AnimationDrawable) img_content_head_anim
				.getBackground();
		anim.start();

		final Indexs indexs = dataList.get(position);

		// Unlike the AsyncImageLoader adapters, the full address is built here: for a picUri of
		// "a.jpg" the request is the fixed upload folder followed by "a.jpg".
		loader.displayImage("http://admin.newsportal.example/userdata/upload/big/" + indexs.picUri,
				img_content_head_pic, this.options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View v) {
						img_content_head_anim.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
						// A failure both shows a toast and hides the animation; a cancelled load
						// leaves the animation as it is.
						Toast.makeText(mContext, R.string.load_dis,
								Toast.LENGTH_SHORT).show();
						img_content_head_anim.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View v, Bitmap bit) {
						img_content_head_anim.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View v) {
					}
				});

		// Here the whole page takes the tap, not just the picture, and indexs.news must be set
		// because nothing in this listener catches a null.
		viewContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, NewsInfoActivity.class);
				intent.putExtra("nid", indexs.news.nid);
				mContext.startActivity(intent);
			}
		});

		((ViewPager) view).addView(viewContent, 0);

		return viewContent;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so plain equality identifies a page.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

}
