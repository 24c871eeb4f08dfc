/*
 * Registration screen. The register button validates the four fields in the order shown, then
 * shows a non-cancelable progress dialog and posts mail, username and password on a single-thread
 * executor. The worker stores the new user through UsersDBService only when the server answers
 * result 1. It reports back to a main-thread handler, which dismisses the dialog and either
 * finishes with RESULT_OK or shows a failure toast. onDestroy shuts the executor down, clears
 * pending messages and nulls the handler and dialog.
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

import com.renrania.entity.Users;
import com.renrania.provider.UsersDBService;
import com.renrania.tools.AppConstants;
import com.renrania.tools.ServerTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegUserActivity extends BaseActivity implements View.OnClickListener {

	private ExecutorService executorService;
	private UsersDBService userService;
	private Context mContext;
	/**
	 * Handler codes: 1101 ends the screen with RESULT_OK and 1102 shows the failure toast.
	 */
	private static final int FLAG_MSG_REG_OK=1101;
	private static final int FLAG_MSG_REG_NO=1102;
	private Handler handler;
	/**
	 * Created anew on each valid submit and dismissed by either handler case.
	 */
	private ProgressDialog dialog;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_register);
		initParams();
		initUI();
		initData();
	}
	
	public static Intent getIntents(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, RegUserActivity.class);
		return intent;
	}
	
	private void initParams(){
		mContext=this;
		executorService=Executors.newSingleThreadExecutor();
		userService=new UsersDBService(mContext);
		// This anonymous Handler is created on the main thread, so dismissing the dialog and
		// finishing happen on the UI thread.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FLAG_MSG_REG_OK:
					if(dialog!=null){
						dialog.dismiss();
					}
					// Tells the launching activity that a user was registered before this screen
					// closes.
					setResult(RESULT_OK);
					finish();
					break;
				case FLAG_MSG_REG_NO:
					if(dialog!=null){
						dialog.dismiss();
					}
					Toast.makeText(mContext, R.string.reg_deaded, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	private void initUI(){
		View txt_reg_go=findViewById(R.id.txt_reg_go);
		txt_reg_go.setOnClickListener(this);
	}
	
	private void initData(){
		
	}
	
	/**
	 * Checks the fields from the top and stops at the first problem, setting an error on that
	 * field: username, email, password, password length, retyped password, then the match. For
	 * example, a trimmed password "abc12" has 5 characters and gets the length error.
	 */
	private void regUsers(){
		EditText edit_reg_username=(EditText)findViewById(R.id.edit_reg_username);
		EditText edit_reg_email=(EditText)findViewById(R.id.edit_reg_email);
		EditText edit_reg_pwd=(EditText)findViewById(R.id.edit_reg_pwd);
		EditText edit_reg_repwd=(EditText)findViewById(R.id.edit_reg_repwd);
		
		String username=edit_reg_username.getText().toString().trim();
		String pwd=edit_reg_pwd.getText().toString().trim();
		String rePwd=edit_reg_repwd.getText().toString().trim();
		String email=edit_reg_email.getText().toString().trim();
		// The registration time is taken at submit and is kept only in the local record.
		String dateTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		if(username!=null && !username.equals("")){
			if(email!=null && !email.equals("")){
				if(pwd!=null && !pwd.equals("")){
					if(pwd!=null && pwd.length()<6){
						edit_reg_pwd.setError(this.getString(R.string.please_input_pwd_notlenght));
					}else{
						if(rePwd!=null && !rePwd.equals("")){
							if(!rePwd.equals(pwd)){
								// On a mismatch the retyped field is cleared so the user enters it
								// again.
								edit_reg_repwd.setText("");
								edit_reg_repwd.setError(this.getString(R.string.please_input_pwd_not_equals));
							}else{
								dialog=new ProgressDialog(mContext);
								dialog.setMessage(getString(R.string.reging));
								// Not cancelable, so it stays up until the handler receives one of
								// the two result codes.
								dialog.setCancelable(false);
								dialog.show();
								
								Thread t=new Thread(){
									public void run() {
										try {
											List<NameValuePair> params=new ArrayList<NameValuePair>();
											BasicNameValuePair npMail=new BasicNameValuePair("mail", email);
											BasicNameValuePair npName=new BasicNameValuePair("username", username);
											BasicNameValuePair npPwd=new BasicNameValuePair("pwd", pwd);
											params.add(npMail);
											params.add(npName);
											params.add(npPwd);
											JSONObject root=ServerTools.doPost(params, AppConstants.BaseUrl_App+AppConstants.Url_Users+"register");
											// A null reply makes getInt throw here and ends in the
											// catch, which gives the same failure toast as any
											// result other than 1.
											if(root.getInt("result")==1){
												Users user=new Users();
												user.pwd=pwd;
												user.userName=username;
												user.mail=email;
												user.regDate=dateTime;
												// The local copy is saved before the success
												// message, so the row already exists when the caller
												// resumes.
												userService.addUsers(user);
												handler.sendEmptyMessage(FLAG_MSG_REG_OK);
											}else{
												handler.sendEmptyMessage(FLAG_MSG_REG_NO);
											}
										} catch (Exception e) {
											e.printStackTrace();
											// 请求失败时也关闭进度框
											if(handler!=null){
												handler.sendEmptyMessage(FLAG_MSG_REG_NO);
											}
										}
									};
								};
								// The Thread runs as a Runnable on the executor's worker and is
								// never started itself.
								executorService.execute(t);
							}
						}else{
							edit_reg_repwd.setError(this.getString(R.string.please_input_repwd));
						}
					}
				}else{
					edit_reg_pwd.setError(this.getString(R.string.please_input_pwd));
				}
			}else{
				edit_reg_email.setError(this.getString(R.string.please_input_email));
			}
		}else{
			edit_reg_username.setError(this.getString(R.string.please_input_account));
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_reg_go:
			regUsers();
			break;

		default:
			break;
		}
	}
	
	/**
	 * shutdown lets a running request finish, but its result is dropped: with a null handler, the
	 * success send throws into the catch, which checks for null.
	 */
	protected void onDestroy() {
		if(executorService!=null){
			executorService.shutdown();
			executorService=null;
		}
		if(handler!=null){
			handler.removeMessages(FLAG_MSG_REG_NO);
			handler.removeMessages(FLAG_MSG_REG_OK);
			handler=null;
		}
		// The dialog is dismissed and nulled only while it is still showing.
		if(dialog!=null){
			if(dialog.isShowing()){
				dialog.dismiss();
				dialog=null;
			}
		}
		userService=null;
		mContext=null;
		super.onDestroy();
	}
}
