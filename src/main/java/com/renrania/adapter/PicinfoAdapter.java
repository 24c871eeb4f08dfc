/*
 * Pages through a news item's pictures in a ViewPager, one page per NewsImage. instantiateItem
 * inflates a fresh page each time, starts an animated loading spinner and asks AsyncImageLoader
 * for the file. The spinner is hidden from the loader's callback. Each page view is added to and
 * removed from the pager directly and also serves as the page's key object, which isViewFromObject
 * relies on. pause and resume pass through to the loader, and destory stops it and drops it, so no
 * page may be created afterward.
 */
package com.renrania.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrania.activity.R;
import com.renrania.entity.NewsImage;
import com.renrania.tools.AsyncImageLoader;
import com.renrania.tools.AsyncImageLoader.IFinishedAnimCallback;

import java.util.ArrayList;

/**
 * 图片详情
 * @ClassName:  PicinfoAdapter   
 */
public class PicinfoAdapter extends PagerAdapter {

	private LayoutInflater inflater;
	private ArrayList<NewsImage> dataList;
	private AsyncImageLoader loader;
	private Context mContext;

	public PicinfoAdapter(Context context){
		this.inflater = LayoutInflater.from(context);
		this.mContext = context;
		dataList = new ArrayList<NewsImage>();
		loader=new AsyncImageLoader(context, R.drawable.default_picture, "http://admin.newsapp.example/userdata//news/");

	}

	public ArrayList<NewsImage> getDataList(){
		return dataList;
	}


	/**
	 * A null argument just empties the list.
	 */
	public void setDataList(ArrayList<NewsImage> datas){
		dataList.clear();
		if (datas != null){
			dataList.addAll(datas);
		}

		notifyDataSetChanged();
	}

	public void resume(){
		this.loader.resume();
	}

	public void pause(){
		loader.pause();
	}

	public void destory(){
		dataList.clear();
		loader.stop();
		loader=null;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object is the page view returned by instantiateItem, so the two are compared
		// directly.
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}


	@Override
	public void startUpdate(View container) {
	}

	@Override
	public Object instantiateItem(View view, final int position) {
		// Pages are never recycled; every call inflates a new layout.
		ViewGroup viewContent = (ViewGroup) inflater.inflate(R.layout.item_picinfo, null);
		final ImageView img_picinfo_item=(ImageView)viewContent.findViewById(R.id.img_picinfo_item);
		final ImageView img_picinfo_loading=(ImageView)viewContent.findViewById(R.id.img_picinfo_loading);
		viewContent.findViewById(R.id.img_picinfo_notimg);
		// The spinner's background is the loading animation, and the cast needs that resource to
		// be a frame animation.
		img_picinfo_loading.setBackgroundResource(R.anim.anim_loading);
		AnimationDrawable anim = (AnimationDrawable)img_picinfo_loading.getBackground();
		anim.start();

		final NewsImage newsImage = dataList.get(position);
		// The spinner is shown before the request and stays visible until the callback hides it.
		img_picinfo_loading.setVisibility(View.VISIBLE);
		loader.loadPhoto(img_picinfo_item, newsImage.fileName, new IFinishedAnimCallback() {
			@Override
			public void finishedLoaded(ImageView imgView) {
				// The spinner is hidden only when the loader calls back. The loader keeps only the
				// newest callback, so the spinner is the one beside the view that finished.
				((View) imgView.getParent()).findViewById(R.id.img_picinfo_loading).setVisibility(View.GONE);
			}
		});


		((ViewPager) view).addView(viewContent, 0);
		// The page view itself is returned as the key object.
		return viewContent;
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
