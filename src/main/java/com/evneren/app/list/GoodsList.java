/*
 * Shows a paged, pull-to-refresh list of goods for GoodsManagementActivity, fetching ten per page.
 * Each row shows the image, name, category, summed brokerage, price and action buttons. asyncData
 * requests a page through Api.goodList, and the shared callback parses the JSON into GoodsType,
 * clears or appends mDataList by actionType, and records whether more pages may exist. The list
 * and off buttons and the delete button store an action code in the type field and pass the goods
 * uuid to the host activity's showDialogAction, while the edit button opens GoodsAddActivity. The
 * empty-state view and the loading overlay belong to the hosting activity.
 */
package com.evneren.app.list;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mslibs.api.CallBack;
import com.mslibs.utils.MsStringUtils;
import com.mslibs.widget.MSListViewItem;
import com.mslibs.widget.MSPullListView;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.main.MainApplication;
import com.evneren.app.management.GoodsAddActivity;
import com.evneren.app.management.GoodsManagementActivity;
import com.evneren.app.type.Goods;
import com.evneren.app.type.GoodsType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;

import java.util.ArrayList;

public class GoodsList extends MSPullListView {

	private final String TAG = "GoodsList";
	
	private View.OnClickListener itemOnClickListener;
	
	/**
	 * Host activity that owns the empty-state view and the confirmation dialog this list delegates
	 * to.
	 */
	GoodsManagementActivity activity;

	private MainApplication mainApp;
	
	/**
	 * mainApp comes from the activity's mApp; asyncData hands it to every Api request, so it is
	 * assigned before initStart().
	 */
	public GoodsList(PullToRefreshListView lv, GoodsManagementActivity activity) {

		super(lv, 2, activity);

		mainApp = activity.mApp;
		
		this.activity = activity;
		initStart();

	}

	public void refresh(){
		refreshStart();
	}

