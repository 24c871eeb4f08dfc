/*
 * Forwards broadcasts whose action is Action_Refresh_Indexs_Data to the IRefreshIndexs callback
 * given at construction; AsyncDataService sends these with the slider JSON in the "json" extra,
 * and other actions are ignored.
 */
package com.renrania.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RefreshIndexsReceiver extends BroadcastReceiver {

	private IRefreshIndexs refreshIndex;
	
	public RefreshIndexsReceiver(IRefreshIndexs refreshIndex){
		this.refreshIndex=refreshIndex;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(BroadcaseReceiverActions.Action_Refresh_Indexs_Data)){
			refreshIndex.refreshIndexs(intent);
		}
	}

}
