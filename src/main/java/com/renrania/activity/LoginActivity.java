/*
 * Signs a user in: the account and password the user enters are posted to the server on a
 * background executor, and the outcome returns to the UI thread through a Handler that uses three
 * message codes. On success, the returned user is saved in the local user database and recorded as
 * the current user in shared settings. The activity then finishes with RESULT_OK and sends a login
 * broadcast. The registration screen is started for a result, and a RESULT_OK from it also closes
 * this screen.
 */
package com.renrania.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renrania.entity.FormatterTools;
import com.renrania.entity.Users;
import com.renrania.provider.UsersDBService;
import com.renrania.receiver.BroadcaseReceiverActions;
import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;
import com.renrania.tools.ShareSetting;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Handler message codes for a rejected login, a successful login and a failed request.
	 */
	private static final int FLAG_MSG_DIEADE = 1100;
	/**
	 * Sent when the server returns a user; its obj carries that Users object.
	 */
	private static final int FLAG_MSG_LOGIN = 1101;
	private static final int FLAG_MSG_FAIL = 1102;
	/**
	 * Request code that onActivityResult matches to recognise the return from the registration
	 * screen.
	 */
	private static final int REQUEST_REG = 111;
	private Context mContext;
	private ProgressDialog dialog;
	/**
	 * A single worker thread, so repeated taps queue login requests one after another instead of
	 * running them together.
	 */
	private ExecutorService executorService;
	private UsersDBService userService;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		// initParams must run before initUI, because the click handlers it wires up rely on the
		// executor, database service and handler created there.
		initParams();
		initUI();
		initData();
	}
	
	public static Intent getIntents(Context mContext){
		Intent intent = new Intent();
		intent.setClass(mContext, LoginActivity.class);
		return intent;
	}
	
	/**
	 * 初始化参数
	 */
	private void initParams(){
		mContext = this;
		userService = new UsersDBService(mContext);
		executorService = Executors.newSingleThreadExecutor();
		// Created on the UI thread, so its Handler binds to the main looper, and handleMessage can
		// safely touch the dialog and finish the activity.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FLAG_MSG_DIEADE:
					if(dialog != null) dialog.dismiss();
					Toast.makeText(mContext, R.string.user_andr_pwd_isdieaed, Toast.LENGTH_SHORT).show();
					break;
				case FLAG_MSG_LOGIN:
					if(dialog != null) dialog.dismiss();
					// Lets a caller that started this screen for a result know that the login
					// succeeded.
					setResult(RESULT_OK);
					LoginActivity.this.finish();
					break;
				case FLAG_MSG_FAIL:
					if(dialog != null) dialog.dismiss();
					Toast.makeText(LoginActivity.this, R.string.load_dis, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			};
		};
	}
	
	/**
	 * 初始化布局
	 */
	private void initUI(){
		View  txt_login_reg = findViewById(R.id.txt_login_reg);
		View  txt_login_login = findViewById(R.id.txt_login_login);
		txt_login_reg.setOnClickListener(this);
		txt_login_login.setOnClickListener(this);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_login_reg:
			toRegView();
			break;
		case R.id.txt_login_login:
			checkLogin();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示注册界面
	 */
	private void toRegView(){
		Intent intent = new Intent();
		intent.setClass(mContext, RegUserActivity.class);
		startActivityForResult(intent, REQUEST_REG);
	}
	
	/**
	 * 登陆
	 * @param userName 账号
	 * @param pwd 密码
	 */
	private void login(final String userName,final String pwd) {
		// The Thread is never started itself; the executor calls its run() on its worker thread.
		Thread t=new Thread(){
			public void run() {
				try {
					ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
					NameValuePair u = new BasicNameValuePair("username",userName);
					NameValuePair p = new BasicNameValuePair("pwd",pwd);
					params.add(u);
					params.add(p);
					
					// The endpoint is the app base URL, then the users path, then "login".
					String url = AppConstants.BaseUrl_App+AppConstants.Url_Users+"login";
					JSONObject jsono = ServerTools.doPost(params, url);
					// A response without a "result" array throws here, so the user sees the
					// generic failure toast rather than the rejected-login toast.
					JSONArray array = jsono.getJSONArray("result");
					
					// 保存用户信息并记录为当前用户
					Users user = FormatterTools.formatUsers(array);
					// A null user from the formatter is treated as rejected credentials. Any
					// exception in the request or parsing falls through to FLAG_MSG_FAIL instead.
					if(user != null){
						userService.addUsers(user);
						ShareSetting.setCurrentUserId(mContext, user.serverId);
						
						Message msg = new Message();
						msg.what = FLAG_MSG_LOGIN;
						msg.obj = user;
						handler.sendMessage(msg);
						
						// MenuFragment registers for Action_Login_Already and refreshes its account
						// header when it arrives.
						Intent logIntent = new Intent();
						logIntent.setAction(BroadcaseReceiverActions.Action_Login_Already);
						sendBroadcast(logIntent);
					}else{
						handler.sendEmptyMessage(FLAG_MSG_DIEADE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(FLAG_MSG_FAIL);
				}
			}
		};
		executorService.execute(t);
	}
	
	/**
	 * 验证登陆
	 */
	private void checkLogin(){
		EditText edit_logins_pwd = (EditText)findViewById(R.id.edit_logins_pwd);
		EditText edit_logins_account = (EditText)findViewById(R.id.edit_logins_account);
		String pwd = edit_logins_pwd.getText().toString().trim();
		String account = edit_logins_account.getText().toString().trim();
		// Both fields are trimmed first. If either one is empty, no dialog appears, no request is
		// sent and the user gets no message.
		if(pwd != null && !pwd.equals("") && account != null && !account.equals("")){
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(getString(R.string.loging));
			dialog.show();
			login(account, pwd);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from registration closes the login screen. A cancelled
		// registration leaves it open.
		if(resultCode == RESULT_OK && requestCode == REQUEST_REG){
			LoginActivity.this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		if(executorService != null){
			// shutdown accepts no new work, but it still lets a login that was already submitted
			// run to the end.
			executorService.shutdown();
			executorService = null;
		}
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
			dialog = null;
		}
		userService = null;
		mContext = null;
		super.onDestroy();
	}
}
