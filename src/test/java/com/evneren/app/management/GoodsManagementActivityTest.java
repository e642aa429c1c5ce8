/*
 * Tests the goods list's row buttons for putting a good on sale, taking it off and deleting it,
 * each through the confirm dialog and then checked against the backend. It also checks that a row
 * the list reuses for another good does not keep the old good's on-sale button working. A third
 * test checks that a refresh answered without items empties the list. `row` finds a shown row by
 * the good's name and is also used by `GoodsAddActivityTest`.
 */
package com.evneren.app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.evneren.app.user.SystemSettingActivityTest;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class GoodsManagementActivityTest extends AppTest {

	@Test
	public void rowButtonsPutOnShelfTakeOffAndDelete() {
		String token = signIn(SHOP1);
		GoodsManagementActivity activity = start(GoodsManagementActivity.class);

		clickInRow(activity, "咖啡下午茶", R.id.btnOff);
		assertEquals("您确定要将该商品下架吗？", text(activity, R.id.textDesc));
		click(activity, R.id.textDSure);
		assertEquals("商品下架成功！", toast());
		// Taking the good off sale stores status 2; putting one on sale stores status 1.
		assertEquals("2", status(token, "g3"));

		clickInRow(activity, "单人自助午餐", R.id.btnAdd);
		assertEquals("您确定要将该商品上架吗？", text(activity, R.id.textDesc));
		click(activity, R.id.textDSure);
		assertEquals("商品上架成功！", toast());
		assertEquals("1", status(token, "g2"));

		clickInRow(activity, "咖啡下午茶", R.id.btnDelete);
		assertEquals("您确定要将该商品删除吗？", text(activity, R.id.textDesc));
		click(activity, R.id.textDSure);
		// The dialog must close before the result toast shows.
		assertFalse(shown(activity, R.id.llayoutDialog));
		assertEquals("商品删除成功！", toast());
		assertEquals("商品不存在", call("api/manager/goodInfo?token=" + token + "&good_uuid=g3").get("message").getAsString());
		// The list reloads after the delete: the deleted good's row goes, while another good's row
		// still shows, so the list has not simply emptied.
		waitUntil(() -> row(activity, "咖啡下午茶") == null && row(activity, "双人火锅套餐") != null);
	}

	@Test
	public void aReusedRowsGrayButtonDoesNothing() {
		String token = signIn(SHOP1);
		GoodsManagementActivity activity = start(GoodsManagementActivity.class);
		waitUntil(() -> row(activity, "单人自助午餐") != null && row(activity, "咖啡下午茶") != null);
		// scrolled: the list hands the row of 单人自助午餐 (off sale) on to 咖啡下午茶 (on sale)
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
		View reused = row(activity, "单人自助午餐");
		// Calling `getView` with the off-sale good's row as the view to reuse does what scrolling
		// does when the list recycles a row.
		list.getAdapter().getView(list.getPositionForView(row(activity, "咖啡下午茶")), reused, list);
		assertEquals("咖啡下午茶", ((TextView) reused.findViewById(R.id.textName)).getText().toString());
		// The on-sale good's row must not keep a working on-sale button from the row's earlier
		// good. `performClick` returns false when no listener is set, and the off-sale good's
		// status stays 2.
		assertFalse(reused.findViewById(R.id.btnAdd).performClick());
		assertEquals("2", status(token, "g2"));
	}

	@Test
	public void aRefreshAnsweredWithoutItemsKeepsNoRowOfTheLastPage() {
		signIn(SHOP1);
		GoodsManagementActivity activity = start(GoodsManagementActivity.class);
		waitUntil(() -> row(activity, "咖啡下午茶") != null);
		// Only the next goods-list answer is replaced, with a success that carries no `items`. The
		// pull-down refresh receives it.
		server.answerNext("/api/manager/goodList", "{\"success\":1,\"data\":{}}");
		SystemSettingActivityTest.pullDown(activity.findViewById(R.id.listView));
		waitUntil(() -> row(activity, "咖啡下午茶") == null);
	}

	private String status(String token, String uuid) {
		return call("api/manager/goodInfo?token=" + token + "&good_uuid=" + uuid).getAsJsonObject("data")
				.getAsJsonObject("info").get("status").getAsString();
	}

	/** Waits for the list's row of the good of that name and clicks the button in it. */
	private void clickInRow(Activity activity, String name, int id) {
		waitUntil(() -> row(activity, name) != null);
		assertTrue(row(activity, name).findViewById(id).performClick());
	}

	/** The list's row showing the good of that name, null when none is shown. */
	static View row(Activity activity, String name) {
		// Only the child views the list currently holds are searched, so a good scrolled out of
		// view gives null.
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView textName = list.getChildAt(i).findViewById(R.id.textName);
			if (textName != null && name.contentEquals(textName.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
