/*
 * Loads the account profile from the server and shows it read-only. onCreate reads the display
 * metrics first, because the success callback sizes the image using dm.density. ensureUi then
 * hides the scroll view behind a loading layout and sends the info request. The shared callback
 * fills the text views from a parsed HomePageType, reveals the content and removes the loader. On
 * failure the content stays hidden, and an 异地登录 message clears the stored token and push
 * preference and opens SignInActivity.
 */
package com.evneren.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.HomePageType;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;

public class AccountInfoActivity extends FLActivity {

	private ScrollView mScrollView;
	private TextView textAccount, textManageArea, textIndustry, textBusinessName, textManagerName, textManagerPhone,
			textArea, textDetailAddress;
	private ImageView image;
	/**
	 * Filled in onCreate before the request is sent, and read when the image is sized.
	 */
	DisplayMetrics dm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_account_info);
		dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		textAccount = (TextView) findViewById(R.id.textAccount);
		textManageArea = (TextView) findViewById(R.id.textManageArea);
		textIndustry = (TextView) findViewById(R.id.textIndustry);
		textBusinessName = (TextView) findViewById(R.id.textBusinessName);
		textManagerName = (TextView) findViewById(R.id.textManagerName);
		textManagerPhone = (TextView) findViewById(R.id.textManagerPhone);
		textArea = (TextView) findViewById(R.id.textArea);
		textDetailAddress = (TextView) findViewById(R.id.textDetailAddress);
		image = (ImageView) findViewById(R.id.image);
	}

	@Override
	public void bindListener() {
	}

	@Override
	public void ensureUi() {	
		setNavbarTitleText("账户信息");
		mScrollView.setVisibility(View.GONE);
		showLoadingLayout("加载中...");
		new Api(callback, mApp).info();
	}

	CallBack callback = new CallBack() {
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				HomePageType homePageType = gson.fromJson(response, HomePageType.class);

				textAccount.setText(homePageType.account);
				// type "1" maps to the first label, and any other value, including an empty one,
				// gets the second. A null type throws here and is caught below, so the fields
				// after it stay unset.
				if (homePageType.type.equals("1")) {
					textManageArea.setText("我的城");
				} else {
					textManageArea.setText("我的国");
				}
				textIndustry.setText(homePageType.category_f_name);
				textBusinessName.setText(homePageType.shop_name);
				textManagerName.setText(homePageType.name);
				textManagerPhone.setText(homePageType.tel);
				// Joined with commas: province A, city B and area C give "A,B,C". A null part
				// appears as the text null.
				textArea.setText(homePageType.province + "," + homePageType.city + "," + homePageType.area);
				textDetailAddress.setText(homePageType.address);

				// Converts 160x100 dp to pixels, so at density 2.0 the image is 320x200 px. The 15
				// margins below are raw pixels, not dp.
				LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
						(int) (160 * dm.density), (int) (100 * dm.density));
				paramsText.setMargins(15, 15, 15, 15);
				image.setLayoutParams(paramsText);

				ImageLoaderUtil.setImage(image, homePageType.picture, R.drawable.default_image_100);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the try block, so the content is revealed even when parsing failed part
			// way.
			mScrollView.setVisibility(View.VISIBLE);
			dismissLoadingLayout();
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			if (message.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				// Clears the token and the push preference before opening SignInActivity; this
				// activity is not finished, so it stays on the back stack.
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else{				
				showMessage(message);
			}
			// Runs in both branches so the loader is always removed, while the scroll view stays
			// hidden.
			dismissLoadingLayout();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

}
