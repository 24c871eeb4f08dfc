/*
 * Shows contact photos in image views without reading them on the main thread. loadPhoto answers
 * from a soft-reference cache when it can. Otherwise it records the wanted photo id for the view
 * in mPendingRequests and queues a read on one worker thread, which fills the cache and posts the
 * result back. Both the worker and the posted callback re-check that record, so a recycled view
 * never shows an outdated photo.
 */
package com.renrania.tools;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通讯录头像异步加载：按 photo id 在后台线程从 ContactsContract.Data 读取头像，回到主线程显示；
 * 没有头像时显示默认图片。列表滚动时可 pause，停下后 resume。
 */
public class ContactPhotoLoader {

	/** 缓存中表示"该 id 没有头像"的标记 */
	private static final SoftReference<Bitmap> NO_PHOTO = new SoftReference<Bitmap>(null);

	private final Context mContext;
	private final int mDefaultResourceId;
	private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	/** 已读取的头像，按 photo id 缓存 */
	private final ConcurrentHashMap<Long, SoftReference<Bitmap>> mBitmapCache =
			new ConcurrentHashMap<Long, SoftReference<Bitmap>>();

	/** 等待显示头像的 ImageView 及其 photo id；复用的 View 只保留最新的 id */
	private final ConcurrentHashMap<ImageView, Long> mPendingRequests =
			new ConcurrentHashMap<ImageView, Long>();

	/**
	 * There is a single worker, so reads run one at a time in request order; stop sets this to
	 * null, and requestLoading then does nothing.
	 */
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * While this is set, loadPhoto only records requests and finished reads are not shown; those
	 * views stay pending for resume.
	 */
	private volatile boolean mPaused;

	/**
	 * @param context 上下文
	 * @param defaultResourceId 没有头像时显示的图片
	 */
	public ContactPhotoLoader(Context context, int defaultResourceId) {
		mContext = context.getApplicationContext();
		mDefaultResourceId = defaultResourceId;
	}

	/**
	 * 显示联系人头像：已缓存的立即显示，否则先显示默认图片，读取后再显示
	 * @param view 头像 View
	 * @param photoId 联系人的 photo id，0 表示没有头像
	 */
	public void loadPhoto(ImageView view, long photoId) {
		// A photo id of zero needs no read, and removing the view cancels any earlier request
		// still running for it.
		if (photoId == 0) {
			view.setImageResource(mDefaultResourceId);
			mPendingRequests.remove(view);
			return;
		}
		SoftReference<Bitmap> ref = mBitmapCache.get(photoId);
		// This is an identity test: NO_PHOTO marks a read that found nothing, while a soft
		// reference cleared by the collector also returns null from get.
		if (ref == NO_PHOTO) {
			view.setImageResource(mDefaultResourceId);
			mPendingRequests.remove(view);
			return;
		}
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			mPendingRequests.remove(view);
			return;
		}
		view.setImageResource(mDefaultResourceId);
		mPendingRequests.put(view, photoId);
		if (!mPaused) {
			requestLoading(view, photoId);
		}
	}

	/**
	 * 暂停显示读取到的头像（列表滚动时）
	 */
	public void pause() {
		mPaused = true;
	}

	/**
	 * 恢复，并读取暂停期间等待的头像
	 */
	public void resume() {
		mPaused = false;
		// Views already served were removed from the map, so only waiting ones are queued. A view
		// queued twice is shown once, since whichever check runs after the first display finds no
		// pending entry.
		for (ImageView view : mPendingRequests.keySet()) {
			Long photoId = mPendingRequests.get(view);
			if (photoId != null) {
				requestLoading(view, photoId);
			}
		}
	}

	/**
	 * 停止读取并清空缓存，之后不能再使用
	 */
	public void stop() {
		// Pausing first makes results already posted to the main thread drop instead of touching a
		// view.
		pause();
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
		mPendingRequests.clear();
		mBitmapCache.clear();
	}

	private void requestLoading(final ImageView view, final long photoId) {
		if (mExecutor == null) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The view may already wait for another contact, or have been shown meanwhile.
				Long pending = mPendingRequests.get(view);
				if (pending == null || pending != photoId) {
					return;
				}
				SoftReference<Bitmap> ref = mBitmapCache.get(photoId);
				// The photo is read again when nothing is cached or the soft reference was
				// cleared, but not for a known miss.
				if (ref == null || (ref != NO_PHOTO && ref.get() == null)) {
					Bitmap bitmap = loadPhotoFromDatabase(photoId);
					// A failed or empty read is also cached as NO_PHOTO, so that id shows the
					// default image until stop clears the cache.
					ref = bitmap == null ? NO_PHOTO : new SoftReference<Bitmap>(bitmap);
					mBitmapCache.put(photoId, ref);
				}
				final Bitmap bitmap = ref.get();
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						Long current = mPendingRequests.get(view);
						// The view may have been rebound, or the loader paused, while the read
						// ran. When paused the view stays pending, so resume retries and the cache
						// usually spares a second read.
						if (mPaused || current == null || current != photoId) {
							return;
						}
						mPendingRequests.remove(view);
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						} else {
							view.setImageResource(mDefaultResourceId);
						}
					}
				});
			}
		});
	}

	/**
	 * 从 ContactsContract.Data 读取头像
	 * @return 头像，没有或读取失败返回 null
	 */
	private Bitmap loadPhotoFromDatabase(long photoId) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
					ContactsContract.Data._ID + "=?", new String[] { photoId + "" }, null);
			if (cursor != null && cursor.moveToFirst()) {
				byte[] bytes = cursor.getBlob(0);
				if (bytes != null && bytes.length > 0) {
					return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
