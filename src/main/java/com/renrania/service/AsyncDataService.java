/*
 * Background service that, once created, fetches the home slider and the first page of category 1
 * news from the server, broadcasts each raw JSON response, and then caches the parsed items
 * through IndexDBService and NewsDBService. Both fetches run on a two-thread pool, and each sets
 * its own ShareSetting finished flag once its response is handled. A Timer also checks for an app
 * update every seven days and passes a hit to a Handler that builds notification views. onCreate
 * must call initParams before initData, because the fetch jobs use the pool and the database
 * services that initParams creates.
 */
package com.renrania.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.renrania.activity.R;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.Indexs;
import com.renrania.entity.News;
import com.renrania.provider.IndexDBService;
import com.renrania.provider.NewsDBService;
import com.renrania.receiver.BroadcaseReceiverActions;
import com.renrania.tools.AppConstants;
import com.renrania.tools.AppTools;
import com.renrania.tools.ServerTools;
import com.renrania.tools.ShareSetting;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncDataService extends Service {

	private static final String TAG=AsyncDataService.class.getSimpleName();
	
	private static final int FLAG_MSG_NOTIFY=111;
	
	/**
	 * 检查更新有更新
	 */
	private static final int FLAG_MSG_CHECK_UPDATE_HASNEW=1101;
	
	private Timer timer;
	private Context mContext;
	private Handler handler;
	private ExecutorService executorService=null;
	private IndexDBService indexService;
	private NewsDBService newsService;
	
	private AsyncDataBinder mBinder=new AsyncDataBinder();
	
	@Override
	public void onCreate() {
		super.onCreate();
		initParams();
		initData();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void initParams(){
		mContext=getApplicationContext();
		indexService=new IndexDBService(mContext);
		newsService=new NewsDBService(mContext);
		// Two threads, so the slider and news requests queued in initData can run at the same
		// time.
		executorService=Executors.newFixedThreadPool(2);
		
		//做一个计时器加入到检查更新服务
		TimerTask task=new TimerTask(){
			@Override
			public void run() {
				try{
					// The reply is read as a boolean "result" and, when that is true, a "url"
					// string; a missing key throws a JSONException, which the catch below absorbs.
					JSONObject jobj=AppTools.checkUpdate(mContext);
					if(jobj!=null){
						boolean result=jobj.getBoolean("result");
						if(result){
							String url=jobj.getString("url");
							Message msg=new Message();
							msg.what=FLAG_MSG_CHECK_UPDATE_HASNEW;
							msg.obj=url;
							// Called directly rather than sent through the queue, so the handler
							// code runs on this timer thread.
							handler.handleMessage(msg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		// 7*24*60*60*1000 is computed in int arithmetic as 604,800,000 ms, which is below
		// Integer.MAX_VALUE and does not overflow.
		timer=new Timer();
		//启动计时器 5秒后启动 循环间隔为7天。
		timer.schedule(task, 5*1000, 7*24*60*60*1000);
		
		//创建handler消息队列
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case FLAG_MSG_CHECK_UPDATE_HASNEW:
						// Builds the custom_notification layout's views; msg.obj carries the
						// update URL taken from the check.
						RemoteViews remote=new RemoteViews(mContext.getPackageName(), R.layout.custom_notification);
						remote.setImageViewResource(R.id.image, R.drawable.ic_launcher);
						remote.setTextViewText(R.id.text, mContext.getString(R.string.find_new, ""));
						remote.setTextViewText(R.id.title, mContext.getString(R.string.check_update));
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		//获取轮播图
		Thread t=new Thread(){
			public void run() {
				try{
					// The null parameter list means the slider endpoint is requested with no form
					// fields.
					JSONObject jobj=ServerTools.doPost(null,AppConstants.BaseUrl_App+AppConstants.Url_News+"getSlider");
					
					if(jobj!=null){
						// Receivers get the raw response in the "json" extra before parsing and
						// caching start, so the broadcast goes out even if saving fails later.
						Intent intent=new Intent();
						intent.setAction(BroadcaseReceiverActions.Action_Refresh_Indexs_Data);
						intent.putExtra("json", jobj.toString());
						//发送广播更新内容
						mContext.sendBroadcast(intent);
						
						// getJSONArray throws if "result" is missing, which skips both the cache
						// update and the finished flag.
						JSONArray jarray=jobj.getJSONArray("result");
						ArrayList<Indexs> indexsArray=FormatterTools.formartIndexs(jarray);
						// The old index rows are cleared only when the new list is non-empty, so
						// an empty reply keeps the previous cache.
						if(indexsArray!=null&&indexsArray.size()>0){
							indexService.clearIndex();
							for(Indexs index : indexsArray ){
								indexService.addIndex(index);
								// Each slide's attached news item is also saved into the news
								// table.
								newsService.addNews(index.news);
							}
						}
						//设置轮播图同步完成
						ShareSetting.setIsIndexAsyncFinished(mContext, true);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			};
		};
		// The Thread objects serve only as Runnables: the pool calls run() on its own workers and
		// start() is never called.
		executorService.execute(t);
		
		//获取新闻列表数据
		Thread thread=new Thread(){
			@Override
			public void run() {
				try{
					ArrayList<NameValuePair> nvps=new ArrayList<NameValuePair>();
					BasicNameValuePair bnvp_cateID=new BasicNameValuePair("categoryID", "1");
					// "page" is an item offset, so the first page starts at 0.
					BasicNameValuePair bnvp_page=new BasicNameValuePair("page","0");
					nvps.add(bnvp_cateID);
					nvps.add(bnvp_page);
					
					JSONObject jobj=ServerTools.doPost(nvps, AppConstants.BaseUrl_App+AppConstants.Url_News+"getNewsListByCateID");
					if(jobj!=null){
						//发送广播更新数据
						Intent intent=new Intent();
						intent.setAction(BroadcaseReceiverActions.Action_Refresh_News_Data);
						intent.putExtra("json", jobj.toString());
						mContext.sendBroadcast(intent);
					
						JSONArray jarray=jobj.getJSONArray("result");
						ArrayList<News> newsArray=FormatterTools.formatNews(jarray);
						// News rows are added without clearing the table first, unlike the slider
						// cache.
						if(newsArray!=null){
							for (News news : newsArray) {
								newsService.addNews(news);
							}
						}
						//设置新闻同步完成
						ShareSetting.setIsNewsAsyncFinfished(mContext, true);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		executorService.execute(thread);
	}
	
	@Override
	public void onDestroy() {
		if(executorService!=null){
			// shutdown stops the pool from taking new jobs but lets queued or running fetches
			// finish.
			executorService.shutdown();
			executorService=null;
		}
		if(timer!=null){
			// Cancelling stops future update checks; a check already running still completes.
			timer.cancel();
			timer=null;
		}
		// Removes any update messages still waiting in the handler's queue.
		if(handler!=null) handler.removeMessages(FLAG_MSG_CHECK_UPDATE_HASNEW);
		indexService=null;
		newsService=null;
		mContext=null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder, whose getService returns this instance.
		return mBinder;
	}

	class AsyncDataBinder extends Binder{
		public AsyncDataService getService(){
			return AsyncDataService.this;
		}
	}
	
}
