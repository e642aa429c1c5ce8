/*
 * Tests the merchant's message list. Opening an unread order message starts the order detail,
 * which marks it read. The list then reloads its unread tab and shows the message under the read
 * tab. A second test checks that a read order message opens a detail showing the order's status.
 * `row` finds a shown list row by the text of one of its views, and `OrderDetailActivity2Test`
 * reuses it.
 */
package com.evneren.app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class MessageListActivityTest extends AppTest {

	/**
	 * The seeded unread message, matched by its exact full text.
	 */
	private static final String UNREAD = "新订单：T1000001 已付款，待消费";

	@Test
	public void openingAnUnreadMessageMarksItReadAndReloadsTheList() {
		signIn(SHOP1);
		MessageListActivity list = start(MessageListActivity.class);
		waitUntil(() -> row(list, R.id.textContent, UNREAD) != null);
		assertTrue(row(list, R.id.textContent, UNREAD).findViewById(R.id.rlayoutMessage).performClick());

		// The message click must start `OrderDetailActivity`; the test then starts it itself from
		// the captured intent.
		Intent detail = nextStarted();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		start(OrderDetailActivity.class, detail);
		// the detail marks it read on the backend and tells the open list, which reloads its 未查看 tab
		waitUntil(() -> shown(list, R.id.textEmpty));
		assertEquals("暂时没有未查看的消息", text(list, R.id.textEmpty));
		// The backend's list for status 1 must now begin with message id 1.
		assertEquals("1", call("api/manager/messageList?status=1&token=" + app.getPreference("local.evneren.token"))
				.getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject().get("id").getAsString());

		// Switching to the read tab must show the message again there.
		click(list, R.id.btnRead);
		waitUntil(() -> row(list, R.id.textContent, UNREAD) != null);
	}

	@Test
	public void aReadOrderMessageShowsTheOrdersStatus() {
		signIn(SHOP1);
		MessageListActivity list = start(MessageListActivity.class);
		waitUntil(() -> row(list, R.id.textContent, UNREAD) != null);
		click(list, R.id.btnRead);
		waitUntil(() -> row(list, R.id.textContent, "订单 T1000003 已验证消费") != null);
		assertTrue(row(list, R.id.textContent, "订单 T1000003 已验证消费").findViewById(R.id.rlayoutMessage).performClick());
		// The detail of a message that was already read must still load the order.
		OrderDetailActivity detail = start(OrderDetailActivity.class, nextStarted());
		ViewGroup goods = detail.findViewById(R.id.llayoutGoodsInfo);
		waitUntil(() -> goods.getChildCount() > 0);
		// The first goods row of the order must show the order's status text.
		assertEquals("已完成", ((TextView) goods.getChildAt(0).findViewById(R.id.textStatus)).getText().toString());
	}

	/** The shown row of the activity's list whose text view textId shows the text, or null. */
	public static View row(Activity activity, int textId, String text) {
		ListView lv = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(textId);
			if (t != null && text.equals(t.getText().toString())) return lv.getChildAt(i);
		}
		return null;
	}
}
