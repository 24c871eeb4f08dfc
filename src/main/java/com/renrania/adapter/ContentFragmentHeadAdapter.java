/*
 * Feeds a ViewPager with one page per Indexs entry: each page shows a picture fetched through
 * AsyncImageLoader with a loading animation over it, and a tap on the picture opens
 * NewsInfoActivity for that entry's news id. The owner fills the pager with setDataList and
 * forwards its own lifecycle to resume and pause. It calls destory last, since that drops the
 * loader, inflater and context that instantiateItem needs.
 */
package com.renrania.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrania.activity.NewsInfoActivity;
import com.renrania.activity.R;
import com.renrania.entity.Indexs;
import com.renrania.tools.AsyncImageLoader;

import java.util.ArrayList;

public class ContentFragmentHeadAdapter extends PagerAdapter {

	private Context mContext;
	private LayoutInflater mInflater;

	private ArrayList < Indexs > dataList;
	private AsyncImageLoader loader;

	public ContentFragmentHeadAdapter(Context context) {	
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.dataList = new ArrayList < Indexs > ();
		// The loader is handed the fallback drawable and a base address; each page later passes it
		// only the entry's picUri.
		loader = new AsyncImageLoader(mContext, R.drawable.default_title_pic,
				"http://admin.newsportal.example/userdata/upload/big/");
	}

	/**
	 * Copies the given entries into the adapter's own list, so later changes to the caller's list
	 * don't reach the pager; null leaves it empty.
	 */
	public void setDataList(ArrayList < Indexs > list) {
		this.dataList.clear();
		if (list != null) {
			this.dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the live backing list, not a copy.
	 */
	public ArrayList < Indexs > getDataList() {
		return this.dataList;
	}

	public void resume() {
		loader.resume();
	}

	public void pause() {
		loader.pause();
	}

	public void destory() {
		loader.stop();
		this.loader = null;
		this.mInflater = null;
		this.dataList.clear();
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
	public Object instantiateItem(View view, int position) {

		// Pages are inflated fresh on each call and nothing is reused; destroyItem detaches them
		// again.
		ViewGroup viewGroup = (ViewGroup) mInflater.inflate(
				R.layout.item_contentfragment_head, null);
		final ImageView img_content_head_pic = (ImageView) viewGroup
				.findViewById(R.id.img_content_head_pic);
		final ImageView img_content_head_anim = (ImageView) viewGroup
				.findViewById(R.id.img_content_head_anim);

		img_content_head_anim.setBackgroundResource(R.anim.anim_loading);
		final AnimationDrawable anim = (AnimationDrawable) img_content_head_anim
				.getBackground();
		anim.start();

		final Indexs indexs = dataList.get(position);

		loader.loadPhoto(img_content_head_pic, indexs.picUri,
				new AsyncImageLoader.IFinishedAnimCallback() {
					@Override
					public void finishedLoaded(ImageView imgView) {
						// hide the loading animation once the picture is in place
						try {
							((ViewGroup) imgView.getParent()).findViewById(
									R.id.img_content_head_anim).setVisibility(
									View.GONE);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});

		// The extra is read from indexs.news, so an entry without news throws before
		// startActivity; the catch logs it and the tap does nothing.
		img_content_head_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = NewsInfoActivity.getIntents(mContext);
					intent.putExtra("nid", indexs.news.nid);
					mContext.startActivity(intent);
				} catch(Exception e) {
					e.printStackTrace();
				} 
			}
		});

		((ViewPager) view).addView(viewGroup, 0);

		// The page returned is the same view added to the pager, which lets isViewFromObject match
		// it with plain equality.
		return viewGroup;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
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