	@Override
	public void ensureUi() {
		// Ten is both the page size sent to Api.goodList and the threshold the callback uses to
		// decide whether another page may exist.
		mPerpage = 10;
		super.ensureUi();

		// Row taps do nothing; all actions go through the per-row buttons bound in inGetView.
		itemOnClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
			}
		};

	}

	@Override
	public void inGetView(View v, int position) {
		super.inGetView(v, position);
		// Only Goods entries are bound; any other entity leaves the row as the base class set it
		// up.
		if(mDataList.get(position) instanceof Goods){
			final Goods goods = (Goods)mDataList.get(position);	

			LinearLayout llayoutGoods = (LinearLayout) v.findViewById(R.id.llayoutGoods);
			ImageView imageIcon = (ImageView) v.findViewById(R.id.imageIcon);
			TextView textName = (TextView) v.findViewById(R.id.textName);
			TextView textCategory = (TextView) v.findViewById(R.id.textCategory);
			
			TextView textXLMoney = (TextView) v.findViewById(R.id.textXLMoney);
			TextView textPrice = (TextView) v.findViewById(R.id.textPrice);
			Button btnAdd = (Button) v.findViewById(R.id.btnAdd);
			Button btnOff = (Button) v.findViewById(R.id.btnOff);
			Button btnModify = (Button) v.findViewById(R.id.btnModify);
			Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
			
			ImageLoaderUtil.setImage(imageIcon, goods.image, R.drawable.default_image_200);
			textName.setText(goods.name);
			textCategory.setText(goods.categoryName);
			// The three brokerage strings are parsed and summed as doubles, so "1.5", "2" and "0"
			// show "￥3.5", and whole numbers still print a decimal, as in "￥5.0".
			textXLMoney.setText("￥" + (MsStringUtils.str2double(goods.brokerage1) + MsStringUtils.str2double(goods.brokerage2) + MsStringUtils.str2double(goods.brokerage3)));
			textPrice.setText("￥" + goods.good_price);
			
			// Status "1" greys out the list button and leaves only the off button active (code 2),
			// status "2" does the reverse (code 1), and any other status leaves both buttons
			// untouched here.
			if(goods.status.equals("1")){
				btnAdd.setBackgroundResource(R.drawable.btn_bg_gray);
				btnOff.setBackgroundResource(R.drawable.btn_sub_selector);
				btnAdd.setOnClickListener(null);
				btnOff.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The code is kept in the shared type field and also passed straight to
						// the activity.
						type = 2;
						showDialogAction(goods.uuid, type);
					}
					
				});
			}else if(goods.status.equals("2")){
				btnAdd.setBackgroundResource(R.drawable.btn_sub_selector);
				btnOff.setBackgroundResource(R.drawable.btn_bg_gray);
				btnOff.setOnClickListener(null);
				
				btnAdd.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						type = 1;
						showDialogAction(goods.uuid, type);
					}
					
				});
			}
			
			
			
			// Editing skips the dialog and opens GoodsAddActivity with the goods uuid and is_edit
			// set to 1.
			btnModify.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext, GoodsAddActivity.class);
					intent.putExtra("good_uuid", goods.uuid);
					intent.putExtra("is_edit", 1);
					mActivity.startActivity(intent);
				}
				
			});
			
			btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Code 3 is sent for delete, whatever the goods status.
					type = 3;
					showDialogAction(goods.uuid, type);
				}
				
			});

		}

	}

	@Override
	public MSListViewItem matchListItem(Object entity, int position) {
		// Returns null for anything that is not Goods.
		MSListViewItem LVItem = null;
		if(entity instanceof Goods){
			LVItem = new MSListViewItem(position, mActivity, R.layout.list_item_goods3, itemOnClickListener);
		}
		return LVItem;
	}

	CallBack callback = new CallBack(){

		@Override
		public void onSuccess(String content) {

			// Cleared first so a failed or empty parse leaves items null, which adds nothing and
			// turns off further pages.
			items = null;
			Gson _gson = new Gson();
			try {
				GoodsType goodsType = _gson.fromJson(content, GoodsType.class);

				if (goodsType != null && goodsType.items != null) {
					items = goodsType.items;
				}
			} catch (JsonSyntaxException e) {
				// A malformed response is only logged and then handled like an empty one.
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
					// Only an empty first page shows the empty view; an empty later page hides it
					// and appends nothing.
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
				// With mPerpage 10, a page of 10 items allows loading more, while 7 items or a
				// null result stops paging.
				if(items.size() >= mPerpage){
					setMorePage(true);
				}else{
					setMorePage(false);
				}
			}else{
				setMorePage(false);
			}
			// Both outcomes end by finishing the pull state and removing the loading overlay.
			setFinish();
			((FLActivity) mActivity).dismissLoadingLayout();
		}
		@Override
		public void onFailure(String content){
			super.onFailure(content);
			// A failed append (action 3) steps page back so the next attempt asks for the same
			// page again; any other failure empties the list.
			if (actionType == 3) {
				page--;
			} else {
				mLVIsList.clear();
				mDataList.clear();
			}
			// This exact server message clears the stored token and push preference and sends the
			// user to SignInActivity; any other text is just shown.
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

		// Nothing in this class sets refresh back to true, so only the first load shows the
		// overlay.
		if(refresh){
			((FLActivity) mActivity).showLoadingLayout("努力加载中...");
			refresh = false;
		}
		new Api(callback, mainApp).goodList(page, mPerpage);
	}
	
	/**
	 * Latest parsed page, shared between the parse step and the paging decision in onSuccess.
	 */
	ArrayList<Goods> items = null;
	boolean refresh = true;
	/**
	 * Last action code chosen by a row button: 1 list, 2 off, 3 delete.
	 */
	int type;

	public void showSearchEmpty(){
		activity.showEmpty();
	}

	public void DisSearchEmpty(){
		activity.disshowEmpty();
	}	
	
	/**
	 * Forwards to the host activity, which shows the dialog for the given goods uuid and action
	 * code.
	 */
	public void showDialogAction(String good_uuid, int type){
		activity.showDialogAction(good_uuid, type);
	}

}
