/*
 * Order list screen with five status tabs. Each tap stores a status code in type, and setBtn
 * restyles the chosen tab and its underline, then builds a fresh OrderList for that code on the
 * pull-to-refresh list. A receiver registered in onCreate and removed in onDestroy rebuilds the
 * list for the current type whenever the update action arrives. showActivity writes the order
 * count and total money text.
 */
package com.evneren.app.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evneren.app.R;
import com.evneren.app.list.OrderList;
import com.evneren.app.widget.FLActivity;

public class OrderManagementActivity extends FLActivity{
	private PullToRefreshListView listView;
	private OrderList orderList;
	private TextView textOrderNum,textOrderMoney;
	private Button btnAll,btnPay,btnLoading,btnFinish,btnCancel;
	private View viewLine1,viewLine2,viewLine3,viewLine4,viewLine5;
	private Button btnSelect;
	private View viewSelect;
	private BroadcastReceiver orderBroadcastReceiver;
	
	/**
	 * Status code handed to OrderList; each click handler sets it before calling setBtn, which
	 * reads it.
	 */
	int type=0;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_order_management);
		linkUiVar();
		bindListener();
		ensureUi();
		// The receiver is registered after ensureUi, so the first list comes from ensureUi's
		// setBtn call, not from a broadcast.
		initBro();
	}
	
	
	public void initBro(){
		orderBroadcastReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Rebuilds the list with the current type only, leaving the tab styling unchanged.
				if(intent.getAction().equals("com.evneren.view.update")){
					orderList=new OrderList(listView, OrderManagementActivity.this,type);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evneren.view.update");
		registerReceiver(orderBroadcastReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the registerReceiver in initBro; each activity instance registers exactly
		// once.
		unregisterReceiver(orderBroadcastReceiver);
	}
	
	@Override
	public void linkUiVar(){
		listView=(PullToRefreshListView) findViewById(R.id.listView);
		textOrderNum=(TextView) findViewById(R.id.textOrderNum);
		textOrderMoney=(TextView) findViewById(R.id.textOrderMoney);
		
		btnAll=(Button) findViewById(R.id.btnAll);
		btnPay=(Button) findViewById(R.id.btnPay);
		btnLoading=(Button) findViewById(R.id.btnLoading);
		btnFinish=(Button) findViewById(R.id.btnFinish);
		btnCancel=(Button) findViewById(R.id.btnCancel);
		
		viewLine1=findViewById(R.id.viewLine1);
		viewLine2=findViewById(R.id.viewLine2);
		viewLine3=findViewById(R.id.viewLine3);
		viewLine4=findViewById(R.id.viewLine4);
		viewLine5=findViewById(R.id.viewLine5);
	}
	
	@Override
	public void bindListener(){
		btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				type=0;
				setBtn(btnAll, viewLine1);
			}
		});
		btnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				type=1;
				setBtn(btnPay, viewLine2);
			}
		});
		btnLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				type=2;
				setBtn(btnLoading, viewLine3);
			}
		});
		btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The codes here skip 3: Finish sends 4 and Cancel sends 5.
				type=4;
				setBtn(btnFinish, viewLine4);
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				type=5;
				setBtn(btnCancel, viewLine5);
			}
		});
	}
	
	@Override
	public void ensureUi(){
		setNavbarTitleText("订单管理");
		type=0;
		setBtn(btnAll, viewLine1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void setBtn(Button btn,View view){
		// btnSelect is null only on the first call, from ensureUi, so there is no earlier tab to
		// reset.
		if(btnSelect!=null){
			btnSelect.setTextColor(getResources().getColor(R.color.gray666));
			viewSelect.setVisibility(View.GONE);
			btnSelect.setSelected(false);
		}
		btnSelect=btn;
		viewSelect=view;
		btnSelect.setSelected(true);
		btn.setTextColor(getResources().getColor(R.color.home_top_bg));
		view.setVisibility(View.VISIBLE);
		// A new OrderList is built on every call, even when the same tab is tapped again.
		orderList=new OrderList(listView, OrderManagementActivity.this,type);
	}
	
	/**
	 * Shows the count and total exactly as given, with no formatting.
	 */
	public void showActivity(String sum,String totalPrice){
		textOrderNum.setText(sum);
		textOrderMoney.setText(totalPrice);
	}
}
