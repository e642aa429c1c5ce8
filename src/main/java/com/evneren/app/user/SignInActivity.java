/*
 * Merchant sign-in screen. The button handler trims the account, requires both fields, hides the
 * keyboard, shows the loading layer and calls Api.signIn with the callback. On success the
 * callback parses a UserResponse, stores token, type and account, announces the sign-in and opens
 * the home screen for the merchant type in a fresh task. A failed call, or a reply without a
 * token, leaves the user on this page with a message.
 */
package com.evneren.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mslibs.api.CallBack;
import com.evneren.app.Manifest;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.main.MainActivity;
import com.evneren.app.main.MainActivity2;
import com.evneren.app.type.UserResponse;
import com.evneren.app.widget.FLActivity;

/**
 * 商家登录
 * 启动页（flag=2）和各页面在用户状态失效时打开本页；登录成功后按商家类型进入首页。
 */
public class SignInActivity extends FLActivity {

	private EditText edtAccount;
	private EditText edtPwd;
	private Button btnSignIn;

	/**
	 * Saved at the click so the callback can store the account that was sent; it is trimmed, while
	 * the password goes as typed.
	 */
	private String account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
		edtAccount = (EditText) findViewById(R.id.edtAccount);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
		btnSignIn = (Button) findViewById(R.id.btnSignIn);
	}

	@Override
	public void bindListener() {
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				account = edtAccount.getText().toString().trim();
				String password = edtPwd.getText().toString();
				if (account.length() == 0) {
					showMessage("请输入账号");
				} else if (password.length() == 0) {
					showMessage("请输入密码");
				} else {
					hideSoftInput(edtPwd);
					showLoadingLayout("正在登录...");
					// 密码与修改密码、提现密码页一样明文交给接口
					new Api(callback, mApp).signIn(account, password);
				}
			}
		});
	}

	CallBack callback = new CallBack() {
		@Override
		public void onSuccess(String response) {
			// Dismissed before any check so the loading layer also goes away on the failure
			// returns below.
			dismissLoadingLayout();
			UserResponse user = null;
			try {
				user = new Gson().fromJson(response, UserResponse.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// A reply that parses but has no token still counts as a failed sign-in.
			if (user == null || TextUtils.isEmpty(user.token)) {
				showMessage("登录失败，请重试");
				return;
			}
			mApp.setPreference("local.evneren.token", user.token);
			// A null type is not stored; setPreference removes the key instead.
			mApp.setPreference("local.evneren.type", user.type);
			mApp.setPreference("local.evneren.account", account);
			// Only receivers in this package that hold the app's broadcast permission get this.
			sendBroadcast(new Intent("evneren.user.signin").setPackage(getPackageName()), Manifest.permission.BROADCAST);

			// Type "1" opens MainActivity; any other value, null included, opens MainActivity2.
			Intent intent = new Intent(mContext, "1".equals(user.type) ? MainActivity.class : MainActivity2.class);
			// Clearing the task removes this page and every earlier screen, so back from the home
			// screen leaves the app.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			dismissLoadingLayout();
			showMessage(message);
		}
	};
}
