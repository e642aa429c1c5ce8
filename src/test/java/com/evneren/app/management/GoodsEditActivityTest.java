package com.evneren.app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GoodsEditActivityTest extends AppTest {

	@Test
	public void savesAnEditWithAGoodsPictureReplaced() throws Exception {
		String token = signIn(SHOP2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsEditActivity.class)
				.putExtra("good_uuid", "g5").putExtra("is_edit", 1);
		GoodsEditActivity activity = start(GoodsEditActivity.class, intent);
		waitUntil(() -> shown(activity, R.id.mScrollView));
		assertEquals("红茶 250g", text(activity, R.id.edtName));
		assertEquals("保存修改", text(activity, R.id.btnSub));

		assertTrue(goodsPicture(activity, 1).performClick()); // the one goods picture, after the upload slot
		click(activity, R.id.fl_btnDialogSure);
		assertEquals("删除图片成功", toast());
		GoodsAddActivityTest.pickPicture(activity, goodsPicture(activity, 0));
		waitUntil(() -> activity.msgTypes2.size() == 3);
		type(activity, R.id.edtName, "红茶 500g");
		type(activity, R.id.edtStock, "15");
		click(activity, R.id.btnSub);
		assertEquals("商品修改成功！", toast());
		assertTrue(activity.isFinishing());

		JsonObject data = call("api/manager/goodInfo?token=" + token + "&good_uuid=g5").getAsJsonObject("data");
		JsonObject info = data.getAsJsonObject("info");
		assertEquals("红茶 500g", info.get("name").getAsString());
		assertEquals("72", info.get("category_id").getAsString());
		assertEquals("files/default.png", info.get("picture").getAsString());
		assertTrue(info.get("pics").getAsString().matches("files/[^,]+") && !info.get("pics").getAsString().equals("files/default.png"));
		assertEquals("15", data.getAsJsonArray("stock").get(0).getAsJsonObject().get("stock").getAsString());
	}

	/** The k-th picture view of the goods pictures (three a row; the first is the upload slot). */
	private static View goodsPicture(GoodsEditActivity activity, int k) {
		ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.llayoutGoodsImages)).getChildAt(0);
		return ((ViewGroup) rows.getChildAt(k / 3)).getChildAt(k % 3);
	}
}
