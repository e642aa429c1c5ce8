/*
 * Shows one after-sales refund request, lets the merchant first agree to the request and then
 * agree to the refund, and counts down the time left. ensureUi reads the request id and order
 * status from the launching intent, hides the content, and asks the server for details through
 * serviceDetail with callback. That callback fills the text fields, picks which button is active,
 * stores the remaining seconds and posts the first tick to handler, which then re-posts itself
 * every second. Each button stores the chosen action in type and opens a confirm layout;
 * confirming sends serviceAction(id, type), whose callback updates the buttons and broadcasts
 * "com.evneren.salesreturnaction".
 */
package com.evneren.app.management;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.SalesReturnDetail;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;

/**售后服务待处理页面
 * 
 * @describe 展示商家售后服务的处理页面，进行处理申请或者退款
 */
public class SalesReturnHandleActivity extends FLActivity{

	private LinearLayout llayoutCountdown;//倒计时的线型布局
	private LinearLayout llayoutImages;//图片的线型布局
	private LinearLayout llayoutDialog;//对话框的线型布局
	private TextView text,textDesc,textDCancel,textDSure;//无图片提示,描述提示,对话框取消、确定的文字
	private TextView textType,textReason,textMoney,textRemark;//类型、退款原因、退款金额、备注
	private TextView textDay,textHour,textMin,textSecond;//倒计时的时间显示
	private Button btnAgreeApply,btnAgreeMoneyReturn;//同意申请、同意退款
	private ScrollView mScrollView;//主体显示
	DisplayMetrics dm;//屏幕宽高
	private Intent intent;
	String id;//执行信息携带的ID
	int type;//执行的方式
	String order_status;//是否可以点击申请退款
	/**
	 * Remaining seconds for the countdown. The handler subtracts one before it formats the value,
	 * so the first tick already shows one second less than the server sent.
	 */
	long timestamp = 0;//倒计时的秒数
	Handler handler;//倒计时轮询
	/**
	 * Handles the detail response. Any exception while parsing or filling views is only printed,
	 * and the content is still made visible and loading is dismissed afterwards.
	 */
	CallBack callback = new CallBack() {//退货退款详情获取的回调
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				SalesReturnDetail salesReturnDetail = gson.fromJson(
						response, SalesReturnDetail.class);
				// status "0" is checked first, so it enables only the apply button whatever
				// order_status holds.
				if(salesReturnDetail.status.equals("0")){//可同意申请
					btnAgreeApply.setEnabled(true);
					btnAgreeMoneyReturn.setEnabled(false);
					btnAgreeApply.setBackgroundResource(R.drawable.btn_sub_selector);
					btnAgreeMoneyReturn.setBackgroundResource(R.drawable.btn_bg_gray);
				}else if(order_status.equals("-3")){//可同意退款
					btnAgreeApply.setEnabled(false);
					btnAgreeMoneyReturn.setEnabled(true);
					btnAgreeApply.setBackgroundResource(R.drawable.btn_bg_gray);
					btnAgreeMoneyReturn.setBackgroundResource(R.drawable.btn_sub_selector);
				}else{
					btnAgreeApply.setEnabled(false);
					btnAgreeMoneyReturn.setEnabled(false);
					btnAgreeApply.setBackgroundResource(R.drawable.btn_bg_gray);
					btnAgreeMoneyReturn.setBackgroundResource(R.drawable.btn_bg_gray);
				}
				textType.setText("申请退款");
				textReason.setText(salesReturnDetail.title);
				textMoney.setText("￥"+salesReturnDetail.price);
				// An empty remark is shown as "无" so the field is never left blank.
				if(salesReturnDetail.remark.length() == 0){
					textRemark.setText("无");
				}else{
					textRemark.setText(salesReturnDetail.remark);
				}
				// Seeds the countdown and sends tick 1 at once. Example: time 90061 becomes 90060
				// on the first tick, which is 1 day, 1 hour, 1 minute and 0 seconds, shown as "01"
				// "01" "01" "00".
				timestamp = salesReturnDetail.time;
				Message message = handler.obtainMessage(1);
				handler.sendMessage(message);
				if(salesReturnDetail.picsArr != null && salesReturnDetail.picsArr.size() > 0){//图片处理
					// Old thumbnails are cleared first so that loading again does not duplicate
					// images.
					llayoutImages.removeAllViews();
					for(int i = 0;i<salesReturnDetail.picsArr.size();i++){
						final int index = i;
						ImageView imagev = new ImageView(mContext);
						// Each thumbnail is a 70dp square with a 10dp left margin, converted with
						// dm.density; at density 2.0 that is 140px with a 20px margin.
						LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
								(int) (70 * dm.density),
								(int) (70 * dm.density));
						paramsText.leftMargin = (int) (10 * dm.density);
						imagev.setLayoutParams(paramsText);
						imagev.setScaleType(ImageView.ScaleType.CENTER_CROP);
						ImageLoaderUtil.setImage(imagev, salesReturnDetail.picsArr.get(index), R.drawable.default_image_100);
						imagev.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
						llayoutImages.addView(imagev);
					}
				}else{
					// With no pictures the image row is hidden and the placeholder text is shown
					// instead.
					llayoutImages.setVisibility(View.GONE);
					text.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mScrollView.setVisibility(View.VISIBLE);
			// 请求完成
			dismissLoadingLayout();
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			// "异地登录" means the session is no longer valid: the stored token is cleared, the push
			// preference is set to null, and the sign-in screen is opened. Any other message is
			// shown as it is.
			if(message.equals("异地登录")){//异地登录，状态重置
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH",null);
				Intent intent = new Intent(mContext,SignInActivity.class);
				startActivity(intent);
			}else{
				showMessage(message);
			}
			// 请求完成
			dismissLoadingLayout();
		}

	};
	/**
	 * Handles the result of serviceAction. Both the success and the failure paths restore the
	 * scroll view that was hidden when the action was confirmed.
	 */
	CallBack callback_agree = new CallBack() {//处理的请求回调

		@Override
		public void onSuccess(String response) {//处理完成处理
			// type 1 (request agreed) moves on to the refund step by enabling only the refund
			// button. type 2 (refund done) disables both buttons.
			if(type == 1){//如果是同意申请，切换执行方式
				showMessage("已同意退款申请！");
				btnAgreeApply.setBackgroundResource(R.drawable.btn_bg_gray);
				btnAgreeMoneyReturn.setBackgroundResource(R.drawable.btn_sub_selector);
				btnAgreeApply.setEnabled(false);
				btnAgreeMoneyReturn.setEnabled(true);
			}else{
				showMessage("退款成功！");
				btnAgreeApply.setBackgroundResource(R.drawable.btn_bg_gray);
				btnAgreeMoneyReturn.setBackgroundResource(R.drawable.btn_bg_gray);
				btnAgreeApply.setEnabled(false);
				btnAgreeMoneyReturn.setEnabled(false);
			}
			// SalesReturnManagementActivity listens for this action and rebuilds its list.
			sendBroadcast("com.evneren.salesreturnaction");
			dismissLoadingLayout();
			mScrollView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			if(message.equals("异地登录")){//异地登录，状态重置
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH",null);
				Intent intent = new Intent(mContext,SignInActivity.class);
				startActivity(intent);
			}else{
				showMessage(message);
			}
			// 请求完成
			dismissLoadingLayout();
			mScrollView.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_sales_return_handle);

		// Screen metrics are read once here; only dm.density is used, to size the thumbnails.
		dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		llayoutCountdown = (LinearLayout) findViewById(R.id.llayoutCountdown);
		llayoutImages = (LinearLayout) findViewById(R.id.llayoutImages);
		llayoutDialog = (LinearLayout) findViewById(R.id.llayoutDialog);
		
		text = (TextView) findViewById(R.id.text);
		textDesc = (TextView) findViewById(R.id.textDesc);
		textDCancel = (TextView) findViewById(R.id.textDCancel);
		textDSure = (TextView) findViewById(R.id.textDSure);
		
		btnAgreeMoneyReturn = (Button) findViewById(R.id.btnAgreeMoneyReturn);
		btnAgreeApply = (Button) findViewById(R.id.btnAgreeApply);
		
		textType = (TextView) findViewById(R.id.textType);
		textReason = (TextView) findViewById(R.id.textReason);
		textMoney = (TextView) findViewById(R.id.textMoney);
		textRemark = (TextView) findViewById(R.id.textRemark);
		
		textDay = (TextView) findViewById(R.id.textDay);
		textHour = (TextView) findViewById(R.id.textHour);
		textMin = (TextView) findViewById(R.id.textMin);
		textSecond = (TextView) findViewById(R.id.textSecond);
	}

	@Override
	public void bindListener() {
		btnAgreeApply.setOnClickListener(new View.OnClickListener() {//同意申请的按钮处理
			
			@Override
			public void onClick(View v) {
				// type is a field, so the button clicked last decides which action the confirm
				// button sends.
				type = 1;
				llayoutDialog.setVisibility(View.VISIBLE);
				textDesc.setText("您确定同意退款申请吗？");
			}
		});
		btnAgreeMoneyReturn.setOnClickListener(new View.OnClickListener() {//同意退款的按钮处理
			
			@Override
			public void onClick(View v) {
				type = 2;
				llayoutDialog.setVisibility(View.VISIBLE);
				textDesc.setText("您确定要退款吗？");
			}
		});
		textDCancel.setOnClickListener(new View.OnClickListener() {//取消对话框
			
			@Override
			public void onClick(View v) {
				llayoutDialog.setVisibility(View.GONE);
			}
		});
		textDSure.setOnClickListener(new View.OnClickListener() {//确定对话框
			
			@Override
			public void onClick(View v) {
				llayoutDialog.setVisibility(View.GONE);
				// Content is hidden while the action runs; callback_agree shows it again.
				mScrollView.setVisibility(View.GONE);
				showLoadingLayout("加载中...");
				new Api(callback_agree, mApp).serviceAction(id, type);
			}
		});
	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("处理退货退款");
		id = getIntent().getStringExtra("id");
		order_status = getIntent().getStringExtra("order_status");
		mScrollView.setVisibility(View.GONE);
		showLoadingLayout("加载中...");
		new Api(callback, mApp).serviceDetail(id);
		// handler is created here, after the detail request is sent, and the detail callback posts
		// its first message to it. Message 1 splits timestamp into days, hours, minutes and
		// seconds with 86400, 3600 and 60.
		handler = new Handler(){//倒计时轮询
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					timestamp -= 1;
					// At zero or below, no further tick is scheduled and every field shows "00".
					if (timestamp > 0) {
						// 计算
						int xdays = (int) (timestamp / 86400);
						int xhours = (int) (timestamp - xdays * 60 * 60 * 24)
								/ 3600;
						int xminutes = (int) (timestamp - xdays * 60 * 60 * 24 - xhours * 60 * 60)
								/ 60;
						int xseconds = (int) (timestamp - xdays * 60 * 60 * 24
								- xhours * 60 * 60 - xminutes * 60);

						// The next tick is posted one second later only while time remains, so the
						// loop ends by itself.
						Message message = handler.obtainMessage(1);
						handler.sendMessageDelayed(message, 1000);
						textDay.setText(setTime(xdays));
						textHour.setText(setTime(xhours));
						textMin.setText(setTime(xminutes));
						textSecond.setText(setTime(xseconds));
					} else {
						textDay.setText("00");
						textHour.setText("00");
						textMin.setText("00");
						textSecond.setText("00");
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes pending ticks so the countdown stops posting after the screen is gone.
		handler.removeMessages(1);
	}

	/**
	 * Pads values to two digits: 7 gives "07", 12 gives "12", and 0 or a negative value gives
	 * "00".
	 */
	public String setTime(long time) {
		if (time <= 0) {
			return "00";
		} else if (time < 10) {
			return "0" + time;
		} else {
			return "" + time;
		}
	}
}
