// Stand-in for com.baidu.android.pushservice.PushManager of the Baidu push SDK (not served by any
// registry). There is no push service here: startWork binds this device itself and hands the bind
// result to the app's push receiver as the service would (broadcast ACTION_RECEIVE, limited to this
// package, extras method "bind", error_code, user_id, channel_id); stopWork unbinds ("unbind").
// deliverMessage is the service's other call into the app: it hands a push message (its JSON text) to
// the receiver (ACTION_MESSAGE, extra "message"), for the app's start and the tests to use.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class PushManager {

	private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	private static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	/** error_code of a bind without an API key or with a login type the stand-in does not know. */
	private static final int ERROR_BIND = 30602;
	private static final String PREFS = "pushservice.stand-in";
	private static final String KEY_CHANNEL = "channel_id";

	/** Binds this device and tells the app's receiver the result ("bind"). */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "bind");
		if (loginType != PushConstants.LOGIN_TYPE_API_KEY || TextUtils.isEmpty(apiKey)) {
			intent.putExtra("error_code", ERROR_BIND);
		} else {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String channelId = prefs.getString(KEY_CHANNEL, null);
			if (channelId == null) {
				channelId = new BigInteger(62, new SecureRandom()).toString();
				prefs.edit().putString(KEY_CHANNEL, channelId).apply();
			}
			intent.putExtra("error_code", 0);
			intent.putExtra("user_id", userId(context, apiKey));
			intent.putExtra("channel_id", channelId);
		}
		context.sendBroadcast(intent);
	}

	/** Unbinds this device (its channel is dropped) and tells the app's receiver ("unbind"). */
	public static void stopWork(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_CHANNEL).apply();
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "unbind");
		intent.putExtra("error_code", 0);
		context.sendBroadcast(intent);
	}

	/** Delivers a push message (the JSON the server pushed) to the app's receiver. */
	public static void deliverMessage(Context context, String message) {
		Intent intent = new Intent(ACTION_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/** A stable number for this app key on this device. */
	private static String userId(Context context, String apiKey) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(device)) {
			device = context.getPackageName();
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest((apiKey + ":" + device).getBytes(StandardCharsets.UTF_8));
			byte[] head = new byte[8];
			System.arraycopy(digest, 0, head, 0, head.length);
			return new BigInteger(1, head).toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
