/*
 * Implements a screen that creates or edits a goods listing: name, subtitle, category, a
 * three-level commission, validity dates, list, goods and detail images, and either one price and
 * stock or a price and stock for each spec combination. On creation the views are linked,
 * listeners bound, defaults applied, and in edit mode the existing goods are fetched so
 * callback_info can refill the form and the image and spec state. For specs, the rows edited in
 * addSpec are posted to the server, the returned groups are drawn as selectable chips by setSpec,
 * and every chip toggle makes setCombination rebuild the combination list and its stock and price
 * inputs. Images go from the picker dialog through imageDialogCallback to an upload, and
 * callback_upload adds the result to msgTypes, msgTypes2 or msgTypes3 according to the shared flag
 * and flag2 fields, so those must be set before the picker opens. The submit button reads all of
 * this state, checks it and calls addGood or editGood.
 */
package com.evneren.app.management;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.byl.datepicker.wheelview.OnWheelScrollListener;
import com.byl.datepicker.wheelview.WheelView;
import com.byl.datepicker.wheelview.adapter.NumericWheelAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.Children;
import com.evneren.app.type.GoodCategoryType;
import com.evneren.app.type.GoodsInfoType;
import com.evneren.app.type.MsgType;
import com.evneren.app.type.SpecType;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.util.Validate;
import com.evneren.app.widget.FLActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members such as mApp, mActivity, mContext, showMessage, showDialog, getSure,
 * getDialog, setImage and BuildImageDialog, which the listeners and callbacks below call freely.
 */
public class GoodsEditActivity extends FLActivity {

	private ScrollView mScrollView;
	private EditText edtName;
	private EditText edtSubName;
	private LinearLayout llayoutCategory;
	private LinearLayout llayoutSort;
	private LinearLayout llayoutCategoryList;
	private LinearLayout llayoutCategorys;

	private LinearLayout llayoutValidity;
	private LinearLayout llayoutNoSpec;
	private LinearLayout llayoutShowSpec;
	private LinearLayout llayoutSetSpecs;
	private LinearLayout llayoutSpecs;
	private LinearLayout llayoutComb;
	private LinearLayout llayoutCombSpecs;
	private LinearLayout llayoutListImages;
	private LinearLayout llayoutGoodsImages;
	private LinearLayout llayoutDetailImages;
	private ImageView imageCategoryIn;
	private TextView textCategory;
	private ImageView imageView;
	private ImageView imageView2;
	private ImageView imageView3;
	private Button btnSelectNo;
	private Button btnSelectYes;
	private Button btnSelectNone;
	private Button btnSelectHas;
	private Button btnSub;
	private TextView textStartTime;
	private TextView textEndTime;
	private TextView textCancel;
	private TextView textSure;
	private EditText edtUrl;

	LayoutInflater mInflater;
	/**
	 * 0 while the date wheels edit the start date, 1 while they edit the end date; the confirm
	 * handler reads it to pick the target field.
	 */
	int selectIndex = 0;
	int curYear;
	int curMonth;
	int curDate;
	/**
	 * Date currently shown on the wheels; setTime resets it to today and scrollListener updates it
	 * after each scroll.
	 */
	int s_year;
	int s_mon;
	int s_day;
	/**
	 * Category ids sent with the goods; set by a tap on a second-level category or by the loaded
	 * goods in edit mode.
	 */
	String category_fid;
	String category_id;
	private EditText edtPostage;
	private EditText edtOne;
	private EditText edtTwo;
	private EditText edtThree;
	/**
	 * Counts taps on the plus icon of the spec editor.
	 */
	int specNum = 0;
	WheelView year;
	WheelView month;
	WheelView hour;
	WheelView day;
	WheelView min;
	/**
	 * Spec rows being edited, each a group name plus its values as one comma-separated string; the
	 * addSpec text watchers write into these objects in place.
	 */
	ArrayList<SpecType> specs = new ArrayList<SpecType>();
	/**
	 * Row chosen for deletion; the confirm handler removes it by reference, not by content.
	 */
	SpecType spec_remove = null;
	/**
	 * Spec values toggled on, in the order they were toggled; setCombination builds every
	 * combination from this list.
	 */
	ArrayList<SpecType.Children> selectedChildren = new ArrayList<SpecType.Children>();
	/**
	 * Stock entries of the loaded goods, matched by spec_ids string to prefill combination rows
	 * while stock_flag is 1.
	 */
	ArrayList<GoodsInfoType.Stock> stockList = new ArrayList<GoodsInfoType.Stock>();
	/**
	 * Null until setCombination first runs; the submit check treats null and empty alike.
	 */
	ArrayList<Children> combinations = null;
	/**
	 * Ids of the first and second spec groups from the last setSpec, used to order the ids in a
	 * combination so the first group's value always comes first.
	 */
	String firstSpec = "";
	String secondSpec = "";
	/**
	 * Individual spec value ids taken from the loaded stock entries; setSpec pre-selects any chip
	 * whose id is in this set.
	 */
	HashSet<String> selectedIds = new HashSet<String>();
	/**
	 * First-level category label currently highlighted, restored to gray when another is chosen.
	 */
	TextView selectText;
	/**
	 * Set to 1 on the first chip toggle; for new goods the submit check requires it.
	 */
	int is_sortSelected;
	private ImageView imagePlus;
	private ImageView imageReduce;
	private Button btnSpecSure;
	private EditText edtPrice;
	private EditText edtStock;
	private LinearLayout llayoutFY;
	/**
	 * Size tag passed to the upload: "300x300" for the list image, "640x528" for goods and detail
	 * images; it also tells callback_upload whether the result is the list image.
	 */
	String flag = "";
	/**
	 * "2" routes uploads and deletions to goods images, "3" to detail images, and "" makes the
	 * shared confirm handler delete a spec row instead.
	 */
	String flag2 = "";
	/**
	 * List image entries; submit uses the path of the last entry with a non-empty path.
	 */
	ArrayList<MsgType> msgTypes = new ArrayList<MsgType>();
	/**
	 * Goods and detail image entries; index 0 may hold an entry with an empty path that only
	 * stands for the upload tile.
	 */
	ArrayList<MsgType> msgTypes2 = new ArrayList<MsgType>();
	ArrayList<MsgType> msgTypes3 = new ArrayList<MsgType>();
	/**
	 * Image entries chosen for deletion, one per image list.
	 */
	MsgType msgType_remove = null;
	MsgType msgType_remove2 = null;
	MsgType msgType_remove3 = null;
	String good_price = "";
	String picture = "";
	String pics = "";
	String desc_pics = "";
	/**
	 * "0" without commission, "1" with it; taken from the commission toggle at submit time.
	 */
	String brokerage = "";
	String is_spec = "";
	private LinearLayout llayoutSetTime;
	Bitmap bitmap;
	private EditText edtGoodsDesc;

