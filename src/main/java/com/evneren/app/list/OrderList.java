/*
 * Drives a paged, pull-to-refresh list of orders of one `type` for either of two order-management
 * screens, drawing each order as a list_item_order2 row. asyncData requests the current page of
 * mPerpage orders through Api.orderList. The callback parses the JSON into OrderType, rebuilds or
 * extends mDataList according to actionType, and decides whether another page can be loaded.
 * inGetView binds each row, routes taps to one of three detail screens, and passes the response's
 * statistics to the host screen through showActivity. Both callback branches close the loading
 * layout that asyncData opens.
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
import com.evneren.app.management.OrderDetailActivity;
import com.evneren.app.management.OrderDetailActivity2;
import com.evneren.app.management.OrderDetailActivity3;
import com.evneren.app.management.OrderManagementActivity;
import com.evneren.app.management.OrderManagementActivity2;
import com.evneren.app.type.Order;
import com.evneren.app.type.OrderType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.widget.FLActivity;

import java.util.ArrayList;

public class OrderList extends MSPullListView {
	private final String TAG = "OrderList";
	private MainApplication mainApp;
	/**
	 * Order category sent with every page request; it is fixed at construction.
	 */
	int type;
	ArrayList<Order> items = null;
	/**
	 * Totals from the latest response that had items. It is only replaced when items are present,
	 * so an earlier value stays otherwise.
	 */
	OrderType.Statistics statistics;

	/**
	 * Used from OrderManagementActivity2, where activity stays null, so showActivity reports to
	 * activity2. The fields are set before initStart so they are in place for any load it starts.
	 */
	public OrderList(PullToRefreshListView lv, OrderManagementActivity2 activity, int type) {
		super(lv, 2, activity);
		mainApp = activity.mApp;
		this.activity2 = activity;
		this.type = type;
		this.initStart();
	}

	/**
	 * Used from OrderManagementActivity; activity2 stays null here.
	 */
	public OrderList(PullToRefreshListView lv, OrderManagementActivity activity, int type) {
		super(lv, 2, activity);
		mainApp = activity.mApp;
		this.activity = activity;
		this.type = type;
		this.initStart();
	}

	public void refresh() {
		this.refreshStart();
	}

	OrderManagementActivity activity;
	OrderManagementActivity2 activity2;
	private View.OnClickListener itemOnClickListener;

	@Override
	public void ensureUi() {
		// Ten rows per request: asyncData sends this as the page size, and onSuccess compares the
		// returned count with it.
		mPerpage = 10;
		super.ensureUi();
		// This row-level listener does nothing; taps are handled by the listener put on
		// llayoutOrderDetail in inGetView.
		itemOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		};
	}

	@Override
	public void inGetView(View view, int position) {
		super.inGetView(view, position);
		if (mDataList.get(position) instanceof Order) {
			final Order order = (Order) mDataList.get(position);
			LinearLayout llayoutOrderDetail = (LinearLayout) view.findViewById(R.id.llayoutOrderDetail); 
			LinearLayout llayoutContact = (LinearLayout) view.findViewById(R.id.llayoutContact);
			TextView textOrderNum = (TextView) view.findViewById(R.id.textOrderNum);
			TextView textContact = (TextView) view.findViewById(R.id.textContact);
			TextView textPhone = (TextView) view.findViewById(R.id.textPhone);
			TextView textTime = (TextView) view.findViewById(R.id.textTime);
			TextView textStatus = (TextView) view.findViewById(R.id.textStatus);
			TextView textMoney = (TextView) view.findViewById(R.id.textMoney);
			
			textOrderNum.setText(order.order_sn);
			// Type "1" orders show the account in the phone field and hide the contact row; every
			// other type shows tel and the contact name.
			if(order.type.equals("1")){
				textPhone.setText(order.account);
				llayoutContact.setVisibility(View.GONE);
			}else{
				textPhone.setText(order.tel);
				llayoutContact.setVisibility(View.VISIBLE);
				textContact.setText(order.name);
			}
			// Type "1" has no shipping states, so status 1 reads as awaiting use and status 2 gets
			// no label; other types map 1 and 2 to awaiting shipment and shipped. An unmatched
			// status leaves the text as it was.
			if(order.type.equals("1")){
				if(order.status.equals("0")){//0：待付款
					textStatus.setText("待付款");
				}else if(order.status.equals("1")){
					textStatus.setText("待消费");					
				}else if(order.status.equals("3")){//3：已完成
					textStatus.setText("已完成");
				}else if(order.status.equals("-1")){// -1：已取消
					textStatus.setText("已取消");
				}else if(order.status.equals("-2")){// -2：已删除
					textStatus.setText("已删除");
				}else if(order.status.equals("-3")){// -3：退款中
					textStatus.setText("退款中");
				}else if(order.status.equals("-4")){// -4：退款完成
					textStatus.setText("退款完成");
				}
			}else{
				if(order.status.equals("0")){//0：待付款
					textStatus.setText("待付款");
				}else if(order.status.equals("1")){//1：待发货
					textStatus.setText("待发货");					
				}else if(order.status.equals("2")){//2：已发货
					textStatus.setText("已发货");
				}else if(order.status.equals("3")){//3：已完成
					textStatus.setText("已完成");
				}else if(order.status.equals("-1")){// -1：已取消
					textStatus.setText("已取消");
				}else if(order.status.equals("-2")){// -2：已删除
					textStatus.setText("已删除");
				}else if(order.status.equals("-3")){// -3：退款中
					textStatus.setText("退款中");
				}else if(order.status.equals("-4")){// -4：退款完成
					textStatus.setText("退款完成");
				}
			}
			// Pushes the totals from the latest response to the host screen each time a row binds.
			showActivity(statistics.sum,statistics.totalPrice);
			
			textTime.setText(order.created_at);
			textMoney.setText("￥"+order.pay_price);
			
			llayoutOrderDetail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Type "1" opens OrderDetailActivity. Type "2" opens OrderDetailActivity2 for
					// statuses 1, 2 and -3 and OrderDetailActivity3 otherwise; for example, a type
					// "2" order in status 3 goes to OrderDetailActivity3. Other types open
					// nothing, and each screen receives only order_sn.
					if(order.type.equals("1")){
						Intent intent = new Intent(mContext, OrderDetailActivity.class);
						intent.putExtra("order_sn", order.order_sn);
						mActivity.startActivity(intent);
					}else if(order.type.equals("2")){
						if(order.status.equals("1") || order.status.equals("2")|| order.status.equals("-3")){
							Intent intent = new Intent(mContext, OrderDetailActivity2.class);
							intent.putExtra("order_sn", order.order_sn);
							mActivity.startActivity(intent);
						}else{
							Intent intent = new Intent(mContext, OrderDetailActivity3.class);
							intent.putExtra("order_sn", order.order_sn);
							mActivity.startActivity(intent);
						}
						
					}
					
				}
			});

		}
	}

	@Override
	public MSListViewItem matchListItem(Object obj, int position) {
		MSListViewItem LVItem = null;
		if (obj instanceof Order) {
			// Any object that is not an Order yields null.
			LVItem = new MSListViewItem(position, mActivity, R.layout.list_item_order2, itemOnClickListener);
		}
		return LVItem;
	}

	CallBack callback = new CallBack() {
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			// Reset first, so a parse failure or missing items leaves items null; then nothing is
			// added and further pages are turned off.
			items = null;
			try {
				OrderType orderType = gson.fromJson(response, OrderType.class);
				if (orderType != null && orderType.items != null) {
					items = orderType.items;
					statistics = orderType.statistics;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

			// Actions 1 and 2 replace the list; action 3 appends to the rows already shown.
			switch (actionType) {
			case 1:
			case 2:
				mLVIsList.clear();
				mDataList.clear();
				// falls through to append the loaded items
			case 3:
				if (items != null) {
					// An empty first page reports a count of 0 and a total of 0.00 to the host
					// instead of adding rows.
					if (page == 1 && items.size() == 0) {
						showActivity("0","0.00");
					} else {
						mDataList.addAll(items);
					}
				}
				break;
			default:
				break;
			}
			// A full page means more may follow: 10 items with mPerpage 10 enables loading more,
			// while 7 items disables it.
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
			// A failed append steps page back by one and keeps the rows already shown; any other
			// failed action empties the list.
			if (actionType == 3) {
				page--;
			} else {
				mLVIsList.clear();
				mDataList.clear();
			}
			// The server's "logged in elsewhere" message ends the session: the stored token is
			// blanked, the push preference is set to null, and the sign-in screen opens.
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
		new Api(callback, mainApp).orderList(page, mPerpage, type);
	}
	
	/**
	 * activity2 is preferred when set, which matches whichever constructor built this list.
	 */
	public void showActivity(String sum,String totalPrice) {
		if(activity2 != null){
			activity2.showActivity(sum,totalPrice);
		}else{
			activity.showActivity(sum,totalPrice);
		}
	}
}
