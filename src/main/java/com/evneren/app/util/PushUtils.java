/*
 * Reads one string from this app's manifest meta-data.
 */
package com.evneren.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PushUtils {

	/** The application meta-data string of the key, null when absent. */
	public static String getMetaValue(Context context, String metaKey) {
		// Null arguments return null without asking the package manager.
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// Bundle.getString gives null when the key is absent or its value is not a String.
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package not being found is reported as absent, not thrown.
			return null;
		}
	}
}
