/*
 * Runs the startup screen: it waits one second, asks the server for version data and then either
 * shows an in-layout upgrade dialog or moves on to the home or sign-in screen. The delayed
 * runnable sends message 1 to the handler field, which starts the API call. Its callback stores
 * the parsed Version in a field that both dialog buttons later read. A JSON syntax error, a
 * missing version or a failed request also falls through to gotoMain. Confirming the dialog queues
 * an APK download with the system DownloadManager.
 */
package com.evneren.app.main;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mslibs.api.CallBack;
import com.mslibs.utils.NotificationsUtil;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.Version;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.widget.FLActivity;
import com.evneren.app.widget.LoadingPagerAdapter;

import java.util.Random;

public class LoadingActivity extends FLActivity {

	private final String TAG = "LoadingActivity";

	ViewPager viewPager;

	LoadingPagerAdapter mLoadingPagerAdapter;

	private LinearLayout llayoutDialog;

	TextView textDCancel;

	TextView textDSure;

	Version version;

	private String current_version;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.TAG = TAG;
		setContentView(R.layout.activity_loading);
		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		textDCancel = (TextView) findViewById(R.id.textDCancel);
		textDSure = (TextView) findViewById(R.id.textDSure);
		llayoutDialog = (LinearLayout) findViewById(R.id.llayoutDialog);
	}

	@Override
	public void bindListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// The empty listener makes the dialog container clickable, so taps on its backdrop are
		// absorbed and do nothing.
		llayoutDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		textDCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				llayoutDialog.setVisibility(View.GONE);
				// Any force value other than "0" makes cancel leave this screen instead of
				// continuing, which matches the cancel label the callback swaps in for that case.
				if (!version.force.equals("0")) {
					finish();
				} else {
					gotoMain();
				}
			}
		});
		textDSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// version is always set here, because the dialog only becomes visible inside
				// onSuccess after the field is assigned.
				downloadApk(version.url);
				llayoutDialog.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void ensureUi() {
		// Captured before the request so that compareVersion in the callback has the installed
		// version to compare against.
		current_version = getVersion();
		// Delays the version check by 1000 ms so the splash stays on screen for at least that
		// long.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				new Api(callback, mApp).version(2);
				break;

			default:
				break;
			}
		}
	};

	CallBack callback = new CallBack() {
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				version = gson.fromJson(response, Version.class);
				// Gson returns null for an empty body, so a blank response goes straight on
				// instead of failing later.
				if (version == null || version.version == null) {
					gotoMain();
				} else {
					// A positive result means the server version is treated as newer; an equal or
					// lower version skips the dialog.
					if (compareVersion(version.version, current_version) > 0) {
						if (!version.force.equals("0")) {
							textDCancel.setText("退出");
						}
						llayoutDialog.setVisibility(View.VISIBLE);
					} else {
						gotoMain();
					}
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				gotoMain();
			}
		};

		public void onFailure(String message) {
			super.onFailure(message);
			gotoMain();
		}
	};

	/**
	 * Picks the next screen from the stored type that MainActivity saves after its info request.
	 * Logged-in users with type "1" go to MainActivity and any other type goes to MainActivity2;
	 * users who are not logged in go to sign-in with flag 2. This screen then finishes in every
	 * case.
	 */
	public void gotoMain() {
		String type = mApp.getPreference("local.evneren.type");
		if (mApp.isLogged()) {
			if (type.equals("1")) {
				Intent intent = new Intent();
				intent.setClass(mActivity, MainActivity.class);
				mActivity.startActivity(intent);
			} else {
				Intent intent = new Intent();
				intent.setClass(mActivity, MainActivity2.class);
				mActivity.startActivity(intent);
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra("flag", 2);
			intent.setClass(mActivity, SignInActivity.class);
			mActivity.startActivity(intent);
		}
		mActivity.finish();
	}

	private void downloadApk(String url) {
		try {
			// Seeded with the current time, the suffix is 0 to 99999, for example
			// "evneren.upgrade.4821.apk", so repeated downloads rarely reuse a name.
			Random ran = new Random(System.currentTimeMillis());
			String filename = "evneren.upgrade." + ran.nextInt(100000) + ".apk";
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			String appname = getResources().getString(R.string.app_name);
			request.setDescription(appname);
			request.setTitle("开始下载新版本");
			String downloaddir = Environment.DIRECTORY_DOWNLOADS;
			// If the directory constant looks like a URI, the plain folder name "download" is used
			// instead.
			if (downloaddir.contains("://")) {
				downloaddir = "download";
			}
			Environment.getExternalStoragePublicDirectory(downloaddir).mkdir();
			request.setDestinationInExternalPublicDir(downloaddir, filename);
			DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
			NotificationsUtil.ToastLongMessage(this, "开始下载新版本");
		} catch (Exception e) {
			e.printStackTrace();
			NotificationsUtil.ToastMessage(this, "下载文件出错");
		}
	}
}
