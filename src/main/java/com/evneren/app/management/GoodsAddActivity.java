/*
 * Lets the user publish a new product or edit an existing one on a single scrolling form. onCreate
 * inflates the layout, then runs linkUiVar, bindListener and ensureUi in that order, so every
 * listener finds its views already bound. Categories come from two chained Api requests, one for
 * the parent list and one for the child list. Spec definitions typed through addSpec are posted,
 * setSpec draws the returned options, and ticking options makes setCombination build one stock and
 * price row per combination. btnSub validates all of this shared field state and sends either
 * addGood or editGood.
 */
package com.evneren.app.management;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.byl.datepicker.wheelview.OnWheelScrollListener;
import com.byl.datepicker.wheelview.WheelView;
import com.byl.datepicker.wheelview.adapter.NumericWheelAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mslibs.api.CallBack;
import com.mslibs.utils.MsStringUtils;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.Children;
import com.evneren.app.type.GoodCategoryType;
import com.evneren.app.type.GoodsInfoType;
import com.evneren.app.type.MsgType;
import com.evneren.app.type.SpecType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.util.Validate;
import com.evneren.app.widget.FLActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加新商品功能
 * 
 */
public class GoodsAddActivity extends FLActivity {

	/**
	 * Hidden while an existing product loads in edit mode, and made visible again at the end of
	 * callback_info, so half-filled fields are never shown.
	 */
	private ScrollView mScrollView;
	private EditText edtName, edtSubName, edtPostage, edtCampaignMoney, edtOne,
			edtTwo, edtThree, edtStock, edtPrice, edtGoodsDesc, edtUrl;
	private LinearLayout llayoutCategory, llayoutSort, llayoutCategoryList,
			llayoutCategorys, llayoutNoSpec, llayoutSetSpecs, llayoutComb,
			llayoutCombSpecs, llayoutShowSpec, llayoutListImages,
			llayoutGoodsImages, llayoutDetailImages, llayoutFY,
			llayoutDescPics, llayoutValidity;
	private TextView textCategory, textTip;
	private ImageView imageView, imageView2, imageView3;
	private Button btnSelectNo, btnSelectYes, btnSelectNone, btnSelectHas,
			btnSub, btnSpecSure, btnReduce, btnPlus;// 确认发布、确认修改
	private View viewLine;

	LayoutInflater mInflater;
	DisplayMetrics dm;
	TextView selectText;
	/**
	 * Set either by tapping a child category in setCategory2 or from the loaded product in
	 * callback_info; both go unchanged into addGood and editGood.
	 */
	String category_id, category_fid;
	/**
	 * 0 when the date wheels were opened from the start label, 1 when opened from the end label;
	 * textSure reads it to decide which label to write and whether to check the order of the two
	 * dates.
	 */
	int selectIndex = 0;
	/**
	 * Spec definitions being typed. Each entry holds a name and a comma-separated option string,
	 * edited in place by the watchers in addSpec and serialised by btnSpecSure.
	 */
	ArrayList<SpecType> specs = new ArrayList<SpecType>();
	/**
	 * Entry targeted by the delete dialog. The dialog confirm compares entries by reference, not
	 * by content, when it removes this one.
	 */
	SpecType spec_remove = null;
	int specNum = 0;
	/**
	 * Stock rows of the product loaded for editing; setCombination copies their stock and price
	 * into matching combinations while stock_flag is 1.
	 */
	ArrayList<GoodsInfoType.Stock> stockList = new ArrayList<GoodsInfoType.Stock>();
	/**
	 * Number of spec groups last drawn by setSpec; setCombination uses it to choose between single
	 * options, pairs and triples.
	 */
	int spec_category;
	/**
	 * Options currently ticked across all groups, in tick order; rebuilt empty at the start of
	 * every setSpec.
	 */
	ArrayList<SpecType.Children> arrayList = null;
	/**
	 * Combinations built from arrayList by setCombination, each carrying the stock and price typed
	 * for it; btnSub validates this list and serialises it as spec_stock.
	 */
	ArrayList<Children> arrayList2 = null;
	/**
	 * Single option ids taken from the loaded product's stock rows; setSpec pre-ticks every option
	 * whose id is in the set.
	 */
	HashSet<String> hashSet = new HashSet<String>();
	/**
	 * Ids of the first and second spec groups, set in setSpec; setCombination orders each
	 * combination's ids and names so the first group comes first, then the second.
	 */
	String firstSpec = "";
	String secondSpec = "";
	/**
	 * Shared selector for the image slot in use. The upload callbacks and the dialog confirm
	 * button branch on it when they run, so it must be set before BuildImageDialog or showDialog.
	 * Any value other than "640x400" or "640x520", such as the empty string set by the spec delete
	 * icon, sends the dialog confirm to spec deletion.
	 */
	String flag = "";
	String flag2 = "";
	Bitmap bitmap;
	/**
	 * List image uploads; btnSub sends only the path of the last entry whose path is non-empty.
	 */
	ArrayList<MsgType> msgTypes = new ArrayList<MsgType>();
	/**
	 * Product images. setImages2 may insert an entry with an empty path at index 0 to act as the
	 * upload tile, and btnSub skips empty paths when joining.
	 */
	ArrayList<MsgType> msgTypes2 = new ArrayList<MsgType>();
	/**
	 * Detail images, kept with the same placeholder rule as msgTypes2 by setImages3.
	 */
	ArrayList<MsgType> msgTypes3 = new ArrayList<MsgType>();
	MsgType msgType_remove = null, msgType_remove2 = null,
			msgType_remove3 = null;
	/**
	 * brokerage becomes "1" or "0" from the selected distribution button; is_spec becomes "1" or
	 * "0" from the selected spec mode, and both are sent with the product.
	 */
	String brokerage = "", is_spec = "";// 是否参与分销
	/**
	 * Read from preferences in ensureUi. "1" shows the validity date rows and hides detail images;
	 * any other value shows detail images, and btnSub requires them only when it equals "2". It is
	 * also sent with every category request.
	 */
	String type;
	/**
	 * From the intent in edit mode; after btnSpecSure succeeds it is replaced by the value
	 * callback_add_spec returns, and it is sent with both addGood and editGood.
	 */
	String good_uuid = "";
	/**
	 * 1 when the intent asks for editing; it skips two spec checks in btnSub and switches the
	 * submit request to editGood.
	 */
	int is_edit = 0;
	/**
	 * del_flag 1 makes addSpec append a blank row and 2 shows delete icons; stock_flag is 1 while
	 * loaded stock should prefill combinations and 2 after any option tap; sure_type and
	 * is_sortSelected become 1 after specs are posted and after an option is tapped.
	 */
	int del_flag, stock_flag, sure_type, is_sortSelected;

	// 时间
	private TextView textStartTime, textEndTime, textCancel, textSure;
	private LinearLayout llayoutSetTime;
	/**
	 * Today's date, refreshed in ensureUi and again each time setTime opens the wheels.
	 */
	int curYear, curMonth, curDate;
	WheelView year;// 年
	WheelView month;// 月
	WheelView day;// 日
	/**
	 * Date currently shown on the wheels, written by setTime and scrollListener and read by
	 * textSure.
	 */
	int s_year, s_mon, s_day;// 保存当前选择的年月日

