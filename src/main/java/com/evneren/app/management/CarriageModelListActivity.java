/*
 * Shows the freight templates through CarriageModelList, opens CarriageModelAddActivity for new
 * ones, and deletes a template after an in-page confirm overlay. A broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, rebuilds the list whenever a delete, add or edit
 * action arrives. This lets changes saved on the add screen appear without a manual refresh.
 * showDialogTip stores the id that the confirm button later passes to freightDelete.
 */
package com.evneren.app.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.list.CarriageModelList;
import com.evneren.app.type.MsgType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.widget.FLActivity;

public class CarriageModelListActivity extends FLActivity {

	private Button btnAdd;
	private PullToRefreshListView listView;
	private TextView textEmpty;
	/**
	 * The receiver is created in initBro. It must be registered before onDestroy runs, because
	 * onDestroy unregisters it without checking.
	 */
	BroadcastReceiver listBroadcastReceiver;
	private CarriageModelList carriageModelList;
	private LinearLayout llayoutDialog;
	private TextView textDCancel, textDSure;
	private String model_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_carriage_model_list);
		linkUiVar();
		bindListener();
		ensureUi();
		initBro();
	}

	private void initBro() {
		listBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.evneren.carriagedel")
						|| intent.getAction().equals("com.evneren.carriageadd") 
						|| intent.getAction().equals("com.evneren.carriageedit")) {
					// The list is rebuilt from scratch with a new CarriageModelList rather than
					// refreshed in place.
					carriageModelList = new CarriageModelList(listView,
							CarriageModelListActivity.this);
				}

			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evneren.carriagedel");
		filter.addAction("com.evneren.carriageadd");
		filter.addAction("com.evneren.carriageedit");
		registerReceiver(listBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(listBroadcastReceiver);
	}
	
	@Override
	public void linkUiVar() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		textEmpty = (TextView) findViewById(R.id.textEmpty);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		llayoutDialog = (LinearLayout) findViewById(R.id.llayoutDialog);
		textDCancel = (TextView) findViewById(R.id.textDCancel);
		textDSure = (TextView) findViewById(R.id.textDSure);
	}

	@Override
	public void bindListener() {
		// The empty listener makes the overlay clickable, so taps on it are consumed instead of
		// reaching the list underneath.
		llayoutDialog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		textDCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llayoutDialog.setVisibility(View.GONE);
			}
		});
		textDSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llayoutDialog.setVisibility(View.GONE);
				// Deletes the id last stored by showDialogTip. Both callback branches dismiss this
				// loading layout.
				showLoadingLayout("删除中，请稍后...");
				new Api(callback_delete, mApp).freightDelete(model_id);
			}
		});
		btnAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						CarriageModelAddActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("运费模板");
		carriageModelList = new CarriageModelList(listView, this);
	}

	CallBack callback_delete = new CallBack() {

		@Override
		public void onSuccess(String strResult) {
			Gson gson = new Gson();
			try {
				MsgType msgType = gson.fromJson(strResult, MsgType.class);
				// As on the add screen, a non-null message means the delete was refused and the
				// list is left as it is. On success the delete action is broadcast, and this
				// activity's own receiver turns it into a list rebuild.
				if (msgType != null && msgType.message != null) {
					showMessage(msgType.message);
				} else {
					showMessage("删除运费模板成功！");
					sendBroadcast("com.evneren.carriagedel");
				}
			} catch (JsonSyntaxException ex) {
				ex.printStackTrace();
			}
			dismissLoadingLayout();
		}

		@Override
		public void onFailure(String strFailure) {
			super.onFailure(strFailure);
			// This is the same remote-login handling as on the add screen: the token is cleared
			// and sign-in is opened.
			if (strFailure.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else {
				showMessage(strFailure);
			}
			dismissLoadingLayout();
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void showDialogTip(String id) {
		// Only the last id is kept, so a second call before confirming replaces the target.
		this.model_id = id;
		llayoutDialog.setVisibility(View.VISIBLE);
	}

	/**
	 * showEmpty and disshowEmpty toggle the empty-state text for any caller holding this activity.
	 */
	public void showEmpty() {
		textEmpty.setVisibility(View.VISIBLE);
	}

	public void disshowEmpty() {
		textEmpty.setVisibility(View.GONE);
	}
}
