// Stand-in for com.jycs.zxing.CaptureActivity, the camera code scanner (a zxing screen not served by any
// registry). There is no camera here: the decoded text is typed into the field on this screen, in the form
// "<order_sn>,<code>" (订单号,消费码). On confirm it does what the app does with a scan: checks the consume
// code against the order through Api.verifyConsumeCode, and on success sends com.evneren.consumescan and
// closes; a failure shows the server's message.
package com.jycs.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evneren.app.api.Api;
import com.evneren.app.main.MainApplication;
import com.mslibs.api.CallBack;
import com.mslibs.utils.NotificationsUtil;

public class CaptureActivity extends Activity {

	private static final String ACTION_CONSUME_SCAN = "com.evneren.consumescan";

	private EditText editResult;
	private Button btnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (16 * density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);

		TextView textTitle = new TextView(this);
		textTitle.setText("扫描消费码");
		textTitle.setTextSize(18);
		textTitle.setGravity(Gravity.CENTER);
		root.addView(textTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		editResult = new EditText(this);
		editResult.setHint("订单号,消费码");
		editResult.setSingleLine(true);
		editResult.setInputType(InputType.TYPE_CLASS_TEXT);
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editParams.topMargin = padding;
		root.addView(editResult, editParams);

		btnConfirm = new Button(this);
		btnConfirm.setText("确定");
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = padding;
		root.addView(btnConfirm, buttonParams);

		setContentView(root);

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	private void confirm() {
		String text = editResult.getText().toString().trim();
		if (text.length() == 0) {
			NotificationsUtil.ToastMessage(this, "请输入扫描内容");
			return;
		}
		int comma = text.indexOf(',');
		if (comma < 0) {
			comma = text.indexOf('，');
		}
		String orderSn = comma < 0 ? "" : text.substring(0, comma).trim();
		String code = comma < 0 ? "" : text.substring(comma + 1).trim();
		if (orderSn.length() == 0 || code.length() == 0) {
			NotificationsUtil.ToastMessage(this, "扫描内容应为：订单号,消费码");
			return;
		}
		btnConfirm.setEnabled(false);
		new Api(callback, (MainApplication) getApplication()).verifyConsumeCode(code, orderSn);
	}

	private final CallBack callback = new CallBack() {
		@Override
		public void onSuccess(String content) {
			NotificationsUtil.ToastMessage(CaptureActivity.this, "验证成功");
			Intent intent = new Intent(ACTION_CONSUME_SCAN);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
			finish();
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			btnConfirm.setEnabled(true);
			NotificationsUtil.ToastMessage(CaptureActivity.this, message);
		}
	};
}