	/**
	 * Display metrics are captured here because addSpec, setSpec and the image methods turn dp
	 * into pixels with dm.density, e.g. 70 dp becomes 140 px on a density-2 screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_goods_add);
		mInflater = (LayoutInflater) mActivity.getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		linkUiVar();
		bindListener();
		ensureUi();
	}

	/**
	 * Must run before bindListener and ensureUi, which use these fields directly.
	 */
	@Override
	public void linkUiVar() {
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		edtName = (EditText) findViewById(R.id.edtName);
		edtSubName = (EditText) findViewById(R.id.edtSubName);
		textCategory = (TextView) findViewById(R.id.textCategory);
		textTip = (TextView) findViewById(R.id.textTip);
		edtPostage = (EditText) findViewById(R.id.edtPostage);
		edtCampaignMoney = (EditText) findViewById(R.id.edtCampaignMoney);
		edtOne = (EditText) findViewById(R.id.edtOne);
		edtTwo = (EditText) findViewById(R.id.edtTwo);
		edtThree = (EditText) findViewById(R.id.edtThree);
		edtStock = (EditText) findViewById(R.id.edtStock);
		edtPrice = (EditText) findViewById(R.id.edtPrice);
		edtGoodsDesc = (EditText) findViewById(R.id.edtGoodsDesc);
		edtUrl = (EditText) findViewById(R.id.edtUrl);
		viewLine = findViewById(R.id.viewLine);
		llayoutCategory = (LinearLayout) findViewById(R.id.llayoutCategory);
		llayoutSort = (LinearLayout) findViewById(R.id.llayoutSort);
		llayoutCategoryList = (LinearLayout) findViewById(R.id.llayoutCategoryList);
		llayoutCategorys = (LinearLayout) findViewById(R.id.llayoutCategorys);
		llayoutValidity = (LinearLayout) findViewById(R.id.llayoutValidity);
		llayoutNoSpec = (LinearLayout) findViewById(R.id.llayoutNoSpec);
		llayoutShowSpec = (LinearLayout) findViewById(R.id.llayoutShowSpec);
		llayoutSetSpecs = (LinearLayout) findViewById(R.id.llayoutSetSpecs);
		llayoutSpecs = (LinearLayout) findViewById(R.id.llayoutSpecs);
		llayoutComb = (LinearLayout) findViewById(R.id.llayoutComb);
		llayoutCombSpecs = (LinearLayout) findViewById(R.id.llayoutCombSpecs);
		llayoutListImages = (LinearLayout) findViewById(R.id.llayoutListImages);
		llayoutGoodsImages = (LinearLayout) findViewById(R.id.llayoutGoodsImages);
		llayoutDetailImages = (LinearLayout) findViewById(R.id.llayoutDetailImages);
		llayoutFY = (LinearLayout) findViewById(R.id.llayoutFY);
		llayoutDescPics = (LinearLayout) findViewById(R.id.llayoutDescPics);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		btnSelectNo = (Button) findViewById(R.id.btnSelectNo);
		btnSelectYes = (Button) findViewById(R.id.btnSelectYes);
		btnSelectNone = (Button) findViewById(R.id.btnSelectNone);
		btnSelectHas = (Button) findViewById(R.id.btnSelectHas);
		btnSub = (Button) findViewById(R.id.btnSub);
		btnSpecSure = (Button) findViewById(R.id.btnSpecSure);
		btnPlus = (Button) findViewById(R.id.btnPlus);
		btnReduce = (Button) findViewById(R.id.btnReduce);
		llayoutSetTime = (LinearLayout) findViewById(R.id.llayoutSetTime);
		textStartTime = (TextView) findViewById(R.id.textStartTime);
		textEndTime = (TextView) findViewById(R.id.textEndTime);
		textCancel = (TextView) findViewById(R.id.textCancel);
		textSure = (TextView) findViewById(R.id.textSure);
		year = (WheelView) findViewById(R.id.year);
		month = (WheelView) findViewById(R.id.month);
		day = (WheelView) findViewById(R.id.day);
	}

