/*
 * Shows a paged, pull-to-refresh list of return requests for SalesReturnManagementActivity, loaded
 * through Api.goodServiceList and drawn with the same list_item_order2 row layout used for orders.
 * Each response is parsed into SalesReturnType; its items rebuild or extend mDataList according to
 * actionType, and its num is forwarded to the screen as rows bind. The screen's empty view appears
 * when the first page comes back empty and is hidden when rows arrive. A row tap opens either the
 * return-handling screen or an order detail screen, depending on order_status.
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
import com.evneren.app.management.OrderDetailActivity3;
import com.evneren.app.management.SalesReturnHandleActivity;
import com.evneren.app.management.SalesReturnManagementActivity;
import com.evneren.app.type.SalesReturn;
import com.evneren.app.type.SalesReturnType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.widget.FLActivity;

import java.util.ArrayList;

public class SalesReturnList extends MSPullListView {
	private final String TAG = "SalesReturnList";
	private MainApplication mainApp;
	/**
	 * Count from the latest response that had items; otherwise the value from an earlier response
	 * is kept.
	 */
	String num;
	ArrayList<SalesReturn> items = null;

	public SalesReturnList(PullToRefreshListView lv, SalesReturnManagementActivity activity) {
		super(lv, 2, activity);
		mainApp = activity.mApp;
		this.activity = activity;
		this.initStart();
	}

	public void refresh() {
		this.refreshStart();
	}

	SalesReturnManagementActivity activity;
	private View.OnClickListener itemOnClickListener;

	@Override
	public void ensureUi() {
		// Ten rows per request; onSuccess compares the returned count with this to decide whether
		// another page exists.
		mPerpage = 10;
		super.ensureUi();
		// This listener does nothing; taps are handled on llayoutOrderDetail in inGetView.
		itemOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		};
	}

	@Override
	public void inGetView(View view, int position) {
		super.inGetView(view, position);
		if (mDataList.get(position) instanceof SalesReturn) {
			final SalesReturn salesReturn = (SalesReturn) mDataList.get(position);
			LinearLayout llayoutOrderDetail = (LinearLayout) view.findViewById(R.id.llayoutOrderDetail); 
			LinearLayout llayoutContact = (LinearLayout) view.findViewById(R.id.llayoutContact);
			TextView textOrderNum = (TextView) view.findViewById(R.id.textOrderNum);
			TextView textContact = (TextView) view.findViewById(R.id.textContact);
			TextView textPhone = (TextView) view.findViewById(R.id.textPhone);
			TextView textTime = (TextView) view.findViewById(R.id.textTime);
			TextView textStatus = (TextView) view.findViewById(R.id.textStatus);
			TextView textMoney = (TextView) view.findViewById(R.id.textMoney);
			
			// Unlike the order list, this list always shows the contact row.
			llayoutContact.setVisibility(View.VISIBLE);
			textOrderNum.setText(salesReturn.order_sn);
			textContact.setText(salesReturn.name);
			textPhone.setText(salesReturn.tel);
			textTime.setText(salesReturn.created_at);
			// Status 0 reads as pending. Otherwise, order_status -3 reads as handled and any other
			// non-null value reads as refunded. With a non-zero status and a null order_status,
			// the text is not set.
			if(salesReturn.status.equals("0")){
				textStatus.setText("待处理");
			}else if(salesReturn.order_status != null){
				if(salesReturn.order_status.equals("-3")){
					textStatus.setText("已处理");
				}else{
					textStatus.setText("已退款");
				}
			}
			showActivity(num);
			textMoney.setText("￥"+salesReturn.pay_price);
			
			llayoutOrderDetail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only returns whose order_status is -3 open SalesReturnHandleActivity, which
					// receives id and order_status. All others, including those with a null
					// order_status, open OrderDetailActivity3 by order_sn.
					if(salesReturn.order_status != null && salesReturn.order_status.equals("-3")){
						Intent intent = new Intent(mContext, SalesReturnHandleActivity.class);
						intent.putExtra("id",salesReturn.id);
						intent.putExtra("order_status",salesReturn.order_status);
						mActivity.startActivity(intent);
					}else{
						Intent intent = new Intent(mContext, OrderDetailActivity3.class);
						intent.putExtra("order_sn", salesReturn.order_sn);
						mActivity.startActivity(intent);
					}
				}
			});

		}
	}

	@Override
	public MSListViewItem matchListItem(Object obj, int position) {
		MSListViewItem LVItem = null;
		if (obj instanceof SalesReturn) {
			LVItem = new MSListViewItem(position, mActivity, R.layout.list_item_order2, itemOnClickListener);
		}
		return LVItem;
	}

	CallBack callback = new CallBack() {
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			// Cleared first, so a parse failure or missing items adds no rows and disables further
			// pages.
			items = null;
			try {
				SalesReturnType salesReturnType = gson.fromJson(response, SalesReturnType.class);
				if (salesReturnType != null && salesReturnType.items != null) {
					items = salesReturnType.items;
					num = salesReturnType.num;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

			// Actions 1 and 2 clear both lists before appending; action 3 only appends.
			switch (actionType) {
			case 1:
			case 2:
				mLVIsList.clear();
				mDataList.clear();
				// falls through to append the loaded items
			case 3:
				if (items != null) {
					// An empty first page shows the screen's empty view. Any other result hides
					// it, even an empty later page.
					if (page == 1 && items.size() == 0) {
						showSearchEmpty();
					} else {
						DisSearchEmpty();
						mDataList.addAll(items);
					}
				}
				break;
			default:
				break;
			}
			// More pages are offered only when a full page came back, for example 10 items out of
			// 10.
			if (items != null && items.size() >= mPerpage) {
				setMorePage(true);
			} else {
				setMorePage(false);
			}
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();
		}

		@Override
		public void onFailure(String message) {
			Log.e(TAG, "CallBack onFailure");
			// A failed append undoes one page step and keeps the rows shown; any other failure
			// empties the list.
			if (actionType == 3) {
				page--;
			} else {
				mLVIsList.clear();
				mDataList.clear();
			}
			// "Logged in elsewhere" blanks the stored token, sets the push preference to null, and
			// opens the sign-in screen.
			if (message.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mainApp.setPreference("local.evneren.token", "");
				mainApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				mActivity.startActivity(intent);
			} else {
				showMessage(message);
			}
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();
		}
	};

	@Override
	public void asyncData() {
		Log.e(TAG, "asyncData");
		((FLActivity) mActivity).showLoadingLayout("努力加载...");
		new Api(callback, mainApp).goodServiceList(page, mPerpage);
	}
	
	public void showSearchEmpty() {
		activity.showEmpty();
	}

	public void DisSearchEmpty() {
		activity.disshowEmpty();
	}
	
	public void showActivity(String num) {
		activity.showActivity(num);
	}
}
