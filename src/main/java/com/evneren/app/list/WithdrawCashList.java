/*
 * Loads the user's cash withdrawal records page by page into a pull-to-refresh list, ten per page.
 * The constructor starts the first load, and asyncData calls encashmentList with the shared
 * callback. The callback parses the JSON with Gson and clears or appends mDataList according to
 * the base class's actionType. It then decides whether another page exists and closes the loading
 * indicators. matchListItem picks the row layout and inGetView fills in time, status and amount.
 */
package com.evneren.app.list;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mslibs.api.CallBack;
import com.mslibs.widget.MSListViewItem;
import com.mslibs.widget.MSPullListView;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.main.MainApplication;
import com.evneren.app.management.WithdrawCashListActivity;
import com.evneren.app.type.WithdrawCashType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.widget.FLActivity;

import java.util.ArrayList;

public class WithdrawCashList extends MSPullListView {
	private final String TAG = "WithdrawCashList";

	private MainApplication mainApp;

	/**
	 * Cleared by the first asyncData call, so only the initial request shows the full-screen
	 * loading layout.
	 */
	boolean refresh = true;
	WithdrawCashListActivity activity;

	public WithdrawCashList(PullToRefreshListView lv,
			WithdrawCashListActivity activity) {

		// 2: 顶部与底部都可刷新
		super(lv, 2, activity);
		mainApp = activity.mApp;
		this.activity = activity;
		initStart();
	}

	/**
	 * Lets the activity reload from page one through refreshStart.
	 */
	public void refresh() {
		refreshStart();
	}

	@Override
	public void ensureUi() {
		// 设置每页拉取数据条数
		mPerpage = 10;
		// 初始化数据区
		super.ensureUi();
		// Passed to every row item; its body is empty, so tapping a withdrawal row does nothing.
		itemOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}

		};

	}

	@Override
	public void inGetView(View view, int index) {
		// Lets the base class bind the row before the withdrawal fields are set.
		super.inGetView(view, index);

		if (mDataList.get(index) instanceof WithdrawCashType.WithdrawCash) {
			final WithdrawCashType.WithdrawCash cash = (WithdrawCashType.WithdrawCash) mDataList.get(index);
			// 节点引用
			LinearLayout llayoutAll = (LinearLayout) view
					.findViewById(R.id.llayoutAll);
			TextView textTime = (TextView) view.findViewById(R.id.textTime);
			TextView textStatus = (TextView) view.findViewById(R.id.textStatus);
			TextView textMoney = (TextView) view.findViewById(R.id.textMoney);

			// 赋值
			textTime.setText(cash.created_at);
			// Status "0" is shown as pending and "1" as paid, and any other value is shown as
			// failed, each with its own color.
			if (cash.status.equals("0")) {
				textStatus.setText("待审核");
				textStatus.setTextColor(mActivity.getResources().getColor(
						R.color.orange_ff99));
			} else if (cash.status.equals("1")) {
				textStatus.setText("已打款");
				textStatus.setTextColor(mActivity.getResources().getColor(
						R.color.home_top_bg));
			} else {
				textStatus.setText("审核失败");
				textStatus.setTextColor(mActivity.getResources().getColor(
						R.color.red_b9));
			}
			// The amount is shown with a leading minus, e.g. value "50" displays as "-50".
			textMoney.setText("-" + cash.value);

		}
	}

	@Override
	public MSListViewItem matchListItem(Object obj, int index) {
		// Null for anything other than a WithdrawCash entry.
		MSListViewItem LVItem = null;

		if (obj instanceof WithdrawCashType.WithdrawCash) {
			LVItem = new MSListViewItem(index, mActivity,
					R.layout.list_item_withdraw_cash_list, itemOnClickListener);
		}
		return LVItem;
	}

	@Override
	public void asyncData() {
		Log.e(TAG, "asyncData");
		if (refresh) {
			((FLActivity) mActivity).showLoadingLayout("努力加载中...");
			refresh = false;
		}
		// page and mPerpage are held by the base class; results arrive in callback.
		new Api(callback, mainApp).encashmentList(page, mPerpage);

	}

	CallBack callback = new CallBack() {

		@Override
		public void onSuccess(String response) {
			// Null when parsing fails or items is absent; then nothing is appended and no further
			// page is offered.
			ArrayList<WithdrawCashType.WithdrawCash> mList = null;
			Gson gson = new Gson();
			WithdrawCashType withdrawCashType;
			try {
				withdrawCashType = gson.fromJson(response,
						WithdrawCashType.class);
				if (withdrawCashType != null && withdrawCashType.items != null) {
					mList = withdrawCashType.items;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

			// 1、2: 刷新，先清空；3: 加载更多
			switch (actionType) {

			// Refresh cases fall through into case 3, so they clear the lists and then append the
			// new page.
			case 1:
			case 2:
				mLVIsList.clear();
				mDataList.clear();
			case 3:
				// Unlike the verification list, an empty first page does not switch on the empty
				// state here.
				if (mList != null) {
					mDataList.addAll(mList);
				}
				break;
			}
			// 判断还有没有新的数据
			if (mList != null && mList.size() >= mPerpage) {
				setMorePage(true);
			} else {
				setMorePage(false);
			}
			// 关闭下拉刷新的弹窗
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();

		}

		@Override
		public void onFailure(final String errorMessage) {
			// A failed load-more rolls page back for a retry of the same page, and a failed
			// refresh empties the list.
			if (actionType == 3) {
				page--;
			} else {
				mLVIsList.clear();
				mDataList.clear();
			}

			// This error text clears the stored token and push preference and sends the user to
			// sign in.
			if (errorMessage.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mainApp.setPreference("local.evneren.token",
						""); /* 清除本地存储token */
				mainApp.setPreference("local.evneren.PUSH",
						null); /* 清除本地存储的推送 */
				Intent intent = new Intent(mContext, SignInActivity.class);
				mActivity.startActivity(intent);
			} else {
				showMessage(errorMessage);
			}

			// Closes the pull indicator and loading overlay on every failure path.
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();
		}
	};

	private View.OnClickListener itemOnClickListener;

	// 显示查询无数据
	public void showSearchEmpty() {
		activity.showEmpty();
	}

	// 显示有数据
	public void DisSearchEmpty() {
		activity.disshowEmpty();
	}

}