	/**
	 * Taken from the intent, then replaced by the good_uuid in the spec response, so a spec post
	 * before submit ties the goods to that uuid.
	 */
	String good_uuid = "";
	/**
	 * 1 in edit mode; this changes the title of the submit button, loads existing data, relaxes
	 * the spec checks and selects editGood.
	 */
	int is_edit = 0;
	/**
	 * Preference value read on each category tap and passed with every category request, including
	 * second-level ones.
	 */
	String type;
	/**
	 * Screen metrics; density turns dp sizes into pixels and widthPixels limits the width of a
	 * chip row.
	 */
	DisplayMetrics dm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_goods_add);
		mInflater = (LayoutInflater) mActivity.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The metrics must be filled before any spec or image row is built, since those sizes are
		// dp values multiplied by dm.density, and the edit-mode load started in ensureUi can build
		// them.
		dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Views are looked up first because bindListener and ensureUi dereference them straight
		// away.
		linkUiVar();
		bindListener();
		ensureUi();
	}

	@Override
	public void linkUiVar() {
		mScrollView = (ScrollView) this.findViewById(R.id.mScrollView);
		edtName = (EditText) this.findViewById(R.id.edtName);
		edtSubName = (EditText) this.findViewById(R.id.edtSubName);
		textCategory = (TextView) this.findViewById(R.id.textCategory);
		edtPostage = (EditText) this.findViewById(R.id.edtPostage);
		edtOne = (EditText) this.findViewById(R.id.edtOne);
		edtTwo = (EditText) this.findViewById(R.id.edtTwo);
		edtThree = (EditText) this.findViewById(R.id.edtThree);
		edtStock = (EditText) this.findViewById(R.id.edtStock);
		edtPrice = (EditText) this.findViewById(R.id.edtPrice);
		edtGoodsDesc = (EditText) this.findViewById(R.id.edtGoodsDesc);
		edtUrl = (EditText) this.findViewById(R.id.edtUrl);

		llayoutCategory = (LinearLayout) this.findViewById(R.id.llayoutCategory);
		llayoutSort = (LinearLayout) this.findViewById(R.id.llayoutSort);
		llayoutCategoryList = (LinearLayout) this.findViewById(R.id.llayoutCategoryList);
		llayoutCategorys = (LinearLayout) this.findViewById(R.id.llayoutCategorys);
		llayoutValidity = (LinearLayout) this.findViewById(R.id.llayoutValidity);
		llayoutNoSpec = (LinearLayout) this.findViewById(R.id.llayoutNoSpec);
		llayoutShowSpec = (LinearLayout) this.findViewById(R.id.llayoutShowSpec);
		llayoutSetSpecs = (LinearLayout) this.findViewById(R.id.llayoutSetSpecs);
		llayoutSpecs = (LinearLayout) this.findViewById(R.id.llayoutSpecs);
		llayoutComb = (LinearLayout) this.findViewById(R.id.llayoutComb);
		llayoutCombSpecs = (LinearLayout) this.findViewById(R.id.llayoutCombSpecs);
		llayoutListImages = (LinearLayout) this.findViewById(R.id.llayoutListImages);
		llayoutGoodsImages = (LinearLayout) this.findViewById(R.id.llayoutGoodsImages);
		llayoutDetailImages = (LinearLayout) this.findViewById(R.id.llayoutDetailImages);
		llayoutFY = (LinearLayout) this.findViewById(R.id.llayoutFY);
		imageCategoryIn = (ImageView) this.findViewById(R.id.imageCategoryIn);
		imageView = (ImageView) this.findViewById(R.id.imageView);
		imageView2 = (ImageView) this.findViewById(R.id.imageView2);
		imageView3 = (ImageView) this.findViewById(R.id.imageView3);
		imagePlus = (ImageView) this.findViewById(R.id.imagePlus);
		imageReduce = (ImageView) this.findViewById(R.id.imageReduce);
		btnSelectNo = (Button) this.findViewById(R.id.btnSelectNo);
		btnSelectYes = (Button) this.findViewById(R.id.btnSelectYes);
		btnSelectNone = (Button) this.findViewById(R.id.btnSelectNone);
		btnSelectHas = (Button) this.findViewById(R.id.btnSelectHas);
		btnSub = (Button) this.findViewById(R.id.btnSub);
		btnSpecSure = (Button) this.findViewById(R.id.btnSpecSure);
		textStartTime = (TextView) this.findViewById(R.id.textStartTime);
		textEndTime = (TextView) this.findViewById(R.id.textEndTime);
		llayoutSetTime = (LinearLayout) this.findViewById(R.id.llayoutSetTime);
		textCancel = (TextView) this.findViewById(R.id.textCancel);
		textSure = (TextView) this.findViewById(R.id.textSure);
		year = (WheelView) this.findViewById(R.id.year);
		month = (WheelView) this.findViewById(R.id.month);
		day = (WheelView) this.findViewById(R.id.day);
	}

	@Override
	public void bindListener() {
		llayoutCategory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The type is read on each tap and kept in the field, so second-level requests
				// from setCategory1 reuse the same value.
				type = mApp.getPreference("local.evneren.type");
				// Parent id "0" asks for the top level; callback_good_category shows the panel and
				// draws the list.
				new Api(callback_good_category, mApp).goodCategroyList("0",type);
			}
		});
		llayoutSetSpecs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		textStartTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the wheel panel reset to today; selectIndex records which field the
				// confirm tap will write.
				llayoutSetTime.setVisibility(View.VISIBLE);
				setTime();
				selectIndex = 0;
			}
		});
		textEndTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llayoutSetTime.setVisibility(View.VISIBLE);
				setTime();
				selectIndex = 1;
			}
		});
		textCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				llayoutSetTime.setVisibility(View.GONE);
			}
		});
		textSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The start date is accepted without comparing it with the end date.
				if (selectIndex == 0) {
					llayoutSetTime.setVisibility(View.GONE);
					textStartTime.setText(s_year + "-" + format(s_mon) + "-"
							+ format(s_day));
				} else {
					String text = s_year + "-" + format(s_mon) + "-"
							+ format(s_day);
					// Dates are compared as strings; format zero-pads month and day, so text order
					// matches date order, for example "-03-" sorts before "-12-".
					String start2 = textStartTime.getText().toString()
							.replace(" ", "");
					String end2 = text.replace(" ", "");
					if (start2.compareTo(end2) > 0) {
						// An end date before the start date keeps the panel open and leaves the
						// end field unchanged.
						showMessage("开始时间不能大于结束时间！");
					} else {
						llayoutSetTime.setVisibility(View.GONE);
						textEndTime.setText(s_year + "-" + format(s_mon) + "-"
								+ format(s_day));
					}
				}
			}
		});
		btnSelectNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the visual selected state records the commission choice; submit reads
				// isSelected to set brokerage.
				btnSelectNo.setSelected(true);
				btnSelectYes.setSelected(false);
				llayoutFY.setVisibility(View.GONE);
			}
		});
		btnSelectYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnSelectNo.setSelected(false);
				btnSelectYes.setSelected(true);
				llayoutFY.setVisibility(View.VISIBLE);
			}
		});
		btnSelectNone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The no-spec mode can always be submitted, so the submit button is enabled again.
				btnSelectNone.setSelected(true);
				btnSelectHas.setSelected(false);
				btnSub.setEnabled(true);
				llayoutShowSpec.setVisibility(View.GONE);
				llayoutNoSpec.setVisibility(View.VISIBLE);
			}
		});
		btnSelectHas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnSelectNone.setSelected(false);
				btnSelectHas.setSelected(true);
				// Submit stays disabled in spec mode until the plus icon adds a spec row.
				btnSub.setEnabled(false);
				llayoutShowSpec.setVisibility(View.VISIBLE);
				llayoutNoSpec.setVisibility(View.GONE);
			}
		});
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list image needs no flag2 because callback_upload checks flag first.
				flag = "300x300";
				BuildImageDialog(mContext, imageDialogCallback);
			}
		});
		imageView2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both goods and detail uploads use the same size tag; flag2 tells them apart.
				flag = "640x528";
				flag2 = "2";
				BuildImageDialog(mContext, imageDialogCallback);
			}
		});
		imageView3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flag = "640x528";
				flag2 = "3";
				BuildImageDialog(mContext, imageDialogCallback);
			}
		});
		imagePlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// del_flag 1 makes addSpec append one blank row before drawing; the confirm button
				// becomes visible for posting the rows.
				btnSub.setEnabled(true);
				specNum++;
				del_flag = 1;
				addSpec(specs);
				btnSpecSure.setVisibility(View.VISIBLE);
			}
		});
		imageReduce.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnSpecSure.setVisibility(View.VISIBLE);
				// del_flag 2 draws the rows again with their delete icons visible and adds no row.
				del_flag = 2;
				addSpec(specs);
			}
		});
		btnSpecSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every row needs both a name and values before anything is sent.
				for (int i = 0; i < specs.size(); i++) {
					if (specs.get(i).spec_content.length() == 0) {
						showMessage("请将规格填写完整！");
						return;
					}
					if (specs.get(i).name.length() == 0) {
						showMessage("请将规格填写完整！");
						return;
					}
				}
				// Marks the spec rows as posted, which the submit check for new goods requires.
				sure_type = 1;
				JSONArray jsonArray = new JSONArray();
				try {
					for (int i = 0; i < specs.size(); i++) {
						JSONObject jsonObject = new JSONObject();
						SpecType specType = specs.get(i);
						String[] spec;
						// Values are split on ASCII commas if any are present, otherwise on
						// fullwidth commas; "S,M,L" gives three values, and so does "S，M，L".
						if (specType.spec_content.contains(",")) {
							spec = specType.spec_content.split(",");
						} else {
							spec = specType.spec_content.split("，");
						}
						JSONArray jsonArray2 = new JSONArray();
						for (int n = 0; n < spec.length; n++) {
							jsonArray2.put(spec[n]);
						}
						// Each row becomes an object such as {"name":"Size","spec":["S","M","L"]}
						// inside one JSON array.
						jsonObject.put("name", specType.name);
						jsonObject.put("spec", jsonArray2);
						jsonArray.put(jsonObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Once the specs are posted the no-spec button is disabled, so the mode cannot be
				// switched back.
				btnSelectNone.setEnabled(false);
				// callback_add_spec draws the returned groups and takes the good_uuid from the
				// response.
				new Api(callback_add_spec, mApp).addSpec("", jsonArray
						.toString());
			}
		});
		btnSub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The image strings are reset so each tap rebuilds them from the current lists.
				picture = "";
				pics = "";
				desc_pics = "";
				// 处理列表图片
				if (msgTypes.size() > 0) {
					for (int i = 0; i < msgTypes.size(); i++) {
						if (msgTypes.get(i).path != null
								&& msgTypes.get(i).path.length() > 0) {
							// Later entries overwrite earlier ones, so the last entry with a path
							// wins.
							picture = msgTypes.get(i).path;
						}
					}
				}
				// 处理商品图片（在副本上去掉上传位，页面上的图片列表不变）
				ArrayList<MsgType> msgTypes2 = new ArrayList<MsgType>(GoodsEditActivity.this.msgTypes2);
				// Entries with an empty path, such as the upload tile, are dropped from the copy
				// before joining.
				if (msgTypes2.size() > 0) {
					for (int i = 0; i < msgTypes2.size(); i++) {
						if (msgTypes2.get(i).path.length() == 0) {
							msgTypes2.remove(i);
							// After a removal the following entry has shifted into slot i, so i is
							// stepped back to check it.
							i--;
						}
					}
					// Paths are joined with commas, so paths a and b give "a,b".
					for (int i = 0; i < msgTypes2.size(); i++) {
						if (msgTypes2.get(i).path != null
								&& msgTypes2.get(i).path.length() > 0) {
							if (i == msgTypes2.size() - 1) {
								pics += msgTypes2.get(i).path;
							} else {
								pics += msgTypes2.get(i).path + ",";
							}
						}
					}
				}
				// 处理详情图片（同上）
				ArrayList<MsgType> msgTypes3 = new ArrayList<MsgType>(GoodsEditActivity.this.msgTypes3);
				if (msgTypes3.size() > 0) {
					for (int i = 0; i < msgTypes3.size(); i++) {
						if (msgTypes3.get(i).path.length() == 0) {
							msgTypes3.remove(i);
							i--;
						}
					}
					for (int i = 0; i < msgTypes3.size(); i++) {
						if (msgTypes3.get(i).path != null
								&& msgTypes3.get(i).path.length() > 0) {
							if (i == msgTypes3.size() - 1) {
								desc_pics += msgTypes3.get(i).path;
							} else {
								desc_pics += msgTypes3.get(i).path + ",";
							}
						}
					}
				}
				String name = edtName.getText().toString();
				String sub_name = edtSubName.getText().toString();
				String brokerage1 = edtOne.getText().toString();
				String brokerage2 = edtTwo.getText().toString();
				String brokerage3 = edtThree.getText().toString();
				String price = edtPrice.getText().toString();
				String stock = edtStock.getText().toString();
				String desc = edtGoodsDesc.getText().toString();
				String shop_url = edtUrl.getText().toString().trim();
				// The start date is sent as the beginning of its day and the end date as its last
				// second, so the whole end day counts.
				String start_time = textStartTime.getText().toString()
						+ " 00:00:00";
				String end_time = textEndTime.getText().toString()
						+ " 23:59:59";
				// If neither button were selected, brokerage would keep its previous value,
				// initially "".
				if (btnSelectNo.isSelected()) {
					brokerage = "0";
				} else if (btnSelectYes.isSelected()) {
					brokerage = "1";
				}
				if (name.length() == 0) {
					showMessage("请输入商品名称！");
					return;
				} else if (sub_name.length() == 0) {
					showMessage("请输入商品副标题！");
					return;
				} else if (textCategory.getText().toString()
						.equals("请选择商品分类")) {
					showMessage("请选择商品分类！");
					return;
				}
				// The three commission values are needed only when commission is on.
				if (brokerage.equals("1")) {
					if (brokerage1.length() == 0) {
						showMessage("请输入享客的返佣价格！");
						return;
					} else if (brokerage2.length() == 0) {
						showMessage("请输入享客的返佣价格！");
						return;
					} else if (brokerage3.length() == 0) {
						showMessage("请输入享客的返佣价格！");
						return;
					}
				}
				// Stays empty in no-spec mode; in spec mode it holds the combination array.
				String spec_stock = "";
				if (btnSelectNone.isSelected()) {
					is_spec = "0";
					if (price.length() == 0) {
						showMessage("请输入商品价格！");
						return;
					} else if (stock.length() == 0) {
						showMessage("请输入商品库存！");
						return;
					}
				} else if (btnSelectHas.isSelected()) {
					is_spec = "1";
					// 单个库存和价格在多种规格中不需要
					price = "0";
					stock = "0";
					for (int i = 0; i < specs.size(); i++) {
						if (specs.get(i).spec_content.length() == 0) {
							showMessage("请将规格填写完整！");
							return;
						}
						if (specs.get(i).name.length() == 0) {
							showMessage("请将规格填写完整！");
							return;
						}
					}
					// New goods need the spec rows posted and at least one chip toggled; in edit
					// mode the grid is prefilled from loaded data, so only the non-empty
					// combination check applies there.
					if (is_edit != 1 && sure_type != 1) {
						showMessage("请添加商品规格！");
						return;
					} else if (is_edit != 1 && is_sortSelected != 1) {
						showMessage("请添加商品规格！");
						return;
					} else if (combinations == null || combinations.size() == 0) {
						showMessage("请添加商品规格！");
						return;
					}
					// Every combination needs both stock and price, checked in list order.
					for (int i = 0; i < combinations.size(); i++) {
						if (combinations.get(i).stock.length() == 0) {
							showMessage("商品库存不能为空！");
							return;
						} else if (combinations.get(i).price.length() == 0) {
							showMessage("商品价格不能为空！");
							return;
						}
					}
					// Produces entries such as
					// {"name":"S,Red","stock":"5","price":"9.9","ids":"11,21"}, where ids and name
					// follow the group order set in setCombination.
					JSONArray jsonArray = new JSONArray();
					try {
						for (int i = 0; i < combinations.size(); i++) {
							JSONObject jsonObject = new JSONObject();
							Children children = combinations.get(i);
							jsonObject.put("name", children.name);
							jsonObject.put("stock", children.stock);
							jsonObject.put("price", children.price);
							jsonObject.put("ids", children.id);
							jsonArray.put(jsonObject);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					spec_stock = jsonArray.toString();
				}
				// Image and description checks run after the spec checks, so the messages come in
				// that order.
				if (picture.length() == 0) {
					showMessage("请上传列表图片！");
					return;
				} else if (pics.length() == 0) {
					showMessage("请上传商品图片！");
					return;
				} else if (desc.length() == 0) {
					showMessage("请输入商品描述！");
					return;
				} else if (desc_pics.length() == 0) {
					showMessage("请上传详情图片！");
					return;
				}
				// editGood also sends good_price; both calls send good_uuid, which for new spec
				// goods comes from the spec response.
				if (is_edit == 1) {
					btnSub.setText("保存修改");
					new Api(callback_add_goods, mApp).editGood(good_uuid, name,
							sub_name, category_id, category_fid, brokerage,
							brokerage1, brokerage2, brokerage3, picture, pics,
							spec_stock, good_price, price, stock, is_spec, desc,
							desc_pics, shop_url, start_time, end_time);
				} else {
					btnSub.setText("确认发布");
					new Api(callback_add_goods, mApp).addGood(good_uuid, name,
							sub_name, category_id, category_fid, brokerage,
							brokerage1, brokerage2, brokerage3, picture, pics,
							spec_stock, price, stock, is_spec, desc, desc_pics,
							shop_url, start_time, end_time);
				}
			}
		});
	}
	
	int sure_type;

	@Override
	public void ensureUi() {
		setNavbarTitleText("发布商品");
		// The validity date row is shown only when the stored type preference is "1".
		if (mApp.getPreference("local.evneren.type").equals("1")) {
			llayoutValidity.setVisibility(View.VISIBLE);
		} else {
			llayoutValidity.setVisibility(View.GONE);
		}
		// The defaults are no commission and no specs, which matches the visible spec panels.
		btnSelectNo.setSelected(true);
		btnSelectNone.setSelected(true);
		llayoutShowSpec.setVisibility(View.GONE);
		llayoutNoSpec.setVisibility(View.VISIBLE);
		// getStringExtra gives null when the extra is absent; a later spec response overwrites the
		// value.
		good_uuid = getIntent().getStringExtra("good_uuid");
		is_edit = getIntent().getIntExtra("is_edit", 0);
		if (is_edit == 1) {
			btnSub.setText("保存修改");
			// The form stays hidden behind the loading layout until callback_info finishes.
			mScrollView.setVisibility(View.GONE);
			showLoadingLayout("加载中...");
			new Api(callback_info, mApp).goodInfo(good_uuid);
		}
		// One confirm handler serves every delete dialog; flag2 decides whether an image or a spec
		// row is deleted.
		getSure().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flag2.equals("2")) {
					// Matches by path, so every entry with the removed path goes; the list is then
					// drawn again with edit_flag 0 so the upload tile rules apply.
					for (int i = 0; i < msgTypes2.size(); i++) {
						if (msgTypes2
								.get(i).path.equals(msgType_remove2.path)) {
							msgTypes2.remove(i);
							i--;
						}
					}
					showMessage("删除图片成功");
					setImages2(msgTypes2, 0);
				} else if (flag2.equals("3")) {
					for (int i = 0; i < msgTypes3.size(); i++) {
						if (msgTypes3
								.get(i).path.equals(msgType_remove3.path)) {
							msgTypes3.remove(i);
							i--;
						}
					}
					showMessage("删除图片成功");
					setImages3(msgTypes3, 0);
				} else {
					// The delete icons are visible only while del_flag is 2, so the addSpec call
					// here draws the rows again without appending a blank one.
					for (int i = 0; i < specs.size(); i++) {
						if (specs.get(i) == spec_remove) {
							specs.remove(i);
							i--;
						}
					}
					showMessage("删除规格成功");
					addSpec(specs);
				}
				getDialog().setVisibility(View.GONE);
			}
		});
		// Both date fields start at today's date, zero-padded to match the picker output.
		Calendar c = Calendar.getInstance();
		curYear = c.get(Calendar.YEAR);
		curMonth = c.get(Calendar.MONTH) + 1;
		curDate = c.get(Calendar.DATE);
		textStartTime.setText(curYear + "-" + format(curMonth) + "-"
				+ format(curDate));
		textEndTime.setText(curYear + "-" + format(curMonth) + "-"
				+ format(curDate));
	}

	CallBack callback_info = new CallBack() {

		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				GoodsInfoType goodsInfoType = gson.fromJson(response,
						GoodsInfoType.class);
				if (goodsInfoType != null) {
					if (goodsInfoType.info != null) {
						edtName.setText(goodsInfoType.info.name);
						edtSubName.setText(goodsInfoType.info.sub_name);
						// Only the part before the first space is kept, giving the date form that
						// the picker and the submit suffixes expect.
						String[] start_time = goodsInfoType.info.start_time
								.split(" ");
						String[] end_time = goodsInfoType.info.end_time
								.split(" ");
						textStartTime.setText(start_time[0]);
						textEndTime.setText(end_time[0]);
						textCategory.setText(goodsInfoType.info.categoryName);
						textCategory.setTextColor(getResources().getColor(
								R.color.gray333));
						category_id = goodsInfoType.info.category_id;
						category_fid = goodsInfoType.info.category_fid;
						edtUrl.setText(goodsInfoType.info.shop_url);
						// Any brokerage value other than "0" is treated as commission on and fills
						// the three inputs.
						if (goodsInfoType.info.brokerage.equals("0")) {
							llayoutFY.setVisibility(View.GONE);
							btnSelectNo.setSelected(true);
							btnSelectYes.setSelected(false);
						} else {
							llayoutFY.setVisibility(View.VISIBLE);
							btnSelectNo.setSelected(false);
							btnSelectYes.setSelected(true);
							edtOne.setText(goodsInfoType.info.brokerage1);
							edtTwo.setText(goodsInfoType.info.brokerage2);
							edtThree.setText(goodsInfoType.info.brokerage3);
						}
						if (goodsInfoType.info.is_spec.equals("0")) {
							llayoutNoSpec.setVisibility(View.VISIBLE);
							btnSelectNone.setSelected(true);
							btnSelectHas.setSelected(false);
							// A no-spec goods item takes its stock and price from the first stock
							// entry, so that list must not be empty.
							edtStock.setText(goodsInfoType.stock.get(0).stock);
							edtPrice
									.setText(goodsInfoType.stock.get(0).good_price);
						} else {
							btnSelectNone.setSelected(false);
							btnSelectHas.setSelected(true);
							llayoutNoSpec.setVisibility(View.GONE);
							llayoutSpecs.setVisibility(View.VISIBLE);
							// Each entry's spec_ids is joined and split again to collect single
							// value ids; "11,21" and "12,21" give "11,21,12,21," and the set {11,
							// 21, 12}, and split drops the trailing empty piece.
							stockList = goodsInfoType.stock;
							String ids = "";
							for (int i = 0; i < goodsInfoType.stock.size(); i++) {
								ids += goodsInfoType.stock.get(i).spec_ids
										+ ",";
							}
							String[] ids2 = ids.split(",");
							for (int i = 0; i < ids2.length; i++) {
								selectedIds.add(ids2[i]);
							}
							// Set before setSpec so the combinations built while pre-selecting
							// chips take the loaded stock and price.
							stock_flag = 1;
							setSpec(goodsInfoType.spec);
						}
						edtGoodsDesc.setText(goodsInfoType.info.desc);
						MsgType msg = new MsgType();
						// The stored path goes into msgTypes so submit finds a list image, while
						// imageView shows the image URL.
						msg.path = goodsInfoType.info.picture;
						msgTypes.add(msg);
						ImageLoaderUtil.setImage(imageView,
								goodsInfoType.info.image,
								R.drawable.default_image_160);
						// pics and picsArr, and desc_pics and descPicsArr, are read in parallel:
						// index i gives the path to send and the image to show.
						String[] pics = goodsInfoType.info.pics.split(",");
						String[] desc_pics = goodsInfoType.info.desc_pics
								.split(",");
						for (int i = 0; i < pics.length; i++) {
							MsgType msgType = new MsgType();
							msgType.image = goodsInfoType.info.picsArr.get(i);
							msgType.path = pics[i];
							msgTypes2.add(msgType);
						}
						for (int i = 0; i < desc_pics.length; i++) {
							MsgType msgType = new MsgType();
							msgType.image = goodsInfoType.info.descPicsArr
									.get(i);
							msgType.path = desc_pics[i];
							msgTypes3.add(msgType);
						}
						// edit_flag 2 puts the upload tile first when there are fewer than 7
						// images.
						setImages2(msgTypes2,2);
						setImages3(msgTypes3,3);
					}
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// The form is shown and the loader dismissed even when parsing fails.
			mScrollView.setVisibility(View.VISIBLE);
			dismissLoadingLayout();
		}

		public void onFailure(String message) {
			super.onFailure(message);
			showMessage(message);
		}
	};
	
	CallBack callback_add_goods = new CallBack() {

		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				MsgType msgType = gson.fromJson(response, MsgType.class);
				// A server message takes priority over the local success text; without one the
				// text depends on edit mode.
				if (msgType != null) {
					if (msgType.message != null) {
						showMessage(msgType.message);
					} else {
						if (is_edit == 1) {
							showMessage("商品修改成功！");
						} else {
							showMessage("商品添加成功！");
						}
					}
				} else {
					if (is_edit == 1) {
						showMessage("商品修改成功！");
					} else {
						showMessage("商品添加成功！");
					}
				}
				// Broadcasts the goods-added action, hides the keyboard and closes the screen;
				// finish also runs when parsing fails.
				sendBroadcast("com.evneren.goodsadd");
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			finish();
		}

		public void onFailure(String message) {
			super.onFailure(message);
			showMessage(message);
		}
	};

	CallBack callback_add_spec = new CallBack() {

		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				// The returned groups are copied and drawn as chips, the row editor is hidden and
				// the chip area shown.
				SpecType specType = gson.fromJson(response, SpecType.class);
				ArrayList<SpecType.Spec> spec_detail = new ArrayList<SpecType.Spec>();
				for (int i = 0; i < specType.spec.size(); i++) {
					spec_detail.add(specType.spec.get(i));
				}
				llayoutShowSpec.setVisibility(View.GONE);
				llayoutSpecs.setVisibility(View.VISIBLE);
				// This uuid is later sent by addGood or editGood.
				good_uuid = specType.good_uuid;
				setSpec(spec_detail);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(String message) {
			super.onFailure(message);
			showMessage(message);
		}
	};

	CallBack callback_good_category = new CallBack() {

		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			Type myClass = new TypeToken<ArrayList<GoodCategoryType>>() {
			}.getType();
			try {
				ArrayList<GoodCategoryType> items = gson.fromJson(response,
						myClass);
				// The category panel opens only when at least one top-level category comes back.
				if (items != null) {
					if (items.size() > 0) {
						llayoutSort.setVisibility(View.VISIBLE);
						setCategory1(items);
					}
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(String message) {
			super.onFailure(message);
			showMessage(message);
		}
	};

	CallBack callback_good_category2 = new CallBack() {

		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			Type myClass = new TypeToken<ArrayList<GoodCategoryType>>() {
			}.getType();
			try {
				ArrayList<GoodCategoryType> items = gson.fromJson(response,
						myClass);
				// An empty second-level list clears the column and shows a message.
				setCategory2(items);
				if (items.size() == 0) {
					showMessage("没有该分类信息");
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(String message) {
			super.onFailure(message);
			showMessage(message);
		}
	};

	public void setCategory1(ArrayList<GoodCategoryType> items) {
		// Each top-level label highlights itself and loads its children on tap.
		llayoutCategoryList.removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			final GoodCategoryType goodCategoryType = items.get(i);
			View item = mInflater.inflate(R.layout.list_item_categories, null);
			final TextView textContent = (TextView) item
					.findViewById(R.id.textContent);
			textContent.setText(goodCategoryType.name);
			textContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setSelect(textContent);
					new Api(callback_good_category2, mApp)
							.goodCategroyList(
									goodCategoryType.id,type);
				}
			});
			// The first label is selected and its children requested as soon as the list is drawn,
			// so the second column is never empty at first.
			if (i == 0) {
				setSelect(textContent);
				new Api(callback_good_category2, mApp).goodCategroyList(
						items.get(0).id,type);
			}
			llayoutCategoryList.addView(item);
		}
	}

	public void setCategory2(ArrayList<GoodCategoryType> items) {
		llayoutCategorys.removeAllViews();
		if (items.size() != 0) {
			for (int i = 0; i < items.size(); i++) {
				final GoodCategoryType goodCategoryType = items.get(i);
				View item = mInflater.inflate(R.layout.list_item_categories,
						null);
				final TextView textContent = (TextView) item
						.findViewById(R.id.textContent);
				textContent.setText(goodCategoryType.name);
				textContent.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Picking a second-level category closes the panel and stores both ids for
						// submit.
						llayoutSort.setVisibility(View.GONE);
						textCategory.setText(goodCategoryType.name);
						textCategory.setTextColor(getResources().getColor(
								R.color.gray333));
						category_fid = goodCategoryType.fid;
						category_id = goodCategoryType.id;
					}
				});
				llayoutCategorys.addView(item);
			}
		}
	}

	public void setSelect(TextView textView) {
		// The previous label goes back to gray666 before the new one takes the highlight color.
		if (selectText != null) {
			selectText.setTextColor(getResources().getColor(R.color.gray666));
		}
		selectText = textView;
		selectText.setTextColor(getResources().getColor(R.color.home_top_bg));
	}

	CallBack imageDialogCallback = new CallBack() {
		public void onSuccess(String response) {
			// The picked bitmap comes from the callback extra; only the list image is previewed at
			// once, while the other images appear after the upload.
			bitmap = (Bitmap) this.getExtra();
			if (flag.equals("300x300")) {
				imageView.setImageBitmap(bitmap);
			}
			// flag goes with the upload as its size tag and is read again in callback_upload, so
			// it must not change while an upload is in progress.
			new Api(callback_upload, mApp).upload(response, flag);
		}
	};
	CallBack callback_upload = new CallBack() {

		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				MsgType msgType = gson.fromJson(response, MsgType.class);
				if (msgType != null) {
					// The list image is appended without a redraw; goods and detail images redraw
					// with edit_flag 0 so the upload tile is added or dropped.
					if (flag.equals("300x300")) {
						msgTypes.add(msgType);
					} else {
						if (flag2.equals("2")) {
							msgTypes2.add(msgType);
							setImages2(msgTypes2, 0);
						} else {
							msgTypes3.add(msgType);
							setImages3(msgTypes3, 0);
						}
					}
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(String message) {
			super.onFailure(message);
			showMessage(message);
		}
	};

	int spec_category;
	int stock_flag;
	int del_flag;

	public void addSpec(ArrayList<SpecType> specs) {
		// All rows are rebuilt from the list on each call; with del_flag 1 a blank row is appended
		// first.
		llayoutSetSpecs.removeAllViews();
		if (del_flag == 1) {
			SpecType specType = new SpecType();
			specType.name = "";
			specType.spec_content = "";
			specs.add(specType);
		}
		for (int i = 0; i < specs.size(); i++) {
			final int index = i;
			// index and the list are captured so each delete icon marks its own row.
			final ArrayList<SpecType> specs2 = specs;
			LinearLayout llayoutSpec = new LinearLayout(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Sizes are dp values times density; a row holds a 60dp name field, a weighted values
			// field and a 24dp delete icon.
			params.setMargins(0, (int) (15 * dm.density), 0, 0);
			llayoutSpec.setLayoutParams(params);
			llayoutSpec.setGravity(Gravity.CENTER);
			llayoutSpec.setOrientation(LinearLayout.HORIZONTAL);
			final EditText editText = new EditText(mContext);
			LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
					(int) (60 * dm.density), LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsText.rightMargin = (int) (25 * dm.density);
			editText.setPadding((int) (5 * dm.density),
					(int) (5 * dm.density), (int) (5 * dm.density),
					(int) (5 * dm.density));
			editText.setTextColor(getResources().getColor(R.color.gray666));
			editText.setBackgroundResource(R.drawable.btn_bg_gray2);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			editText.setGravity(Gravity.CENTER);
			editText.setLayoutParams(paramsText);
			llayoutSpec.addView(editText);
			final EditText editText2 = new EditText(mContext);
			LinearLayout.LayoutParams paramsText2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsText2.rightMargin = (int) (20 * dm.density);
			paramsText2.weight=1;
			editText2.setPadding((int) (5 * dm.density),
					(int) (5 * dm.density), (int) (5 * dm.density),
					(int) (5 * dm.density));
			editText2.setTextColor(getResources().getColor(R.color.gray666));
			editText2.setBackgroundResource(R.drawable.text_bg_grayline2);
			editText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			editText2.setGravity(Gravity.CENTER);
			editText2.setLayoutParams(paramsText2);
			llayoutSpec.addView(editText2);
			ImageView imageDel = new ImageView(mContext);
			LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
					(int) (24 * dm.density), (int) (24 * dm.density));
			paramsImage.rightMargin = (int) (10 * dm.density);
			imageDel.setLayoutParams(paramsImage);
			imageDel.setBackgroundResource(R.drawable.reduce_icon);
			llayoutSpec.addView(imageDel);
			// Delete icons are visible only in delete mode, set by the minus icon.
			if (del_flag == 2) {
				imageDel.setVisibility(View.VISIBLE);
			} else {
				imageDel.setVisibility(View.GONE);
			}
			imageDel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					spec_remove = specs2.get(index);
					flag2 = "";
					showDialog("友情提示", "是否删除该规格？", "取消", "删除");
				}
			});
			// Texts are set before the watchers are attached, so filling the fields does not fire
			// them.
			editText.setText(specs.get(i).name);
			editText2.setText(specs.get(i).spec_content);
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().trim().length() > 0) {
						// Watchers write trimmed text into the specs field at the row's index; all
						// callers pass that same list.
						GoodsEditActivity.this.specs.get(index).name = s.toString().trim();
					} else {
						GoodsEditActivity.this.specs.get(index).name = "";
					}
				}
			});
			editText2.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.toString().trim().length() > 0) {
						GoodsEditActivity.this.specs.get(index).spec_content = s.toString().trim();
					} else {
						GoodsEditActivity.this.specs.get(index).spec_content = "";
					}
				}
			});
			llayoutSetSpecs.addView(llayoutSpec);
		}
	}

	protected void setSpec(ArrayList<SpecType.Spec> spec_detail) {
		// spec_category is set to the group count, which selects 1-, 2- or 3-way combinations in
		// setCombination.
		llayoutSpecs.removeAllViews();
		spec_category = spec_detail.size();
		for (int i = 0; i < spec_detail.size(); i++) {
			SpecType.Spec category = spec_detail.get(i);
			View item = mInflater.inflate(R.layout.list_item_goods_specs, null);
			if (i == 0) {
				// The ids of the first two groups are recorded for ordering the values inside a
				// combination.
				firstSpec = category.id;
			}
			if (spec_detail.size() > 0) {
				if (i == 1) {
					secondSpec = category.id;
				}
			}
			TextView textSpec = (TextView) item.findViewById(R.id.textSpec);
			textSpec.setText(category.name);
			LinearLayout llayoutInfo = (LinearLayout) item
					.findViewById(R.id.llayoutInfo);
			llayoutInfo.removeAllViews();
			int subTitleWidthCount = 0;
			int screenWidth = dm.widthPixels;
			// Usable row width is the screen width minus 14dp of side space.
			int displayWidth = screenWidth - (int) (14 * dm.density);
			ArrayList<SpecType.Children> subSortTitle = category.children;
			LinearLayout llayoutSubTitle = new LinearLayout(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llayoutSubTitle.setLayoutParams(params);
			llayoutSubTitle.setOrientation(LinearLayout.HORIZONTAL);
			llayoutInfo.addView(llayoutSubTitle);
			for (int n = 0; n < subSortTitle.size(); n++) {
				final TextView textSort = new TextView(mContext);
				LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						(int) (32 * dm.density));
				paramsText.rightMargin = (int) (10 * dm.density);
				textSort.setLayoutParams(paramsText);
				textSort.setTextAppearance(mContext, R.style.btn_spec_Style2);
				textSort.setBackgroundResource(R.drawable.btn_spec_selector);
				textSort.setPadding((int) (10 * dm.density), 1,
						(int) (10 * dm.density), 1);
				textSort.setGravity(Gravity.CENTER);
				textSort.setText(subSortTitle.get(n).name);
				// The tag holds the Children object that the tap handler adds or removes, so the
				// same instance sits in selectedChildren.
				textSort.setTag(subSortTitle.get(n));
				final SpecType.Children childrens = subSortTitle.get(n);
				// pre-select the values already used by the loaded stock entries
				for (String s : selectedIds) {
					if (s.equals(childrens.id)) {
						textSort.setSelected(true);
						// Each pre-selected match rebuilds the combinations, so N matches rebuild
						// N times and the last one yields the full grid.
						selectedChildren.add(childrens);
						setCombination();
					}
				}
				textSort.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// stock_flag 2 stops prefill from loaded stock, so a rebuild after a user
						// tap starts with empty stock and price.
						stock_flag = 2;
						SpecType.Children children = (SpecType.Children) textSort.getTag();
						if (textSort.isSelected()) {
							textSort.setSelected(false);
							removeCategory(selectedChildren, children);
							is_sortSelected = 1;
							setCombination();
						} else {
							textSort.setSelected(true);
							selectedChildren.add(children);
							is_sortSelected = 1;
							setCombination();
						}
					}
				});
				// Unspecified measure specs give the chip's natural width; 10dp is added for its
				// right margin.
				int w = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
				int h = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
				textSort.measure(w, h);
				int textSortMeasuredWidth = textSort.getMeasuredWidth()
						+ (int) (10 * dm.density);
				// start a new row when the current one is full
				if (subTitleWidthCount + textSortMeasuredWidth > displayWidth) {
					llayoutSubTitle = new LinearLayout(mContext);
					LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params3.topMargin = (int) (10 * dm.density);
					llayoutSubTitle.setLayoutParams(params3);
					llayoutSubTitle.setOrientation(LinearLayout.HORIZONTAL);
					llayoutInfo.addView(llayoutSubTitle);
					subTitleWidthCount = 0;
				}
				llayoutSubTitle.addView(textSort);
				subTitleWidthCount += textSortMeasuredWidth;
			}
			llayoutSpecs.addView(item);
		}
	}

	public void removeCategory(ArrayList<SpecType.Children> selectedChildren2,
			SpecType.Children children) {
		if (selectedChildren2 != null) {
			if (children != null) {
				// Entries are matched by id, and the removal itself uses remove(Object) on the
				// tagged instance that the chip added.
				for (int i = 0; i < selectedChildren2.size(); i++) {
					if (children.id.equals(selectedChildren2.get(i).id)) {
						selectedChildren2.remove(children);
					}
				}
			}
		}
	}

	public void setCombination() {
		combinations = new ArrayList<Children>();
		// With one group each selected value is its own combination, named and keyed by that value
		// alone.
		if (spec_category == 1) {
			for (int i1 = 0; i1 < selectedChildren.size(); i1++) {
				Children children = new Children();
				String spec_ids = selectedChildren.get(i1).id;
				String spec_detail = selectedChildren.get(i1).name;
				children.stock = "";
				children.price = "";
				children.id = spec_ids;
				children.name = spec_detail;
				combinations.add(children);
			}
		} else if (spec_category == 2) {
			// With two groups every pair of values from different groups is used, with the first
			// group's value first; selecting S and M of size and Red of color gives "S,Red" and
			// "M,Red".
			for (int i1 = 0; i1 < selectedChildren.size() - 1; i1++) {
				for (int j = i1 + 1; j < selectedChildren.size(); j++) {
					if (!selectedChildren.get(i1).fid
							.equals(selectedChildren.get(j).fid)) {
						Children children = new Children();
						String spec_ids = "";
						String spec_detail = "";
						if (selectedChildren.get(j).fid.equals(firstSpec)) {
							spec_ids = selectedChildren.get(j).id + ","
									+ selectedChildren.get(i1).id;
							spec_detail = selectedChildren.get(j).name + ","
									+ selectedChildren.get(i1).name;
						} else {
							spec_ids = selectedChildren.get(i1).id + ","
									+ selectedChildren.get(j).id;
							spec_detail = selectedChildren.get(i1).name + ","
									+ selectedChildren.get(j).name;
						}
						children.stock = "";
						children.price = "";
						children.id = spec_ids;
						children.name = spec_detail;
						combinations.add(children);
					}
				}
			}
		} else {
			// With three or more groups only triples from three distinct groups are built; the
			// branches order them as first group, second group, then the rest.
			for (int i1 = 0; i1 < selectedChildren.size() - 2; i1++) {
				for (int j = i1 + 1; j < selectedChildren.size() - 1; j++) {
					for (int m = j + 1; m < selectedChildren.size(); m++) {
						if (!selectedChildren.get(i1).fid
								.equals(selectedChildren.get(j).fid)
								&& !selectedChildren.get(i1).fid
										.equals(selectedChildren.get(m).fid)
								&& !selectedChildren.get(j).fid
										.equals(selectedChildren.get(m).fid)) {
							Children children = new Children();
							String spec_ids = "";
							String spec_detail = "";
							if (selectedChildren.get(i1).fid.equals(firstSpec)
									&& selectedChildren.get(j).fid
											.equals(secondSpec)) {
								spec_ids = selectedChildren.get(i1).id + ","
										+ selectedChildren.get(j).id + ","
										+ selectedChildren.get(m).id;
								spec_detail = selectedChildren.get(i1).name
										+ "," + selectedChildren.get(j).name
										+ "," + selectedChildren.get(m).name;
							} else if (selectedChildren.get(i1).fid
									.equals(firstSpec)
									&& selectedChildren.get(m).fid
											.equals(secondSpec)) {
								spec_ids = selectedChildren.get(i1).id + ","
										+ selectedChildren.get(m).id + ","
										+ selectedChildren.get(j).id;
								spec_detail = selectedChildren.get(i1).name
										+ "," + selectedChildren.get(m).name
										+ "," + selectedChildren.get(j).name;
							} else if (selectedChildren.get(j).fid
									.equals(firstSpec)
									&& selectedChildren.get(i1).fid
											.equals(secondSpec)) {
								spec_ids = selectedChildren.get(j).id + ","
										+ selectedChildren.get(i1).id + ","
										+ selectedChildren.get(m).id;
								spec_detail = selectedChildren.get(j).name
										+ "," + selectedChildren.get(i1).name
										+ "," + selectedChildren.get(m).name;
							} else if (selectedChildren.get(j).fid
									.equals(firstSpec)
									&& selectedChildren.get(m).fid
											.equals(secondSpec)) {
								spec_ids = selectedChildren.get(j).id + ","
										+ selectedChildren.get(m).id + ","
										+ selectedChildren.get(i1).id;
								spec_detail = selectedChildren.get(j).name
										+ "," + selectedChildren.get(m).name
										+ "," + selectedChildren.get(i1).name;
							} else if (selectedChildren.get(m).fid
									.equals(firstSpec)
									&& selectedChildren.get(i1).fid
											.equals(secondSpec)) {
								spec_ids = selectedChildren.get(m).id + ","
										+ selectedChildren.get(i1).id + ","
										+ selectedChildren.get(j).id;
								spec_detail = selectedChildren.get(m).name
										+ "," + selectedChildren.get(i1).name
										+ "," + selectedChildren.get(j).name;
							} else {
								spec_ids = selectedChildren.get(m).id + ","
										+ selectedChildren.get(j).id + ","
										+ selectedChildren.get(i1).id;
								spec_detail = selectedChildren.get(m).name
										+ "," + selectedChildren.get(j).name
										+ "," + selectedChildren.get(i1).name;
							}
							children.stock = "";
							children.price = "";
							children.id = spec_ids;
							children.name = spec_detail;
							combinations.add(children);
						}
					}
				}
			}
		}
		// An empty result clears the rows but leaves the panel's visibility as it was.
		if (combinations.size() == 0) {
			llayoutComb.removeAllViews();
		}
		if (combinations.size() != 0) {
			llayoutComb.setVisibility(View.VISIBLE);
			llayoutComb.removeAllViews();
			for (int i = 0; i < combinations.size(); i++) {
				final int index = i;
				View item = mInflater.inflate(R.layout.list_item_goods_comb_specs,
						null);
				TextView textCombSpec = (TextView) item
						.findViewById(R.id.textCombSpec);
				EditText editStock = (EditText) item.findViewById(R.id.editStock);
				EditText editPrice = (EditText) item.findViewById(R.id.editPrice);
				// Loaded stock and price are copied only when spec_ids equals the combination id
				// string exactly, so id order matters.
				if (stock_flag == 1) {
					for (int k = 0; k < stockList.size(); k++) {
						if (stockList.get(k).spec_ids
								.equals(combinations.get(i).id)) {
							combinations.get(i).stock = stockList.get(k).stock;
							combinations.get(i).price = stockList.get(k).good_price;
							editStock.setText(stockList.get(k).stock);
							editPrice.setText(stockList.get(k).good_price);
						}
					}
				}
				textCombSpec.setText(combinations.get(i).name);
				// Watchers store input on the combination by index; any rebuild makes fresh
				// entries with empty stock and price.
				editStock.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.toString().trim().length() > 0) {
							combinations.get(index).stock = s.toString().trim();
						} else {
							combinations.get(index).stock = "";
						}
					}
				});
				editPrice.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.toString().trim().length() > 0) {
							combinations.get(index).price = s.toString().trim();
						} else {
							combinations.get(index).price = "";
						}
					}
				});
				llayoutComb.addView(item);
			}
		}
	}

	public void setImages(final ArrayList<MsgType> images2) {
		// Draws the list images as 70dp thumbnails and hides the add button once one exists;
		// tapping a thumbnail asks to delete it.
		llayoutListImages.removeAllViews();
		final int count = images2.size();
		if (count >= 1) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < images2.size(); i++) {
			final int index = i;
			ImageView image = new ImageView(mContext);
			LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
					(int) (70 * dm.density), (int) (70 * dm.density));
			paramsText.rightMargin = (int) (10 * dm.density);
			image.setLayoutParams(paramsText);
			image.setScaleType(ScaleType.CENTER_CROP);
			setImage(image, images2.get(index).image,
					R.drawable.default_image_160);
			image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					msgType_remove = images2.get(index);
					showDialog("友情提示", "是否删除该张图片？", "取消", "删除");
				}
			});
			llayoutListImages.addView(image);
		}

	}

	public void setImages2(final ArrayList<MsgType> images, int edit_flag) {
		llayoutGoodsImages.removeAllViews();
		// count is taken before the upload tile is added or removed, and the later tile checks use
		// it.
		final int count = images.size();
		if (count >= 1) {
			imageView2.setVisibility(View.GONE);
		} else {
			imageView2.setVisibility(View.VISIBLE);
		}
		// an empty first entry holds the upload button
		if (edit_flag==2) {
			if (images.size()<7) {
				MsgType msg = new MsgType();
				msg.path="";
				images.add(0, msg);
			}
		}else {
			if (images.size() == 1 && images.get(0).path.length() != 0) {
				MsgType msg = new MsgType();
				msg.path="";
				images.add(0, msg);
			}else if(images.size() == 8) {
				images.remove(images.get(0));
			}
		}
		View item = mInflater.inflate(R.layout.list_item_goods_images, null);
		LinearLayout llayoutGoodsImages2 = (LinearLayout) item
				.findViewById(R.id.llayoutGoodsImages2);
		llayoutGoodsImages2.removeAllViews();
		List<List<MsgType>> all = new ArrayList<List<MsgType>>();
		// Entries are split into rows of three using subList views; 5 entries give rows of 3 and
		// 2.
		for (int i = 0; i < images.size(); i += 3) {
			if (i + 3 > images.size()) {
				all.add(images.subList(i, images.size()));
				break;
			}
			all.add(images.subList(i, i + 3));
		}
		for (int i = 0; i < all.size(); i++) {
			final int index = i;
			final List<MsgType> images2 = all.get(i);
			View item_info = mInflater.inflate(R.layout.list_item_upload_image,
					null);
			LinearLayout GoodsImages = (LinearLayout) item_info
					.findViewById(R.id.GoodsImages);
			for (int j = 0; j < images2.size(); j++) {
				final int index2 = j;
				ImageView image = new ImageView(mContext);
				LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
						(int) (70 * dm.density), (int) (70 * dm.density));
				paramsText.rightMargin = (int) (10 * dm.density);
				paramsText.bottomMargin = (int) (10 * dm.density);
				image.setLayoutParams(paramsText);
				image.setScaleType(ScaleType.CENTER_CROP);
				// The first cell of the first row shows the upload icon only while count is below
				// 7; otherwise every cell shows an image.
				if (count<7) {
					if (index==0&&index2==0) {
						image.setImageResource(R.drawable.upload_image);
					}else {
						ImageLoaderUtil.setImage(image, images2.get(j).image,
								R.drawable.default_image_100);
					}
				}else {
					ImageLoaderUtil.setImage(image, images2.get(j).image,
							R.drawable.default_image_100);
				}
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A tap on the upload tile opens the picker routed to goods images; any
						// other tap marks that entry and asks to delete it.
						if (count < 7&&index==0&&index2==0) {
							flag = "640x528";
							flag2 = "2";
							BuildImageDialog(mContext, imageDialogCallback);
						} else {
							msgType_remove2 = images2.get(index2);
							flag2 = "2";
							showDialog("友情提示", "是否删除该张图片？", "取消", "删除");
						}
					}
				});
				GoodsImages.addView(image);
			}
			llayoutGoodsImages2.addView(item_info);
		}
		llayoutGoodsImages.addView(item);
	}
	
	public void setImages3(final ArrayList<MsgType> images, int edit_flag) {
		// Uses the same tile and row rules as the goods images, routed with flag2 "3" to the
		// detail list.
		llayoutDetailImages.removeAllViews();
		final int count = images.size();
		if (count >= 1) {
			imageView3.setVisibility(View.GONE);
		} else {
			imageView3.setVisibility(View.VISIBLE);
		}
		if (edit_flag==2) {
			if (images.size()<7) {
				MsgType msg = new MsgType();
				msg.path="";
				images.add(0, msg);
			}
		}else {
			if (images.size() == 1 && images.get(0).path.length() != 0) {
				MsgType msg = new MsgType();
				msg.path="";
				images.add(0, msg);
			}else if(images.size() == 8) {
				images.remove(images.get(0));
			}
		}
		View item = mInflater.inflate(R.layout.list_item_goods_images, null);
		LinearLayout llayoutGoodsImages2 = (LinearLayout) item
				.findViewById(R.id.llayoutGoodsImages2);
		llayoutGoodsImages2.removeAllViews();
		List<List<MsgType>> all = new ArrayList<List<MsgType>>();
		for (int i = 0; i < images.size(); i += 3) {
			if (i + 3 > images.size()) {
				all.add(images.subList(i, images.size()));
				break;
			}
			all.add(images.subList(i, i + 3));
		}
		for (int i = 0; i < all.size(); i++) {
			final int index = i;
			final List<MsgType> images2 = all.get(i);
			View item_info = mInflater.inflate(R.layout.list_item_upload_image,
					null);
			LinearLayout GoodsImages = (LinearLayout) item_info
					.findViewById(R.id.GoodsImages);
			for (int j = 0; j < images2.size(); j++) {
				final int index2 = j;
				ImageView image = new ImageView(mContext);
				LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
						(int) (70 * dm.density), (int) (70 * dm.density));
				paramsText.rightMargin = (int) (10 * dm.density);
				paramsText.bottomMargin = (int) (10 * dm.density);
				image.setLayoutParams(paramsText);
				image.setScaleType(ScaleType.CENTER_CROP);
				if (count<7) {
					if (index==0&&index2==0) {
						image.setImageResource(R.drawable.upload_image);
					}else {
						ImageLoaderUtil.setImage(image, images2.get(j).image,
								R.drawable.default_image_100);
					}
				}else {
					ImageLoaderUtil.setImage(image, images2.get(j).image,
							R.drawable.default_image_100);
				}
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (count < 7&&index==0&&index2==0) {
							flag = "640x528";
							flag2 = "3";
							BuildImageDialog(mContext, imageDialogCallback);
						} else {
							msgType_remove3 = images2.get(index2);
							flag2 = "3";
							showDialog("友情提示", "是否删除该张图片？", "取消", "删除");
						}
					}
				});
				GoodsImages.addView(image);
			}
			llayoutGoodsImages2.addView(item_info);
		}
		llayoutDetailImages.addView(item);
	}

	private void setTime() {
		// Each opening resets the wheels and the stored selection to today.
		Calendar c = Calendar.getInstance();
		curYear = c.get(Calendar.YEAR);
		curMonth = c.get(Calendar.MONTH) + 1;
		curDate = c.get(Calendar.DATE);
		s_year = curYear;
		s_mon = curMonth;
		s_day = curDate;
		// The year wheel covers 2000 to 2050, so index equals year minus 2000.
		NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(this,
				2000, 2050);
		numericWheelAdapter1.setLabel("年");
		year.setViewAdapter(numericWheelAdapter1);
		year.setCyclic(true);
		year.addScrollingListener(scrollListener);

		NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(this,
				1, 12, "%02d");
		numericWheelAdapter2.setLabel("月");
		month.setViewAdapter(numericWheelAdapter2);
		month.setCyclic(true);
		month.addScrollingListener(scrollListener);

		// The day wheel length comes from Validate.getDay for the current year and month.
		initDay(curYear, curMonth);
		day.setCyclic(true);
		day.addScrollingListener(scrollListener);

		// Wheel indexes are zero-based, so month 3 is index 2 and day 1 is index 0.
		year.setCurrentItem(curYear - 2000);
		month.setCurrentItem(curMonth - 1);
		day.setCurrentItem(curDate - 1);

		year.setVisibleItems(7);
		month.setVisibleItems(7);
		day.setVisibleItems(7);
	}

	private void initDay(int year, int month) {
		// Days are shown zero-padded from 1 to the month's length as given by Validate.getDay.
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this,
				1, Validate.getDay(year, month), "%02d");
		numericWheelAdapter.setLabel("日");
		day.setViewAdapter(numericWheelAdapter);
	}

	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {

		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			// After any wheel stops, all three are read; the day adapter is rebuilt for the new
			// month before the day is read.
			int year_num = year.getCurrentItem() + 2000;
			s_year = year_num;
			int month_num = month.getCurrentItem() + 1;
			s_mon = month_num;
			initDay(year_num, month_num);
			int day_num = day.getCurrentItem() + 1;
			s_day = day_num;
		}
	};

	/**
	 * Zero-pads to two digits: 7 gives "07", 12 stays "12"; the date strings rely on this for
	 * comparison.
	 */
	private String format(int d) {
		String data = "";
		if (d < 10)
			data = "0" + d;
		else
			data = "" + d;
		return data;
	}
}
