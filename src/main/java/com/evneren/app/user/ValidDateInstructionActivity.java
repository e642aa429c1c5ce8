/*
 * Static page about the validity period: the layout under the title bar holds the content and only
 * the title is set in code.
 */
package com.evneren.app.user;

import android.os.Bundle;

import com.evneren.app.R;
import com.evneren.app.widget.FLActivity;

/**
 * 有效期说明（首页点有效期进入）
 */
public class ValidDateInstructionActivity extends FLActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_valid_date_instruction);
		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
	}

	@Override
	public void bindListener() {
	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("有效期说明");
	}
}
