/*
 * Loads the user's verified consumption orders page by page into a pull-to-refresh list, ten per
 * page, and shows them as tappable rows. The constructor starts the first load, and asyncData
 * requests the current page through Api with the shared callback. The callback parses the JSON
 * with Gson and, depending on the base class's actionType, replaces or extends mDataList. It then
 * sets whether more pages exist and closes the loading indicators. matchListItem chooses the row
 * layout and inGetView fills it, while the empty-state view is switched through the hosting
 * activity.
 */
package com.evneren.app.list;

import android.content.Intent;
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
import com.evneren.app.management.OrderDetailActivity;
import com.evneren.app.management.VerificationConsumeActivity;
import com.evneren.app.type.VerificationConsume;
import com.evneren.app.type.VerificationConsumeType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.widget.FLActivity;

import java.util.ArrayList;

public class VerificationConsumeList extends MSPullListView {
	private final String TAG = "VerificationConsumeList";

	private MainApplication mainApp;

	VerificationConsumeActivity activity;
	/**
	 * True only until the first asyncData call, so only that first request shows the full-screen
	 * loading layout.
	 */
	boolean refresh = true;

	public VerificationConsumeList(PullToRefreshListView lv,
			VerificationConsumeActivity activity) {
		// 2: 顶部与底部都可刷新
		super(lv, 2, activity);
		mainApp = activity.mApp;
		this.activity = activity;
		initStart();
	}

	/**
	 * Lets the activity reload from the top through the base class's refreshStart.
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

		// Row listener handed to every MSListViewItem; its body is empty, and opening an order is
		// wired to llayoutOrderDetail in inGetView instead.
		itemOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		};
	}

	@Override
	public void inGetView(View view, int index) {
		// Binds only VerificationConsume entries, the one type matchListItem gives a layout.
		if (mDataList.get(index) instanceof VerificationConsume) {
			final VerificationConsume verificationConsume = (VerificationConsume) mDataList
					.get(index);

			LinearLayout llayoutOrderDetail = (LinearLayout) view
					.findViewById(R.id.llayoutOrderDetail);
			// 取view
			TextView textName = (TextView) view.findViewById(R.id.textName);
			TextView textStatus = (TextView) view.findViewById(R.id.textStatus);
			TextView textNumber = (TextView) view.findViewById(R.id.textNumber);
			TextView textTime = (TextView) view.findViewById(R.id.textTime);

			// 赋值
			textName.setText(verificationConsume.good_name);
			if (verificationConsume.status.equals("3")) {
				textStatus.setText("已验证");
			}
			textNumber.setText(verificationConsume.order_sn);
			textTime.setText(verificationConsume.verify_time);
			// Reattached on each bind so a reused row opens the order it currently shows; order_sn
			// and account are passed as the "order_sn" and "phone" extras.
			llayoutOrderDetail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, OrderDetailActivity.class);
					intent.putExtra("order_sn", verificationConsume.order_sn);
					intent.putExtra("phone", verificationConsume.account);
					mActivity.startActivity(intent);
				}
			});
		}

	}

	@Override
	public MSListViewItem matchListItem(Object obj, int index) {
		// Stays null for any object that is not a VerificationConsume.
		MSListViewItem LVItem = null;

		if (obj instanceof VerificationConsume) {
			LVItem = new MSListViewItem(index, mActivity,
					R.layout.list_item_order, itemOnClickListener);
		}
		return LVItem;
	}

	@Override
	public void asyncData() {

		if (refresh) {
			((FLActivity) mActivity).showLoadingLayout("努力加载中...");
			refresh = false;
		}
		// page and mPerpage come from the base class; the reply is handled by callback below.
		new Api(callback, mainApp).verifyOrderList(page, mPerpage);
	}

	CallBack callback = new CallBack() {

		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			// Remains null if parsing throws or yields null; a refresh then ends with an empty
			// list and no further pages.
			ArrayList<VerificationConsume> mList = null;
			try {
				// 解析json格式的数据
				VerificationConsumeType verificationConsumeType = gson.fromJson(
						response, VerificationConsumeType.class);
				if (verificationConsumeType != null) {
					mList = verificationConsumeType.items;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// 1、2: 刷新，先清空；3: 加载更多
			switch (actionType) {
			// Cases 1 and 2 fall through into 3, so a refresh clears both lists and then appends
			// exactly like a load-more.
			case 1:
			case 2:
				mLVIsList.clear();
				mDataList.clear();
			case 3:
				if (mList != null) {
					// The empty state appears only when page 1 comes back empty; an empty later
					// page adds nothing.
					if (mList.size() == 0 && page == 1) {
						showSearchEmpty();
					} else {
						DisSearchEmpty();
						mDataList.addAll(mList);
					}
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
			// A failed load-more steps page back so the next attempt requests the same page; a
			// failed refresh empties the list.
			if (actionType == 3) {
				page--;
			} else {
				mLVIsList.clear();
				mDataList.clear();
			}

			// This error text ends the session: the stored token is blanked, the push preference
			// is nulled and the sign-in screen is opened.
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

			// Runs on both error paths so the pull indicator and loading overlay close.
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();
		}
	};

	private View.OnClickListener itemOnClickListener;

	public void showSearchEmpty() {
		activity.showEmpty();
	}

	public void DisSearchEmpty() {
		activity.disshowEmpty();
	}

}
