/*
 * Static helpers for the soft keyboard, for reading the installed app's version, for asking the
 * update server about that version, for building an SMS intent and for listing apps that accept
 * shared plain text. checkUpdate depends on getVersionCode to form its query, and the other
 * helpers stand alone, each taking the context or activity it needs.
 */
package com.renrania.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.renrania.enums.Appinfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppTools {
	
	/**
	 * 切换输入法的显示状态
	 * @param context
	 */
	public static void toogleInputManager(Context context){
		InputMethodManager imm=
				(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles rather than hides: the keyboard opens if closed and closes if open, and
		// HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * 强制隐藏输入法
	 * @param act
	 * @param token
	 */
	public static void closeInputManager(Activity act,IBinder token){
		InputMethodManager imm=
				(InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	/**
	 * 获取版本code
	 * @param context
	 * @return int
	 */
	public static int getVersionCode(Context context) {  
		// Stays 0 if the package lookup throws, so callers see 0 for an unknown version.
		int versionCode = 0;

		PackageManager pm = null;  
		PackageInfo pi = null;  
		try {  
			pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), 0); 
			versionCode=pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}  

		return versionCode;  
	} 

	/**
	 * 获得版本name
	 * @param context
	 * @return String
	 */
	public static String getVersionName(Context context) {  
		// Stays null when the package name is not found.
		String versionName = null;  

		PackageManager pm = null;  
		PackageInfo pi = null;  
		try {  
			pm = context.getPackageManager();  
			pi = pm.getPackageInfo(context.getPackageName(), 0);  
			versionName=pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  
		return versionName;  
	}

	/**
	 * 更新检查
	 * @param context
	 * @return JSONObject
	 */
	public static JSONObject checkUpdate(Context context){
		JSONObject jo=null;
		try {
			// Sends the numeric version code, so code 7 gives CHECK_UPDATE_URL plus "?version=7".
			// A failed version lookup sends version=0, and any exception here makes the method
			// return null.
			jo=ServerTools.doGet(AppConstants.CHECK_UPDATE_URL+"?version="+getVersionCode(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}


	public static Intent sendMsg(String phoneNums,String msg){
		// The caller must start this intent; the numbers and text go in as extras unchanged, and
		// the MIME type picks a messaging activity.
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.putExtra("address", phoneNums);
		intent.putExtra("sms_body", msg);
		intent.setType("vnd.android-dir/mms-sms");
		return intent;
	}

	/**
	 * 获得可以分享的应用
	 * @param context
	 * @return List<Appinfo>
	 */
	public static List<Appinfo> getShareApps(Context context){
		List<Appinfo> list = new ArrayList<Appinfo>();           
		Intent intent = new Intent(Intent.ACTION_SEND, null);  
		intent.addCategory(Intent.CATEGORY_DEFAULT);  
		intent.setType("text/plain");  

		PackageManager pm = context.getPackageManager();  
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);  
		if (resolveInfos != null && resolveInfos.size() > 0){
			for(ResolveInfo ri  : resolveInfos ){
				Appinfo ai=new Appinfo();  
				ai.className=ri.activityInfo.name;
				ai.appName=ri.loadLabel(pm).toString();
				ai.appIcon=ri.loadIcon(pm); 
				ai.packageName=ri.activityInfo.packageName;  
				// Each matching app is inserted at index 0, so matches end up before all others in
				// reverse order of discovery: A (match), B, C (match) yields C, A, B.
				if(ai.appName.contains("微博")){//自定义排序：标题含以下关键词的应用优先显示
					list.add(0,ai);
				}else if(ai.appName.contains("微信")){
					list.add(0,ai);
				}else if(ai.appName.contains("易信")){
					list.add(0,ai);
				}else if(ai.appName.equals("发送给朋友")){
					list.add(0,ai);
				}else if(ai.appName.contains("信息")){
					list.add(0,ai);
				}else if(ai.appName.contains("邮件")){
					list.add(0,ai);
				}else if(ai.appName.contains("人人")){
					list.add(0,ai);
				}else{
					list.add(ai);
				}
			}
		}
		return list;
	} 
}
