package com.evneren.app.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evneren.app.R;
import com.evneren.app.list.MessageList;
import com.evneren.app.widget.FLActivity;

public class MessageListActivity extends FLActivity {
	private Button btnSelect;
	private Button btnUnread;
	private Button btnRead;
	private TextView textEmpty;
	private ImageView imageEmpty;
	private View line1;
	private View line2;
	private View viewSelect;
	private PullToRefreshListView listView;
	MessageList messageList;
	int status = 0;
	BroadcastReceiver messageBroadcastReceiver;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_message_list);
		linkUiVar();
		bindListener();
		ensureUi();
		initBro();
	}

	private void initBro() {
		messageBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("com.evneren.MSG_NEW") || intent.getAction().equals("com.evneren.msgview")){
					messageList = new MessageList(listView, MessageListActivity.this, status);
				}
			}
		};
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.evneren.MSG_NEW");
		mFilter.addAction("com.evneren.msgview");
		registerReceiver(messageBroadcastReceiver, mFilter);
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(messageBroadcastReceiver);
	}

	@Override
	public void linkUiVar() {
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		btnUnread = (Button) findViewById(R.id.btnUnread);
		btnRead = (Button) findViewById(R.id.btnRead);
		imageEmpty = (ImageView) findViewById(R.id.imageEmpty);
		textEmpty = (TextView) findViewById(R.id.textEmpty);
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
	}

	@Override
	public void bindListener() {
		btnUnread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status = 0;
				setBtn(btnUnread, line1);
			}
		});
		btnRead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status = 1;
				setBtn(btnRead, line2);
			}
		});

	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("消息通知");
		setBtn(btnUnread, line1);
	}
	
	@Override
	protected void onResume() {
        super.onResume();
	}

	public void setBtn(Button btn, View view) {
		if (btnSelect != null) {
			btnSelect.setTextColor(getResources().getColor(R.color.gray666));
			viewSelect.setVisibility(View.GONE);
			btnSelect.setSelected(false);
		}
		btnSelect = btn;
		viewSelect = view;
		btnSelect.setSelected(true);
		btn.setTextColor(getResources().getColor(R.color.blue39));
		view.setVisibility(View.VISIBLE);
		messageList = new MessageList(listView, MessageListActivity.this, status);
	}

	public void showEmpty() {
		textEmpty.setVisibility(View.VISIBLE);
		if (status == 0) 			textEmpty.setText("暂时没有未查看的消息");
		else 						textEmpty.setText("暂时没有已查看的消息");
	}
	
	public void disshowEmpty() {
		textEmpty.setVisibility(View.GONE);
	}
}
