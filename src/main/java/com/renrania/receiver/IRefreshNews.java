/*
 * Callback that RefreshNewsReceiver invokes with the matching broadcast Intent.
 */
package com.renrania.receiver;

import android.content.Intent;

public interface IRefreshNews {

	public void refreshNews(Intent intent);
	
}
