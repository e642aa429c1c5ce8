/*
 * Shows a paged, pull-to-refresh list of messages for MessageListActivity, filtered by the status
 * given at construction and fetched ten per page through Api.messageList. The shared callback
 * parses each response into MessageType, clears the list for action types 1 and 2 before
 * appending, and sets whether more pages may exist by comparing the page length with the page
 * size. Tapping a row opens one of three order detail screens, chosen from the stored user type
 * preference and the message's order_status, and always passes the message id and is_message set
 * to 2.
 */
package com.evneren.app.list;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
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
import com.evneren.app.management.MessageListActivity;
import com.evneren.app.management.OrderDetailActivity;
import com.evneren.app.management.OrderDetailActivity2;
import com.evneren.app.management.OrderDetailActivity3;
import com.evneren.app.type.Message;
import com.evneren.app.type.MessageType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.widget.FLActivity;

import java.util.ArrayList;

public class MessageList extends MSPullListView {

	private final String TAG = "MessageList";
	
	private View.OnClickListener itemOnClickListener;
	
	MessageListActivity activity;

	private MainApplication mainApp;
	/**
	 * Status filter fixed at construction and sent with every page request.
	 */
	int status;
	
	public MessageList(PullToRefreshListView lv, MessageListActivity activity, int status) {

		super(lv, 2, activity);

		mainApp = activity.mApp;
		
		this.activity = activity;
		this.status = status;
		initStart();

	}

	public void refresh(){
		refreshStart();
	}

	@Override
	public void ensureUi() {
		mPerpage = 10;
		super.ensureUi();

		// The row-level listener is empty; the real click handler is set on rlayoutMessage in
		// inGetView.
		itemOnClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
			}
		};

	}

	@Override
	public void inGetView(View v, int position) {
		super.inGetView(v, position);
		if(mDataList.get(position) instanceof Message){
			final Message message = (Message)mDataList.get(position);	
			RelativeLayout rlayoutMessage = (RelativeLayout) v.findViewById(R.id.rlayoutMessage);
			TextView textTime = (TextView) v.findViewById(R.id.textTime);
			TextView textContent = (TextView) v.findViewById(R.id.textContent);
			
			textTime.setText(message.created_at);
			textContent.setText(message.title);
			
			// The user type preference is read when the row is bound, so a click uses the value
			// from that moment.
			final String type = mainApp.getPreference("local.evneren.type");
			
			rlayoutMessage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// User type "1" always opens OrderDetailActivity, ignoring order_status.
					if(type.equals("1")){
						Intent intent = new Intent(mContext, OrderDetailActivity.class);
						intent.putExtra("id", message.id);
						intent.putExtra("is_message", 2);
						mActivity.startActivity(intent);
					}else{
						if(message.order_status != null){
							// Order statuses "1", "2" and "-3" open OrderDetailActivity2 with
							// order_status passed along, so "-3" goes there while "4" falls to
							// OrderDetailActivity3.
							if(message.order_status.equals("1") || message.order_status.equals("2") || message.order_status.equals("-3") ){
								Intent intent = new Intent(mContext, OrderDetailActivity2.class);
								intent.putExtra("id", message.id);
								intent.putExtra("order_status", message.order_status);
								intent.putExtra("is_message", 2);
								mActivity.startActivity(intent);
							}else{
								Intent intent = new Intent(mContext, OrderDetailActivity3.class);
								intent.putExtra("id", message.id);
								intent.putExtra("is_message", 2);
								mActivity.startActivity(intent);
							}
						}else{
							// A message without order_status is treated like the remaining
							// statuses and opens OrderDetailActivity3.
							Intent intent = new Intent(mContext, OrderDetailActivity3.class);
							intent.putExtra("id", message.id);
							intent.putExtra("is_message", 2);
							mActivity.startActivity(intent);
						}
					}
					
				}
				
			});

		}

	}

	@Override
	public MSListViewItem matchListItem(Object entity, int position) {
		// Non-Message entities get no row view and return null.
		MSListViewItem LVItem = null;
		if(entity instanceof Message){
			LVItem = new MSListViewItem(position, mActivity, R.layout.list_item_message, itemOnClickListener);
		}
		return LVItem;
	}

	CallBack callback = new CallBack(){

		@Override
		public void onSuccess(String content) {

			Gson _gson = new Gson();
			// Reset before parsing so a JSON error leaves items null, which appends nothing and
			// disables further paging.
			items = null;
			try {
				MessageType messageType = _gson.fromJson(content, MessageType.class);

				if (messageType != null && messageType.items != null) {
					items = messageType.items;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

			// cases 1 and 2 clear the list, then fall through to append the page
			switch (actionType) {
			case 1:
			case 2:
				mLVIsList.clear();
				mDataList.clear();
			case 3:
				if (items != null) {
					// The empty view appears only when the first page comes back empty; later
					// empty pages just hide it.
					if(page == 1 && items.size() == 0){
						showSearchEmpty();
					}else{
						DisSearchEmpty();
						mDataList.addAll(items);
					}
					
				}
				break;
			default:
				break;
			}
			if(items != null){
				// For example, 10 messages with mPerpage 10 allow another page, while 3 messages
				// end paging.
				if(items.size() >= mPerpage){
					setMorePage(true);
				}else{
					setMorePage(false);
				}
			}else{
				setMorePage(false);
			}
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();
		}
		@Override
		public void onFailure(String content){
			Log.e(TAG, "CallBack onFailure");
			// After a failed append the page counter is restored so a retry asks for the same
			// page; a failed refresh empties the list instead.
			if (actionType == 3) {
				page--;
			} else {
				mLVIsList.clear();
				mDataList.clear();
			}
			// This exact server message wipes the stored token and push preference and opens
			// SignInActivity; any other failure text is shown as is.
			if(content.equals("异地登录")){
				showMessage("用户状态失效，请重新登录！");
				mainApp.setPreference("local.evneren.token","");
				mainApp.setPreference("local.evneren.PUSH", null);
				Intent intent =new Intent(mContext, SignInActivity.class);
				mActivity.startActivity(intent);
			}else{
				showMessage(content);
			}
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();
		}
	};

	@Override
	public void asyncData() {
		
		Log.e(TAG, "asyncData");

		((FLActivity) mActivity).showLoadingLayout("努力加载...");
		// The loading overlay is shown before every request, including each page loaded while
		// scrolling, and the callback dismisses it on success or failure.
		new Api(callback, mainApp).messageList(page, mPerpage, status);
	}
	
	/**
	 * Most recently parsed page, read by onSuccess when appending and when deciding on more pages.
	 */
	ArrayList<Message> items = null;

	public void showSearchEmpty(){
		activity.showEmpty();
	}

	public void DisSearchEmpty(){
		activity.disshowEmpty();
	}	
}
