/*
 * Tests the screen for publishing a good, from filling and picking through the backend's stored
 * record to editing it again from the goods list. The tests also pin down the order of the form's
 * checks, the deletion of specs and pictures, and the refusal of a combination whose stock is
 * cleared. `pickPicture` stands in for the gallery by returning a small JPEG written to the cache
 * dir, and waits are keyed to the views or upload lists each pick changes. `refused` and
 * `pickPicture` are package-visible because the edit screen's tests use them too.
 */
package com.evneren.app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class GoodsAddActivityTest extends AppTest {

	@Test
	public void publishesAGoodThenEditsItFromTheList() throws Exception {
		String token = signIn(SHOP1);
		GoodsAddActivity add = start(GoodsAddActivity.class);
		type(add, R.id.edtName, "招牌烤鱼");
		type(add, R.id.edtSubName, "两至三人份");
		pickCategory(add, "火锅");
		type(add, R.id.edtPrice, "88");
		type(add, R.id.edtStock, "20");
		pickPicture(add, add.findViewById(R.id.imageView));
		// The list picture's upload has ended once `msgTypes` holds one entry. Picking the goods
		// picture before then could race with it.
		waitUntil(() -> add.msgTypes.size() == 1);
		pickPicture(add, add.findViewById(R.id.imageView2));
		// `imageView2` hides once a goods picture is in, so its disappearance marks that pick as
		// done.
		waitUntil(() -> !shown(add, R.id.imageView2));
		type(add, R.id.edtGoodsDesc, "鲜活草鱼现烤");
		click(add, R.id.btnSub);
		assertEquals("商品添加成功！", toast());
		assertTrue(add.isFinishing());
		// `newest` takes the first item of the goods list, so the good just added must be listed
		// first.
		JsonObject info = info(token, newest(token));
		assertEquals("招牌烤鱼", info.getAsJsonObject("info").get("name").getAsString());
		// The category picked by name must be stored as category id 11; the backend formats prices
		// to two decimals.
		assertEquals("11", info.getAsJsonObject("info").get("category_id").getAsString());
		assertEquals("88.00", stock(info).get("good_price").getAsString());
		assertEquals("20", stock(info).get("stock").getAsString());
		String picture = info.getAsJsonObject("info").get("picture").getAsString();
		String pics = info.getAsJsonObject("info").get("pics").getAsString();
		// The list picture and the goods pictures must be separate uploaded files, both under
		// `files/`.
		assertTrue(picture.startsWith("files/") && pics.startsWith("files/") && !pics.equals(picture));

		GoodsManagementActivity list = start(GoodsManagementActivity.class);
		waitUntil(() -> GoodsManagementActivityTest.row(list, "招牌烤鱼") != null);
		assertTrue(GoodsManagementActivityTest.row(list, "招牌烤鱼").findViewById(R.id.btnModify).performClick());
		// The row's modify button must start the add screen again, carrying the good's `good_uuid`
		// extra, which is used below to read the saved record.
		Intent intent = nextStarted();
		assertEquals(GoodsAddActivity.class.getName(), intent.getComponent().getClassName());
		GoodsAddActivity edit = start(GoodsAddActivity.class, intent);
		waitUntil(() -> shown(edit, R.id.mScrollView));
		assertEquals("招牌烤鱼", text(edit, R.id.edtName));
		assertEquals("火锅", text(edit, R.id.textCategory));
		assertEquals("88.00", text(edit, R.id.edtPrice));
		type(edit, R.id.edtName, "招牌烤鱼（大份）");
		type(edit, R.id.edtPrice, "99");
		click(edit, R.id.btnSub);
		assertEquals("商品修改成功！", toast());
		info = info(token, intent.getStringExtra("good_uuid"));
		assertEquals("招牌烤鱼（大份）", info.getAsJsonObject("info").get("name").getAsString());
		assertEquals("99.00", stock(info).get("good_price").getAsString());
		// Neither picture was picked again during the edit, so both stored paths must stay as they
		// were.
		assertEquals(picture, info.getAsJsonObject("info").get("picture").getAsString());
		assertEquals(pics, info.getAsJsonObject("info").get("pics").getAsString());
		// The list that is still open must reload and show the new name.
		waitUntil(() -> GoodsManagementActivityTest.row(list, "招牌烤鱼（大份）") != null);
	}

	@Test
	public void refusesEmptyFieldsNegativeBrokerageAndBrokerageNotBelowPrice() {
		String token = signIn(SHOP1);
		GoodsAddActivity add = start(GoodsAddActivity.class);
		// Each step fills exactly one field, and the next refusal names the next missing one. This
		// fixes the order in which the screen checks its fields.
		refused(add, "请输入商品名称！");
		type(add, R.id.edtName, "招牌烤鱼");
		refused(add, "请输入商品副标题！");
		type(add, R.id.edtSubName, "两至三人份");
		refused(add, "请选择商品分类！");
		pickCategory(add, "火锅");
		refused(add, "请输入商品价格！");
		type(add, R.id.edtPrice, "100");
		refused(add, "请输入商品库存！");
		type(add, R.id.edtStock, "20");
		refused(add, "请上传列表图片！");

		// Turning the brokerage on adds its checks ahead of the picture check.
		click(add, R.id.btnSelectYes);
		refused(add, "请输入享客的返佣价格！");
		// Three brokerage levels must each be at least 0, and their sum must be below the price of
		// 100.
		type(add, R.id.edtOne, "-1");
		type(add, R.id.edtTwo, "30");
		type(add, R.id.edtThree, "20");
		refused(add, "享客的返佣金额不能小于0");
		type(add, R.id.edtOne, "50");
		refused(add, "享客的返佣金额不能大于或等于商品价格！"); // 50 + 30 + 20 = 100, the price
		type(add, R.id.edtThree, "25");
		// 50 + 30 + 25 = 105 is above the price, so this is refused the same way.
		refused(add, "享客的返佣金额不能大于或等于商品价格！");
		type(add, R.id.edtThree, "19.99");
		// 50 + 30 + 19.99 = 99.99 is below 100, so the brokerage passes and the missing picture is
		// named next.
		refused(add, "请上传列表图片！");
		// None of the refused saves reached the backend: the merchant's list still holds its 3
		// goods.
		assertEquals(3, call("api/manager/goodList?token=" + token).getAsJsonObject("data").getAsJsonArray("items").size());
	}

	@Test
	public void deletesASpecAfterAGoodsPicture() throws Exception {
		signIn(SHOP1);
		GoodsAddActivity add = start(GoodsAddActivity.class);
		// The goods picture is picked before the specs, so the spec deletion runs on a screen
		// whose picture row has already changed.
		pickPicture(add, add.findViewById(R.id.imageView2));
		waitUntil(() -> !shown(add, R.id.imageView2));
		click(add, R.id.btnSelectHas);
		click(add, R.id.btnPlus);
		click(add, R.id.btnPlus);
		ViewGroup specs = add.findViewById(R.id.llayoutSetSpecs);
		((TextView) ((ViewGroup) specs.getChildAt(0)).getChildAt(0)).setText("口味");
		((TextView) ((ViewGroup) specs.getChildAt(1)).getChildAt(0)).setText("份量");
		// The reduce button shows a delete button at child 2 of each spec row. The first row's one
		// is clicked, then the dialog is confirmed.
		click(add, R.id.btnReduce);
		assertTrue(((ViewGroup) specs.getChildAt(0)).getChildAt(2).performClick());
		// Resetting the toasts means only a toast from the confirm can pass the check below.
		ShadowToast.reset();
		click(add, R.id.fl_btnDialogSure);
		assertEquals("删除规格成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, specs.getChildCount());
		// The first spec was removed and the second moved up to take its place.
		assertEquals("份量", ((TextView) ((ViewGroup) specs.getChildAt(0)).getChildAt(0)).getText().toString());
	}

	@Test
	public void picturesStayUsableAfterARefusedSave() throws Exception {
		String token = signIn(SHOP1);
		GoodsAddActivity add = start(GoodsAddActivity.class);
		type(add, R.id.edtName, "招牌烤鱼");
		type(add, R.id.edtSubName, "两至三人份");
		pickCategory(add, "火锅");
		pickPicture(add, add.findViewById(R.id.imageView));
		waitUntil(() -> add.msgTypes.size() == 1);
		pickPicture(add, add.findViewById(R.id.imageView2));
		waitUntil(() -> !shown(add, R.id.imageView2));
		// Child 0 of the first row is the upload slot. After the slot, the imageView2 picture and
		// this pick, the row holds 3 views.
		pickPicture(add, pictures(add).getChildAt(0)); // the upload slot
		waitUntil(() -> pictures(add).getChildCount() == 3);
		refused(add, "请输入商品价格！");
		// Clicking a picture after a refused save must still open the delete question; cancelling
		// keeps the picture.
		assertTrue(pictures(add).getChildAt(1).performClick());
		assertEquals("是否删除该张图片？", text(add, R.id.fl_textDialogText));
		click(add, R.id.fl_btnDialogCancel);
		pickPicture(add, pictures(add).getChildAt(0));
		// The next pick goes past the first row, so the wait is on the second row holding two
		// views.
		waitUntil(() -> ((ViewGroup) add.findViewById(R.id.llayoutGoodsImages).findViewById(R.id.llayoutGoodsImages2)).getChildCount() == 2);
		type(add, R.id.edtPrice, "88");
		type(add, R.id.edtStock, "20");
		type(add, R.id.edtGoodsDesc, "鲜活草鱼现烤");
		ShadowToast.reset();
		click(add, R.id.btnSub);
		assertEquals("商品添加成功！", toast());
		// Goods pictures are stored as one comma-separated string; three picks give three paths.
		String[] pics = info(token, newest(token)).getAsJsonObject("info").get("pics").getAsString().split(",");
		assertEquals(3, pics.length);
		assertTrue(pics[0].startsWith("files/") && pics[2].startsWith("files/"));
	}

	@Test
	public void refusesACombinationWhoseStockIsCleared() {
		signIn(SHOP1);
		GoodsAddActivity add = start(GoodsAddActivity.class);
		type(add, R.id.edtName, "招牌烤鱼");
		type(add, R.id.edtSubName, "两至三人份");
		pickCategory(add, "火锅");
		click(add, R.id.btnSelectHas);
		click(add, R.id.btnPlus);
		ViewGroup spec = (ViewGroup) ((ViewGroup) add.findViewById(R.id.llayoutSetSpecs)).getChildAt(0);
		((TextView) spec.getChildAt(0)).setText("口味");
		((TextView) spec.getChildAt(1)).setText("微辣");
		click(add, R.id.btnSpecSure);
		waitUntil(() -> ((ViewGroup) add.findViewById(R.id.llayoutSpecs)).getChildCount() == 1);
		ViewGroup values = add.findViewById(R.id.llayoutSpecs).findViewById(R.id.llayoutInfo);
		// Clicking the spec's first value creates one combination row in `llayoutCombSpecs`.
		assertTrue(((ViewGroup) values.getChildAt(0)).getChildAt(0).performClick());
		View comb = ((ViewGroup) add.findViewById(R.id.llayoutCombSpecs)).getChildAt(0);
		((TextView) comb.findViewById(R.id.editPrice)).setText("88");
		((TextView) comb.findViewById(R.id.editStock)).setText("20");
		((TextView) comb.findViewById(R.id.editStock)).setText("");
		refused(add, "商品库存不能为空！");
	}

	/** The first row of the goods pictures: the upload slot, then the pictures. */
	private static ViewGroup pictures(Activity activity) {
		// Only the first row is looked up; views that spill into the second row
		// (`llayoutGoodsImages2`) are not part of this group.
		return activity.findViewById(R.id.llayoutGoodsImages).findViewById(R.id.GoodsImages);
	}

	/** Clicks the submit button: the message shows at once (no answer of the backend awaited) and the screen stays. */
	static void refused(Activity activity, String message) {
		// Resetting first means a toast left over from an earlier step cannot satisfy the check.
		ShadowToast.reset();
		click(activity, R.id.btnSub);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// A refusal must leave the screen open with its input in place.
		assertFalse(activity.isFinishing());
	}

	/** Opens the category picker and picks the second-level category of that name (under the first top category). */
	private void pickCategory(Activity activity, String name) {
		click(activity, R.id.llayoutCategory);
		// The category list fills in after the picker opens, so the wait is for the named row to
		// appear.
		waitUntil(() -> category(activity, name) != null);
		assertTrue(category(activity, name).performClick());
		assertEquals(name, text(activity, R.id.textCategory));
		// Choosing a category must close the picker panel.
		assertFalse(shown(activity, R.id.llayoutSort));
	}

	/**
	 * Walks the picker rows in order and returns the first whose `textContent` equals the name, or
	 * null when none does. `contentEquals` compares the shown CharSequence as it is.
	 */
	private static TextView category(Activity activity, String name) {
		ViewGroup list = activity.findViewById(R.id.llayoutCategorys);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.textContent);
			if (name.contentEquals(text.getText())) {
				return text;
			}
		}
		return null;
	}

	/** Clicks the picture view, chooses 从相册选择 and returns a picture file from the gallery, as a device would. */
	static void pickPicture(Activity activity, View view) throws Exception {
		assertTrue(view.performClick());
		// Item 1 of the chooser dialog is its second entry, the gallery choice; the activity must
		// then ask for an `ACTION_PICK` result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real 40×30 JPEG file is written, so the activity gets a file it can read and upload,
		// not an empty one.
		File file = File.createTempFile("pick", ".jpg", activity.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result is delivered to the activity's own pick request with the file's URI, as a
		// gallery would return it.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private String newest(String token) {
		return call("api/manager/goodList?token=" + token).getAsJsonObject("data").getAsJsonArray("items").get(0)
				.getAsJsonObject().get("uuid").getAsString();
	}

	private JsonObject info(String token, String uuid) {
		return call("api/manager/goodInfo?token=" + token + "&good_uuid=" + uuid).getAsJsonObject("data");
	}

	/**
	 * Reads the first stock row; a good without specs has exactly one.
	 */
	private static JsonObject stock(JsonObject info) {
		return info.getAsJsonArray("stock").get(0).getAsJsonObject();
	}
}