	@Override
	public void bindListener() {
		// Asks for top-level categories with parent id "0"; callback_good_category then fills the
		// parent list and loads the children of its first entry.
		llayoutCategory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new Api(callback_good_category, mApp).goodCategroyList("0",
						type);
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
				// Both labels share one wheel set; setTime resets the wheels to today on every
				// open rather than to the label's current date.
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
		// The start date is written without comparing it to the end date; only the end date is
		// checked against the start label.
		textSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectIndex == 0) {
					llayoutSetTime.setVisibility(View.GONE);
					textStartTime.setText(s_year + "-" + format(s_mon) + "-"
							+ format(s_day));
				} else {
					String text = s_year + "-" + format(s_mon) + "-"
							+ format(s_day);
					String start2 = textStartTime.getText().toString()
							.replace(" ", "");
					String end2 = text.replace(" ", "");
					// Both sides are year-month-day strings with month and day zero-padded by
					// format, so string order equals date order: "03" sorts before "10", whereas
					// unpadded "3" would sort after "10". A start later than the end keeps the
					// wheels open and shows a prompt.
					if (start2.compareTo(end2) > 0) {
						showMessage("开始时间不能大于结束时间！");
					} else {
						llayoutSetTime.setVisibility(View.GONE);
						textEndTime.setText(s_year + "-" + format(s_mon) + "-"
								+ format(s_day));
					}
				}

			}
		});
		// The two distribution buttons act as a radio pair: their selected state is what btnSub
		// reads to set brokerage, and llayoutFY holds the three commission inputs.
		btnSelectNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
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
		// The selected state of btnSelectNone and btnSelectHas decides in btnSub whether price and
		// stock come from the single fields or from arrayList2.
		btnSelectNone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnSelectNone.setSelected(true);
				btnSelectHas.setSelected(false);
				llayoutShowSpec.setVisibility(View.GONE);
				llayoutNoSpec.setVisibility(View.VISIBLE);
			}
		});
		btnSelectHas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnSelectNone.setSelected(false);
				btnSelectHas.setSelected(true);
				llayoutShowSpec.setVisibility(View.VISIBLE);
				llayoutNoSpec.setVisibility(View.GONE);
			}
		});
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The slot size string is set before opening the picker so imageDialogCallback and
				// callback_upload know which list the result belongs to; it is also passed to
				// Api.upload.
				flag = "300x300";
				BuildImageDialog(mContext, imageDialogCallback);
			}
		});
		imageView2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flag = "640x400";
				BuildImageDialog(mContext, imageDialogCallback);
			}
		});
		imageView3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flag = "640x520";
				BuildImageDialog(mContext, imageDialogCallback);
			}
		});
		// 添加规格
		btnPlus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// del_flag 1 makes addSpec append exactly one blank row and keep delete icons
				// hidden; the confirm button then appears so the definitions can be posted.
				btnSub.setEnabled(true);
				specNum++;
				del_flag = 1;
				addSpec(specs);
				btnSpecSure.setVisibility(View.VISIBLE);
			}
		});
		// 删除规格
		btnReduce.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// del_flag 2 redraws the same rows with their delete icons shown; nothing is
				// removed until the dialog confirm runs.
				btnSpecSure.setVisibility(View.VISIBLE);
				del_flag = 2;
				addSpec(specs);
			}
		});
		// 规格确认
		btnSpecSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any row with an empty name or empty options blocks the post; an empty specs list
				// passes and posts an empty array.
				for (int i = 0; i < specs.size(); i++) {
					if (specs.get(i).spec_content.length() == 0) {
						showMessage("请将规格填写完整！");
						return;
					} else if (specs.get(i).name.length() == 0) {
						showMessage("请将规格填写完整！");
						return;
					}
				}
				// Set before the request is sent, not in callback_add_spec.
				sure_type = 1;
				JSONArray jsonArray = new JSONArray();
				try {
					for (int i = 0; i < specs.size(); i++) {
						JSONObject jsonObj = new JSONObject();
						SpecType specType = specs.get(i);
						String strArr[];
						// Options are split on the ASCII comma if one is present, otherwise on the
						// full-width comma, so a mix is split only at ASCII commas: "a,b，c" gives
						// "a" and "b，c".
						if (specType.spec_content.contains(",")) {
							strArr = specType.spec_content.split(",");
						} else {
							strArr = specType.spec_content.split("，");
						}
						JSONArray jsonArr = new JSONArray();
						for (int j = 0; j < strArr.length; j++) {
							jsonArr.put(strArr[j]);
						}
						// Each spec becomes an object with "name" and a "spec" array of its
						// options, and the whole array is posted as one string.
						jsonObj.put("name", specType.name);
						jsonObj.put("spec", jsonArr);
						jsonArray.put(jsonObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Once specs are posted, the no-spec choice stays disabled for the rest of this
				// screen.
				btnSelectNone.setEnabled(false);
				new Api(callback_add_spec, mApp).addSpec("",
						jsonArray.toString());
			}
		});
		// 确认发布、修改商品信息
		btnSub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// picture keeps the last non-empty path in msgTypes. pics and desc_pics join
				// non-empty paths, adding a comma after each except the entry at the last index:
				// paths "", "a", "b" give "a,b".
				String picture = "", pics = "", desc_pics = "";
				if (msgTypes.size() > 0) {
					for (int i = 0; i < msgTypes.size(); i++) {
						if (msgTypes.get(i).path != null
								&& msgTypes.get(i).path.length() > 0)
							picture = msgTypes.get(i).path;
					}
				}
				if (msgTypes2.size() > 0) {
					for (int i = 0; i < msgTypes2.size(); i++) {
						if (msgTypes2.get(i).path != null
								&& msgTypes2.get(i).path.length() > 0)
							if (i == msgTypes2.size() - 1) {
								pics = pics + msgTypes2.get(i).path;
							} else
								pics = pics + msgTypes2.get(i).path + ",";
					}
				}
				if (msgTypes3.size() > 0) {
					for (int i = 0; i < msgTypes3.size(); i++) {
						if (msgTypes3.get(i).path != null
								&& msgTypes3.get(i).path.length() > 0)
							if (i == msgTypes3.size() - 1) {
								desc_pics = desc_pics + msgTypes3.get(i).path;
							} else
								desc_pics = desc_pics + msgTypes3.get(i).path
										+ ",";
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
				// Fixed times of day make the range cover both whole days; the dates are sent for
				// every type, even when the date rows are hidden.
				String start_time = textStartTime.getText().toString()
						+ " 00:00:00";
				String end_time = textEndTime.getText().toString()
						+ " 23:59:59";
				// If neither button is selected, brokerage keeps its previous value.
				if (btnSelectNo.isSelected()) {
					brokerage = "0";// 不参与分销
				} else if (btnSelectYes.isSelected()) {
					brokerage = "1";// 参与分销
				}
				// Checks run in screen order and stop at the first failure; the category check
				// compares the label with its initial prompt text, which only a child category tap
				// or a loaded product replaces.
				if (name.length() == 0) {
					showMessage("请输入商品名称！");
				} else if (sub_name.length() == 0) {
					showMessage("请输入商品副标题！");
				} else if (textCategory.getText().toString()
						.equals("请选择商品分类")) {
					showMessage("请选择商品分类！");
				} else {
					// Each of the three commission fields must be non-empty and must not convert,
					// through MsStringUtils.str2double, to a negative number.
					if (brokerage.equals("1")) {// 参与分销
						if (brokerage1.length() == 0) {
							showMessage("请输入享客的返佣价格！");
							return;
						} else if (MsStringUtils.str2double(brokerage1) < 0) {
							showMessage("享客的返佣金额不能小于0");
							return;
						} else if (brokerage2.length() == 0) {
							showMessage("请输入享客的返佣价格！");
							return;
						} else if (MsStringUtils.str2double(brokerage2) < 0) {
							showMessage("享客的返佣金额不能小于0");
							return;
						} else if (brokerage3.length() == 0) {
							showMessage("请输入享客的返佣价格！");
							return;
						} else if (MsStringUtils.str2double(brokerage3) < 0) {
							showMessage("享客的返佣金额不能小于0");
							return;
						}
					}
					String spec_stock = "";
					if (btnSelectNone.isSelected()) {// 无多规格
						is_spec = "0";// 无多规格
						if (price.length() == 0) {
							showMessage("请输入商品价格！");
							return;
						} else if (stock.length() == 0) {
							showMessage("请输入商品库存！");
							return;
						}
					} else if (btnSelectHas.isSelected()) {// 有多规格
						// In multi-spec mode the top-level price and stock are sent as "0" and the
						// real values travel per combination in spec_stock.
						is_spec = "1";// 有多规格
						price = "0";
						stock = "0";
						for (int i = 0; i < specs.size(); i++) {
							if (specs.get(i).spec_content.length() == 0) {
								showMessage("请将规格填写完整！");
								return;
							} else if (specs.get(i).name.length() == 0) {
								showMessage("请将规格填写完整！");
								return;
							}
						}
						// When adding, specs must have been posted and at least one option tapped;
						// in edit mode both checks are skipped because options come pre-ticked
						// from the loaded product.
						if (is_edit != 1) {
							if (sure_type != 1) {
								showMessage("请添加商品规格！");
								return;
							}
						}
						if (is_edit != 1) {
							if (is_sortSelected != 1) {
								showMessage("请添加商品规格！");
								return;
							}
						}
						if (arrayList2.size() == 0) {
							showMessage("请添加商品规格！");
							return;
						}
						// Every combination needs both a stock and a price before anything is
						// sent.
						for (int i = 0; i < arrayList2.size(); i++) {
							if (arrayList2.get(i).stock.length() == 0) {
								showMessage("商品库存不能为空！");
								return;
							} else if (arrayList2.get(i).price.length() == 0) {
								showMessage("商品价格不能为空！");
								return;
							}
						}
						// Each combination becomes an object with name, stock, price and "ids",
						// where ids is the comma-joined option id string built by setCombination.
						JSONArray jsonArray = new JSONArray();
						try {
							for (int i = 0; i < arrayList2.size(); i++) {
								JSONObject jsonObj = new JSONObject();
								Children children = arrayList2.get(i);

								jsonObj.put("name", children.name);
								jsonObj.put("stock", children.stock);
								jsonObj.put("price", children.price);
								jsonObj.put("ids", children.id);
								jsonArray.put(jsonObj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						spec_stock = jsonArray.toString();
					}
					// The three commission fields are summed even when distribution is off, so
					// text left in the hidden fields still counts. The sum must be below the
					// single price, or below every combination price in multi-spec mode:
					// commissions 1, 2 and 3 against a price of 6 are rejected because equality
					// also fails.
					double total = MsStringUtils.str2double(brokerage1)
							+ MsStringUtils.str2double(brokerage2)
							+ MsStringUtils.str2double(brokerage3);
					if (!is_spec.equals("0")) {
						for (int i = 0; i < arrayList2.size(); i++) {
							if (total > MsStringUtils
									.str2double(arrayList2.get(i).price)
									|| total == MsStringUtils
											.str2double(arrayList2.get(i).price)) {
								showMessage("享客的返佣金额不能大于或等于商品价格！");
								return;
							}
						}
					} else {
						if (total > MsStringUtils.str2double(price)
								|| total == MsStringUtils.str2double(price)) {
							showMessage("享客的返佣金额不能大于或等于商品价格！");
							return;
						}
					}
					// Detail images are required only when type equals "2", although ensureUi
					// shows their section for every type other than "1".
					if (picture.length() == 0) {
						showMessage("请上传列表图片！");
					} else if (pics.length() == 0) {
						showMessage("请上传商品图片！");
					} else if (desc.length() == 0) {
						showMessage("请输入商品描述！");
					} else if (type.equals("2") && desc_pics.length() == 0) {
						showMessage("请上传详情图片！");
					} else {
						// editGood takes the price argument twice where addGood takes it once, so
						// argument order must match each Api signature exactly.
						if (is_edit == 1) {
							btnSub.setText("保存修改");
							new Api(callback_add_goods, mApp).editGood(
									good_uuid, name, sub_name, category_id,
									category_fid, brokerage, brokerage1,
									brokerage2, brokerage3, picture, pics,
									spec_stock, price, price, stock, is_spec,
									desc, desc_pics, shop_url, start_time,
									end_time);
						} else {
							btnSub.setText("确认发布");
							new Api(callback_add_goods, mApp).addGood(
									good_uuid, name, sub_name, category_id,
									category_fid, brokerage, brokerage1,
									brokerage2, brokerage3, picture, pics,
									spec_stock, price, stock, is_spec, desc,
									desc_pics, shop_url, start_time, end_time);
						}
					}
				}
			}
		});
	}

	@Override
	public void ensureUi() {
		setNavbarTitleText("发布商品");
		// type decides, for the whole screen, which of the validity section and detail image
		// section is shown.
		type = mApp.getPreference("local.evneren.type");
		if (type.equals("1")) {
			llayoutValidity.setVisibility(View.VISIBLE);
			llayoutDescPics.setVisibility(View.GONE);
			textTip.setVisibility(View.GONE);
			viewLine.setVisibility(View.GONE);
		} else {
			llayoutValidity.setVisibility(View.GONE);
			llayoutDescPics.setVisibility(View.VISIBLE);
			textTip.setVisibility(View.VISIBLE);
			viewLine.setVisibility(View.VISIBLE);
		}
		// Defaults match a new product: no distribution, single spec; callback_info overrides them
		// in edit mode.
		btnSelectNo.setSelected(true);// 不参与分销
		btnSelectNone.setSelected(true);// 无规格
		llayoutShowSpec.setVisibility(View.GONE);
		llayoutNoSpec.setVisibility(View.VISIBLE);
		// 编辑、修改商品
		good_uuid = getIntent().getStringExtra("good_uuid");
		is_edit = getIntent().getIntExtra("is_edit", 0);
		// The form stays hidden behind a loading layout until callback_info fills it.
		if (is_edit == 1) {
			btnSub.setText("保存修改");
			mScrollView.setVisibility(View.GONE);
			showLoadingLayout("加载中...");
			new Api(callback_info, mApp).goodInfo(good_uuid);
		}
		// One confirm button serves every delete dialog, so flag picks the list: "640x400" removes
		// from product images, "640x520" from detail images, anything else removes spec_remove
		// from specs. Images are removed by path equality, so every entry with that path goes; i--
		// keeps the loop on the element that shifted into the freed index.
		getSure().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flag.equals("640x400")) {
					for (int i = 0; i < msgTypes2.size(); i++) {
						if (msgTypes2.get(i).path
								.equals(msgType_remove2.path)) {
							msgTypes2.remove(i);
							i--;
						}
					}
					showMessage("删除图片成功");
					// Redrawing with edit_flag 1 restores the upload tile when the deletion leaves
					// six real images.
					setImages2(msgTypes2, 1);
				} else if (flag.equals("640x520")) {
					for (int i = 0; i < msgTypes3.size(); i++) {
						if (msgTypes3.get(i).path
								.equals(msgType_remove3.path)) {
							msgTypes3.remove(i);
							i--;
						}
					}
					showMessage("删除图片成功");
					setImages3(msgTypes3, 1);
				} else {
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
		// Both labels start at today, so an untouched form sends a one-day range.
		Calendar c = Calendar.getInstance();
		curYear = c.get(Calendar.YEAR);
		curMonth = c.get(Calendar.MONTH) + 1;
		curDate = c.get(Calendar.DATE);
		textStartTime.setText(curYear + "-" + format(curMonth) + "-"
				+ format(curDate));
		textEndTime.setText(curYear + "-" + format(curMonth) + "-"
				+ format(curDate));
	}

	/**
	 * Fills the form from the loaded product. Dates keep only the text before the first space of
	 * the server value, and in single-spec mode the first stock row supplies stock and price.
	 */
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
						String start_times[] = goodsInfoType.info.start_time
								.split(" ");
						String end_times[] = goodsInfoType.info.end_time
								.split(" ");
						textStartTime.setText(start_times[0]);
						textEndTime.setText(end_times[0]);
						textCategory.setText(goodsInfoType.info.categoryName);
						textCategory.setTextColor(getResources().getColor(
								R.color.gray333));
						category_id = goodsInfoType.info.category_id;
						category_fid = goodsInfoType.info.category_fid;
						edtUrl.setText(goodsInfoType.info.shop_url);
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
						// The spec mode of a loaded product is locked: the other choice is
						// disabled, and in multi-spec mode both choices are.
						if (goodsInfoType.info.is_spec.equals("0")) {
							llayoutNoSpec.setVisibility(View.VISIBLE);
							btnSelectNone.setSelected(true);
							btnSelectHas.setSelected(false);
							btnSelectHas.setEnabled(false);
							edtStock.setText(goodsInfoType.stock.get(0).stock);
							edtPrice.setText(goodsInfoType.stock.get(0).good_price);
						} else {
							btnSelectNone.setSelected(false);
							btnSelectHas.setSelected(true);
							btnSelectHas.setEnabled(false);
							btnSelectNone.setEnabled(false);
							llayoutNoSpec.setVisibility(View.GONE);
							llayoutSpecs.setVisibility(View.VISIBLE);
							// Every row's spec_ids are joined and split again so the set holds
							// single option ids: rows "1,4" and "2,4" give 1, 2 and 4. hashSet and
							// stock_flag are set before setSpec so it pre-ticks these options and
							// setCombination prefills their stock and price.
							stockList = goodsInfoType.stock;
							String str = "";
							for (int i = 0; i < goodsInfoType.stock.size(); i++) {
								str = str + goodsInfoType.stock.get(i).spec_ids
										+ ",";
							}
							String strList[] = str.split(",");
							for (int i = 0; i < strList.length; i++) {
								hashSet.add(strList[i]);
							}
							stock_flag = 1;
							setSpec(goodsInfoType.spec);
						}
						edtGoodsDesc.setText(goodsInfoType.info.desc);
						// The loaded list image becomes the only entry of msgTypes and is shown
						// directly in imageView.
						MsgType msg = new MsgType();
						msg.path = goodsInfoType.info.picture;
						msg.image = goodsInfoType.info.image;
						msgTypes.add(msg);
						ImageLoaderUtil.setImage(imageView,
								goodsInfoType.info.image,
								R.drawable.default_image_160);
						// The pics string and picsArr are paired by index, so they need the same
						// count; detail images load only when descPicsArr is non-empty, and are
						// paired the same way.
						String picss[] = goodsInfoType.info.pics.split(",");
						String desc_pics_str[] = goodsInfoType.info.desc_pics
								.split(",");

						for (int i = 0; i < picss.length; i++) {
							MsgType msgType = new MsgType();
							msgType.image = goodsInfoType.info.picsArr.get(i);
							msgType.path = picss[i];
							msgTypes2.add(msgType);
						}
						if (goodsInfoType.info.descPicsArr.size() != 0) {
							for (int i = 0; i < desc_pics_str.length; i++) {
								MsgType msgType = new MsgType();
								msgType.image = goodsInfoType.info.descPicsArr
										.get(i);
								msgType.path = desc_pics_str[i];
								msgTypes3.add(msgType);
							}
							setImages3(msgTypes3, 2);
						}
						setImages2(msgTypes2, 2);
					}
				}

			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// The form is shown and the loading layout dismissed even when parsing fails.
			mScrollView.setVisibility(View.VISIBLE);
			dismissLoadingLayout();
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			if (message.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else
				showMessage(message);
			dismissLoadingLayout();
		}
	};
	/**
	 * Shows the server message if one is parsed, otherwise a success text for add or edit, then
	 * broadcasts the goods-added action and hides the keyboard; finish runs even when parsing
	 * fails.
	 */
	CallBack callback_add_goods = new CallBack() {
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				MsgType msgType = gson.fromJson(response, MsgType.class);
				if (msgType == null || msgType.message == null) {
					if (is_edit == 1) {
						showMessage("商品修改成功！");
					} else {
						showMessage("商品添加成功！");
					}
				} else {
					showMessage(msgType.message);
				}
				sendBroadcast("com.evneren.goodsadd");
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			finish();
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			if (message.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else
				showMessage(message);
		}
	};
	/**
	 * Swaps the spec editing rows for option chips: it clears old combinations, stores the
	 * returned good_uuid and draws the returned groups through setSpec.
	 */
	CallBack callback_add_spec = new CallBack() {
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				SpecType specType = gson.fromJson(response, SpecType.class);
				ArrayList<SpecType.Spec> spec_detail = new ArrayList<SpecType.Spec>();
				for (int i = 0; i < specType.spec.size(); i++) {
					spec_detail.add(specType.spec.get(i));
				}
				llayoutShowSpec.setVisibility(View.GONE);
				llayoutSpecs.setVisibility(View.VISIBLE);
				llayoutCombSpecs.removeAllViews();
				good_uuid = specType.good_uuid;
				setSpec(spec_detail);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			if (message.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else
				showMessage(message);
		}
	};
	/**
	 * Only a non-empty top-level list opens the category picker.
	 */
	CallBack callback_good_category = new CallBack() {
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			Type myClass = new TypeToken<ArrayList<GoodCategoryType>>() {
			}.getType();
			try {
				ArrayList<GoodCategoryType> items = gson.fromJson(response,
						myClass);
				if (items != null && items.size() > 0) {
					llayoutSort.setVisibility(View.VISIBLE);
					setCategory1(items);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			if (message.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else
				showMessage(message);
		}
	};
	/**
	 * setCategory2 runs before the size check, so an empty reply clears the child list and then
	 * shows a hint.
	 */
	CallBack callback_good_category2 = new CallBack() {
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			Type myClass = new TypeToken<ArrayList<GoodCategoryType>>() {
			}.getType();
			try {
				ArrayList<GoodCategoryType> items = gson.fromJson(response,
						myClass);
				setCategory2(items);
				if (items.size() == 0) {
					showMessage("没有该分类信息");
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			if (message.equals("异地登录")) {
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH", null);
				Intent intent = new Intent(mContext, SignInActivity.class);
				startActivity(intent);
			} else
				showMessage(message);
		}
	};

	/**
	 * Tapping a parent highlights it and requests its children. The first entry is highlighted and
	 * requested without a tap, so the child list is filled as soon as the picker opens.
	 */
	public void setCategory1(ArrayList<GoodCategoryType> items) {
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
							.goodCategroyList(goodCategoryType.id, type);
				}
			});
			if (i == 0) {
				setSelect(textContent);
				new Api(callback_good_category2, mApp)
						.goodCategroyList(items.get(0).id, type);
			}
			llayoutCategoryList.addView(item);
		}
	}

	/**
	 * Tapping a child closes the picker and records both its id and its fid for submission.
	 */
	public void setCategory2(ArrayList<GoodCategoryType> items) {
		llayoutCategorys.removeAllViews();
		if (items.size() != 0) {
			for (int i = 0; i < items.size(); i++) {
				final GoodCategoryType goodCategoryType = items.get(i);
				View item = mInflater.inflate(R.layout.list_item_categories,
						null);
				TextView textContent = (TextView) item
						.findViewById(R.id.textContent);
				textContent.setText(goodCategoryType.name);
				textContent.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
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

	/**
	 * Keeps a single parent highlighted by restoring the previous one's colour before colouring
	 * the new one.
	 */
	public void setSelect(TextView textView) {
		if (selectText != null) {
			selectText.setTextColor(getResources().getColor(R.color.gray666));
		}
		selectText = textView;
		selectText.setTextColor(getResources().getColor(R.color.home_top_bg));
	}

	/**
	 * response is what gets uploaded. The picked bitmap is shown at once only for the list image
	 * slot; the other slots are drawn after upload through setImages2 or setImages3.
	 */
	CallBack imageDialogCallback = new CallBack() {

		@Override
		public void onSuccess(String response) {
			bitmap = (Bitmap) getExtra();
			if (flag.equals("300x300")) {
				imageView.setImageBitmap(bitmap);
			}
			new Api(callback_upload, mApp).upload(response, flag);
		}
	};
	/**
	 * flag is read when the reply arrives, not when the upload started, and any flag other than
	 * the two named sizes adds to detail images.
	 */
	CallBack callback_upload = new CallBack() {

		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				MsgType msgType = gson.fromJson(response, MsgType.class);
				if (msgType != null) {
					if (flag.equals("300x300")) {
						msgTypes.add(msgType);
					} else if (flag.equals("640x400")) {
						msgTypes2.add(msgType);
						setImages2(msgTypes2, 0);
					} else {
						msgTypes3.add(msgType);
						setImages3(msgTypes3, 0);
					}
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(String message) {
			super.onFailure(message);
			showMessage(message);
		}
	};

	private LinearLayout llayoutSpecs;

	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12", so the date strings compare correctly as
	 * text.
	 */
	private String format(int x) {
		String data = "";
		if (x < 10)
			data = "0" + x;
		else
			data = "" + x;
		return data;
	}

	// 添加规格
	public void addSpec(final ArrayList<SpecType> specs2) {
		llayoutSetSpecs.removeAllViews();
		if (del_flag == 1) {
			SpecType newSpec = new SpecType();
			newSpec.name = "";
			newSpec.spec_content = "";
			specs2.add(newSpec);
		}
		for (int j = 0; j < specs2.size(); j++) {
			final int index = j;
			LinearLayout linearLayout = new LinearLayout(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Sizes are given in dp and converted with dm.density, e.g. 15 dp is 45 px at density
			// 3.
			params.setMargins(0, (int) (15 * dm.density), 0, 0);
			linearLayout.setLayoutParams(params);
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			final EditText editText = new EditText(mContext);
			LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
					(int) (60 * dm.density), LayoutParams.WRAP_CONTENT);
			paramsText.rightMargin = (int) (25 * dm.density);
			editText.setPadding((int) (5 * dm.density),
					(int) (5 * dm.density), (int) (5 * dm.density),
					(int) (5 * dm.density));
			editText.setTextColor(getResources().getColor(R.color.gray666));
			editText.setBackgroundResource(R.drawable.btn_bg_gray2);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			editText.setGravity(Gravity.CENTER);
			editText.setLayoutParams(paramsText);
			linearLayout.addView(editText);

			final EditText editText2 = new EditText(mContext);
			LinearLayout.LayoutParams paramsText2 = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			paramsText2.rightMargin = (int) (20 * dm.density);
			paramsText2.weight = 1;
			editText2.setPadding((int) (5 * dm.density),
					(int) (5 * dm.density), (int) (5 * dm.density),
					(int) (5 * dm.density));
			editText2.setTextColor(getResources().getColor(R.color.gray666));
			editText2.setBackgroundResource(R.drawable.text_bg_grayline2);
			editText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			editText2.setGravity(Gravity.CENTER);
			editText2.setLayoutParams(paramsText2);
			linearLayout.addView(editText2);

			final ImageView imageDel = new ImageView(mContext);
			LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
					(int) (24 * dm.density), (int) (24 * dm.density));
			paramsImage.rightMargin = (int) (10 * dm.density);
			imageDel.setLayoutParams(paramsImage);
			imageDel.setBackgroundResource(R.drawable.reduce_icon);
			linearLayout.addView(imageDel);
			if (del_flag == 2)
				imageDel.setVisibility(View.VISIBLE);
			else
				imageDel.setVisibility(View.GONE);
			imageDel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// index is captured per row; flag is cleared so the dialog confirm takes the
					// spec branch.
					spec_remove = specs2.get(index);
					flag = "";
					showDialog("友情提示", "是否删除该规格？", "取消", "删除");
				}

			});
			// Text is set before the watchers are attached, so filling a row does not trigger
			// them.
			editText.setText(specs2.get(j).name);
			editText2.setText(specs2.get(j).spec_content);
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
					// Trimmed text is stored, so whitespace alone counts as empty in the
					// completeness checks.
					if (s.toString().trim().length() > 0) {
						specs.get(index).name = s.toString().trim();
					} else {
						specs.get(index).name = "";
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
						specs.get(index).spec_content = s.toString().trim();
					} else {
						specs.get(index).spec_content = "";
					}
				}
			});
			llayoutSetSpecs.addView(linearLayout);
		}
	}

	// 显示各规格的可选项
	protected void setSpec(ArrayList<SpecType.Spec> spec_detail) {
		arrayList = new ArrayList<SpecType.Children>();
		llayoutSpecs.removeAllViews();
		spec_category = spec_detail.size();
		for (int i = 0; i < spec_detail.size(); i++) {
			final SpecType.Spec category = spec_detail.get(i);
			View item = mInflater.inflate(R.layout.list_item_goods_specs, null);
			// With one group, secondSpec keeps whatever value it held before.
			if (i == 0)
				firstSpec = category.id;
			if (spec_detail.size() > 0) {
				if (i == 1)
					secondSpec = category.id;
			}
			TextView textSpec = (TextView) item.findViewById(R.id.textSpec);
			textSpec.setText(category.name);
			LinearLayout llayoutInfo = (LinearLayout) item
					.findViewById(R.id.llayoutInfo);
			llayoutInfo.removeAllViews();
			// Chips wrap into new rows: on a 1080 px screen at density 3, displayWidth is 1080 -
			// 42 = 1038, each chip counts its measured width plus 30 px, and a chip that would
			// push the running total past 1038 starts a new row with a 30 px top margin.
			int screenWidth = dm.widthPixels;
			int displayWidth = screenWidth - (int) (14 * dm.density);
			int subTitleWidthCount = 0;

			ArrayList<SpecType.Children> subSortTitle = category.children;
			LinearLayout llayoutSubTitle = new LinearLayout(mContext);
			LayoutParams params = new LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llayoutSubTitle.setLayoutParams(params);
			llayoutSubTitle.setOrientation(LinearLayout.HORIZONTAL);
			llayoutInfo.addView(llayoutSubTitle);
			for (int j = 0; j < subSortTitle.size(); j++) {
				final TextView textSort = new TextView(mContext);
				final LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, (int) (32 * dm.density));
				paramsText.rightMargin = (int) (10 * dm.density);
				textSort.setLayoutParams(paramsText);
				textSort.setTextAppearance(mContext, R.style.btn_spec_Style2);
				textSort.setBackgroundResource(R.drawable.btn_spec_selector);
				textSort.setPadding((int) (10 * dm.density), 1,
						(int) (10 * dm.density), 1);
				textSort.setGravity(Gravity.CENTER);
				textSort.setText(subSortTitle.get(j).name);
				textSort.setTag(subSortTitle.get(j));
				SpecType.Children childrens = subSortTitle.get(j);
				// Each pre-ticked option is added and combinations are rebuilt at once, so
				// arrayList2 is ready before any tap.
				Iterator<String> it = hashSet.iterator();
				while (it.hasNext()) {
					if (it.next().equals(childrens.id)) {
						textSort.setSelected(true);
						arrayList.add(childrens);
						setCombination();
					}
				}
				// Any tap sets stock_flag to 2, which stops prefilling from stockList;
				// setCombination rebuilds arrayList2 from scratch, so stock and price typed
				// earlier are not carried over.
				textSort.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						stock_flag = 2;
						SpecType.Children children = (SpecType.Children) textSort
								.getTag();
						if (textSort.isSelected()) {
							textSort.setSelected(false);
							removeCategory(arrayList, children);
							is_sortSelected = 1;
							setCombination();
						} else {
							textSort.setSelected(true);
							arrayList.add(children);
							is_sortSelected = 1;
							setCombination();
						}
					}
				});
				// Measuring with UNSPECIFIED gives the chip's natural width before it is attached
				// to a parent.
				int w = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				textSort.measure(w, h);
				int textSortMeasuredWidth = textSort.getMeasuredWidth()
						+ (int) (10 * dm.density);
				if (subTitleWidthCount + textSortMeasuredWidth > displayWidth) {
					llayoutSubTitle = new LinearLayout(mContext);
					LayoutParams paramsNew = new LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					paramsNew.topMargin = (int) (10 * dm.density);
					llayoutSubTitle.setLayoutParams(paramsNew);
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

	/**
	 * Removes the option from the ticked list when an entry with the same id is found, using
	 * ArrayList.remove(Object), which matches by the class's equals.
	 */
	public void removeCategory(ArrayList<SpecType.Children> arrayList,
			SpecType.Children children) {
		if (arrayList == null || children == null) {
			return;
		}
		for (int i = 0; i < arrayList.size(); i++) {
			if (children.id.equals(arrayList.get(i).id)) {
				arrayList.remove(children);
			}
		}
	}

	// 多规格或单个规格
	public void setCombination() {
		arrayList2 = new ArrayList<Children>();
		if (spec_category == 1) {
			for (int i = 0; i < arrayList.size(); i++) {
				Children children = new Children();
				children.stock = "";
				children.price = "";
				children.id = arrayList.get(i).id;
				children.name = arrayList.get(i).name;
				arrayList2.add(children);
			}
		} else if (spec_category == 2) {
			// Each pair from different groups, told apart by fid, becomes a row ordered first
			// group first: ticks A1 and A2 from firstSpec and B1 give "A1,B1" and "A2,B1", while
			// two options of one group pair with nothing.
			for (int i = 0; i < arrayList.size() - 1; i++) {
				for (int j = i + 1; j < arrayList.size(); j++) {
					if (!arrayList.get(i).fid.equals(arrayList.get(j).fid)) {
						Children children = new Children();
						String id = "";
						String name = "";
						if (arrayList.get(j).fid.equals(firstSpec)) {
							id = arrayList.get(j).id + "," + arrayList.get(i).id;
							name = arrayList.get(j).name + ","
									+ arrayList.get(i).name;
						} else {
							id = arrayList.get(i).id + "," + arrayList.get(j).id;
							name = arrayList.get(i).name + ","
									+ arrayList.get(j).name;
						}
						children.stock = "";
						children.price = "";
						children.id = id;
						children.name = name;
						arrayList2.add(children);
					}
				}
			}
		} else {
			// Any spec_category other than 1 or 2 takes this branch, which needs one option from
			// each of three distinct groups. The if chain puts the firstSpec option first and the
			// secondSpec option second; the final else assumes j2 is first and j second.
			for (int i = 0; i < arrayList.size() - 2; i++) {
				for (int j = i + 1; j < arrayList.size() - 1; j++) {
					for (int j2 = j + 1; j2 < arrayList.size(); j2++) {
						if (!arrayList.get(i).fid.equals(arrayList.get(j).fid)
								&& !arrayList.get(i).fid
										.equals(arrayList.get(j2).fid)
								&& !arrayList.get(j).fid
										.equals(arrayList.get(j2).fid)) {
							Children children = new Children();
							String id = "";
							String name = "";
							if (arrayList.get(i).fid.equals(firstSpec)
									&& arrayList.get(j).fid.equals(secondSpec)) {
								id = arrayList.get(i).id + ","
										+ arrayList.get(j).id + ","
										+ arrayList.get(j2).id;
								name = arrayList.get(i).name + ","
										+ arrayList.get(j).name + ","
										+ arrayList.get(j2).name;
							} else if (arrayList.get(i).fid.equals(firstSpec)
									&& arrayList.get(j2).fid
											.equals(secondSpec)) {
								id = arrayList.get(i).id + ","
										+ arrayList.get(j2).id + ","
										+ arrayList.get(j).id;
								name = arrayList.get(i).name + ","
										+ arrayList.get(j2).name + ","
										+ arrayList.get(j).name;
							} else if (arrayList.get(j).fid.equals(firstSpec)
									&& arrayList.get(i).fid.equals(secondSpec)) {
								id = arrayList.get(j).id + ","
										+ arrayList.get(i).id + ","
										+ arrayList.get(j2).id;
								name = arrayList.get(j).name + ","
										+ arrayList.get(i).name + ","
										+ arrayList.get(j2).name;
							} else if (arrayList.get(j).fid.equals(firstSpec)
									&& arrayList.get(j2).fid
											.equals(secondSpec)) {
								id = arrayList.get(j).id + ","
										+ arrayList.get(j2).id + ","
										+ arrayList.get(i).id;
								name = arrayList.get(j).name + ","
										+ arrayList.get(j2).name + ","
										+ arrayList.get(i).name;
							} else if (arrayList.get(j2).fid.equals(firstSpec)
									&& arrayList.get(i).fid.equals(secondSpec)) {
								id = arrayList.get(j2).id + ","
										+ arrayList.get(i).id + ","
										+ arrayList.get(j).id;
								name = arrayList.get(j2).name + ","
										+ arrayList.get(i).name + ","
										+ arrayList.get(j).name;
							} else {
								id = arrayList.get(j2).id + ","
										+ arrayList.get(j).id + ","
										+ arrayList.get(i).id;
								name = arrayList.get(j2).name + ","
										+ arrayList.get(j).name + ","
										+ arrayList.get(i).name;
							}
							children.stock = "";
							children.price = "";
							children.id = id;
							children.name = name;
							arrayList2.add(children);
						}
					}
				}
			}
		}
		// With no combinations the rows are cleared, but llayoutComb keeps its current visibility.
		if (arrayList2.size() == 0) {
			llayoutCombSpecs.removeAllViews();
		}
		if (arrayList2.size() != 0) {// 有多规格
			llayoutComb.setVisibility(View.VISIBLE);
			llayoutCombSpecs.removeAllViews();
			for (int i = 0; i < arrayList2.size(); i++) {
				final int index = i;
				View item = mInflater.inflate(
						R.layout.list_item_goods_comb_specs, null);
				TextView textCombSpec = (TextView) item
						.findViewById(R.id.textCombSpec);
				final EditText editStock = (EditText) item
						.findViewById(R.id.editStock);
				final EditText editPrice = (EditText) item
						.findViewById(R.id.editPrice);
				// Prefill matches the combination id string exactly against the row's spec_ids, so
				// "1,4" matches only a row stored in that same order; the values are copied into
				// arrayList2 because the watchers are attached later.
				if (stock_flag == 1) {
					for (int j = 0; j < stockList.size(); j++) {
						if (stockList.get(j).spec_ids.equals(arrayList2.get(i).id)) {
							arrayList2.get(i).stock = stockList.get(j).stock;
							arrayList2.get(i).price = stockList.get(j).good_price;
							editStock.setText(stockList.get(j).stock);
							editPrice.setText(stockList.get(j).good_price);
						}
					}
				}
				textCombSpec.setText(arrayList2.get(i).name);
				// The watchers write into arrayList2 by row index, which is what btnSub
				// serialises.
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
							arrayList2.get(index).stock = s.toString().trim();
						} else {
							arrayList2.get(index).stock = "";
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
							arrayList2.get(index).price = s.toString().trim();
						} else {
							arrayList2.get(index).price = "";
						}
					}
				});
				llayoutCombSpecs.addView(item);
			}
		}
	}

	// 设置列表图片
	public void setImages(final ArrayList<MsgType> images2) {
		llayoutListImages.removeAllViews();
		int count = images2.size();
		if (count >= 1) {
			imageView.setVisibility(View.GONE);
		} else
			imageView.setVisibility(View.VISIBLE);
		for (int i = 0; i < count; i++) {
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

	// 设置商品图片
	public void setImages2(final ArrayList<MsgType> images2, int edit_flag) {
		llayoutGoodsImages.removeAllViews();
		final int count = images2.size();
		if (count >= 1) {
			imageView2.setVisibility(View.GONE);
		} else
			imageView2.setVisibility(View.VISIBLE);
		// After a delete leaves six real images, the placeholder is put back so uploading is
		// possible again.
		if (edit_flag == 1 && images2.size() == 6) {// 删除图片
			if (images2.get(0).path.length() != 0) {
				MsgType msg = new MsgType();
				msg.path = "";
				images2.add(0, msg);
			}
		} else if (edit_flag == 2) {// 编辑商品时
			if (images2.size() < 7) {
				MsgType msg = new MsgType();
				msg.path = "";
				images2.add(0, msg);
			}
		} else {
			if (images2.size() == 1 && images2.get(0).path.length() != 0) {
				MsgType msg = new MsgType();
				msg.path = "";
				images2.add(0, msg);
			} else if (images2.size() == 8) {
				images2.remove(images2.get(0));
			}
		}
		View item = mInflater.inflate(R.layout.list_item_goods_images, null);
		final LinearLayout llayoutGoodsImages2 = (LinearLayout) item
				.findViewById(R.id.llayoutGoodsImages2);
		llayoutGoodsImages2.removeAllViews();
		// Images are cut into rows of three with subList views backed by images2: eight entries
		// give rows of 3, 3 and 2.
		ArrayList<List<MsgType>> all = new ArrayList<List<MsgType>>();
		for (int i = 0; i < images2.size(); i = i + 3) {
			if ((i + 3) > images2.size()) {
				all.add(images2.subList(i, images2.size()));
				break;
			} else {
				all.add(images2.subList(i, (i + 3)));
			}
		}
		for (int i = 0; i < all.size(); i++) {
			final List<MsgType> images = all.get(i);
			final int index = i;
			View item_info = mInflater.inflate(R.layout.list_item_upload_image,
					null);
			LinearLayout GoodsImages = (LinearLayout) item_info
					.findViewById(R.id.GoodsImages);
			for (int j = 0; j < images.size(); j++) {
				final int index2 = j;
				ImageView image = new ImageView(mContext);
				LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
						(int) (70 * dm.density), (int) (70 * dm.density));
				paramsText.rightMargin = (int) (10 * dm.density);
				paramsText.bottomMargin = (int) (10 * dm.density);
				image.setLayoutParams(paramsText);
				image.setScaleType(ScaleType.CENTER_CROP);
				// Only the first cell of the first row is the upload tile, and only while count is
				// below 7 when loading or below 8 otherwise.
				if (edit_flag == 2) {
					if (count < 7 && index == 0 && index2 == 0) {
						image.setImageResource(R.drawable.upload_image);
					} else
						ImageLoaderUtil.setImage(image, images.get(j).image,
								R.drawable.default_image_100);
				} else {// 删除图片或添加图片
					if (count < 8 && index == 0 && index2 == 0)
						image.setImageResource(R.drawable.upload_image);
					else
						ImageLoaderUtil.setImage(image, images.get(j).image,
								R.drawable.default_image_100);
				}
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						flag = "640x400";
						// The click handler uses the count below 8 rule in every mode to choose
						// between opening the picker and asking to delete.
						if (count < 8 && index == 0 && index2 == 0) {
							BuildImageDialog(mContext, imageDialogCallback);
						} else {
							msgType_remove2 = images.get(index2);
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

	// 设置详情图片
	public void setImages3(final ArrayList<MsgType> images2, int edit_flag) {
		llayoutDetailImages.removeAllViews();
		final int count = images2.size();
		if (count >= 1) {
			imageView3.setVisibility(View.GONE);
		} else
			imageView3.setVisibility(View.VISIBLE);
		if (edit_flag == 1 && images2.size() == 6) {// 删除图片
			if (images2.get(0).path.length() != 0) {
				MsgType msg = new MsgType();
				msg.path = "";
				images2.add(0, msg);
			}
		} else if (edit_flag == 2) {// 编辑商品时
			if (images2.size() < 7) {
				MsgType msg = new MsgType();
				msg.path = "";
				images2.add(0, msg);
			}
		} else {
			if (images2.size() == 1 && images2.get(0).path.length() != 0) {
				MsgType msg = new MsgType();
				msg.path = "";
				images2.add(0, msg);
			} else if (images2.size() == 8) {
				images2.remove(images2.get(0));
			}
		}
		View item = mInflater.inflate(R.layout.list_item_goods_images, null);
		final LinearLayout llayoutGoodsImages2 = (LinearLayout) item
				.findViewById(R.id.llayoutGoodsImages2);
		llayoutGoodsImages2.removeAllViews();
		ArrayList<List<MsgType>> all = new ArrayList<List<MsgType>>();
		for (int i = 0; i < images2.size(); i = i + 3) {
			if ((i + 3) > images2.size()) {
				all.add(images2.subList(i, images2.size()));
				break;
			} else {
				all.add(images2.subList(i, (i + 3)));
			}
		}
		for (int i = 0; i < all.size(); i++) {
			final List<MsgType> images = all.get(i);
			final int index = i;
			View item_info = mInflater.inflate(R.layout.list_item_upload_image,
					null);
			LinearLayout GoodsImages = (LinearLayout) item_info
					.findViewById(R.id.GoodsImages);
			for (int j = 0; j < images.size(); j++) {
				final int index2 = j;
				ImageView image = new ImageView(mContext);
				LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
						(int) (70 * dm.density), (int) (70 * dm.density));
				paramsText.rightMargin = (int) (10 * dm.density);
				paramsText.bottomMargin = (int) (10 * dm.density);
				image.setLayoutParams(paramsText);
				image.setScaleType(ScaleType.CENTER_CROP);
				if (edit_flag == 2) {
					if (count < 7 && index == 0 && index2 == 0) {
						image.setImageResource(R.drawable.upload_image);
					} else
						ImageLoaderUtil.setImage(image, images.get(j).image,
								R.drawable.default_image_100);
				} else {
					if (count < 8 && index == 0 && index2 == 0)
						image.setImageResource(R.drawable.upload_image);
					else
						ImageLoaderUtil.setImage(image, images.get(j).image,
								R.drawable.default_image_100);
				}
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						flag = "640x520";
						if (count < 8 && index == 0 && index2 == 0) {
							BuildImageDialog(mContext, imageDialogCallback);
						} else {
							msgType_remove3 = images.get(index2);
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

	// 设置时间
	private void setTime() {
		Calendar c = Calendar.getInstance();
		curYear = c.get(Calendar.YEAR);
		curMonth = c.get(Calendar.MONTH) + 1;// 通过Calendar算出的月数要+1
		curDate = c.get(Calendar.DATE);
		s_year = curYear;
		s_mon = curMonth;
		s_day = curDate;
		// The year wheel spans 2000 to 2050, so its item index is the year minus 2000; the month
		// wheel's index is the month minus one.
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

		initDay(curYear, curMonth);
		day.setCyclic(true);
		day.addScrollingListener(scrollListener);

		year.setCurrentItem(curYear - 2000);
		month.setCurrentItem(curMonth - 1);
		day.setCurrentItem(curDate - 1);
		year.setVisibleItems(7);
		month.setVisibleItems(7);
		day.setVisibleItems(7);
	}

	/**
	 * Rebuilds the day wheel from 1 to Validate.getDay(year, month), called whenever the year or
	 * month may have changed.
	 */
	private void initDay(int year, int month) {
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this,
				1, Validate.getDay(year, month), "%02d");
		numericWheelAdapter.setLabel("日");
		day.setViewAdapter(numericWheelAdapter);
	}

	/**
	 * After any wheel stops, the day wheel is rebuilt for the chosen year and month, and the
	 * selected date is stored from the wheel indexes.
	 */
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {

			// Indexes map back to values: item 24 on the year wheel is 2024, item 0 on the month
			// wheel is month 1.
			int n_year = year.getCurrentItem() + 2000;// 年
			int n_mon = month.getCurrentItem() + 1;// 月

			initDay(n_year, n_mon);
			s_year = n_year;
			s_mon = n_mon;
			s_day = day.getCurrentItem() + 1;
		}
	};
}
