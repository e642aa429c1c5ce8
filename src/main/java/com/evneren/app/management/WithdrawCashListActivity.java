/*
 * Shows the merchant's withdrawal records, loaded by a WithdrawCashList built on the
 * pull-to-refresh list view and this activity. showEmpty and disshowEmpty only toggle the empty
 * text and leave the list visible.
 */
package com.evneren.app.management;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evneren.app.R;
import com.evneren.app.list.WithdrawCashList;
import com.evneren.app.widget.FLActivity;

/** 提现记录列表
 * 
 */
public class WithdrawCashListActivity extends FLActivity
{
	private TextView textEmpty;
	private LinearLayout llayoutList;
	private PullToRefreshListView listView;
	WithdrawCashList withdrawCashList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_withdraw_cash_list);
		
		linkUiVar();
		bindListener();
		ensureUi();
	}
	
	@Override
	public void linkUiVar() {
		llayoutList = (LinearLayout) findViewById(R.id.llayoutList);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		textEmpty = (TextView) findViewById(R.id.textEmpty);
	}

	@Override
	public void bindListener() {
	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("提现记录");
		// The list object is built once here. This screen has no receiver, so it does not rebuild
		// itself the way the return and verification screens do.
		withdrawCashList = new WithdrawCashList(listView, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	public void showEmpty(){
		textEmpty.setVisibility(View.VISIBLE);
	}
	public void disshowEmpty(){
		textEmpty.setVisibility(View.GONE);
	}
}
