/*
 * Exercises the return-request list and its handling screen as SHOP2. The list's rows and header
 * count are read through column, a pending request is agreed to through a confirm dialog, and the
 * backend is then asked directly for the request's and order's new status. Two further cases use
 * server.answerNext to script a single reply: an empty refresh must clear the old rows, and a
 * refused agree must leave the handling screen showing.
 */
package com.evneren.app.management;

import static com.evneren.app.management.ApplyWithdrawCashActivityTest.column;
import static com.evneren.app.management.CarriageModelAddActivityTest.row;
import static com.evneren.app.user.SystemSettingActivityTest.pullDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.util.Arrays;

public class SalesReturnManagementActivityTest extends AppTest {

	@Test
	public void agreeToThePendingRequest() {
		String token = signIn(SHOP2);
		SalesReturnManagementActivity activity = start(SalesReturnManagementActivity.class);
		// The pull-to-refresh widget wraps the real ListView, whose rows and header views are read
		// through getRefreshableView.
		ListView rows = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
		// The list fills only after its request returns, so the test waits for three status cells
		// before comparing.
		waitUntil(() -> column(rows, R.id.textStatus).size() == 3);
		assertEquals(Arrays.asList("W2000006", "W2000007", "W2000008"), column(rows, R.id.textOrderNum));
		assertEquals(Arrays.asList("待处理", "已处理", "已退款"), column(rows, R.id.textStatus));
		assertEquals("3", text(activity, R.id.textOrderNum));

		// getChildAt counts header views too, so the first data row sits at index
		// getHeaderViewsCount(); with one header it is child 1.
		assertTrue(rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.llayoutOrderDetail).performClick());
		Intent next = nextStarted();
		assertEquals(SalesReturnHandleActivity.class.getName(), next.getComponent().getClassName());
		SalesReturnHandleActivity handle = start(SalesReturnHandleActivity.class, next);
		waitUntil(() -> shown(handle, R.id.mScrollView));
		assertEquals("商品破损", text(handle, R.id.textReason));
		assertEquals("￥109.00", text(handle, R.id.textMoney));
		// Refunding stays disabled until the request has been agreed to.
		assertFalse(handle.findViewById(R.id.btnAgreeMoneyReturn).isEnabled());

		click(handle, R.id.btnAgreeApply);
		assertTrue(shown(handle, R.id.llayoutDialog));
		// The agree request is sent only once the dialog's confirm button is tapped.
		click(handle, R.id.textDSure);
		assertEquals("已同意退款申请！", toast());
		assertTrue(handle.findViewById(R.id.btnAgreeMoneyReturn).isEnabled());
		assertFalse(handle.findViewById(R.id.btnAgreeApply).isEnabled());

		// The request's status and the first listed order's order_status are read from the backend
		// itself, so these checks do not rest on what the screen shows.
		JsonObject request = call("api/manager/serviceDetail?id=1&token=" + token).getAsJsonObject("data");
		assertEquals("1", request.get("status").getAsString());
		JsonObject order = call("api/manager/goodServiceList?page=1&limit=10&token=" + token)
				.getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject();
		assertEquals("-3", order.get("order_status").getAsString());
		// the list hears of it and reloads
		waitUntil(() -> column(rows, R.id.textStatus).equals(Arrays.asList("已处理", "已处理", "已退款")));
	}

	@Test
	public void aRefreshWithoutItemsKeepsNoOldRows() {
		signIn(SHOP2);
		SalesReturnManagementActivity activity = start(SalesReturnManagementActivity.class);
		PullToRefreshListView list = activity.findViewById(R.id.listView);
		waitUntil(() -> row(activity, "W2000006") != null);
		// Only the next reply to this path is replaced: a success whose data has no items must
		// still empty the list.
		server.answerNext("/api/manager/goodServiceList", "{\"success\":1,\"data\":{}}");
		pullDown(list);
		waitUntil(() -> !list.isRefreshing());
		// Rows are found by order number, so null means the old row was dropped.
		assertNull(row(activity, "W2000006"));
	}

	@Test
	public void aFailedAgreeShowsTheRequestAgain() {
		signIn(SHOP2);
		// The handling screen is started directly with an "id" extra, without going through the
		// list.
		SalesReturnHandleActivity handle = start(SalesReturnHandleActivity.class, new Intent(app, SalesReturnHandleActivity.class).putExtra("id", "1"));
		waitUntil(() -> shown(handle, R.id.mScrollView));
		server.answerNext("/api/manager/serviceAction", "{\"success\":0,\"message\":\"处理失败\"}");
		click(handle, R.id.btnAgreeApply);
		click(handle, R.id.textDSure);
		assertEquals("处理失败", toast());
		// After the refusal toast the scroll view is shown again, so the request can be acted on
		// once more.
		assertTrue(shown(handle, R.id.mScrollView));
	}
}
