/*
 * Turns push-service broadcasts into broadcasts within this app. A bind result with error code 0
 * forwards the user and channel ids in com.evneren.pushonbind to this package, limited to holders
 * of the app's broadcast permission; any other code is only logged. A message payload is parsed as
 * PushDat JSON, and only when that yields an object are com.evneren.MSG_NEW and
 * com.evneren.view.update sent to this package; the parsed content itself is not passed on.
 */
package com.evneren.app.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.evneren.app.Manifest;
import com.evneren.app.type.PushDat;

/**
 * 推送服务的接收器
 * 绑定成功：发 com.evneren.pushonbind（首页随后调用 updatePush 登记设备）；
 * 收到推送消息（PushDat 格式的 JSON）：发 com.evneren.MSG_NEW 与 com.evneren.view.update，
 * 打开着的消息列表、订单列表随之刷新。
 */
public class PushMessageReceiver extends BroadcastReceiver {

	private static final String TAG = "PushMessageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.baidu.android.pushservice.action.RECEIVE".equals(action)) {
			String method = intent.getStringExtra("method");
			// The default of -1 makes a missing error code count as a failure rather than as the 0
			// of success.
			int errorCode = intent.getIntExtra("error_code", -1);
			if ("bind".equals(method)) {
				if (errorCode == 0) {
					Intent bind = new Intent("com.evneren.pushonbind");
					bind.setPackage(context.getPackageName());
					bind.putExtra("intent.evneren.push.userid", intent.getStringExtra("user_id"));
					bind.putExtra("intent.evneren.push.channelid", intent.getStringExtra("channel_id"));
					context.sendBroadcast(bind, Manifest.permission.BROADCAST);
				} else {
					Log.e(TAG, "bind failed: " + errorCode);
				}
			}
		} else if ("com.baidu.android.pushservice.action.MESSAGE".equals(action)) {
			String message = intent.getStringExtra("message");
			PushDat pushDat = null;
			try {
				pushDat = new Gson().fromJson(message, PushDat.class);
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "bad push message: " + message);
			}
			// Gson returns null for null or empty text, and a syntax error also leaves null, so
			// both cases stop here with no broadcast.
			if (pushDat == null) {
				return;
			}
			Intent msgNew = new Intent("com.evneren.MSG_NEW");
			msgNew.setPackage(context.getPackageName());
			context.sendBroadcast(msgNew);
			Intent update = new Intent("com.evneren.view.update");
			update.setPackage(context.getPackageName());
			context.sendBroadcast(update);
		}
	}
}
