// Stand-in for com.baidu.android.pushservice.PushConstants of the Baidu push SDK (not served by any
// registry): the login type PushManager.startWork is called with.
package com.baidu.android.pushservice;

public class PushConstants {

	/** Bind with the app's API key (the only login type the stand-in knows). */
	public static final int LOGIN_TYPE_API_KEY = 0;
}
