/*
 * Shows the logged-in user's name, email and avatar plus a list of random users, in an activity.
 * onCreate reads the stored user id: with one it fills the details from the local users table,
 * otherwise it starts LoginActivity for a result and then either shows the details or finishes.
 * The avatar download and the random user fetch run on a two-thread pool and come back as Messages
 * that AAHandler applies on the UI thread. Photo and crop results from PictureTools end in a new
 * head image, and onDestroy stops the pool and drops queued messages.
 */
package com.renrania.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrania.adapter.LikeuserAdapter;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.Users;
import com.renrania.provider.UsersDBService;
import com.renrania.tools.AppConstants;
import com.renrania.tools.PictureTools;
import com.renrania.tools.ServerTools;
import com.renrania.tools.ShareSetting;
import com.renrania.view.PhotoTaskDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivityback extends BaseActivity implements View.OnClickListener{
	/**
	 * Request code for the login screen; onActivityResult matches it to show the user or finish.
	 */
	static final int REQUEST_LOGIN = 111 ;
	
	/**
	 * Message codes that worker threads send to AAHandler; onDestroy removes queued messages with
	 * both codes.
	 */
	static final int FLAG_MSG_LOAD_USERS = 1100;
	static final int FLAG_MSG_LOAD_BITMAP = 1101;
	
	private LikeuserAdapter adapter ;
	private Handler handler ;
	private UsersDBService userService ;
	private AccountActivityback mContext ;
	/**
	 * Two threads let the avatar download and the random user fetch run at the same time.
	 */
	private ExecutorService executorService ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_accountinfo);
		
		mContext = this ;
		handler = new AAHandler(mContext) ;
		userService = new UsersDBService(mContext) ;
		executorService = Executors.newFixedThreadPool(2) ;
		// The code treats 0L as no logged-in user, here and after the login result.
		long userId = ShareSetting.getCurrentUserId(mContext) ;
		if(userId!=0L){//用户已经登录，获取用户的头像和基本信息
			// Head and camera clicks are wired only in the logged-in branch, so a screen opened
			// without a user ignores them.
			View img_layout_account_head = this.findViewById(R.id.img_layout_account_head);
			View img_layout_account_camera = this.findViewById(R.id.img_layout_account_camera);
			img_layout_account_head.setOnClickListener(this);
			img_layout_account_camera.setOnClickListener(this);
			showUserinfo(userId);
		}else{
			// Started for a result so that onActivityResult can either show the new user or close
			// this screen.
			Intent intent = LoginActivity.getIntents(this) ;
			this.startActivityForResult(intent, REQUEST_LOGIN);
		}
		
		adapter = new LikeuserAdapter(this);
		ListView list_accountinfo_likeuser = (ListView) this.findViewById(R.id.list_accountinfo_likeuser);
		list_accountinfo_likeuser.setAdapter(adapter);
		list_accountinfo_likeuser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		// 加载随机推荐用户
		executorService.execute(new Runnable(){
			// Runs on a pool thread, so it touches no views; the parsed list travels in a Message
			// to the handler, which was created in onCreate and so handles it on the UI thread.
			public void run(){
				try {
					// A null response sends nothing and the list stays empty; a missing or
					// non-array "result" throws JSONException, which is printed and dropped.
					JSONObject obj = ServerTools.doGet(AppConstants.BaseUrl_App + "/user/random");
					if(obj!=null){
						JSONArray array = obj.getJSONArray("result");
						ArrayList<Users> list = FormatterTools.formartUser(array);
						Message msg = new Message();
						msg.what = FLAG_MSG_LOAD_USERS ;
						msg.obj = list;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_layout_account_head: {//修改拍照头像
			// The head image goes straight to the camera, while the camera icon opens a dialog for
			// the user to choose.
			PictureTools.taskCameraPhoto(mContext, 11);
		}break ;
		case R.id.img_layout_account_camera: {
			PhotoTaskDialog d = new PhotoTaskDialog(this,
					R.string.please_select_head);
			d.show();
		}break;
		default:
			break;

		}
	}
	
	/**
	 * 显示用户的头像，用户名等基本信息
	 * @param userId
	 */
	private void showUserinfo(long userId){
		// Reads the user synchronously from the local database; the id must exist there, since the
		// result is used without a null check.
		final Users user = userService.getUserById(userId) ;
		TextView txt_layout_account_nickname = (TextView) this.findViewById(R.id.txt_layout_account_nickname);
		TextView txt_layout_account_email = (TextView) this.findViewById(R.id.txt_layout_account_email);
		// Falls back to userName when nickName is null or empty, so a nickName of "" shows the
		// userName.
		if (user.nickName != null && !user.nickName.equals("")) {
			txt_layout_account_nickname.setText(user.nickName);
		} else{
			txt_layout_account_nickname.setText(user.userName);
		}
		txt_layout_account_email.setText(user.mail);
		// The avatar URL is URL_USERS_HEAD with user.avator appended; user is final so the
		// runnable can capture it.
		this.executorService.execute(new Runnable(){
			public void run(){
				try {
					Bitmap bitmap = PictureTools.getBitmapFromInternetByUrl(AppConstants.URL_USERS_HEAD+user.avator);
					Message msg = new Message() ;
					msg.what= FLAG_MSG_LOAD_BITMAP ;
					msg.obj = bitmap ;
					// Any bitmap the download returns, null included, is sent; the handler sets it
					// on the head view, and a null bitmap leaves that view empty.
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only RESULT_OK is handled; any other result leaves the screen as it is and reaches
			// only the super call.
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case REQUEST_LOGIN:{
					// The stored id is read again instead of the returned intent, so success
					// depends on what LoginActivity saved.
					long userId = ShareSetting.getCurrentUserId(mContext) ;
					if(userId!=0L){
						this.showUserinfo(userId);
					}else{//用户未登录或者登录失败
						finish();
					}
				}break;
				case PictureTools.REQUEST_TASK_PHOTO: {
					// PictureTools.currentType keeps the chosen source between calls; type 12 asks
					// for a 5:3 crop of 500x300, any other type for a 1:1 crop of 220x220.
					int type = PictureTools.currentType;

					Bitmap headPic = data.getParcelableExtra("data");
					Bundle bundle = new Bundle();
					if (type == 12) {// 拍照的图片，需要裁剪
						bundle.putInt("outputX", 500);
						bundle.putInt("outputY", 300);
						bundle.putInt("aspectX", 5);
						bundle.putInt("aspectY", 3);
					} else {
						bundle.putInt("outputX", 220);
						bundle.putInt("outputY", 220);
						bundle.putInt("aspectX", 1);
						bundle.putInt("aspectY", 1);
					}
					// crop_type carries the same type on to the crop step.
					bundle.putInt("crop_type", type);

					if (headPic != null) {// 相机返回的裁剪后的图片
						PictureTools.doCropPhoto(headPic, mContext, bundle);
					} else {// 相册返回的图片需要进行裁剪
						Uri locationUri = data.getData();
						PictureTools.doCropPhoto(locationUri, mContext, bundle);
					}
				}break ;
				case PictureTools.REQUEST_CROP_PHOTO: {
					int currentType = PictureTools.currentType;
					try {
						// The cropped image comes either inline in the "data" extra or, when that
						// is null, as a Uri whose stream is read through the ContentResolver and
						// decoded.
						Bitmap headBitmap = data.getParcelableExtra("data");
						if (headBitmap == null) {
							Uri originalUri = data.getData();
							ContentResolver resolver = mContext.getContentResolver();
							headBitmap = PictureTools.bytesToBitmap(PictureTools
									.streamToByteArray(resolver.openInputStream(Uri
											.parse(originalUri.toString()))));
						}
						
						ImageView img_layout_account_head = (ImageView) mContext.findViewById(R.id.img_layout_account_head);
						img_layout_account_head.setImageBitmap(headBitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}break;
				default:
					break;
				}
			}
			// Runs for every request, after the switch, whether or not the result was handled.
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Intent getIntents(Context context){
		Intent intent = new Intent();
		intent.setClass(context, AccountActivityback.class);
		return intent ;
	}
	
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a destroyed
	 * activity alive; if it has been collected, get() returns null and the resulting exception is
	 * caught and printed.
	 */
	static class AAHandler extends Handler {
		private final WeakReference<AccountActivityback> wr;

		AAHandler(AccountActivityback activity){
			wr = new WeakReference<AccountActivityback>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			try {
				AccountActivityback activity = wr.get() ;
				switch (msg.what) {
				case FLAG_MSG_LOAD_USERS: {// 加载随机推荐用户
					if (activity.adapter != null) {
						// msg.obj is the ArrayList built by the random user runnable, so the
						// unchecked cast matches what was sent.
						activity.adapter.setDataList((ArrayList<Users>) msg.obj);
					}
				}break;
				case FLAG_MSG_LOAD_BITMAP: {//加载用户头像信息
					ImageView img_layout_account_head = (ImageView) activity.findViewById(R.id.img_layout_account_head);
					img_layout_account_head.setImageBitmap((Bitmap)msg.obj);
				}break ;
				default:
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onDestroy(){
		// shutdown accepts no new tasks but lets running ones finish.
		if(this.executorService!=null){
			this.executorService.shutdown();
			this.executorService=null ;
		}
		// Queued load messages are dropped so handleMessage does not run for this screen after it
		// is destroyed.
		if(handler!=null){
			handler.removeMessages(FLAG_MSG_LOAD_BITMAP);
			handler.removeMessages(FLAG_MSG_LOAD_USERS);
		}
		mContext=null ;
		super.onDestroy();
	}
}
