/*
 * Callback that RefreshIndexsReceiver invokes with the matching broadcast Intent.
 */
package com.renrania.receiver;

import android.content.Intent;

public interface IRefreshIndexs {

	public void refreshIndexs(Intent intent);
	
}
