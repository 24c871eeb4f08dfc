/*
 * A side menu list whose header shows the current account and whose rows switch the main content.
 * The header is built in onCreateView and refreshed by changeLogin, both at creation and whenever
 * the LoginParamsReceiver passes on a login or logout broadcast. The avatar is read from the SD
 * card cache, or downloaded and cached, on a one-thread executor, then handed to MFHandler, which
 * sets it on the main thread. Row clicks map list positions to fragments for
 * MainActivity.switchContent, or start the login and settings activities. The receiver lives from
 * onCreateView to onDestroyView, and the executor until onDestroy.
 */
package com.renrania.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.renrania.entity.Users;
import com.renrania.provider.UsersDBService;
import com.renrania.receiver.BroadcaseReceiverActions;
import com.renrania.receiver.ILoginReceiver;
import com.renrania.receiver.LoginParamsReceiver;
import com.renrania.tools.AppConstants;
import com.renrania.tools.FileTools;
import com.renrania.tools.PictureTools;
import com.renrania.tools.ShareSetting;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 自定义侧边栏界面
 */
@SuppressWarnings("unused")
public class MenuFragment extends SherlockListFragment implements ILoginReceiver{
	private LoginParamsReceiver loginReceiver;
	private MenuAdapter menuAdapter;
	private View headView;
	private ExecutorService executorService;
	private Handler handler;
	/**
	 * The message code MFHandler reacts to; its obj is the avatar Bitmap, which may be null.
	 */
	static final int FLAG_LOAD_BITMAP = 1110;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context context = getActivity();
		// If the fragment is not attached, the adapter stays null and the list is given no
		// adapter.
		if(isAdded()){
			menuAdapter = new MenuAdapter(context, getResources().getStringArray(R.array.menu_operatorarray));
		}
		setListAdapter(menuAdapter);
	}
	
	/**
	 * 注册广播接收器
	 */
	private void registerReceiver(){
		// Refreshes the account header when Action_Login_Already or Action_Login_Logout is broadcast.
		loginReceiver = new LoginParamsReceiver(this);
		IntentFilter loginFilter = new IntentFilter();
		loginFilter.addAction(BroadcaseReceiverActions.Action_Login_Already);
		loginFilter.addAction(BroadcaseReceiverActions.Action_Login_Logout);
		getActivity().registerReceiver(loginReceiver, loginFilter);
	}
	
	/**
	 * 撤销广播接收器
	 */
	private void unRegisterReceiver(){
		if(loginReceiver != null){
			// The null check, plus clearing the field afterwards, keeps a second call from
			// unregistering twice.
			getActivity().unregisterReceiver(loginReceiver);
			loginReceiver = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView contentView = (ListView) inflater.inflate(R.layout.list, null);
		try {
			getActivity();
			// One worker thread, so avatar loads run in the order they were requested. It is kept
			// until onDestroy.
			if(executorService == null) executorService = Executors.newFixedThreadPool(1);
			// The handler is created here on the main thread, so avatar messages posted from the
			// worker run on the UI thread.
			handler = new MFHandler(this);
			headView = inflater.inflate(R.layout.list_accountinfo, null);
			changeLogin();
			// onCreateView runs before onActivityCreated, so the header is added before any
			// adapter is set, which older ListView versions require.
			contentView.addHeaderView(headView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		registerReceiver();
		return contentView;
	}
	
	//登陆显示处理
		@Override
		public void login(Intent intent) {
			changeLogin();
		}
		//登出显示处理
		@Override
		public void logout(Intent intent) {
			changeLogin();
		}
		
		//判断用户是否登陆，登陆显示内容
		private void changeLogin(){
			// A stored id of 0 means no one is signed in.
			long currentUserId = ShareSetting.getCurrentUserId(getActivity());
			View layout_list_account_content = headView.findViewById(R.id.layout_list_account_content);
			View txt_list_account_emptyprompt = headView.findViewById(R.id.txt_list_account_emptyprompt);
			ImageView img_list_account_head = (ImageView) headView.findViewById(R.id.img_list_account_head);
			// Showing the default picture first means a logout, or a switch to a user whose avatar
			// has not loaded yet, never leaves the previous picture visible.
			img_list_account_head.setImageResource(R.drawable.default_head);
			if(currentUserId != 0){
				//显示用户信息
				UsersDBService userService = new UsersDBService(getActivity());
				final Users user = userService.getUserById(currentUserId);
				TextView txt_list_account_name = (TextView)headView.findViewById(R.id.txt_list_account_name);
				TextView txt_list_account_secname = (TextView) headView.findViewById(R.id.txt_list_account_secname);
				// The nickname is preferred; the login name is shown when the nickname is null or
				// empty.
				if(user.nickName != null && !user.nickName.equals("")){
					txt_list_account_name.setText(user.nickName);
				}else{
					txt_list_account_name.setText(user.userName);
				}
				txt_list_account_secname.setText(user.mail);
				//显示头像
				executorService.execute(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The cache path is the SD card root, then the user cache directory,
							// then the avatar file name. decodeFile returns null when that file is
							// missing, which triggers the download and save below.
							Bitmap bitmap = BitmapFactory.decodeFile(FileTools.SDCARDPATH
									+ AppConstants.CacheDirUser + user.avator);
							if(bitmap == null){
								bitmap = PictureTools.getBitmapFromInternetByUrl(AppConstants.URL_USERS_HEAD
										+ user.avator);
								FileTools.saveHead(bitmap, user.avator);
							}
							Message msg = new Message();
							msg.what = FLAG_LOAD_BITMAP;
							msg.obj = bitmap;
							handler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				txt_list_account_emptyprompt.setVisibility(View.GONE);
				layout_list_account_content.setVisibility(View.VISIBLE);
			}else{
				//未登陆提示文字
				txt_list_account_emptyprompt.setVisibility(View.VISIBLE);
				layout_list_account_content.setVisibility(View.GONE);
			}
		}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The header (position 0) and the settings row (7) always act, because they open
			// screens. For any other row that is already current, the menu just toggles closed.
			// For example, with row 3 current, tapping 3 toggles the menu, while tapping 4 shows
			// TrackFragment and makes 4 current.
			if(position == 0 || position == 7 || position != menuAdapter.getCurrentSelItem()){
				Fragment fragment = null;
				switch (position) {
				// The header counts as ListView position 0, so menu rows start at 1. When no one
				// is signed in, the login screen opens and fragment stays null.
				case 0: if(ShareSetting.getCurrentUserId(getActivity()) == 0){
							Intent loginIntent = LoginActivity.getIntents(getActivity());
							startActivity(loginIntent);
						}else{
							fragment = new AccountFragment();
						}
					break;
				case 2: fragment = new PictureFragment();
					break;
				case 3: fragment = new VideoFragment();
					break;
				case 4: fragment = new TrackFragment();
					break;
				case 5: fragment = new FavoriteFragment();
					break;
				case 6: fragment = new InviteFragment();
					break;
				case 7: Intent setIntent = SettingActivity.getIntents(getActivity());
						startActivity(setIntent);
					break;
				// Row 1 and any other row without its own case show ContentFragment.
				default: fragment = new ContentFragment();
					break;
				}
				// Only a row whose content shows becomes the current item.
				if(fragment != null){
					menuAdapter.setCurrentSelItem(position);
					switchFragment(fragment);
				}
			}else{
				showContentFragment();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void switchFragment(Fragment fragment) {
		// Once the fragment is detached there is no activity to switch content in, so the click is
		// dropped.
		if (getActivity() == null)return;
		if (getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.switchContent(fragment);
		}
	}
	
	private void showContentFragment(){
		Activity activity = getActivity();
		if(activity != null){
			if(activity instanceof MainActivity){
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.toggle();
			}
		}
	}
	
	/**
	 * currentSelItem holds a ListView position, which counts the header, not an index into
	 * dataArray. It starts at 1, the row that maps to ContentFragment.
	 */
	class MenuAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		private String[] dataArray;
		private int currentSelItem;
		
		public MenuAdapter(Context context,String[] dataArray){
			mInflater = LayoutInflater.from(context);
			this.dataArray = dataArray;
			currentSelItem = 1;
		}
		
		public void setCurrentSelItem(int currentSelItem){
			this.currentSelItem = currentSelItem;
		}
		
		public int getCurrentSelItem(){
			return  currentSelItem;
		}

		@Override
		public int getCount() {
			return dataArray.length;
		}

		@Override
		public Object getItem(int position) {
			// onListItemClick works only from positions, so items and ids are never looked up.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the TextViews cached in their ViewHolder tag, which avoids
			// repeating the findViewById lookups.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_menufragment, null);
				holder.txt_item_menufragment_countnew = (TextView) convertView.findViewById(R.id.txt_item_menufragment_countnew);
				holder.txt_item_menufragment_name = (TextView) convertView.findViewById(R.id.txt_item_menufragment_name);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			String title = dataArray[position];
			holder.txt_item_menufragment_name.setText(title);
			return convertView;
		}
		
		class ViewHolder{
			TextView txt_item_menufragment_name;
			TextView txt_item_menufragment_countnew;
		}
		
	}
	
	@Override
	public void onDestroy() {
		menuAdapter = null;
		if(executorService != null){
			executorService.shutdown();
			executorService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		headView = null;
		if(handler != null){
			// Drops any avatar that is still queued, so it is not applied after headView has been
			// set to null above.
			handler.removeMessages(FLAG_LOAD_BITMAP);
		}
		unRegisterReceiver();
		super.onDestroyView();
	}
	
	/**
	 * Static and holding only a WeakReference, so messages still queued do not keep a destroyed
	 * fragment in memory.
	 */
	static class MFHandler extends Handler{
		final WeakReference<MenuFragment> wr;
		MFHandler(MenuFragment fragment){
			wr = new WeakReference<MenuFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				MenuFragment fragment = wr.get();
				switch (msg.what) {
				case MenuFragment.FLAG_LOAD_BITMAP:
					ImageView img_list_account_head = (ImageView) 
						fragment.headView.findViewById(R.id.img_list_account_head);
					img_list_account_head.setImageBitmap((Bitmap) msg.obj);
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
