/*
 * Shows the system message list under a title bar. ensureUi passes the pull-to-refresh view and
 * this activity to SystemMessageList; showEmpty and disshowEmpty switch the empty-state text for
 * whoever holds the activity.
 */
package com.evneren.app.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evneren.app.R;
import com.evneren.app.list.SystemMessageList;
import com.evneren.app.widget.FLActivity;

/**
 * 系统消息列表
 */
public class SystemMessageActivity extends FLActivity {

	private PullToRefreshListView listView;
	private TextView textEmpty;
	SystemMessageList systemMessageList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_system_message);
		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		textEmpty = (TextView) findViewById(R.id.textEmpty);
	}

	@Override
	public void bindListener() {
	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("系统消息");
		// Built in ensureUi, after linkUiVar has found listView, so the order of calls in onCreate
		// matters.
		systemMessageList = new SystemMessageList(listView, SystemMessageActivity.this);
	}

	public void showEmpty() {
		textEmpty.setVisibility(View.VISIBLE);
		// The text is set on each show; hiding only changes visibility.
		textEmpty.setText("暂时没有系统消息");
	}

	public void disshowEmpty() {
		textEmpty.setVisibility(View.GONE);
	}
}
