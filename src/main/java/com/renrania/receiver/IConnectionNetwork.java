/*
 * Callback contract with three methods, each given the triggering Intent.
 */
package com.renrania.receiver;

import android.content.Intent;

public interface IConnectionNetwork {

	public void conn(Intent intent);
	
	public void connSlow(Intent intent);
	
	public void dissConn(Intent intent);
	
}
