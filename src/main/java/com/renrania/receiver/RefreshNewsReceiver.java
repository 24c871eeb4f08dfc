/*
 * Forwards broadcasts whose action is Action_Refresh_News_Data to the IRefreshNews callback given
 * at construction; AsyncDataService sends these with the news JSON in the "json" extra, and other
 * actions are ignored.
 */
package com.renrania.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshNewsReceiver extends BroadcastReceiver {

	private IRefreshNews refreshNews;
	
	public RefreshNewsReceiver(IRefreshNews refreshNews){
		this.refreshNews=refreshNews;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(BroadcaseReceiverActions.Action_Refresh_News_Data)){
			refreshNews.refreshNews(intent);
		}
	}

}
