/*
 * Shows and edits the signed-in user's profile. initData loads the user from the local database by
 * the id kept in shared settings, fills two lists (profile fields and account fields), and decodes
 * the avatar off the main thread. Tapping a row starts an editor activity for a result;
 * onActivityResult writes the returned value into currentUser, saves it locally, and then posts it
 * to the server on the executor. Background tasks report back through UAHandler, which refreshes
 * the lists or shows toasts on the main thread. initParams must run before initData, because
 * initData uses userService, executorService and handler.
 */
package com.renrania.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrania.adapter.SettingNVAdapter;
import com.renrania.entity.Users;
import com.renrania.enums.ESex;
import com.renrania.provider.UsersDBService;
import com.renrania.tools.AppConstants;
import com.renrania.tools.FileTools;
import com.renrania.tools.MessageFlags;
import com.renrania.tools.PictureTools;
import com.renrania.tools.ServerTools;
import com.renrania.tools.ShareSetting;
import com.renrania.view.CornerListView;
import com.renrania.view.PhotoTaskDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class UserinfoActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Cached pool that runs the profile posts, the avatar save and upload, and the avatar decode.
	 * onDestroy shuts it down and sets it to null, so no task may be submitted after that.
	 */
	private ExecutorService executorService;
	private Handler handler;
	private UsersDBService userService;
	/**
	 * Top list rows are, in order, nickname, mail, sex and signature; the bottom list shows user
	 * name and server id.
	 */
	private CornerListView list_userinfo_top;
	private CornerListView list_userinfo_bottom;
	/**
	 * Both adapters are created only in initData when a user is found. The handler's refresh
	 * branch only runs when currentUser is non-null, which implies the adapters exist.
	 */
	private SettingNVAdapter topAdapter;
	private SettingNVAdapter accountAdapter;
	
	// 当前用户
	private Users currentUser;
	
	/**
	 * Request codes for startActivityForResult, also sent as the "resultCode" extra.
	 * onActivityResult switches on them together with the PictureTools request codes, so all of
	 * them must stay distinct.
	 */
	public static final int Result_BackValue_Sex = 101;
	public static final int Result_BackValue_Pwd = 102;
	public static final int Result_BackValue_Nickname = 103;
	public static final int Result_BackValue_Sign = 104;
	public static final int Result_BackValue_Mail = 105;

	/**
	 * Title and layout must be set before initUI, because initUI looks its views up by id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.userinfo);
		setContentView(R.layout.activity_userinfo);
		
		this.initParams();
		this.initUI();
		this.initData();
	}
	
	/**
	 * Get Intent
	 * @param context
	 * @return
	 */
	public static Intent getIntents(Context context){
		// Explicit intent targeting this activity, for callers that open the profile screen.
		Intent intent = new Intent();
		intent.setClass(context, UserinfoActivity.class);
		return intent;
	}

	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a destroyed
	 * activity alive. Once it is collected, every message is dropped.
	 */
	static class UAHandler extends Handler{
		final WeakReference<UserinfoActivity> wf;
		 
		public UAHandler(UserinfoActivity activity) {
			wf = new WeakReference<UserinfoActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			UserinfoActivity activity = wf.get();
			if( activity == null ){
				return;
			}
			switch(msg.what){
			// Rebuilds both lists from currentUser, which the background task has already changed.
			// The four values follow the top list's row order.
			case MessageFlags.FLAG_MSG_UPDATE_USER_SUCCESS:
				// 更新用户数据
				if( activity.currentUser != null ){
					// 昵称 邮箱 性别 签名
					String[] tValues = new String[]{
							activity.currentUser.nickName,
							activity.currentUser.mail,
							ESex.getESex(activity.currentUser.sex.intValue()).getContent(),
							""};
					String summary = activity.currentUser.summary;
					// A stored summary equal to the text "null" is shown as empty; a real null
					// passes through unchanged.
					if( summary != null && summary.equals("null") ){
						summary = "";
					}
					tValues[3] = summary;
					activity.topAdapter.setData(tValues);
					
					// 账户 id
					String[] aValues = new String[]{activity.currentUser.userName,"" + activity.currentUser.serverId};
					activity.accountAdapter.setData(aValues);
				}
				// For every update flag, msg.obj carries the server's "msg" string, which is shown
				// as the toast text.
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case MessageFlags.FLAG_MSG_UPDATE_USER_FAIL:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			
				// 更新成功
			case MessageFlags.FLAG_MSG_UPDATE_PWD_SUCCESS:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			
				// 更新失败
			case MessageFlags.FLAG_MSG_UPDATE_PWD_FAIL:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
				
			case MessageFlags.FLAG_MSG_UPDATE_HEAD_SUCCESS:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
				
			case MessageFlags.FLAG_MSG_UPDATE_HEAD_FAIL:
				Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
				
			// initData sends this flag even when BitmapFactory.decodeFile returned null for a
			// missing or unreadable file, so the image may be set to null.
			case MessageFlags.FLAG_MSG_LOAD_HEAD_SUCCESS:
				ImageView img_userinfo_head = (ImageView)activity.findViewById(R.id.img_userinfo_head);
				img_userinfo_head.setImageBitmap((Bitmap)msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Only RESULT_OK results are handled. Each edit branch compares the returned value with
	 * currentUser, saves locally first and then posts to the server. A server failure only shows a
	 * toast; the local change stays.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if( resultCode == RESULT_OK ){
			
			try{
				switch(requestCode){
				// 性别
				case Result_BackValue_Sex:
					if( data != null && this.currentUser != null ){
						String sex = data.getStringExtra("value"); 
						if( sex != null && !"".equals(sex) ){
							// ESex.getESex(String) maps the chosen label back to its numeric
							// value. The variable is final so the runnable below can capture it.
							final int sexValue = ESex.getESex(sex).getValue();
							// 记录是否与原值不同
							boolean sexChanged = currentUser.sex == null || sexValue != currentUser.sex.longValue();
							
							currentUser.sex = (long) sexValue;
							// The local save runs whether or not the value changed.
							userService.updateUsersById(currentUser);
							
							if( sexChanged ){
								executorService.execute(new Runnable(){
									@Override
									public void run() {
										try{
											ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
											// updateUser takes the whole profile (id, nickName,
											// summary, mail, sex), so every single-field edit
											// resends the other current fields as well.
											params.add(new BasicNameValuePair("id",""+ currentUser.serverId));
											params.add(new BasicNameValuePair("nickName",currentUser.nickName));
											params.add(new BasicNameValuePair("summary",currentUser.summary));
											params.add(new BasicNameValuePair("mail",currentUser.mail));
											params.add(new BasicNameValuePair("sex",""+ sexValue));
											JSONObject resultJson = ServerTools.doPost(params, AppConstants.BaseUrl_App + AppConstants.Url_Users + "updateUser");
											
											// A null response sends no message, so the user sees
											// no toast.
											if( resultJson != null ){
												if( resultJson.getBoolean("result") ){
													Message msg = new Message();
													msg.what = MessageFlags.FLAG_MSG_UPDATE_USER_SUCCESS;
													msg.obj = resultJson.getString("msg");
													handler.sendMessage(msg);
												}else{
													Message msg = new Message();
													msg.what = MessageFlags.FLAG_MSG_UPDATE_USER_FAIL;
													msg.obj = resultJson.getString("msg");
													handler.sendMessage(msg);
												}
											}
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								});
							}
						}
					}
					break;
					
				// 密码
				case Result_BackValue_Pwd:
					if( data != null && this.currentUser != null ){
						final String pwd = data.getStringExtra("value"); 
						// The password is posted only when it is non-empty and differs from the
						// stored one, which requires currentUser.pwd to be non-null.
						if( pwd != null && !pwd.equals("") && !currentUser.pwd.equals(pwd) ){
							currentUser.pwd = pwd;
							userService.updateUsersById(currentUser);
							executorService.execute(new Runnable(){
								@Override
								public void run() {
									try{
										ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
										// updatePwd receives only the new password and the server
										// id.
										params.add(new BasicNameValuePair("pwd",pwd));
										params.add(new BasicNameValuePair("id","" + currentUser.serverId));
										JSONObject resultJson = ServerTools.doPost(params, AppConstants.BaseUrl_App + AppConstants.Url_Users + "updatePwd");
										if( resultJson != null ){
											Message msg = new Message();
											msg.obj = resultJson.getString("msg");
											if( resultJson.getBoolean("result") ){
												// 更新成功
												msg.what = MessageFlags.FLAG_MSG_UPDATE_PWD_SUCCESS;
											}else{
												// 更新失败
												msg.what = MessageFlags.FLAG_MSG_UPDATE_PWD_FAIL;
											}
											
											handler.sendMessage(msg);
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							});
						}
					}
					break;
				
				// 昵称
				case Result_BackValue_Nickname:
					// value
					String nickName = data.getStringExtra("value");
					// Empty or unchanged nicknames are ignored.
					if( nickName != null && !nickName.equals("") && !nickName.equals(currentUser.nickName) ){
						currentUser.nickName = nickName;
						// 更新数据库
						userService.updateUsersById(currentUser);
						
						// startThread
						executorService.execute(new Runnable(){
							@Override
							public void run() {
								try{
									// 发送服务器
									ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("id",""+ currentUser.serverId));
									// The captured nickName equals currentUser.nickName at this
									// point; the other fields are read when the task runs, not
									// when it is scheduled.
									params.add(new BasicNameValuePair("nickName",nickName));
									params.add(new BasicNameValuePair("summary",currentUser.summary));
									params.add(new BasicNameValuePair("mail",currentUser.mail));
									params.add(new BasicNameValuePair("sex",""+ currentUser.sex));
									JSONObject resultJson = ServerTools.doPost(params, AppConstants.BaseUrl_App + AppConstants.Url_Users + "updateUser");
									
									if( resultJson != null ){
										if( resultJson.getBoolean("result") ){
											Message msg = new Message();
											msg.what = MessageFlags.FLAG_MSG_UPDATE_USER_SUCCESS;
											msg.obj = resultJson.getString("msg");
											handler.sendMessage(msg);
										}else{
											Message msg = new Message();
											msg.what = MessageFlags.FLAG_MSG_UPDATE_USER_FAIL;
											msg.obj = resultJson.getString("msg");
											handler.sendMessage(msg);
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
					}
					break;
				
				// 签名
				case Result_BackValue_Sign:
					// value
					String sign = data.getStringExtra("value");
					// Empty strings are rejected, so a signature cannot be cleared through this
					// path.
					if( sign != null && !sign.equals("") && !sign.equals(currentUser.summary) ){
						currentUser.summary = sign;
						// 更新数据库
						userService.updateUsersById(currentUser);
						// startThread
						executorService.execute(new Runnable(){
							@Override
							public void run() {
								try{
									// 发送服务器
									ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("id",""+ currentUser.serverId));
									params.add(new BasicNameValuePair("nickName",currentUser.nickName));
									// The new signature is sent, while the other fields come from
									// currentUser when the task runs.
									params.add(new BasicNameValuePair("summary",sign));
									params.add(new BasicNameValuePair("mail",currentUser.mail));
									params.add(new BasicNameValuePair("sex",""+ currentUser.sex));
									JSONObject resultJson = ServerTools.doPost(params, AppConstants.BaseUrl_App + AppConstants.Url_Users + "updateUser");
									
									if( resultJson != null ){
										if( resultJson.getBoolean("result") ){
											Message msg = new Message();
											msg.what = MessageFlags.FLAG_MSG_UPDATE_USER_SUCCESS;
											msg.obj = resultJson.getString("msg");
											handler.sendMessage(msg);
										}else{
											Message msg = new Message();
											msg.what = MessageFlags.FLAG_MSG_UPDATE_USER_FAIL;
											msg.obj = resultJson.getString("msg");
											handler.sendMessage(msg);
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
					}
					break;
					
				// 邮箱
				case Result_BackValue_Mail:
					// value
					final String mail = data.getStringExtra("value");
					// Same pattern as the nickname: a non-empty, changed mail is saved locally,
					// then posted together with the rest of the profile.
					if( mail != null && !mail.equals("") && !mail.equals(currentUser.mail) ){
						currentUser.mail = mail;
						// 更新数据库
						userService.updateUsersById(currentUser);
						// startThread
						executorService.execute(new Runnable(){
							@Override
							public void run() {
								try{
									// 发送服务器
									ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("id",""+ currentUser.serverId));
									params.add(new BasicNameValuePair("nickName",currentUser.nickName));
									params.add(new BasicNameValuePair("summary",currentUser.summary));
									params.add(new BasicNameValuePair("mail", mail));
									params.add(new BasicNameValuePair("sex",""+ currentUser.sex));
									JSONObject resultJson = ServerTools.doPost(params, AppConstants.BaseUrl_App + AppConstants.Url_Users + "updateUser");
									
									if( resultJson != null ){
										if( resultJson.getBoolean("result") ){
											Message msg = new Message();
											msg.what = MessageFlags.FLAG_MSG_UPDATE_USER_SUCCESS;
											msg.obj = resultJson.getString("msg");
											handler.sendMessage(msg);
										}else{
											Message msg = new Message();
											msg.what = MessageFlags.FLAG_MSG_UPDATE_USER_FAIL;
											msg.obj = resultJson.getString("msg");
											handler.sendMessage(msg);
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
					}
					break;
					
				// A photo was picked or taken; it is forwarded to cropping. The bitmap in the
				// "data" extra is used if present, otherwise the Uri from getData.
				case PictureTools.REQUEST_TASK_PHOTO:
					try{
						// 裁剪照片
						int type = PictureTools.currentType;
						Bitmap headPic = data.getParcelableExtra("data");
						Bundle bundle = new Bundle();
						// When PictureTools.currentType is 12 the crop is 500×300 at a 5:3 aspect;
						// any other type gives 220×220 at 1:1.
						if( type == 12 ){
							bundle.putInt("outputX", 500);
							bundle.putInt("outputY", 300);
							bundle.putInt("aspectX", 5);
							bundle.putInt("aspectY", 3);
						}else{
							bundle.putInt("outputX", 220);
							bundle.putInt("outputY", 220);
							bundle.putInt("aspectX", 1);
							bundle.putInt("aspectY", 1);
						}
						// The type travels in the crop bundle as "crop_type".
						bundle.putInt("crop_type", type);
						if( headPic != null ){
							PictureTools.doCropPhoto(headPic, this, bundle);
						}else{
							PictureTools.doCropPhoto(data.getData(), this, bundle);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
					
				// Crop result: the bitmap comes from the "data" extra, or else is read from the
				// returned content Uri into bytes and decoded.
				case PictureTools.REQUEST_CROP_PHOTO:
					// 获取一张Picture
					try{
						int currentType = PictureTools.currentType;
						Bitmap headBitmap = data.getParcelableExtra("data");
						if( headBitmap == null ){
							Uri originalUri = data.getData();  //获得图片的uri 
						    headBitmap = PictureTools.bytesToBitmap(PictureTools.streamToByteArray(
						    		getContentResolver().openInputStream(Uri.parse(originalUri.toString()))));
						}
						// Copied into a final local so the upload task can capture it.
						final Bitmap finalBitmap = headBitmap;
						executorService.execute(new Runnable(){
							@Override
							public void run() {
								try{
									if( finalBitmap != null ){
										// A random UUID name gives each upload a new file, for
										// example img_<uuid>.jpg. The head must be saved before
										// the upload, because the upload reads that file from
										// SDCARDPATH + CacheDirUser + headName.
										String headName = "img_" + UUID.randomUUID() + ".jpg";
										// save
										FileTools.saveHead(finalBitmap, headName);
										// upload
										String resultStr = FileTools.uploadHeadFile(
												"http://admin.photoapp.example/userdata//userdata/avator/",
												new StringBuilder().append(FileTools.SDCARDPATH).append(AppConstants.CacheDirUser).append(headName).toString(),
												currentUser.serverId);
										
										if( resultStr != null ){
											JSONObject root = new JSONObject(resultStr);
											Message msg = new Message();
											// The new avator name is stored locally only after the
											// server reports success. On failure the old name
											// stays in the database, although the ImageView
											// already shows the new bitmap.
											if( root.getBoolean("result") ){
												msg.what = MessageFlags.FLAG_MSG_UPDATE_HEAD_SUCCESS;
												// 记录新头像
												currentUser.avator = headName;
												userService.updateUsersById(currentUser);
											}else{
												msg.what = MessageFlags.FLAG_MSG_UPDATE_HEAD_FAIL;
											}
											msg.obj = root.getString("msg");
											handler.sendMessage(msg);
										}
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
						// The preview appears right away on the main thread, without waiting for
						// the upload.
						ImageView img_userinfo_head = (ImageView)findViewById(R.id.img_userinfo_head);
						img_userinfo_head.setImageBitmap(headBitmap);
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// super runs for every result, including cancelled ones.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The head row opens the photo source dialog, whose result arrives as REQUEST_TASK_PHOTO.
		// The password row passes the old password to UpdatePwdActivity.
		try{
			switch(v.getId()){
			// 做出更改头像
			case R.id.layout_userinfo_head:
				PhotoTaskDialog d = new PhotoTaskDialog(this, R.string.please_select_head);
				d.show();
				break;
			case R.id.layout_userinfo_pwd:
				Intent pwdIntent = UpdatePwdActivity.getIntents(this);
				pwdIntent.putExtra("resultCode", Result_BackValue_Pwd);
				pwdIntent.putExtra("oldPwd", this.currentUser.pwd);
				this.startActivityForResult(pwdIntent, Result_BackValue_Pwd);
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Init Params
	 */
	private void initParams() {
		// Created in onCreate on the main thread, so the handler posts to the main looper.
		handler = new UAHandler(this);
		// The cached pool creates threads as needed and reuses idle ones.
		executorService = Executors.newCachedThreadPool();
		userService = new UsersDBService(this);
	}
	
	/**
	 * Init UI
	 */
	private void initUI() {
		list_userinfo_top = (CornerListView) findViewById(R.id.list_userinfo_top);
		list_userinfo_bottom = (CornerListView) findViewById(R.id.list_userinfo_bottom);
		View layout_userinfo_pwd = (View)findViewById(R.id.layout_userinfo_pwd);
		View layout_userinfo_head = (View)findViewById(R.id.layout_userinfo_head);
		
		layout_userinfo_pwd.setOnClickListener(this);
		layout_userinfo_head.setOnClickListener(this);
		
		// Positions match the tValues order in initData: 0 nickname, 1 mail, 2 sex, 3 signature.
		// Taps do nothing while currentUser is null.
		list_userinfo_top.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				switch(position){
				case 0:
					if( currentUser != null ){
						Intent nicknameIntent = UpdateInputTextActivity.getIntents(UserinfoActivity.this);
						nicknameIntent.putExtra("resultCode", Result_BackValue_Nickname);
						nicknameIntent.putExtra("title", getString(R.string.nickname));
						nicknameIntent.putExtra("value", currentUser.nickName);
						startActivityForResult(nicknameIntent, Result_BackValue_Nickname);
					}
					break;
					
				case 1:
					if( currentUser != null ){
						Intent emailIntent = UpdateInputTextActivity.getIntents(UserinfoActivity.this);
						emailIntent.putExtra("title", getString(R.string.email));
						emailIntent.putExtra("value", currentUser.mail);
						emailIntent.putExtra("resultCode", Result_BackValue_Mail);
						startActivityForResult(emailIntent, Result_BackValue_Mail);
					}
					break;
					
				case 2:
					if( currentUser != null ){
						Intent sexIntent = UpdateListActivity.getIntents(UserinfoActivity.this);
						sexIntent.putExtra("title", getString(R.string.sex));
						// The editor receives every sex label plus the current one; the chosen
						// label comes back as "value" and is mapped to a number in
						// onActivityResult.
						sexIntent.putExtra("values", getResources().getStringArray(R.array.sexarray));
						sexIntent.putExtra("currentValue", ESex.getESex(currentUser.sex.intValue()).getContent());
						startActivityForResult(sexIntent, Result_BackValue_Sex);
					}
					break;
					
				case 3:
					if( currentUser != null ){
						// Signatures use the multi-line editor; the other text fields use the
						// single-line one.
						Intent signIntent = UpdateInputMuliTextActivity.getIntents(UserinfoActivity.this);
						signIntent.putExtra("title", getString(R.string.sign));
						signIntent.putExtra("resultCode", Result_BackValue_Sign);
						signIntent.putExtra("value", currentUser.summary);
						startActivityForResult(signIntent, Result_BackValue_Sign);
					}
					break;
				}
			}
		});
	}
	
	/**
	 * Init Data
	 */
	private void initData(){
		// A user id of 0 means nobody is signed in. Then currentUser stays null and no adapters
		// are set.
		long userId = ShareSetting.getCurrentUserId(this);
		if( userId != 0 ){
			String[] tValues = new String[4];
			currentUser = userService.getUserById(userId);
			if( currentUser != null ){
				tValues[0] = currentUser.nickName;
				tValues[1] = currentUser.mail;
				tValues[2] = ESex.getESex(currentUser.sex.intValue()).getContent();
				String summary = currentUser.summary;
				if( summary != null && summary.equals("null") ){
					summary = "";
				}
				tValues[3] = summary;
				topAdapter = new SettingNVAdapter(getResources().getStringArray(R.array.userinfo_items), tValues, this);
				list_userinfo_top.setAdapter(topAdapter);
				
				// 账户 id
				String[] aValues = new String[]{currentUser.userName,"" + currentUser.serverId};
				accountAdapter = new SettingNVAdapter(getResources().getStringArray(R.array.userinfo_account),aValues,this);
				list_userinfo_bottom.setAdapter(accountAdapter);
				
				// 设置头像
				executorService.execute(new Runnable(){
					@Override
					public void run() {
						// The path is SDCARDPATH + CacheDirUser + currentUser.avator, the same
						// place the upload branch saves new heads.
						Bitmap bitmap = BitmapFactory.decodeFile(new StringBuilder().append(FileTools.SDCARDPATH).append(AppConstants.CacheDirUser).append(currentUser.avator).toString());
						Message msg = new Message();
						msg.what = MessageFlags.FLAG_MSG_LOAD_HEAD_SUCCESS;
						msg.obj = bitmap;
						handler.sendMessage(msg);
					}
				});
			}
		}		
	}
	
	/**
	 * shutdown lets running tasks finish but accepts no new ones. Removing every flag this
	 * activity sends drops messages that are already queued, so no toast or refresh runs after
	 * destruction.
	 */
	@Override
	protected void onDestroy() {
		if( executorService != null ){
			executorService.shutdown();
			executorService = null;
		}
		if( handler != null ){
			handler.removeMessages(MessageFlags.FLAG_MSG_UPDATE_PWD_FAIL);
			handler.removeMessages(MessageFlags.FLAG_MSG_UPDATE_PWD_SUCCESS);
			handler.removeMessages(MessageFlags.FLAG_MSG_UPDATE_USER_FAIL);
			handler.removeMessages(MessageFlags.FLAG_MSG_UPDATE_USER_SUCCESS);
			handler.removeMessages(MessageFlags.FLAG_MSG_LOAD_HEAD_SUCCESS);
			handler.removeMessages(MessageFlags.FLAG_MSG_UPDATE_HEAD_SUCCESS);
			handler.removeMessages(MessageFlags.FLAG_MSG_UPDATE_HEAD_FAIL);
		}
		// Cleared after the executor and handler are torn down.
		currentUser = null;
		userService = null;
		super.onDestroy();
	}
}
