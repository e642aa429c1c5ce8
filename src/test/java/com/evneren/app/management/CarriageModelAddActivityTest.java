/*
 * Covers SHOP2's freight templates: adding one with areas chosen in the province picker, editing
 * one from its pre-filled form, and deleting one through the list's confirm dialog. It also covers
 * the refusals and answer messages that keep the form open. pick and fill drive the form. freight
 * finds a saved template on the backend by its comma-joined area ids, and row finds a list row by
 * any text it shows.
 */
package com.evneren.app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class CarriageModelAddActivityTest extends AppTest {

	@Test
	public void addEditAndDeleteTemplates() {
		signIn(SHOP2);
		CarriageModelListActivity list = start(CarriageModelListActivity.class);
		// The shop starts with exactly these two templates.
		waitUntil(() -> row(list, "北京市,天津市,河北省") != null && row(list, "上海市,江苏省,浙江省") != null);

		// add: areas picked in the province picker
		click(list, R.id.btnAdd);
		CarriageModelAddActivity add = start(CarriageModelAddActivity.class, nextStarted());
		pick(add, "上海市", "广东省");
		assertEquals("上海市,广东省", text(add, R.id.textProvince));
		fill(add, "2", "6", "1", "2.5");
		assertEquals("添加运费模板成功！", toast());
		assertTrue(add.isFinishing());
		// Shanghai and Guangdong are stored as area ids 9,19. Prices come back with two decimals:
		// 6 as 6.00 and 2.5 as 2.50.
		JsonObject added = freight("9,19");
		assertEquals("6.00", added.get("first_price").getAsString());
		assertEquals("2.50", added.get("re_price").getAsString());
		waitUntil(() -> row(list, "上海市,广东省") != null);

		// edit: the form comes filled in, the areas stay
		assertTrue(row(list, "北京市,天津市,河北省").findViewById(R.id.llayoutModify).performClick());
		CarriageModelAddActivity edit = start(CarriageModelAddActivity.class, nextStarted());
		// Waits for the template's saved first price to load into the form.
		waitUntil(() -> text(edit, R.id.editFirstCarriage).equals("10.00"));
		assertEquals("北京市,天津市,河北省", text(edit, R.id.textProvince));
		fill(edit, "1", "12", "1", "5.00");
		assertEquals("修改运费模板成功！", toast());
		// The edit kept areas 1,2,3, so the template is found by them with its new price.
		assertEquals("12.00", freight("1,2,3").get("first_price").getAsString());
		// The list shows the new price once it reloads.
		waitUntil(() -> row(list, "12.00") != null);

		// delete through the list's confirm
		assertTrue(row(list, "上海市,江苏省,浙江省").findViewById(R.id.llayoutDelete).performClick());
		assertTrue(shown(list, R.id.llayoutDialog));
		click(list, R.id.textDSure);
		assertEquals("删除运费模板成功！", toast());
		// Two starting templates, plus the added one, less the deleted one, gives 2.
		assertEquals(2, freights().size());
		waitUntil(() -> row(list, "上海市,江苏省,浙江省") == null);
	}

	@Test
	public void anEditWithOtherProvincesSavesThem() {
		signIn(SHOP2);
		CarriageModelListActivity list = start(CarriageModelListActivity.class);
		waitUntil(() -> row(list, "北京市,天津市,河北省") != null);
		assertTrue(row(list, "北京市,天津市,河北省").findViewById(R.id.llayoutModify).performClick());
		CarriageModelAddActivity edit = start(CarriageModelAddActivity.class, nextStarted());
		waitUntil(() -> text(edit, R.id.editFirstCarriage).equals("10.00"));
		pick(edit, "上海市", "广东省");
		// Only the areas change: the first price stays 10.00 and the template is now stored under
		// 9,19.
		click(edit, R.id.btnSub);
		assertEquals("修改运费模板成功！", toast());
		assertEquals("10.00", freight("9,19").get("first_price").getAsString());
	}

	@Test
	public void pickerUnpicksAndAnEmptyAreaIsRefused() {
		signIn(SHOP2);
		CarriageModelAddActivity add = start(CarriageModelAddActivity.class);
		// saved without areas: the server's refusal is shown and the form stays
		fill(add, "1", "8", "1", "3");
		assertEquals("请选择配送区域", toast());
		assertFalse(add.isFinishing());
		// a second tap on a picked province unpicks it; reopening the picker starts afresh
		pick(add, "天津市");
		// Tianjin from the earlier opening is dropped, and Shanghai tapped twice cancels out. That
		// leaves Guangdong alone, stored as area id 19.
		pick(add, "上海市", "广东省", "上海市");
		assertEquals("广东省", text(add, R.id.textProvince));
		click(add, R.id.btnSub);
		assertEquals("添加运费模板成功！", toast());
		assertEquals("8.00", freight("19").get("first_price").getAsString());
	}

	@Test
	public void aMessageInTheAnswerKeepsTheForm() {
		signIn(SHOP2);
		CarriageModelAddActivity add = start(CarriageModelAddActivity.class);
		pick(add, "上海市");
		// A success flag with a message inside data counts as a refusal: the message is shown as a
		// toast and the form stays open.
		server.answerNext("/api/manager/freightAdd", "{\"success\":1,\"data\":{\"message\":\"运费信息有误\"}}");
		fill(add, "1", "8", "1", "3");
		assertEquals("运费信息有误", toast());
		assertFalse(add.isFinishing());
	}

	/** Opens the province picker, taps the provinces in turn and confirms. */
	private void pick(CarriageModelAddActivity activity, String... names) {
		// Waits until the province list is shown before tapping.
		click(activity, R.id.llayout);
		waitUntil(() -> shown(activity, R.id.llayoutProvinces));
		ViewGroup provinces = activity.findViewById(R.id.llayoutProvinces);
		for (String name : names) {
			assertTrue(find(provinces, name).performClick());
		}
		click(activity, R.id.textSure);
	}

	/**
	 * Types the four numbers in field order (first count, first price, extra count, extra price),
	 * then submits.
	 */
	private void fill(Activity activity, String firstNum, String firstPrice, String addNum, String addPrice) {
		type(activity, R.id.editFirstNum, firstNum);
		type(activity, R.id.editFirstCarriage, firstPrice);
		type(activity, R.id.editAddNum, addNum);
		type(activity, R.id.editAddCarriage, addPrice);
		click(activity, R.id.btnSub);
	}

	private JsonArray freights() {
		return call("api/manager/freightList?token=" + app.getToken()).getAsJsonArray("data");
	}

	/**
	 * Matches the backend's area-id string exactly, so 9,19 and 19,9 differ.
	 */
	private JsonObject freight(String areaIds) {
		for (int i = 0; i < freights().size(); i++) {
			JsonObject f = freights().get(i).getAsJsonObject();
			if (f.get("area_ids").getAsString().equals(areaIds)) {
				return f;
			}
		}
		throw new AssertionError("no template for areas " + areaIds);
	}

	/** The list's row (as its adapter makes it for the ListView) that shows the text, or null. */
	static View row(Activity activity, String text) {
		ListView lv = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built afresh by the adapter rather than read from the ListView's
			// children, so rows not laid out on screen are found too; clicks go to the listeners
			// the adapter set.
			View row = lv.getAdapter().getView(i, null, lv);
			if (find(row, text) != null) {
				return row;
			}
		}
		return null;
	}

	/** The TextView under the view that shows the text, or null. */
	static View find(View view, String text) {
		// Searches depth first, so the first matching TextView in child order wins.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
