/*
 * Routes login broadcasts to a callback given at construction. onReceive compares the intent's
 * action with two known actions and passes the whole intent on, so the callback reads any extras
 * itself.
 */
package com.renrania.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards Action_Login_Already broadcasts to login and Action_Login_Logout broadcasts to logout of
 * the given callback. Any other action is ignored.
 */
public class LoginParamsReceiver extends BroadcastReceiver {

	private ILoginReceiver loginReceiver;

	public LoginParamsReceiver(ILoginReceiver loginReceiver) {
		this.loginReceiver = loginReceiver;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// equals is called on the constant, so a broadcast with no action simply falls through.
		if (BroadcaseReceiverActions.Action_Login_Already.equals(action)) {
			loginReceiver.login(intent);
		} else if (BroadcaseReceiverActions.Action_Login_Logout.equals(action)) {
			loginReceiver.logout(intent);
		}
	}

}
