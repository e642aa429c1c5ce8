/*
 * Drives the two order list screens: it signs in as a shop, taps each status tab and waits until
 * every expected order number shows its status text and the header count matches. It then taps a
 * row and checks which detail screen starts and that the order number travels in the "order_sn"
 * extra. SHOP2 gets OrderManagementActivity2, whose rows open OrderDetailActivity2 or
 * OrderDetailActivity3 by tab, and SHOP1 gets OrderManagementActivity with OrderDetailActivity.
 */
package com.evneren.app.management;

import static com.evneren.app.management.CarriageModelAddActivityTest.find;
import static com.evneren.app.management.CarriageModelAddActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evneren.app.AppTest;
import com.evneren.app.R;

import org.junit.Test;

public class OrderManagementActivityTest extends AppTest {

	@Test
	public void shippingOrdersByTabOpenTheirDetails() {
		signIn(SHOP2);
		OrderManagementActivity2 orders = start(OrderManagementActivity2.class);
		// The first wait covers the initial load of the default tab, so the first tab tap does not
		// race that request.
		waitUntil(() -> shows(orders, "W2000001", "待付款") && text(orders, R.id.textOrderNum).equals("11"));
		tab(orders, R.id.btnLoading, "2", "W2000002", "待发货", "W2000003", "待发货");
		tab(orders, R.id.btnReceipt, "2", "W2000004", "已发货", "W2000011", "已发货");
		// A shipped order opens OrderDetailActivity2, while a finished one below opens
		// OrderDetailActivity3.
		assertEquals(OrderDetailActivity2.class.getName(), open(orders, "W2000004").getComponent().getClassName());
		tab(orders, R.id.btnFinish, "2", "W2000005", "已完成", "W2000010", "已完成");
		Intent next = open(orders, "W2000005");
		assertEquals(OrderDetailActivity3.class.getName(), next.getComponent().getClassName());
		OrderDetailActivity3 detail = start(OrderDetailActivity3.class, next);
		waitUntil(() -> shown(detail, R.id.mScrollView) && !text(detail, R.id.textName).isEmpty());
		// The shown total is the yuan sign followed by pay_price exactly as the backend's
		// orderDetail returns it, so the screen must not reformat the amount.
		assertEquals("￥" + call("api/manager/orderDetail?order_sn=W2000005&token=" + app.getToken())
				.getAsJsonObject("data").get("pay_price").getAsString(), text(detail, R.id.textOrderTotal));
	}

	@Test
	public void serviceOrdersByTabOpenTheirDetails() {
		signIn(SHOP1);
		OrderManagementActivity orders = start(OrderManagementActivity.class);
		waitUntil(() -> shows(orders, "T1000003", "已完成") && text(orders, R.id.textOrderNum).equals("6"));
		tab(orders, R.id.btnPay, "1", "T1000004", "待付款");
		tab(orders, R.id.btnLoading, "2", "T1000001", "待消费", "T1000002", "待消费");
		Intent next = open(orders, "T1000001");
		assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
		OrderDetailActivity detail = start(OrderDetailActivity.class, next);
		waitUntil(() -> text(detail, R.id.textPhone).equals("13900000011"));
		// find is given the goods-info block, so the status text must appear inside that block and
		// not just anywhere on the screen.
		assertTrue(find(detail.findViewById(R.id.llayoutGoodsInfo), "待消费") != null);
		// The cancel tab is tapped back on the list screen after a detail screen was started, and
		// it lists both cancelled and refunded orders.
		tab(orders, R.id.btnCancel, "2", "T1000005", "已取消", "T1000006", "退款完成");
	}

	/** Taps the tab and waits for its orders (number, status pairs) and their count in the header. */
	private void tab(Activity orders, int button, String count, String... snStatus) {
		click(orders, button);
		waitUntil(() -> {
			// snStatus alternates order number and status, so i steps by two and the array must
			// hold an even number of strings.
			for (int i = 0; i < snStatus.length; i += 2) {
				if (!shows(orders, snStatus[i], snStatus[i + 1])) {
					return false;
				}
			}
			// The count is compared only after every row shows, so a count left over from the
			// previous tab cannot pass on its own.
			return text(orders, R.id.textOrderNum).equals(count);
		});
	}

	private static boolean shows(Activity orders, String orderSn, String status) {
		// The null check comes first so find is never handed a row that is not there yet.
		return row(orders, orderSn) != null && find(row(orders, orderSn), status) != null;
	}

	/** Taps the order's row and answers the screen it starts. */
	private Intent open(Activity orders, String orderSn) {
		// The click goes to the row's llayoutOrderDetail child, and performClick answers true only
		// if that view has a click listener.
		assertTrue(row(orders, orderSn).findViewById(R.id.llayoutOrderDetail).performClick());
		Intent next = nextStarted();
		assertEquals(orderSn, next.getStringExtra("order_sn"));
		return next;
	}
}
