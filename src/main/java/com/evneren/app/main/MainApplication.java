/*
 * Sets up process-wide state at start and gives the screens a small string store. It opens the
 * private "evneren" preferences, copies the manifest base address into Client.BASE_URL when it is
 * non-empty, and initialises the image loader with its default configuration. The signed-in state
 * is a non-empty token under the key that sign-in writes.
 */
package com.evneren.app.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.evneren.app.api.Client;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MainApplication extends Application {

	private static final String TAG = "MainApplication";

	private static final String PREFERENCES = "evneren";

	private SharedPreferences mPreferences;

	@Override
	public void onCreate() {
		super.onCreate();
		// Opened first because getPreference and setPreference use this field without a null
		// check.
		mPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				String url = info.metaData.getString("com.evneren.api.BASE_URL");
				// A missing or empty value leaves BASE_URL untouched, so Client then appends
				// request paths to an empty prefix.
				if (!TextUtils.isEmpty(url)) {
					Client.BASE_URL = url;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no application info", e);
		}
		ImageLoader imageLoader = ImageLoader.getInstance();
		// An already initialised loader would keep its old configuration on init, so it is
		// destroyed first to make the default one take effect.
		if (imageLoader.isInited()) {
			imageLoader.destroy();
		}
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	}

	/** The kept value, "" when there is none. */
	public String getPreference(String key) {
		String value = mPreferences.getString(key, "");
		// Guards the result so callers can test the value without a null check.
		return value == null ? "" : value;
	}

	/** Keeps the value; null removes the key. */
	public void setPreference(String key, String value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		// Passing null deletes the key, which also makes getToken return "" and isLogged return
		// false.
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		// apply writes to disk in the background, but a following getPreference already sees the
		// new value.
		editor.apply();
	}

	public String getToken() {
		return getPreference("local.evneren.token");
	}

	public boolean isLogged() {
		return !TextUtils.isEmpty(getToken());
	}
}
