/*
 * Serves as the shop dashboard: every resume hides the content, shows a loading layout and
 * requests shop info, and the callback fills in name, income, expiry and avatar. The same callback
 * saves the shop type and category ids to preferences, which LoadingActivity.gotoMain reads on the
 * next launch to choose this screen or MainActivity2. Each tile opens a management screen. A
 * broadcast receiver lives from onCreate to onDestroy and handles three actions: it reports a push
 * binding to the server, stops push work, or restarts it after sign-in. The back key needs two
 * presses to exit.
 */
package com.evneren.app.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.mslibs.api.CallBack;
import com.evneren.app.Manifest;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.management.AccountManagementActivity;
import com.evneren.app.management.FinaceManagementActivity;
import com.evneren.app.management.GoodsManagementActivity;
import com.evneren.app.management.MessageListActivity;
import com.evneren.app.management.OrderManagementActivity;
import com.evneren.app.management.VerificationConsumeActivity;
import com.evneren.app.type.HomePageType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.user.SystemSettingActivity;
import com.evneren.app.user.ValidDateInstructionActivity;
import com.evneren.app.util.AsyncImageUtils;
import com.evneren.app.util.PushUtils;
import com.evneren.app.widget.FLActivity;
import com.evneren.app.widget.RoundAngleImageView;

public class MainActivity extends FLActivity {

	ScrollView mScrollView;

	LinearLayout llayoutGoods;

	LinearLayout llayoutOrder;

	LinearLayout llayoutFinance;

	LinearLayout llayoutMessage;

	LinearLayout llayoutDrawback;

	LinearLayout llayoutAccount;

	Button btnSetting;

	RoundAngleImageView imageHead;

	TextView textName;

	TextView textMonthlyIncome;

	TextView textValidDate;

	TextView textDrawback;
	/**
	 * Back-press state: 1 means no back press yet, 2 means the next press exits. Nothing sets it
	 * back to 1.
	 */
	private int flag = 1;

	private BroadcastReceiver mainBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		linkUiVar();
		bindListener();
		ensureUi();
		mainBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// The push bind action forwards the user and channel ids, together with the
				// current token, to the server through callback_push.
				if (intent.getAction().equals("com.evneren.pushonbind")) {
					String user_id = intent.getStringExtra("intent.evneren.push.userid");
					String channel_id = intent.getStringExtra("intent.evneren.push.channelid");
					new Api(callback_push, mApp).updatePush(user_id, channel_id, mApp.getToken());
				} else if (intent.getAction().equals("com.evneren.unbindpush")) {
					stopPush();
				} else if (intent.getAction().equals("evneren.user.signin")) {
					initialPush();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evneren.pushonbind");
		filter.addAction("com.evneren.unbindpush");
		filter.addAction("evneren.user.signin");
		// Registered with the app's own broadcast permission, so only senders holding that
		// permission reach this receiver.
		registerReceiver(mainBroadcastReceiver, filter, Manifest.permission.BROADCAST, null);
		// Runs after registration so the receiver is already listening when push work starts.
		initialPush();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(mainBroadcastReceiver);
	}

	@Override
	public void linkUiVar() {
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		llayoutGoods = (LinearLayout) findViewById(R.id.llayoutGoods);
		llayoutOrder = (LinearLayout) findViewById(R.id.llayoutOrder);
		llayoutFinance = (LinearLayout) findViewById(R.id.llayoutFinance);
		llayoutMessage = (LinearLayout) findViewById(R.id.llayoutMessage);
		llayoutDrawback = (LinearLayout) findViewById(R.id.llayoutDrawback);
		llayoutAccount = (LinearLayout) findViewById(R.id.llayoutAccount);
		btnSetting = (Button) findViewById(R.id.btnSetting);
		imageHead = (RoundAngleImageView) findViewById(R.id.imageHead);
		textName = (TextView) findViewById(R.id.textName);
		textMonthlyIncome = (TextView) findViewById(R.id.textMonthlyIncome);
		textValidDate = (TextView) findViewById(R.id.textValidDate);
		textDrawback = (TextView) findViewById(R.id.textDrawback);
	}

