/*
 * Shows a paged, pull-to-refresh list of system messages for SystemMessageActivity, each row
 * showing a title and content from list_item_system_message. asyncData asks
 * Api.getSystemMessageList for the current page of mPerpage items. The callback parses
 * MessageType, rebuilds or extends mDataList according to actionType, toggles the screen's empty
 * view, and decides whether another page exists. The row listener it supplies does nothing.
 */
package com.evneren.app.list;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mslibs.api.CallBack;
import com.mslibs.widget.MSListViewItem;
import com.mslibs.widget.MSPullListView;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.main.MainApplication;
import com.evneren.app.type.Message;
import com.evneren.app.type.MessageType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.user.SystemMessageActivity;
import com.evneren.app.widget.FLActivity;

import java.util.ArrayList;

public class SystemMessageList extends MSPullListView {
	private final String TAG = "SystemMessageList";
	private MainApplication mainApp;
	ArrayList<Message> items = null;

	public SystemMessageList(PullToRefreshListView lv, SystemMessageActivity activity) {
		super(lv, 2, activity);
		mainApp = activity.mApp;
		this.activity = activity;
		this.initStart();
	}

	public void refresh() {
		this.refreshStart();
	}

	SystemMessageActivity activity;
	private View.OnClickListener itemOnClickListener;

	@Override
	public void ensureUi() {
		// Ten rows per request; a response with fewer turns off loading more.
		mPerpage = 10;
		super.ensureUi();
		itemOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		};
	}

	@Override
	public void inGetView(View view, int position) {
		super.inGetView(view, position);
		// Only Message entries are bound; matchListItem returns null for any other object.
		if (mDataList.get(position) instanceof Message) {
			Message message = (Message) mDataList.get(position);
			TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
			TextView textContent = (TextView) view.findViewById(R.id.textContent);
			textTitle.setText(message.title);
			textContent.setText(message.content);
		}
	}

	@Override
	public MSListViewItem matchListItem(Object obj, int position) {
		MSListViewItem LVItem = null;
		if (obj instanceof Message) {
			LVItem = new MSListViewItem(position, mActivity, R.layout.list_item_system_message, itemOnClickListener);
		}
		return LVItem;
	}

	CallBack callback = new CallBack() {
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			// Reset first, so a parse failure or missing items leaves the list unchanged on an
			// append and empty on a refresh.
			items = null;
			try {
				MessageType messageType = gson.fromJson(response, MessageType.class);
				if (messageType != null && messageType.items != null) {
					items = messageType.items;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

			switch (actionType) {
			case 1:
			case 2:
				mLVIsList.clear();
				mDataList.clear();
				// falls through to append the loaded items
			case 3:
				if (items != null) {
					// An empty first page shows the empty view; otherwise the view is hidden and
					// the items are appended.
					if (page == 1 && items.size() == 0) {
						showSearchEmpty();
					} else {
						DisSearchEmpty();
						mDataList.addAll(items);
					}
				}
				break;
			default:
				break;
			}
			// Exactly mPerpage items, for example 10, still enables loading more, since the next
			// page may hold further messages.
			if (items != null && items.size() >= mPerpage) {
				setMorePage(true);
			} else {
				setMorePage(false);
			}
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();
		}

		@Override
		public void onFailure(String message) {
			Log.e(TAG, "CallBack onFailure");
			// A failed append undoes one page step; any other failed action empties the list.
			if (actionType == 3) {
				page--;
			} else {
				mLVIsList.clear();
				mDataList.clear();
			}
			// "Logged in elsewhere" ends the session: the token is blanked, the push preference is
			// set to null, and the sign-in screen opens.
			if (message.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mainApp.setPreference("local.evneren.token", "");
				mainApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				mActivity.startActivity(intent);
			} else {
				showMessage(message);
			}
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();
		}
	};

	@Override
	public void asyncData() {
		Log.e(TAG, "asyncData");
		((FLActivity) mActivity).showLoadingLayout("努力加载...");
		// The loading layout shown above is dismissed in both callback branches.
		new Api(callback, mainApp).getSystemMessageList(page, mPerpage);
	}
	
	public void showSearchEmpty() {
		activity.showEmpty();
	}

	public void DisSearchEmpty() {
		activity.disshowEmpty();
	}
	
}
