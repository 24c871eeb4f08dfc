package com.renrania.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads images for ImageViews on one background HandlerThread and caches them as soft references,
 * keyed by the same string used as the cache file name and as the server URL suffix. A key's state
 * goes from NEEDED to LOADING to LOADED.
 */
public class AsyncImageLoader implements Handler.Callback {
	/** Thread name. */
    private static final String LOADER_THREAD_NAME = "AsyncImageLoader";

    /**
     * Type of message sent by the UI thread to itself to indicate that some
     * photos need to be loaded.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;

    /**
     * Type of message sent by the loader thread to indicate that some photos
     * have been loaded.
     */
    private static final int MESSAGE_PHOTOS_LOADED = 2;

    /**
     * The cache used to store bitmaps as soft references. The cache is
     * checked before starting the background thread.
     */
    private final ConcurrentHashMap<String, BitmapHolder> mBitmapCache =
            new ConcurrentHashMap<String, BitmapHolder>();

    /**
     * Map stored on the UI thread indicating which imageviews are waiting for
     * which photos.
     */
    private final ConcurrentHashMap<ImageView, String> mPendingRequests =
            new ConcurrentHashMap<ImageView, String>();

    /**
     * Loading thread.
     */
    private LoaderThread mLoaderThread;

    private boolean mPaused;

    private boolean mLoadingRequested;

    private final Handler mMainThreadHandler = new Handler(this);
    
    private final int mDefaultResourceId;
    
    private String baseServerUrl;
    public void clear(long id){
    	mBitmapCache.remove(String.valueOf(id));
    }

    /**
     * Constructor.
     *
     * @param context content context
     * @param defaultResourceId image resource ID to use for views where a
     *   photo is not loaded
     */
    public AsyncImageLoader(Context context, int defaultResourceId,String baseServerUrl) {
        mDefaultResourceId = defaultResourceId;
        this.baseServerUrl = baseServerUrl;
    }
    /**
     * Only the most recent callback is kept, and every view finished later reports through it.
     */
    private IFinishedAnimCallback callBack;
    /**
     * 加载图片
     * @param view
     * @param url
     */
    public void loadPhoto(ImageView view, String url,IFinishedAnimCallback callback) {
    	callBack=callback;
        // A null or empty URL shows the default image at once and drops any older request for this
        // view.
        if (url == null || url.equals("")) {
            view.setImageResource(mDefaultResourceId);
            mPendingRequests.remove(view);
            callBack.finishedLoaded(view);
            return;
        }

        boolean loaded = loadCachedPhoto(view, url);
        if (loaded) {
            mPendingRequests.remove(view);
            callBack.finishedLoaded(view);
            
        } else {
            // Keyed by view, so a reused view keeps only its newest URL and an older result is
            // never shown on it.
            mPendingRequests.put(view, url);
            if (!mPaused) {
                // Send a request to start loading photos
                requestLoading();
            }
        }
    }

