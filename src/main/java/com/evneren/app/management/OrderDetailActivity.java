package com.evneren.app.management;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.MessageDetailType;
import com.evneren.app.type.OrderDetailType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;

import java.util.ArrayList;

public class OrderDetailActivity extends FLActivity {
	String order_sn;
	String id;
	int is_message;

	private TextView textOrderMoney;
	private TextView textContacts;
	private TextView textPhone;
	private TextView textCreate;
	private TextView textRemark;
	private LinearLayout llayoutGoodsInfo;
	private ScrollView mScrollView;
	private LayoutInflater mInflater;

	ArrayList<OrderDetailType.Goods> goodList;
	ArrayList<MessageDetailType.Goods> goodList2;
	CallBack callback = new CallBack() {

		@Override
		public void onSuccess(String dataStr) {
			Gson gson = new Gson();
			try {
				OrderDetailType data = gson.fromJson(dataStr,OrderDetailType.class);
				textOrderMoney.setText(data.pay_price);
				textPhone.setText(data.account);
				textCreate.setText(data.created_at);
				if (data.remark.length() == 0) {
					textRemark.setText("无");
				} else {
					textRemark.setText(data.remark);
				}

				if (data.goodList != null) {
					goodList = data.goodList;
					llayoutGoodsInfo.removeAllViews();
					for (int i = 0; i < goodList.size(); i++) {
						View v = mInflater.inflate(
								R.layout.list_item_goods2, null);

						ImageView image = (ImageView) v
								.findViewById(R.id.imageIcon);
						TextView textName = (TextView) v
								.findViewById(R.id.textName);

						TextView textPrice = (TextView) v
								.findViewById(R.id.textPrice);
						TextView textNum = (TextView) v
								.findViewById(R.id.textNum);
						TextView textStatus = (TextView) v
								.findViewById(R.id.textStatus);

						ImageLoaderUtil.setImage(
								image, goodList.get(i).image,
								R.drawable.default_image_100);
						textName.setText(goodList.get(i).good_name);
						textPrice.setText(goodList.get(i).good_price);
						textNum.setText("x" + goodList.get(i).good_num);
						
						if (data.status.equals("0")) {
							textStatus.setText("待付款");
						} else if (data.status.equals("1")) {
							textStatus.setText("待消费");
						} else if (data.status.equals("3")) {
							textStatus.setText("已完成");
						} else if (data.status.equals("-1")) {
							textStatus.setText("已取消");
						} else if (data.status.equals("-2")) {
							textStatus.setText("已删除");
						} else if (data.status.equals("-3")) {
							textStatus.setText("退款中");
						} else if (data.status.equals("-4")) {
							textStatus.setText("退款完成");
						}

						llayoutGoodsInfo.addView(v);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mScrollView.setVisibility(View.VISIBLE);
			dismissLoadingLayout();
		}
		@Override
		public void onFailure(String str) {
			super.onFailure(str);
			if (str.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else {
				showMessage(str);
			}
			dismissLoadingLayout();
		}
	};

	CallBack callback_message = new CallBack() {

		@Override
		public void onSuccess(String dataStr) {
			Gson gson = new Gson();
			try {
				MessageDetailType data = gson.fromJson(dataStr,MessageDetailType.class);
				textOrderMoney.setText(data.orderInfo.pay_price);
				textPhone.setText(data.orderInfo.account);
				textCreate.setText(data.orderInfo.created_at);
				if (data.orderInfo.remark.length() == 0) {
					textRemark.setText("无");
				} else {
					textRemark.setText(data.orderInfo.remark);
				}

				if (data.orderInfo.goodList != null) {
					goodList2 = data.orderInfo.goodList;
					llayoutGoodsInfo.removeAllViews();
					for (int i = 0; i < goodList2.size(); i++) {
						View v = mInflater.inflate(R.layout.list_item_goods2, null);

						ImageView image = (ImageView) v.findViewById(R.id.imageIcon);
						TextView textName = (TextView) v.findViewById(R.id.textName);

						TextView textPrice = (TextView) v.findViewById(R.id.textPrice);
						TextView textNum = (TextView) v.findViewById(R.id.textNum);
						TextView textStatus = (TextView) v.findViewById(R.id.textStatus);

						ImageLoaderUtil.setImage(image, goodList2.get(i).image, R.drawable.default_image_100);
						textName.setText(goodList2.get(i).good_name);
						textPrice.setText(goodList2.get(i).good_price);
						textNum.setText("x" + goodList2.get(i).good_num);
						
						if (data.messageInfo.order_status.equals("0")) {
							textStatus.setText("待付款");
						} else if (data.messageInfo.order_status.equals("1")) {
							textStatus.setText("待消费");
						} else if (data.messageInfo.order_status.equals("3")) {
							textStatus.setText("已完成");
						} else if (data.messageInfo.order_status.equals("-1")) {
							textStatus.setText("已取消");
						} else if (data.messageInfo.order_status.equals("-2")) {
							textStatus.setText("已删除");
						} else if (data.messageInfo.order_status.equals("-3")) {
							textStatus.setText("退款中");
						} else if (data.messageInfo.order_status.equals("-4")) {
							textStatus.setText("退款完成");
						}

						llayoutGoodsInfo.addView(v);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mScrollView.setVisibility(View.VISIBLE);
			dismissLoadingLayout();
			sendBroadcast("com.evneren.msgview");
		}
		@Override
		public void onFailure(String str) {
			super.onFailure(str);
			if (str.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else {
				showMessage(str);
			}
			dismissLoadingLayout();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_order_detail);
		mInflater = (LayoutInflater) mActivity.getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		textOrderMoney = (TextView) findViewById(R.id.textOrderMoney);
		textContacts = (TextView) findViewById(R.id.textContacts);
		textPhone = (TextView) findViewById(R.id.textPhone);
		textCreate = (TextView) findViewById(R.id.textCreate);
		textRemark = (TextView) findViewById(R.id.textRemark);
		llayoutGoodsInfo = (LinearLayout) findViewById(R.id.llayoutGoodsInfo);
	}
	@Override
	public void bindListener() {

	}
	@Override
	public void ensureUi() {
		setNavbarTitleText("订单详情");
		order_sn = getIntent().getStringExtra("order_sn");
		id = getIntent().getStringExtra("id");
		is_message = getIntent().getIntExtra("is_message",0);
		mScrollView.setVisibility(View.GONE);
		showLoadingLayout("加载中...");
		if (is_message == 2){
			Api api = new Api(callback_message, mApp);
			api.messageView(id);
		}else {
			Api api = new Api(callback, mApp);
			api.orderDetail(order_sn);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
