/*
 * Lists the merchant's after-sales return requests through a SalesReturnList built on the
 * pull-to-refresh list view and this activity. It offers methods to show or hide the empty text
 * and to set the order count text. A receiver is registered in onCreate and unregistered in
 * onDestroy. When it gets "com.evneren.salesreturnaction", which SalesReturnHandleActivity sends
 * after an action, it builds a new list so the changes appear.
 */
package com.evneren.app.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evneren.app.R;
import com.evneren.app.list.SalesReturnList;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;

/** 售后管理
 * 
 */
public class SalesReturnManagementActivity extends FLActivity {
	private TextView textEmpty, textOrderNum;
	private PullToRefreshListView listView;
	private SalesReturnList salesReturnList;
	BroadcastReceiver salesReturnBroadcastReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_sales_return_management);

		linkUiVar();
		bindListener();
		ensureUi();
		// The receiver is registered after ensureUi, so the first list is built before any rebuild
		// can happen.
		initBro();
	}
	private void initBro() {
		salesReturnBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.evneren.salesreturnaction")) {
					// A new SalesReturnList replaces the old object on the same list view instead
					// of refreshing it.
					salesReturnList = new SalesReturnList(listView, SalesReturnManagementActivity.this);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evneren.salesreturnaction");
		registerReceiver(salesReturnBroadcastReceiver, filter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoaderUtil.clearCache();
		// Pairs with registerReceiver in initBro.
		unregisterReceiver(salesReturnBroadcastReceiver);
	}
	@Override
	public void linkUiVar() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		textEmpty = (TextView) findViewById(R.id.textEmpty);
		textOrderNum = (TextView) findViewById(R.id.textOrderNum);
	}

	@Override
	public void bindListener() {
		
	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("退货管理");
		salesReturnList = new SalesReturnList(listView, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void showEmpty() {
		textEmpty.setVisibility(View.VISIBLE);
	}

	public void disshowEmpty() {
		textEmpty.setVisibility(View.GONE);
	}

	/**
	 * Puts the given count text into textOrderNum as it is.
	 */
	public void showActivity(String num) {
		textOrderNum.setText(num);
	}
}
