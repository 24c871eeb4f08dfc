/*
 * A bound service whose onBind gives clients a UsersBinder, and its getService returns the running
 * UsersService instance. Its create and destroy hooks add no work beyond the base Service class.
 */
package com.renrania.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class UsersService extends Service {

	private static final String TAG=UsersService.class.getSimpleName();
	
	private UsersBinder mBinder=new UsersBinder();
	
	@Override
	public void onCreate() {
		super.onCreate();
		initParams();
		initData();
	}

	private void initParams(){
		
	}
	
	private void initData(){
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder, created once together with the service.
		return mBinder;
	}

	class UsersBinder extends Binder{
		public UsersService getService(){
			return UsersService.this;
		}
	}
	
}
