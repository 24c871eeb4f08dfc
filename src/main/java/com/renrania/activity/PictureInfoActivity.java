/*
 * Shows a pager of images for one group id, which arrives as the "cid" extra, with a footer
 * holding the current image's description and its "n/total" position. initData posts a request on
 * a single-thread executor. The worker parses the reply into NewsImage items and hands them to
 * PAHandler, which fills PicinfoAdapter on the main thread. The options menu shares or saves the
 * current image, and the save runs on the same executor, so a load and any saves run one after
 * another. onDestroy shuts the executor down and nulls the handler, which the workers check before
 * reporting a failure.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renrania.adapter.PicinfoAdapter;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.NewsImage;
import com.renrania.tools.AppConstants;
import com.renrania.tools.FileTools;
import com.renrania.tools.MessageFlags;
import com.renrania.tools.ServerTools;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PictureInfoActivity extends  BaseActivity implements View.OnClickListener{

	private Context mContext;
	private ViewPager vp_pic_info_content;
	
	private PicinfoAdapter picAdapter;
	/**
	 * Group id read from the launching intent and sent as the "cid" parameter of the image
	 * request.
	 */
	private long cid;
	/**
	 * One worker thread is shared by the load and save tasks, so they never run at the same time.
	 */
	private ExecutorService executorService;
	/**
	 * Codes for PAHandler: 1100 reports a failed load and 1101 carries the parsed list in msg.obj.
	 */
	private static final int FLAG_MSG_LOAD_DISS=1100;
	private static final int FLAG_MSG_LOAD_SUCCESS=1101;
	private Handler handler;
	private LayoutInflater mInflater;
	private TextView txt_foot_news_content,txt_footer_news_pager;
	private boolean isAnim;
	/**
	 * Index of the page last selected; it is written on the main thread and read by the share
	 * action and by the save task on the worker.
	 */
	private int currentPosition;
	
	/**
	 * Returns a bare intent, so the caller must add a long "cid" extra: initParams reads it
	 * through getExtras(), which is null when the intent has no extras.
	 */
	public static Intent getIntents(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PictureInfoActivity.class);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_info);
		// Order matters: initUI needs the views from setContentView, and initData uses the
		// executor and handler built in initParams.
		initParams();
		initUI();
		initData();
	}
	
	private void initParams(){
		mContext=this;
		isAnim=false;
		currentPosition=0;
		executorService=Executors.newSingleThreadExecutor();
		mInflater=LayoutInflater.from(mContext);
		cid=this.getIntent().getExtras().getLong("cid");
		// The handler is built here on the main thread, so its messages are handled on that
		// thread.
		handler=new PAHandler(this);
	}
	
	private void initUI(){
		vp_pic_info_content=(ViewPager)findViewById(R.id.vp_pic_info_content);
		txt_foot_news_content=(TextView)findViewById(R.id.txt_foot_news_content);
		txt_footer_news_pager=(TextView)findViewById(R.id.txt_footer_news_pager);
		vp_pic_info_content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// Fires only on page changes; for example, moving to index 2 of 5 images shows "3/5".
			// Any exception here is printed and the footer keeps its old text.
			public void onPageSelected(int position) {
				currentPosition=position;
				try {
					NewsImage img=picAdapter.getDataList().get(position);
					txt_foot_news_content.setText(img.description);
					txt_footer_news_pager.setText((position+1)+"/"+picAdapter.getDataList().size());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		vp_pic_info_content.setOnClickListener(this);
	}
	
	private void initData(){
		picAdapter=new PicinfoAdapter(mContext);
		vp_pic_info_content.setAdapter(picAdapter);
		
		// The Thread is used only as a Runnable: the executor calls its run() on the worker
		// thread, and the Thread itself is never started.
		Thread t=new Thread(){
			public void run() {
				try {
					List<NameValuePair> params=new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("cid", cid+""));
					// Posts cid to the server; FormatterTools turns the reply's "result" array
					// into NewsImage items.
					JSONObject root=ServerTools.doPost(params, AppConstants.BaseUrl_App+AppConstants.Url_News+"getImageClubByID");
					if(root!=null){
						JSONArray array=root.getJSONArray("result");
						ArrayList<NewsImage> list=FormatterTools.formartNewsImage(array);
						// An empty list sends no message, so the pager stays empty and no toast
						// appears.
						if(list.size()>0){
							Message msg=new Message();
							msg.obj=list;
							msg.what=FLAG_MSG_LOAD_SUCCESS;
							handler.sendMessage(msg);
						}
					}else{
						handler.sendEmptyMessage(FLAG_MSG_LOAD_DISS);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(handler!=null){
						handler.sendEmptyMessage(FLAG_MSG_LOAD_DISS);
					}
				}
			}
		};
		executorService.execute(t);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_picinfo, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.shared:
			try {
				// Shares the current image's description followed by its server address; if the
				// list is empty, get throws here and nothing is shared.
				NewsImage img=picAdapter.getDataList().get(currentPosition);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, img.description+"http://admin.picshare.example/userdata/"+AppConstants.Url_News+img.fileName);
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent,getResources().getText(R.string.share_to)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.save:
			// Runs on the shared worker, so it waits behind a load that is still in progress;
			// currentPosition is read when the task runs, not when the item was tapped.
			executorService.execute(new Runnable() {
				public void run() {
					try {
						NewsImage img=picAdapter.getDataList().get(currentPosition);
						File dir=new File(FileTools.SDCARDPATH+AppConstants.CacheDirPic);
						File file=new File(FileTools.SDCARDPATH+AppConstants.CacheDirPic+img.fileName);
						// The canonical path must lie below the cache directory; for example, a
						// fileName of "../x.png" resolves outside it and is rejected, which ends
						// in the failure message.
						if(!file.getCanonicalPath().startsWith(dir.getCanonicalPath()+File.separator)){
							throw new IOException("Invalid file name: "+img.fileName);
						}
						 // An existing file is not downloaded again; the user is only told that it
						 // exists.
						 if(!file.exists()){
							 Bitmap bitmap=FileTools.getHttpBitmap("http://admin.picshare.example/userdata/"+AppConstants.Url_News+img.fileName);
							 // The bitmap fetched over HTTP is written by FileTools under
							 // img.fileName.
							 FileTools.saveBitmap(bitmap, img.fileName);
							 Message msg=new Message();
							 msg.what=MessageFlags.FLAG_MSG_DOWNLOAD_SUCCESS;
							 msg.obj=getString(R.string.downloaded, img.fileName);
							 handler.sendMessage(msg);
						 }else{
							 Message msg=new Message();
							 msg.what=MessageFlags.FLAG_MSG_DOWNLOAD_EXISTS;
							 msg.obj=getString(R.string.isexists, img.fileName);
							 handler.sendMessage(msg);
						 }
					} catch (Exception e) {
						e.printStackTrace();
						Message msg=new Message();
						msg.what=MessageFlags.FLAG_MSG_DOWNLOAD_FAIL;
						msg.obj=getString(R.string.download_fial);
						// after onDestroy the handler is gone (so a send above throws too) and the result is dropped
						if(handler!=null){
							handler.sendMessage(msg);
						}
					}
				}
			});
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	/**
	 * shutdown lets a queued or running task finish but accepts no new ones; with the handler
	 * nulled, the workers' guarded failure reports send nothing.
	 */
	protected void onDestroy() {
		if(executorService!=null){
			executorService.shutdown();
			executorService=null;
		}
		if(handler!=null){
			// Only pending load messages are removed here; download results already queued still
			// reach PAHandler, which ignores them once the activity has been collected.
			handler.removeMessages(FLAG_MSG_LOAD_DISS);
			handler.removeMessages(FLAG_MSG_LOAD_SUCCESS);
			handler=null;
		}
		txt_foot_news_content=null;
		txt_footer_news_pager=null;
		mInflater=null;
		mContext=null;
		super.onDestroy();
	}
	
	/**
	 * Static so that it holds no strong reference to the activity; the WeakReference lets a
	 * destroyed activity be collected, and later messages are then ignored.
	 */
	static class PAHandler extends Handler{

		private final WeakReference<PictureInfoActivity> wr;
		
		public PAHandler(PictureInfoActivity activity){
			wr=new WeakReference<PictureInfoActivity>(activity);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			PictureInfoActivity activity=wr.get();
			if(activity==null){
				return;
			}
			switch (msg.what) {
			case FLAG_MSG_LOAD_DISS:
				Toast.makeText(activity, R.string.load_dis, Toast.LENGTH_SHORT).show();
				break;
			case FLAG_MSG_LOAD_SUCCESS:
				if(activity.picAdapter!=null){
					// Replaces the adapter's data with the worker's list; the load sends this code
					// only for a non-empty list, so index 0 below exists.
					activity.picAdapter.setDataList((ArrayList<NewsImage>)msg.obj);
					// 第一张图片没有翻页事件，到数据时就显示它的说明
					NewsImage img=activity.picAdapter.getDataList().get(0);
					activity.txt_foot_news_content.setText(img.description);
					activity.txt_footer_news_pager.setText("1/"+activity.picAdapter.getDataList().size());
				}
				break;
			// All three download outcomes toast the text the save task put in msg.obj.
			case MessageFlags.FLAG_MSG_DOWNLOAD_SUCCESS:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case MessageFlags.FLAG_MSG_DOWNLOAD_FAIL:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case MessageFlags.FLAG_MSG_DOWNLOAD_EXISTS:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	}
}
