/*
 * Tests the screen that edits good `g5` of the second merchant. It covers replacing a goods
 * picture, saving only a new list picture, refusals and spec handling, reading the saved record
 * back from the backend where it matters. `edit()` signs in and opens the good, then waits for its
 * form. `goodsPicture` finds a picture view by its index across the rows of three. Picking and
 * refusing reuse `GoodsAddActivityTest.pickPicture` and `GoodsAddActivityTest.refused`, so both
 * screens are driven the same way.
 */
package com.evneren.app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GoodsEditActivityTest extends AppTest {

	@Test
	public void savesAnEditWithAGoodsPictureReplaced() throws Exception {
		String token = signIn(SHOP2);
		// The `is_edit` extra set to 1 opens the screen in edit mode, which the save button's text
		// confirms below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsEditActivity.class)
				.putExtra("good_uuid", "g5").putExtra("is_edit", 1);
		GoodsEditActivity activity = start(GoodsEditActivity.class, intent);
		waitUntil(() -> shown(activity, R.id.mScrollView));
		assertEquals("红茶 250g", text(activity, R.id.edtName));
		assertEquals("保存修改", text(activity, R.id.btnSub));

		assertTrue(goodsPicture(activity, 1).performClick()); // the one goods picture, after the upload slot
		// Confirming the delete question removes the good's only goods picture; the empty upload
		// slot at index 0 is then used for the new one.
		click(activity, R.id.fl_btnDialogSure);
		assertEquals("删除图片成功", toast());
		GoodsAddActivityTest.pickPicture(activity, goodsPicture(activity, 0));
		waitUntil(() -> activity.msgTypes2.size() == 2); // the upload slot and the new picture
		type(activity, R.id.edtName, "红茶 500g");
		type(activity, R.id.edtStock, "15");
		click(activity, R.id.btnSub);
		assertEquals("商品修改成功！", toast());
		assertTrue(activity.isFinishing());

		JsonObject data = call("api/manager/goodInfo?token=" + token + "&good_uuid=g5").getAsJsonObject("data");
		JsonObject info = data.getAsJsonObject("info");
		assertEquals("红茶 500g", info.get("name").getAsString());
		// Fields left untouched must keep their stored values: the category stays 72 and the list
		// picture stays `files/default.png`.
		assertEquals("72", info.get("category_id").getAsString());
		assertEquals("files/default.png", info.get("picture").getAsString());
		// The goods pictures must hold exactly one path, with no comma, and that path must be the
		// new upload and not the default file.
		assertTrue(info.get("pics").getAsString().matches("files/[^,]+") && !info.get("pics").getAsString().equals("files/default.png"));
		assertEquals("15", data.getAsJsonArray("stock").get(0).getAsJsonObject().get("stock").getAsString());
	}

	@Test
	public void savesANewListPictureAlone() throws Exception {
		GoodsEditActivity activity = edit();
		GoodsAddActivityTest.pickPicture(activity, activity.findViewById(R.id.imageView));
		// `msgTypes` starts with the stored list picture, so a second entry means the new pick has
		// been uploaded. Index 1 is that upload, whose path must then be stored.
		waitUntil(() -> activity.msgTypes.size() == 2);
		click(activity, R.id.btnSub);
		assertEquals("商品修改成功！", toast());
		// The token is read back from the preference the sign-in stored.
		assertEquals(activity.msgTypes.get(1).path, call("api/manager/goodInfo?token=" + app.getPreference("local.evneren.token")
				+ "&good_uuid=g5").getAsJsonObject("data").getAsJsonObject("info").get("picture").getAsString());
	}

	@Test
	public void picturesStayUsableAfterARefusedSave() {
		GoodsEditActivity activity = edit();
		// Clearing the description is enough to make the save refused.
		type(activity, R.id.edtGoodsDesc, "");
		GoodsAddActivityTest.refused(activity, "请输入商品描述！");
		// After the refusal, the goods picture must still answer clicks with its delete question.
		assertTrue(goodsPicture(activity, 1).performClick());
		assertEquals("是否删除该张图片？", text(activity, R.id.fl_textDialogText));
	}

	@Test
	public void keepsSaveEnabledAfterSwitchingSpecsOnAndOffAgain() {
		GoodsEditActivity activity = edit();
		// Switching specs on and then off again must leave the save button usable.
		click(activity, R.id.btnSelectHas);
		click(activity, R.id.btnSelectNone);
		assertTrue(activity.findViewById(R.id.btnSub).isEnabled());
	}

	@Test
	public void deletesASpecAfterAGoodsPicture() {
		GoodsEditActivity activity = edit();
		assertTrue(goodsPicture(activity, 1).performClick());
		click(activity, R.id.fl_btnDialogSure);
		assertEquals("删除图片成功", toast());
		click(activity, R.id.btnSelectHas);
		// On this screen the spec plus and minus buttons are `imagePlus` and `imageReduce`; the
		// add screen uses `btnPlus` and `btnReduce`.
		click(activity, R.id.imagePlus);
		click(activity, R.id.imagePlus);
		ViewGroup specs = activity.findViewById(R.id.llayoutSetSpecs);
		((TextView) ((ViewGroup) specs.getChildAt(0)).getChildAt(0)).setText("产地");
		((TextView) ((ViewGroup) specs.getChildAt(1)).getChildAt(0)).setText("重量");
		click(activity, R.id.imageReduce);
		assertTrue(((ViewGroup) specs.getChildAt(0)).getChildAt(2).performClick());
		click(activity, R.id.fl_btnDialogSure);
		assertEquals("删除规格成功", toast());
		assertEquals(1, specs.getChildCount());
	}

	@Test
	public void refusesSpecsWithNoCombinationOrAStockCleared() {
		GoodsEditActivity activity = edit();
		click(activity, R.id.btnSelectHas);
		click(activity, R.id.imagePlus);
		ViewGroup spec = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.llayoutSetSpecs)).getChildAt(0);
		((TextView) spec.getChildAt(0)).setText("重量");
		((TextView) spec.getChildAt(1)).setText("500g");
		// A spec that was typed but not confirmed adds no spec, so the save is refused for the
		// missing spec.
		GoodsAddActivityTest.refused(activity, "请添加商品规格！");
		click(activity, R.id.btnSpecSure);
		waitUntil(() -> ((ViewGroup) activity.findViewById(R.id.llayoutSpecs)).getChildCount() == 1);
		ViewGroup values = activity.findViewById(R.id.llayoutSpecs).findViewById(R.id.llayoutInfo);
		assertTrue(((ViewGroup) values.getChildAt(0)).getChildAt(0).performClick());
		View comb = ((ViewGroup) activity.findViewById(R.id.llayoutComb)).getChildAt(0);
		((TextView) comb.findViewById(R.id.editPrice)).setText("30");
		((TextView) comb.findViewById(R.id.editStock)).setText("5");
		((TextView) comb.findViewById(R.id.editStock)).setText("");
		GoodsAddActivityTest.refused(activity, "商品库存不能为空！");
	}

	/** Opens the edit of 红茶 250g (g5, of the second merchant: no specs, one goods picture) and waits for it. */
	private GoodsEditActivity edit() {
		signIn(SHOP2);
		GoodsEditActivity activity = start(GoodsEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				GoodsEditActivity.class).putExtra("good_uuid", "g5").putExtra("is_edit", 1));
		waitUntil(() -> shown(activity, R.id.mScrollView));
		return activity;
	}

	/** The k-th picture view of the goods pictures (three a row; the first is the upload slot). */
	private static View goodsPicture(GoodsEditActivity activity, int k) {
		// Child 0 of `llayoutGoodsImages` holds the rows. Index k is in row k / 3 at place k % 3;
		// for example k = 4 gives row 1, place 1.
		ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.llayoutGoodsImages)).getChildAt(0);
		return ((ViewGroup) rows.getChildAt(k / 3)).getChildAt(k % 3);
	}
}
