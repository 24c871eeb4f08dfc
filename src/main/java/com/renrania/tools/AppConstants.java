/*
 * Holds the app's server addresses, URL path fragments, paging sizes, cache folder names and image
 * file names as static fields, plus one helper that reads the screen's pixel metrics from an
 * activity.
 */
package com.renrania.tools;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class AppConstants {
	/**
	 * Not final, so it can be reassigned at run time, but URL_USERS_HEAD below copies its value
	 * once at class load and does not follow later changes.
	 */
	public static String BaseUrl_App="http://app.appsite.example";
	public static final String BaseUrl_Res="http://admin.appsite.example/userdata/";//资源服务器地址
	public static final String CHECK_UPDATE_URL="http://www.appsite.example/android/checkupdate.php";
	
	
	public static final String Url_Userdata="/userdata/";
	public static final String Url_Users="/user/";
	public static final String Url_Support="/support/";
	public static final String Url_News="/news/";
	public static final String Url_Avator="avator/";
	public static final String Url_Coverimg="coverImg/";
	public static final String Url_Small="small/";
	public static final String Url_Big="big/";
	public static final String Url_Video="video/";
	public static final String Url_Upload="upload/";
	
	public static final int Page_Count=20;
	public static final int Page_Content_Count=5;
	
	/**
	 * Written out literally rather than built from Url_Userdata and Url_Avator, so a change to
	 * those fragments does not reach it.
	 */
	public static final String URL_USERS_HEAD=BaseUrl_App+"/userdata/user/avator/";
	
	public static final String CacheDir=".Renrania";
	/**
	 * Cache paths are relative and nest under CacheDir, for example ".Renrania/pic/"; callers prefix
	 * a storage root.
	 */
	public static final String CacheDirPic=CacheDir+"/pic/";
	public static final String CacheDirUser=CacheDir+"/users/";
	public static final String CacheDirVideo=CacheDir+"/video/";
	
	public static final String USER_HEAD="user_head.png";
	public static final String USER_BG="user_bg.png";
	
	/**
	 * 获得当前屏幕的像素信息
	 * @param act
	 * @return
	 */
	public static DisplayMetrics getDisplayMetrics(Activity act){
		// A fresh DisplayMetrics is filled on each call from the default display of the activity's
		// window manager.
		DisplayMetrics dm = new DisplayMetrics();
		Display display = act.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		return dm;
	}
	
}
