/*
 * Loads news cover images off the UI thread with a pool of three workers and keeps them in a map
 * of soft references keyed by news item. loadDrawable answers from the map at once when it can;
 * otherwise it returns null and later hands the drawable to the callback through a handler.
 * getImagePath reads a scaled copy from the picture cache folder or fetches the URL. destory shuts
 * the pool and drops the map, after which tasks still running return without calling back.
 */
package com.renrania.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.renrania.entity.News;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载文章列表图片
 */
public class MulitiThreadNewsImgLoader {
	private ExecutorService executorService;  
	/**
	 * Created on the constructing thread, so callbacks run on that thread's looper; the loader
	 * must be constructed on the UI thread.
	 */
	private final Handler handler = new Handler();  
	private int picWidth,picHeight;
	private Context context;
	public MulitiThreadNewsImgLoader(int picHeight,int picWidth,Context context){
		this.executorService = Executors.newFixedThreadPool(3);
		this.picHeight = picHeight;
		this.picWidth = picWidth;
		this.context = context;
	}
	
	// The pool threads write it while the UI thread reads it.
	public Map<News, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<News, SoftReference<Drawable>>();
	
	public Drawable loadDrawable(final News news, final ImageCallback callback) {
		// 如果缓存过就会从缓存中取出数据
		if (imageCache.containsKey(news)) {
			SoftReference<Drawable> softReference = imageCache.get(news);
			// A soft reference the system has cleared falls through to a fresh load.
			if (softReference.get() != null) {
				return softReference.get();
			}
		}
		// 缓存中没有图像，则从本地或网络取出数据，并将取出的数据缓存到内存中
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {  
					Bitmap bitmap = getImagePath(news.coverImg);
					Drawable drawable = new BitmapDrawable(bitmap); 
					Map<News, SoftReference<Drawable>> cache = imageCache;
					// After destory there is no cache and no one waiting for the picture.
					if (cache == null)
						return;
					// A picture that could not be fetched is not cached, so the next call tries again.
					if (bitmap != null)
						cache.put(news, new SoftReference<Drawable>(drawable));  
					final Drawable _draw = drawable;
					handler.post(new Runnable() {  
						@Override  
						public void run() {  
							// Also runs when the fetch failed, and then it passes a drawable that
							// wraps a null bitmap.
							callback.imageLoaded(_draw);  
						}  
					});  
				} catch (Exception e) {
					// The future from submit is discarded, so this exception ends the task without
					// reaching the caller.
					throw new RuntimeException(e);
				}  
			}  
		});  
		return null;
	}
	private Bitmap getImagePath(String url) {   
		Bitmap bitmap = null;
		if (url == null) return null;     
		try { 
			String fileName = "";
			if(url.length()!=0){   
				// Keeps the text after the last separator, so "img/2/cover.jpg" gives "cover.jpg".
				fileName = url.substring(url.lastIndexOf(File.separator)+1); 
				//截取文件名
			}   
			File fileParent = new File(FileTools.SDCARDPATH + AppConstants.CacheDirPic);   
			//定义目录文件
			File imagePath = new File(fileParent,fileName);      
			if(!imagePath.exists()){	
				// A miss on disk fetches the URL unscaled and does not write the file here; only
				// an existing file is decoded at picWidth by picHeight.
				bitmap = FileTools.getHttpBitmap(url); 
			}
			else{ 
				bitmap = FileTools.getImageThumbnail(imagePath.getAbsolutePath(), picWidth, picHeight);
			}
		} catch(Exception e)  {       
			e.printStackTrace();   
		} 
		return bitmap; 
	}
	public static interface ImageCallback {  
		public void imageLoaded(Drawable imageDrawable);  
	}
//	不要忘记了在指定时候关闭线程以避免线程泄露
	public void destory(){
		if(this.executorService!=null){
			this.executorService.shutdownNow();
			this.executorService = null;
		}
		if(this.imageCache!=null){
			this.imageCache.clear();
			this.imageCache = null;
		}
		
	}
}
