package com.renrania.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 用户本地的临时保存设置
 */
public class ShareSetting {

	/**
	 * All values in this class share this one private preferences file; renaming it leaves earlier
	 * values unreadable.
	 */
	private static String DB_NAME = "sp_renrania";

	/**
	 * Stored data is found by these key strings; changing one makes its saved value read as the
	 * default.
	 */
	private static String IS_INDEX_ASYNC_FINISHED = "is_index_async_finished";
	
	private static String IS_NEWS_ASYNC_FINISHED = "is_news_async_finished";
	
	private static String IS_PICTURE_ASYNC_FINISHED = "is_picture_async_finished";
	
	private static String IS_VIDEO_ASYNC_FINISHED = "is_video_async_finished";
	
	private static String IS_TRACK_ASYNC_FINISHED = "is_track_async_finished";
	
	private static String USERS_BG_URL = "user_bg_url";
	
	private static String USERS_MID = "user_mine_id";

	private static SharedPreferences getDB(Context c) {
		// MODE_PRIVATE keeps the file to this app.
		return c.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 获取是否IndexAsync已经完成
	 * @param c 上下文
	 * @return
	 */
	public static boolean getIsIndexAsyncFinished(Context c) {
		SharedPreferences sp = getDB(c);
		// Reads false until the flag has been set, so a fresh install counts as not finished.
		return sp.getBoolean(IS_INDEX_ASYNC_FINISHED, false);
	}
	
	
	/**
	 * 保存IndexAsync是否完成标志
	 * @param c 上下文
	 * @param b 目标
	 */
	public static void setIsIndexAsyncFinished(Context c, boolean b) {
		SharedPreferences sp = getDB(c);
		Editor e = sp.edit();
		e.putBoolean(IS_INDEX_ASYNC_FINISHED, b);
		// commit() writes to disk synchronously on the calling thread, and its success result is
		// ignored here.
		e.commit();
	}
	
	/**
	 * 获取是否NewsAsync已经完成
	 * @param c 上下文
	 * @return
	 */
	public static boolean getIsNewsAsyncFinished(Context c) {
		SharedPreferences sp = getDB(c);
		return sp.getBoolean(IS_NEWS_ASYNC_FINISHED, false);
	}
	
	
	/**
	 * 保存NewsAsync是否完成标志
	 * @param c 上下文
	 * @param b 目标
	 */
	public static void setIsNewsAsyncFinfished(Context c, boolean b) {
		SharedPreferences sp = getDB(c);
		Editor e = sp.edit();
		e.putBoolean(IS_NEWS_ASYNC_FINISHED, b);
		e.commit();
	}
	
	
	/**
	 * 保存PictureAsync是否完成标志
	 * @param c 上下文
	 * @param b 目标
	 */
	public static void setIsPictureAsyncFinished(Context c, boolean b) {
		SharedPreferences sp = getDB(c);
		Editor e = sp.edit();
		e.putBoolean(IS_PICTURE_ASYNC_FINISHED, b);
		e.commit();
	}
	
	/**
	 * 读取PictureAsync是否完成标志
	 * @param c 上下文
	 * @return
	 */
	public static boolean getIsPictureAsyncFinished(Context c) {
		SharedPreferences sp = getDB(c);
		return sp.getBoolean(IS_PICTURE_ASYNC_FINISHED, false);
	}
	
	
	/**
	 * 获取VideoAsync是否完成标志
	 * @param c 上下文
	 * @return
	 */
	public static boolean getIsVideoAsyncFinished(Context c) {
		SharedPreferences sp = getDB(c);
		return sp.getBoolean(IS_VIDEO_ASYNC_FINISHED, false);
	}
	
	/**
	 * 保存VideoAsync是否完成标志
	 * @param c 上下文
	 * @param b 目标
	 */
	public static void setIsVideoAsyncFinished(Context c, boolean b) {
		SharedPreferences sp = getDB(c);
		Editor e = sp.edit();
		e.putBoolean(IS_VIDEO_ASYNC_FINISHED, b);
		e.commit();
	}
	
	/**
	 * 保存TrackAsync是否完成标志
	 * @param c 上下文
	 * @param b 目标
	 */
	public static void setIsTrackAsyncFinished(Context c, boolean b) {
		SharedPreferences sp = getDB(c);
		Editor e = sp.edit();
		e.putBoolean(IS_TRACK_ASYNC_FINISHED, b);
		e.commit();
	}
	
	
	/**
	 * 获取TrackAsync是否完成标志
	 * @param c 上下文
	 * @return
	 */
	public static boolean getIstrackAsyncFinished(Context c) {
		SharedPreferences sp = getDB(c);
		return sp.getBoolean(IS_TRACK_ASYNC_FINISHED, false);
	}
	
	
	/**
	 * 读取用户背景图片的URL地址
	 * @param c 上下文
	 * @return
	 */
	public static String getUserbgUrl(Context c){
		SharedPreferences sp = getDB(c);
		// Returns null until a URL has been saved.
		return sp.getString(USERS_BG_URL, null);
	}
	
	
	/**
	 * 保存当前bg url
	 * @param c
	 * @param url
	 */
	public static void setUserbgUrl(Context c, String url) {
		SharedPreferences sp = getDB(c);
		Editor e = sp.edit();
		// A null url removes the key, so later reads return null again.
		e.putString(USERS_BG_URL, url);
		e.commit();
	}
	
	
	/**
	 * 读取用户的id
	 * @param c 上下文
	 * @return
	 */
	public static long getCurrentUserId(Context c){
		SharedPreferences sp = getDB(c);
		// Falls back to 0 when no id has been saved, so a stored id of 0 reads the same as no id.
		return sp.getLong(USERS_MID, 0);
	}
	
	/**
	 * 保存用户的id
	 * @param c 上下文
	 * @param id 目标
	 */
	public static void setCurrentUserId(Context c, long id){
		SharedPreferences sp = getDB(c);
		Editor e = sp.edit();
		e.putLong(USERS_MID, id);
		e.commit();
	}
	
}
