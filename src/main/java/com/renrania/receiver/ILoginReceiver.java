package com.renrania.receiver;

import android.content.Intent;

/**
 * Login-state callbacks. Each gets the broadcast Intent, so implementers can read its extras.
 */
public interface ILoginReceiver {

	/**
	 * 登陆的操作
	 * @param intent
	 */
	public void login(Intent intent);
	
	/**
	 * 退出后的操作
	 * @param intent
	 */
	public void logout(Intent intent);
	
}