	@Override
	public void bindListener() {
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SystemSettingActivity.class);
				startActivity(intent);
			}
		});
		textValidDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ValidDateInstructionActivity.class);
				startActivity(intent);
			}
		});
		llayoutGoods.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GoodsManagementActivity.class);
				startActivity(intent);
			}
		});
		llayoutOrder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, OrderManagementActivity.class);
				startActivity(intent);
			}
		});
		llayoutFinance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FinaceManagementActivity.class);
				startActivity(intent);
			}
		});
		llayoutMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MessageListActivity.class);
				startActivity(intent);
			}
		});
		llayoutDrawback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, VerificationConsumeActivity.class);
				startActivity(intent);
			}
		});
		llayoutAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AccountManagementActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void ensureUi() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the foreground, so changes made in the sub-screens show up
		// here.
		mScrollView.setVisibility(View.GONE);
		showLoadingLayout("加载中，请稍后...");
		new Api(callback, mApp).info();
	}

	CallBack callback = new CallBack() {
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				HomePageType homePageType = gson.fromJson(response, HomePageType.class);
				mApp.setPreference("local.evneren.type", homePageType.type);
				mApp.setPreference("local.evneren.fid", homePageType.category_fid);
				mApp.setPreference("local.evneren.id", homePageType.category_id);
				if (!TextUtils.isEmpty(homePageType.picture)) {
					// Scales the 35 dp corner radius to pixels; for example, a density of 2.0
					// gives a 70 px radius.
					final float mDensity = getMetricsDensity();
					AsyncImageUtils.loadUrlDrawable(mContext, homePageType.picture, new FutureCallback<Bitmap>() {

						@Override
						public void onCompleted(Exception e, Bitmap bitmap) {
							// A null bitmap, as after a failed download, leaves the current image
							// unchanged.
							if (null != bitmap) {
								imageHead.setxRadius(35 * mDensity);
								imageHead.setyRadius(35 * mDensity);
								imageHead.setImageBitmap(bitmap);
							}
						}
					});
				} else {
					imageHead.setImageResource(R.drawable.default_head_icon);
				}
				textName.setText(homePageType.shop_name);
				textMonthlyIncome.setText(homePageType.month_price);
				textValidDate.setText(homePageType.end_time + " 到期");
			} catch (Exception e) {
				e.printStackTrace();
			}
			mScrollView.setVisibility(View.VISIBLE);
			dismissLoadingLayout();
		};

		public void onFailure(String message) {
			super.onFailure(message);
			// This specific server message clears the stored token and push flag and opens
			// sign-in; any other message is shown to the user and the old content is revealed
			// again.
			if (message.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				// Clearing the flag lets callback_push set it to "1" again after the next
				// successful rebind.
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else {
				showMessage(message);
				mScrollView.setVisibility(View.VISIBLE);
			}
			dismissLoadingLayout();
		}
	};
	CallBack callback_push = new CallBack() {
		@Override
		public void onSuccess(String response) {
			// Marks that the push binding has been recorded on the server.
			mApp.setPreference("local.evneren.PUSH", "1");
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
		}
	};

	private void initialPush() {
		Log.e("initialPush: ", "initialPush: ");
		// Starts push work with the API key that PushUtils looks up under the given meta-data
		// name.
		PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, PushUtils.getMetaValue(this,
				"com.baidu.push.API_KEY"));
	}

	private void stopPush() {
		PushManager.stopWork(getApplicationContext());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the first press does not finish the activity.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The first press shows a hint and arms the exit. Because flag is never reset, any
			// later back press finishes the activity, however long after the first.
			if (flag == 1) {
				showMessage("再按一次离开享狐商家");
				flag = 2;
			} else if (flag == 2) {
				finish();
			}
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

}
