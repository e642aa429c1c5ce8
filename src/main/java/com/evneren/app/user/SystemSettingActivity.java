/*
 * Settings menu with two rows under a title bar: one opens the system message list, the other the
 * about page. Nothing is read or saved here; each tap just starts the chosen screen above this
 * one.
 */
package com.evneren.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evneren.app.R;
import com.evneren.app.widget.FLActivity;

/**
 * 系统设置：系统消息、关于我们
 */
public class SystemSettingActivity extends FLActivity {

	private LinearLayout llayoutSystemMessage;
	private LinearLayout llayoutAboutUs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_system_setting);
		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
		// Must run before bindListener, which sets listeners on these two views and would
		// otherwise hit null.
		llayoutSystemMessage = (LinearLayout) findViewById(R.id.llayoutSystemMessage);
		llayoutAboutUs = (LinearLayout) findViewById(R.id.llayoutAboutUs);
	}

	@Override
	public void bindListener() {
		llayoutSystemMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SystemMessageActivity.class);
				startActivity(intent);
			}
		});
		llayoutAboutUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AboutUsActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void ensureUi() {
		// Works only because navSetContentView was used; with setContentView the title view would
		// be null and setNavbarTitleText would do nothing.
		setNavbarTitleText("系统设置");
	}
}
