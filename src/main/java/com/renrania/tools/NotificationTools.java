/*
 * Posts and cancels ongoing notifications, using the caller's type value as the notification id.
 * Showing the same type again replaces the earlier notification, and removeNotification cancels
 * it. The NotificationManager is looked up once from the first context given and kept in a static
 * field.
 */
package com.renrania.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.renrania.activity.R;

public class NotificationTools {
	
	//通知类型
	public static final int TYPE_NOTIFICATION_CHECKUPDATE=1;
	public static final int TYPE_NOTIFICATION_NEWS=2;
	
	public static final int FLAG_NOTIFICATION=11101;
	private static NotificationManager manager;

	private static void initNotificationManager(Context context){
		if(manager==null){
			manager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}
	/**
	 * 简单通知栏
	 * @param context
	 * @param type
	 * @param intent
	 * @param ticketTxt
	 * @param tittle
	 * @param content
	 */
	public static void showNotification(Context context,int type,
			Intent intent,CharSequence ticketTxt,
			CharSequence tittle,CharSequence content){
		initNotificationManager(context);
		Notification notify=new Notification();
		notify.when=System.currentTimeMillis();
		notify.icon=R.drawable.ic_launcher;
		notify.tickerText=ticketTxt;
		notify.defaults=Notification.DEFAULT_SOUND;
		// Ongoing notifications cannot be swiped away, so each one stays until removeNotification
		// is called with its type.
		notify.flags|=Notification.FLAG_ONGOING_EVENT;
		// setFlags replaces any flags already on the caller's intent rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 is shared by every call, so a new intent that matches an earlier one
		// apart from its extras also updates the extras of the earlier pending intent.
		PendingIntent  pending=PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		//TODO 标题和文本
		notify.contentIntent=pending;
		manager.notify(type, notify);
	}
	
	public static void showNotifycation(Context context,int type,
			CharSequence ticketTxt,
			Intent intent,RemoteViews remoteView){
		initNotificationManager(context);
		Notification notify=new Notification();
		notify.contentView=remoteView;
		notify.when=System.currentTimeMillis();
		notify.icon=R.drawable.ic_launcher;
		notify.tickerText=ticketTxt;
		notify.defaults=Notification.DEFAULT_SOUND;
		notify.flags|=Notification.FLAG_ONGOING_EVENT;
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent  pending=PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		notify.contentIntent=pending;
		manager.notify(type, notify);
	}
	
	public static void removeNotification(Context context,int type){
		initNotificationManager(context);
		manager.cancel(type);
	}
}
