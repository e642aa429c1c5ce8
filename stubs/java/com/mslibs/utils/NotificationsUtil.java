// Stand-in for com.mslibs.utils.NotificationsUtil of the MSLibs library (not served by any registry):
// short and long toasts.
package com.mslibs.utils;

import android.content.Context;
import android.widget.Toast;

public class NotificationsUtil {

	public static void ToastMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void ToastLongMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
