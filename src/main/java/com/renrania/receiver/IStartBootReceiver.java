/*
 * Callback contract handing an implementer the Intent it was triggered with.
 */
package com.renrania.receiver;

import android.content.Intent;

public interface IStartBootReceiver {

	public void startBoot(Intent intent);
	
}
