/*
 * Lists consumption records for the merchant to verify, built by VerificationConsumeList on the
 * pull-to-refresh list view and this activity. A scan icon in the nav bar opens CaptureActivity. A
 * receiver registered in onCreate listens for "com.evneren.consumescan" and builds a new list
 * whenever that broadcast arrives. It is unregistered in onDestroy, where the image cache is also
 * cleared.
 */
package com.evneren.app.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jycs.zxing.CaptureActivity;
import com.evneren.app.R;
import com.evneren.app.list.VerificationConsumeList;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;

/** 商家消费验证
 * 
 */
public class VerificationConsumeActivity extends FLActivity {
	private TextView textEmpty;
	private LinearLayout llayoutList;
	private PullToRefreshListView listView;
	VerificationConsumeList verificationConsumeList;
	BroadcastReceiver broadcastReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_verification_consume);
		
		linkUiVar();
		bindListener();
		ensureUi();
		initBro();
	}
	private void initBro() {
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.evneren.consumescan")) {
					// Building a new VerificationConsumeList on the same view replaces the old
					// list object so the data is loaded again.
					verificationConsumeList = new VerificationConsumeList(listView, VerificationConsumeActivity.this);	
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evneren.consumescan");
		registerReceiver(broadcastReceiver, filter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoaderUtil.clearCache();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void linkUiVar() {
		llayoutList = (LinearLayout) findViewById(R.id.llayoutList);
		textEmpty = (TextView) findViewById(R.id.textEmpty);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
	}

	@Override
	public void bindListener() {
	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("验证消费");
		hideRightPic(false);
		// The nav bar's right image is given the scan icon, and its click listener starts the
		// scanner.
		getRightPic().setBackgroundResource(R.drawable.scan_icon);
		getRightPic().setOnClickListener(new View.OnClickListener() {//扫描按钮
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CaptureActivity.class);
	        	startActivity(intent);
			}
		});
		verificationConsumeList = new VerificationConsumeList(listView, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Unlike the other list screens, this one also swaps the list's visibility, so only one of the
	 * empty text and the list is shown at a time.
	 */
	public void showEmpty(){
		textEmpty.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	public void disshowEmpty(){
		textEmpty.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
	
}
