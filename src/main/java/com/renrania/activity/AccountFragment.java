/*
 * Shows the account tab inside a Sherlock fragment: onCreateView picks a logged-in or logged-out
 * panel from the stored user id, fills name, email and avatar from the local users table and the
 * network, and asks the server for random users to list. Network work runs on a two-thread pool,
 * and each result comes back as a Message to AAHandler, which applies it on the UI thread through
 * the contentView field. Clicks open login, account settings or log out; a successful login result
 * switches panels without recreating the view. onDestroy stops the pool and drops queued messages.
 */
package com.renrania.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renrania.adapter.LikeuserAdapter;
import com.renrania.entity.FormatterTools;
import com.renrania.entity.Users;
import com.renrania.provider.UsersDBService;
import com.renrania.receiver.BroadcaseReceiverActions;
import com.renrania.tools.AppConstants;
import com.renrania.tools.PictureTools;
import com.renrania.tools.ServerTools;
import com.renrania.tools.ShareSetting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends SherlockFragment implements View.OnClickListener{
	/**
	 * Used both by the automatic login in onCreateView and by the login panel click;
	 * onActivityResult reacts only to this code.
	 */
	static final int REQUEST_LOGIN = 111 ;
	
	/**
	 * Message codes sent by the pool threads to AAHandler; onDestroy removes queued messages with
	 * both codes.
	 */
	static final int FLAG_MSG_LOAD_USERS = 1100;
	static final int FLAG_MSG_LOAD_BITMAP = 1101;
	
	/**
	 * Root of the inflated layout; showUserinfo, onClick, onActivityResult and the handler find
	 * their views through it, so they need it set, and onDestroyView nulls it.
	 */
	private View contentView ;
	private LikeuserAdapter adapter ;
	private Handler handler ;
	private UsersDBService userService ;
	private AccountFragment mContext ;
	private ExecutorService executorService ;
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

			Bundle savedInstanceState) {
		// All fields but the worker pool are set up here, so they are rebuilt each time the view is
		// recreated; the pool is kept until onDestroy.
		View view = inflater.inflate(R.layout.layout_accountinfo, null) ;
		mContext = this ;
		contentView = view;
		// Built here on the UI thread, so its messages are handled on that thread.
		handler = new AAHandler(mContext) ;
		userService = new UsersDBService(getActivity());
		if (executorService == null) executorService = Executors.newFixedThreadPool(2) ;
		// The code treats 0L as no logged-in user.
		long userId = ShareSetting.getCurrentUserId(getActivity()) ;

		View rlayout_account_nologin = contentView.findViewById(R.id.rlayout_account_nologin);
		View txt_accountinfo_ck = contentView.findViewById(R.id.txt_accountinfo_ck);
		if (userId != 0L) {// 用户已经登录，获取用户的头像和基本信息
			// The logged-in branch wires every click target, hides the login panel and shows the
			// logout text.
			View layout_accountinfo_content = contentView.findViewById(R.id.layout_accountinfo_content);
			View img_layout_account_camera = contentView.findViewById(R.id.img_layout_account_camera);
			View img_account_setting = contentView.findViewById(R.id.img_account_setting);
			img_layout_account_camera.setOnClickListener(this);
			img_account_setting.setOnClickListener(this);
			layout_accountinfo_content.setOnClickListener(this);
			txt_accountinfo_ck.setOnClickListener(this);
			rlayout_account_nologin.setOnClickListener(this);
			rlayout_account_nologin.setVisibility(View.GONE);
			txt_accountinfo_ck.setVisibility(View.VISIBLE);
			showUserinfo(userId);
		} else {
			// The logged-out branch shows the login panel, hides the logout text and also opens
			// LoginActivity at once, each time the view is created without a stored user.
			rlayout_account_nologin.setVisibility(View.VISIBLE);
			txt_accountinfo_ck.setVisibility(View.GONE);
			rlayout_account_nologin.setOnClickListener(this);
			Intent intent = LoginActivity.getIntents(getActivity());
			// The fragment's own startActivityForResult routes the result back to this fragment's
			// onActivityResult.
			this.startActivityForResult(intent, REQUEST_LOGIN);
		}

		// A new adapter per view, filled by the fetch started below.
		adapter = new LikeuserAdapter(getActivity());
		ListView list_accountinfo_likeuser = (ListView) contentView.findViewById(R.id.list_accountinfo_likeuser);
		list_accountinfo_likeuser.setAdapter(adapter);
		list_accountinfo_likeuser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		// 加载随机推荐用户
		executorService.execute(new Runnable() {
			// Runs on a pool thread; a null response sends nothing, and a missing or non-array
			// "result" is caught and printed.
			public void run() {
				try {
					JSONObject obj = ServerTools
							.doGet(AppConstants.BaseUrl_App + "/user/random");
					if (obj != null) {
						JSONArray array = obj.getJSONArray("result");
						ArrayList<Users> list = FormatterTools.formartUser(array);
						Message msg = new Message();
						msg.what = FLAG_MSG_LOAD_USERS;
						msg.obj = list;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		return view;
	}
	
	@Override
	public void onDestroyView(){
		// Messages handled after this point find a null contentView; the exception is caught in
		// handleMessage.
		contentView = null ;
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlayout_account_nologin:{//登录
			// Same login as the automatic path; the result reaches onActivityResult with
			// REQUEST_LOGIN.
			Intent loginIntent = LoginActivity.getIntents(getActivity()) ;
			startActivityForResult(loginIntent, REQUEST_LOGIN);
		}break;
		case R.id.layout_accountinfo_content:
		case R.id.img_account_setting:{//账号设置
			// The stored id is read again, so after a logout (0L) clicks on these views no longer
			// open UserinfoActivity.
			long currentId = ShareSetting.getCurrentUserId(getActivity()) ;
			if(currentId!=0L){// 当前已经登录
				Intent intent = UserinfoActivity.getIntents(getActivity()) ;
				startActivity(intent);
			}
		}break;
		// Logout stores 0L as the current id, swaps back to the login panel and clears the shown
		// details. It then broadcasts the Action_Login_Logout action so registered receivers can react.
		case R.id.txt_accountinfo_ck:{ //注销
			ShareSetting.setCurrentUserId(getActivity(), 0L);
			contentView.findViewById(R.id.rlayout_account_nologin).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.txt_accountinfo_ck).setVisibility(View.GONE);
			showUserinfo(0L) ;
			Intent logoutIntent = new Intent() ;
			logoutIntent.setAction(BroadcaseReceiverActions.Action_Login_Logout);
			getActivity().sendBroadcast(logoutIntent);
		}break ;
		default:
			break;
		}
	}
	
	/**
	 * 显示用户的头像，用户名等基本信息
	 * 
	 * @param userId
	 * 为0则是未登录
	 */
	private void showUserinfo(long userId) {
		// Looked up once for both branches, which need a live contentView.
		TextView txt_layout_account_nickname = (TextView) contentView.findViewById(R.id.txt_layout_account_nickname);
		TextView txt_layout_account_email = (TextView) contentView.findViewById(R.id.txt_layout_account_email);
		if(userId!=0L){
			// The id must exist in the local users table, since the result is used without a null
			// check.
			final Users user = userService.getUserById(userId);
			// Falls back to userName when nickName is null or empty, so a nickName of "" shows the
			// userName.
			if (user.nickName != null && !user.nickName.equals("")) {
				txt_layout_account_nickname.setText(user.nickName);
			} else {
				txt_layout_account_nickname.setText(user.userName);
			}
			txt_layout_account_email.setText(user.mail);
			// Downloads the avatar from URL_USERS_HEAD plus user.avator on the pool and posts any
			// bitmap, even null, to the handler.
			this.executorService.execute(new Runnable() {
				public void run() {
					try {
						Bitmap bitmap = PictureTools
								.getBitmapFromInternetByUrl(AppConstants.URL_USERS_HEAD
										+ user.avator);
						Message msg = new Message();
						msg.what = FLAG_MSG_LOAD_BITMAP;
						msg.obj = bitmap;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else{
			//清空用户的个人信息
			txt_layout_account_nickname.setText("");
			txt_layout_account_email.setText("");
			((ImageView)contentView.findViewById(R.id.img_layout_account_head)).setImageBitmap(null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A login started here swaps to the logged-in panel, as onCreateView does for a stored user.
		if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
			// Listeners are wired here because the logged-out branch of onCreateView set only the
			// login panel's listener.
			contentView.findViewById(R.id.img_layout_account_camera).setOnClickListener(this);
			contentView.findViewById(R.id.img_account_setting).setOnClickListener(this);
			contentView.findViewById(R.id.layout_accountinfo_content).setOnClickListener(this);
			contentView.findViewById(R.id.txt_accountinfo_ck).setOnClickListener(this);
			contentView.findViewById(R.id.rlayout_account_nologin).setVisibility(View.GONE);
			contentView.findViewById(R.id.txt_accountinfo_ck).setVisibility(View.VISIBLE);
			// Uses the id LoginActivity stored; if it is still 0L, showUserinfo takes the branch
			// that clears the details.
			showUserinfo(ShareSetting.getCurrentUserId(getActivity()));
		}
		// Runs for every request code and result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds an explicit intent for AccountActivityback, not for this fragment.
	 */
	public static Intent getIntents(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AccountActivityback.class);
		return intent;
	}

	/**
	 * A WeakReference keeps queued messages from holding a destroyed fragment; if it was
	 * collected, the resulting exception is caught and printed.
	 */
	static class AAHandler extends Handler {
		private final WeakReference<AccountFragment> wr;

		AAHandler(AccountFragment fragment) {
			wr = new WeakReference<AccountFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				AccountFragment fragment= wr.get();
				switch (msg.what) {
				case FLAG_MSG_LOAD_USERS: {// 加载随机推荐用户
					if (fragment.adapter != null) {
						fragment.adapter.setDataList((ArrayList<Users>) msg.obj);
					}
				}
					break;
				case FLAG_MSG_LOAD_BITMAP: {// 加载用户头像信息
					// Reads the head view through contentView, so it needs the fragment's view to
					// still exist.
					ImageView img_layout_account_head = (ImageView) fragment.contentView.findViewById(R.id.img_layout_account_head);
					img_layout_account_head.setImageBitmap((Bitmap) msg.obj);
				}
					break;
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
	public void onDestroy() {
		// The pool is shut down only here, not in onDestroyView, so it survives view recreation.
		if (this.executorService != null) {
			this.executorService.shutdown();
			this.executorService = null;
		}
		// Queued load messages are dropped so none is handled after the fragment is destroyed.
		if (handler != null) {
			handler.removeMessages(FLAG_MSG_LOAD_BITMAP);
			handler.removeMessages(FLAG_MSG_LOAD_USERS);
		}
		mContext = null;
		super.onDestroy();

	}

}