    /**
     * 在缓存中读取缩略图
     * @param view
     * @param id
     * @return
     */
    @TargetApi(16)
	private boolean loadCachedPhoto(ImageView view, String id) {
        // Returns true only when the key is LOADED; any other case shows the default image and
        // leaves the key NEEDED so the loader thread picks it up.
        BitmapHolder holder = mBitmapCache.get(id);
        if (holder == null) {
            holder = new BitmapHolder();
            mBitmapCache.put(id, holder);
        } else if (holder.state == BitmapHolder.LOADED) {

            // A finished load with no bitmap, for example after a download error, counts as done,
            // so the view leaves the pending map and keeps the default image until the cache is
            // cleared.
            if (holder.bitmapRef == null) {

                // Loading finished without a bitmap: show the default image
                if (mDefaultResourceId != 0) {
                    view.setImageResource(mDefaultResourceId);
                }
                view.setTag(null);
                return true;
            }

            Bitmap bitmap = holder.bitmapRef.get();
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return true;
            }

            // The bitmap has been evicted from the cache
            holder.state = BitmapHolder.NEEDED;
        }
        view.setImageResource(mDefaultResourceId);
        // Add the view to the pending requests queue
        holder.state = BitmapHolder.NEEDED;
        return false;
    }

    /**
     * Stops loading images, kills the loading thread.  Should be called from
     * the main thread.
     */
    public void stop() {
    	// Pausing first makes results still arriving from the old thread skip caching and display.
    	pause();
    	if (mLoaderThread != null) {
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    /**
     * Clears all caches.
     */
    public void clear() {
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    public void pause() {
        mPaused = true;
    }

    /**
     * Resumes loading thumbnails.
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Sends a message to this thread itself to start loading images.  If the current
     * view contains multiple image views, all of those image views will get a chance
     * to request their respective photos before any of those requests are executed.
     * This allows us to load images in bulk.
     */
    private void requestLoading() {
        // Coalesces requests: several loadPhoto calls in one main-thread pass produce a single
        // loading message.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Processes requests on the main thread.
     */
    @Override
	public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared before work starts so that a request made during this batch can schedule
                // a new message.
                mLoadingRequested = false;
                if (!mPaused) {
                    // The thread is created lazily and again after stop() has set it to null.
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread();
                        mLoaderThread.start();
                    }

                    mLoaderThread.requestLoading();
                }
                break;
            }

            case MESSAGE_PHOTOS_LOADED: {
                if (!mPaused) {
                    processLoadedImages();
                }
                break;
            }

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Goes over pending loading requests and displays loaded photos.  If some of the
     * photos still haven't been loaded, sends another request for image loading.
     */
    private void processLoadedImages() {
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            String id = mPendingRequests.get(view);

            boolean loaded = loadCachedPhoto(view, id);
            if (loaded) {
                // The iterator of a ConcurrentHashMap key set supports removal while iterating.
                iterator.remove();
                callBack.finishedLoaded(view);
            }
        }
        // Views still waiting trigger another loading round.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * Stores the supplied bitmap in cache.
     */
    @SuppressWarnings("deprecation")
	private void cacheBitmap(String id, Bitmap bitmap) {
        if (mPaused) {
            return;
        }

        BitmapHolder holder = mBitmapCache.get(id);
        if (holder == null) {
            holder = new BitmapHolder();
            mBitmapCache.put(id, holder);
        }
        holder.state = BitmapHolder.LOADED;
        if (bitmap != null) {
            holder.bitmapRef = new SoftReference<Bitmap>(bitmap);
        } else if (holder.bitmapRef != null && holder.bitmapRef.get() == null) {
            // A failed reload drops an evicted reference, so the key stays a finished load with no
            // bitmap instead of going back to NEEDED. A bitmap still held stays.
            holder.bitmapRef = null;
        }
    }

    /**
     * Populates an array of photo IDs that need to be loaded.
     */
    private void obtainPhotoIdsToLoad(ArrayList<String> photoIds,
            ArrayList<String> photoIdsAsStrings) {
        photoIds.clear();
        photoIdsAsStrings.clear();

        Iterator<String> iterator = mPendingRequests.values().iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            BitmapHolder holder = mBitmapCache.get(id);
            // Marking keys LOADING here keeps a later batch from loading the same key again while
            // this one runs.
            if (holder != null && holder.state == BitmapHolder.NEEDED) {
                // Mark as loading so it is not requested twice.
                holder.state = BitmapHolder.LOADING;
                photoIds.add(id);
                photoIdsAsStrings.add(id);
            }
        }
    }

    /**
     * The thread that loads photos from the local cache or the server.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private Handler mLoaderThreadHandler;
        private final ArrayList<String> mUrls = new ArrayList<String>();
        private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();

        public LoaderThread() {
            super(LOADER_THREAD_NAME);
        }

        /**
         * Sends a message to this thread to load requested photos.
         */
        public void requestLoading() {
            if (mLoaderThreadHandler == null) {
                // getLooper() waits until the thread has started and prepared its looper.
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads photos and then sends a message
         * to the main thread to process them.
         */
        @Override
		public boolean handleMessage(Message msg) {
            loadPhotosFromDatabase();
            return true;
        }

        private void loadPhotosFromDatabase() {
            obtainPhotoIdsToLoad(mUrls, mPhotoIdsAsStrings);

            int count = mUrls.size();
            if (count == 0) {
                return;
            }

            // Remove loaded images from the queue.
            for (int i = 0; i < count; i++) {
            	String id = mPhotoIdsAsStrings.get(i);
                cacheBitmap(id, loadThumbnaiDrawable(id));
                mUrls.remove(id);

                // Notify the main thread
                mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            }

            // Remaining IDs are missing photos
            count = mUrls.size();
            for (int i = 0; i < count; i++) {
                cacheBitmap(mUrls.get(i), null);
            }
        }
    }

    private static class BitmapHolder {
        private static final int NEEDED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;

        int state;
        SoftReference<Bitmap> bitmapRef;
    }

    private Bitmap loadThumbnaiDrawable(String id) {
        Bitmap bitmap=null;
        try {
			File file=new File(FileTools.SDCARDPATH+AppConstants.CacheDirPic+id);
			// A missing or zero-length cache file triggers a download, which is then saved under
			// the same key.
			if (!file.exists()||(file.exists()&&file.length() <= 0)) {
				bitmap=PictureTools.getBitmapFromInternetByUrl(baseServerUrl+id);
				FileTools.saveBitmap(bitmap, id);
			}else{
				bitmap=BitmapFactory.decodeFile(FileTools.SDCARDPATH+AppConstants.CacheDirPic+id);
			}
		} catch (Exception e) {
			// Any failure yields null, which is cached as a finished load with no bitmap.
			e.printStackTrace();
			bitmap=null;
		}
        return bitmap;
    }
    
    public interface IFinishedAnimCallback{
    	void finishedLoaded(ImageView view);
    }
}
