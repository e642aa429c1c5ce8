/*
 * Shows the installed version and handles a manual update check and a customer service call.
 * onCreate finds the views, attaches the listeners, then sets the title and the version text,
 * storing currentVersion for later comparison. Tapping the update row sends a version request. The
 * shared callback parses a Version into the version field and, when the server version is newer,
 * reveals an in-layout confirm panel. The panel's confirm button hands version.url to
 * DownloadManager. Tapping the phone row opens a confirm dialog before dialling.
 */
package com.evneren.app.user;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mslibs.api.CallBack;
import com.mslibs.utils.NotificationsUtil;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.Version;
import com.evneren.app.widget.CustomDialog;
import com.evneren.app.widget.FLActivity;

import java.util.Random;

public class AboutUsActivity extends FLActivity {
	private RelativeLayout rlayoutAll;
	private LinearLayout llayoutUpdate, llayoutServiceTel;
	private TextView textVersion;
	private LinearLayout llayoutDialog;
	private TextView textDTitle, textDesc;
	private Button btnDCancel, btnDSure;
	/**
	 * Set once in ensureUi from getVersion(); the update callback compares the server version
	 * against it.
	 */
	private String currentVersion;
	/**
	 * Holds the last parsed update info; the confirm button reads its url.
	 */
	private Version version;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_about_us);
		linkUiVar();
		bindListener();
		ensureUi();
	} 

	@Override
	public void linkUiVar() {
		rlayoutAll = (RelativeLayout) findViewById(R.id.rlayoutAll);
		llayoutUpdate = (LinearLayout) findViewById(R.id.llayoutUpdate);
		llayoutServiceTel = (LinearLayout) findViewById(R.id.llayoutServiceTel);
		textVersion = (TextView) findViewById(R.id.textVersion);

		llayoutDialog = (LinearLayout) findViewById(R.id.llayoutDialog);
		btnDCancel = (Button) findViewById(R.id.btnDCancel);
		btnDSure = (Button) findViewById(R.id.btnDSure);

		textDTitle = (TextView) findViewById(R.id.textDTitle);
		textDesc = (TextView) findViewById(R.id.textDesc);
	}

	@Override
	public void bindListener() {
		llayoutUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap sends a fresh request through the shared callback, and the reply
				// decides between showing the panel and showing a toast.
				new Api(callback, mApp).version(2);
			}
		});

		llayoutServiceTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call("13800000000");
			}
		});
		
		// 拦截对话框背景的点击
		llayoutDialog.setOnClickListener(new View.OnClickListener() {
			
			// Setting any listener makes the panel clickable, so taps on its backdrop are consumed
			// here instead of reaching the views beneath.
			@Override
			public void onClick(View v) {
				
			}
		});

		btnDCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				llayoutDialog.setVisibility(View.GONE);
			}
		});

		btnDSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The panel only becomes visible after a non-null Version was parsed, so version
				// is set when this runs; the download starts before the panel hides.
				downloadApk(version.url);
				llayoutDialog.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("关于我们");
		currentVersion = getVersion();
		textVersion.setText("当前版本：v " + currentVersion);
	}

	CallBack callback = new CallBack() {
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				version = gson.fromJson(response, Version.class);
				// The panel is shown only when a Version parsed, has a version string, and
				// compareVersion ranks it above the installed one. An equal, older or missing
				// version falls through to the up-to-date message.
				if (version != null && version.version != null && compareVersion(version.version, currentVersion) > 0) {
					llayoutDialog.setVisibility(View.VISIBLE);
				} else{
					showMessage("当前应用已是最新版本");
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			showMessage(message);
		}
	};
	
	private void downloadApk(String url) {
		try {
			// A time-seeded random suffix from 0 to 99999 varies the file name per download, for
			// example evneren.upgrade.4271.apk.
			Random ran = new Random(System.currentTimeMillis());
			String filename = "evneren.upgrade." + ran.nextInt(100000) + ".apk";
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			
			String appname = mContext.getResources().getString(R.string.app_name);
			request.setDescription(appname);
			request.setTitle("开始下载新版本");
			String downloaddir = Environment.DIRECTORY_DOWNLOADS;
			// If the directory constant contains "://", the literal "download" is used as the
			// folder name instead.
			if(downloaddir.contains("://")){
				// 兼容
				downloaddir = "download";
			}
			// mkdir creates the public folder if it is absent; its result is ignored, so an
			// existing folder does no harm.
			Environment.getExternalStoragePublicDirectory(downloaddir).mkdir();
			request.setDestinationInExternalPublicDir(downloaddir, filename);
			DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
			// enqueue hands the download to the system service and returns at once; this activity
			// does not track completion.
			manager.enqueue(request);
			NotificationsUtil.ToastLongMessage(mContext, "开始下载新版本");
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("下载文件出错");
		}
	}
	
	/**
	 * Asks for confirmation in a CustomDialog, then dials tel directly.
	 */
	public void call(final String tel) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mActivity);
		builder.setTitle("拨打电话");
		builder.setMessage("是否拨打客服电话：" + tel + "?");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// ACTION_CALL dials without the dialer screen and needs the CALL_PHONE
					// permission. Without it a SecurityException is thrown, caught here, and the
					// dialog still closes.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
					mActivity.startActivity(intent);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}

		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
