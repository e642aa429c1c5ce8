/*
 * Lets the user create a freight template, or edit one when the intent carries edit_type 11, by
 * filling in first and additional quantity and price fields and picking provinces. Opening the
 * picker fetches the freight areas through Api, and the callback inflates one tappable row per
 * area. Taps toggle entries in selectItems, and the confirm text writes their names into
 * textProvince. Submitting joins the selected ids with commas and calls freightAdd or freightEdit.
 * In edit mode the form is first filled from freightInfo, and a successful save sends the add or
 * edit action that the list screen listens for, then finishes.
 */
package com.evneren.app.management;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.CarriageModelType;
import com.evneren.app.type.MsgType;
import com.evneren.app.type.ProvinceListType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.widget.FLActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CarriageModelAddActivity extends FLActivity {

	private EditText editFirstNum, editFirstCarriage, editAddNum,
			editAddCarriage;
	private Button btnSub;
	private ScrollView mScrollView;
	private TextView textProvince;
	private LinearLayout llayout, llayoutProvinces, llayoutCS;
	private TextView textCancel, textSure;
	LayoutInflater mInflater;
	/**
	 * items holds the last area list returned by the server. selectItems holds the picked areas in
	 * click order and is the only source of ids and names for both confirm and submit.
	 */
	ArrayList<ProvinceListType> items = null;
	ArrayList<ProvinceListType> selectItems = null;
	/**
	 * model_id, area_ids and edit_type are read from the starting intent in ensureUi. area_ids is
	 * sent unchanged on edit when nothing new is picked.
	 */
	String model_id;
	String area_ids;
	int edit_type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_carriage_model_add);
		// The inflater must exist before setProvince builds any picker rows.
		mInflater = (LayoutInflater) mActivity.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		// selectItems is created here so the confirm and submit handlers never see null, even if
		// the picker is never opened.
		selectItems = new ArrayList<ProvinceListType>();
		llayout = (LinearLayout) findViewById(R.id.llayout);
		llayoutProvinces = (LinearLayout) findViewById(R.id.llayoutProvinces);
		llayoutCS = (LinearLayout) findViewById(R.id.llayoutCS);
		textProvince = (TextView) findViewById(R.id.textProvince);
		textCancel = (TextView) findViewById(R.id.textCancel);
		textSure = (TextView) findViewById(R.id.textSure);
		editFirstNum = (EditText) findViewById(R.id.editFirstNum);
		editFirstCarriage = (EditText) findViewById(R.id.editFirstCarriage);
		editAddNum = (EditText) findViewById(R.id.editAddNum);
		editAddCarriage = (EditText) findViewById(R.id.editAddCarriage);
		btnSub = (Button) findViewById(R.id.btnSub);

	}

	@Override
	public void bindListener() {

		llayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each opening of the picker starts from an empty selection, which matches
				// setProvince drawing every row unselected.
				if (selectItems != null) {
					selectItems = new ArrayList<ProvinceListType>();
				}
				new Api(callback_get_provinces, mApp).getFreightAreas();
			}
		});
		textCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llayoutProvinces.setVisibility(View.GONE);
				llayoutCS.setVisibility(View.GONE);
			}
		});
		textSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String province_names = "";
				llayoutProvinces.setVisibility(View.GONE);
				llayoutCS.setVisibility(View.GONE);
				// Joins the names with commas and no trailing separator. For example, picking A
				// then B gives "A,B", and an empty selection clears the label.
				for (int i = 0; i < selectItems.size(); i++) {
					if (i == selectItems.size() - 1) {
						province_names += selectItems.get(i).name;
					} else {
						province_names += selectItems.get(i).name + ",";
					}
				}
				textProvince.setText(province_names);
			}
		});
		btnSub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String province_ids = "";
				// Field text is sent exactly as typed, with no parsing or range checks on this
				// screen.
				String first_num = editFirstNum.getText().toString();
				String first_price = editFirstCarriage.getText().toString();
				String re_num = editAddNum.getText().toString();
				String re_price = editAddCarriage.getText().toString();

				// This is the same join as the confirm handler but over ids, so ids 3 and 7 give
				// "3,7".
				for (int i = 0; i < selectItems.size(); i++) {
					if (i == selectItems.size() - 1) {
						province_ids += selectItems.get(i).id;
					} else {
						province_ids += selectItems.get(i).id + ",";
					}
				}
				if (edit_type == 11) {// 编辑模式
					// When editing with no new picks, the ids from the intent are sent so the
					// template's areas are kept.
					new Api(callback_add, mApp).freightEdit(model_id, first_num,
							first_price, re_num, re_price, selectItems.size() > 0 ? province_ids : area_ids);
				} else {
					new Api(callback_add, mApp).freightAdd(first_num,
							first_price, re_num, re_price, province_ids);
				}

			}
		});

	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("运费模板");
		model_id = getIntent().getStringExtra("model_id");
		edit_type = getIntent().getIntExtra("edit_type", 0);
		area_ids = getIntent().getStringExtra("area_ids");
		if (edit_type == 11) {// 编辑模式
			// The form stays hidden behind a loading layout until callback_info answers.
			mScrollView.setVisibility(View.GONE);
			showLoadingLayout("加载中...");
			new Api(callback_info, mApp).freightInfo(model_id);
		}
	}

	CallBack callback_info = new CallBack() {

		@Override
		public void onSuccess(String strResult) {
			Gson gson = new Gson();
			try {
				CarriageModelType info = gson.fromJson(strResult,
						CarriageModelType.class);
				String area = "";
				// The fields are filled only when info, its info and its area list are all
				// present. Otherwise the form appears empty.
				if (info != null && info.info != null && info.area != null) {
					for (int i = 0; i < info.area.size(); i++) {
						if (i == info.area.size() - 1) {
							area += info.area.get(i).name;
						} else {
							area += info.area.get(i).name + ",";
						}
					}
					textProvince.setText(area);
					editFirstNum.setText(info.info.first_num);
					editFirstCarriage.setText(info.info.first_price);
					editAddNum.setText(info.info.re_num);
					editAddCarriage.setText(info.info.re_price);
				}
			} catch (JsonSyntaxException ex) {
				ex.printStackTrace();
			}
			// This is reached after success, a null result or a parse error, so the form is shown
			// again in each case.
			dismissLoadingLayout();
			mScrollView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onFailure(String strFailure) {
			super.onFailure(strFailure);
			// A remote-login failure clears the stored token and push preference and opens
			// sign-in. Other failures are only shown.
			if (strFailure.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else {
				showMessage(strFailure);
			}
			dismissLoadingLayout();
			mScrollView.setVisibility(View.VISIBLE);
		}

	};

	CallBack callback_add = new CallBack() {

		@Override
		public void onSuccess(String strResult) {
			Gson gson = new Gson();
			try {
				MsgType msgType = gson.fromJson(strResult, MsgType.class);
				// A non-null message in the response is treated as a rejection and shown, and the
				// form stays open.
				if (msgType != null && msgType.message != null) {
					showMessage(msgType.message);
				} else {
					if (edit_type == 11) {// 编辑模式
						showMessage("修改运费模板成功！");
						// CarriageModelListActivity registers for this action and rebuilds its
						// list when it arrives.
						sendBroadcast("com.evneren.carriageedit");
					} else {
						showMessage("添加运费模板成功！");
						sendBroadcast("com.evneren.carriageadd");
					}
					finish();
				}
			} catch (JsonSyntaxException ex) {
				ex.printStackTrace();
			}
			dismissLoadingLayout();
		}

		@Override
		public void onFailure(String strFailure) {
			super.onFailure(strFailure);
			if (strFailure.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else {
				showMessage(strFailure);
			}
			dismissLoadingLayout();
		}

	};

	CallBack callback_get_provinces = new CallBack() {

		@Override
		public void onSuccess(String strResult) {
			Gson gson = new Gson();
			Type myClass = new TypeToken<ArrayList<ProvinceListType>>() {
			}.getType();
			try {
				// Parses a JSON array of areas. The picker panel opens only when parsing yields a
				// list.
				items = gson.fromJson(strResult,
						myClass);
				if (items != null) {
					setProvince(items);
					llayoutProvinces.setVisibility(View.VISIBLE);
					llayoutCS.setVisibility(View.VISIBLE);
				}
			} catch (JsonSyntaxException ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(String strFailure) {
			super.onFailure(strFailure);
			showMessage(strFailure);
		}

	};

	public void setProvince(ArrayList<ProvinceListType> items) {
		// Old rows are cleared so repeated openings do not stack duplicate areas.
		llayoutProvinces.removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			ProvinceListType provinceListType = items.get(i);
			View viewAddrList = mInflater.inflate(
					R.layout.list_item_categories, null);
			TextView textContent = (TextView) viewAddrList
					.findViewById(R.id.textContent);
			textContent.setText(provinceListType.name);
			// The tag carries the area so setSelected can recover it from the tapped view.
			textContent.setTag(provinceListType);
			textContent.setSelected(false);
			textContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {// 选择地址
					setSelected(textContent);
				}
			});
			llayoutProvinces.addView(viewAddrList);
		}
	}

	/**
	 * 设置选中省份
	 */
	public void setSelected(TextView textView) {
		// The view's selected state is the toggle flag. A selected row is deselected, grayed and
		// removed from selectItems. Otherwise the area is appended and the row is highlighted.
		ProvinceListType provinceListType = (ProvinceListType) textView.getTag();
		if (textView.isSelected()) {
			textView.setSelected(false);
			textView.setTextColor(getResources().getColor(R.color.gray666));
			removeProvince(selectItems, provinceListType);
		} else {
			selectItems.add(provinceListType);
			textView.setSelected(true);
			textView.setTextColor(getResources().getColor(R.color.home_top_bg));
		}
	}

	public void removeProvince(ArrayList<ProvinceListType> items,
			ProvinceListType provinceType) {
		// A null list or area leaves the selection untouched, and a match is found by comparing
		// ids.
		if (items != null && provinceType != null) {
			for (int i = 0; i < items.size(); i++) {
				if (provinceType.id.equals(items.get(i).id)) {
					items.remove(provinceType);
				}
			}
		}
	}

}
