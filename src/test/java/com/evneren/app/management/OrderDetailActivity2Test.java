/*
 * Tests shipping an order from its detail screen. It covers first shipping, changing the courier
 * afterwards and opening the detail from its message. It also checks refusals for a missing
 * courier or number, a failed shipping answer and a courier list that fails to load. `loaded`
 * starts a detail and waits until the couriers and the order are in. `send` fills the courier form
 * through the wheel dialog and confirms. `assertOrder` reads the order back from the backend.
 */
package com.evneren.app.management;

import static com.evneren.app.management.CarriageModelAddActivityTest.find;
import static com.evneren.app.management.CarriageModelAddActivityTest.row;
import static com.evneren.app.management.MessageListActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OrderDetailActivity2Test extends AppTest {

	@Test
	public void shipAnOrderThenChangeItsCourier() {
		signIn(SHOP2);
		OrderManagementActivity2 orders = start(OrderManagementActivity2.class);
		click(orders, R.id.btnLoading);
		// The order-list lookup with two arguments is the statically imported `row` with that
		// parameter list. The 待发货 tab must show W2000002 and not W2000004, which is already
		// shipped.
		waitUntil(() -> row(orders, "W2000002") != null && row(orders, "W2000004") == null);
		assertTrue(row(orders, "W2000002").findViewById(R.id.llayoutOrderDetail).performClick());
		OrderDetailActivity2 detail = loaded(nextStarted(), "发货");

		send(detail, "顺丰速运", "SF0001");
		assertEquals("发货成功！", toast());
		assertOrder("W2000002", "顺丰速运", "shunfeng", "SF0001");
		// After shipping, the open 待发货 list reloads without the order.
		waitUntil(() -> row(orders, "W2000002") == null); // the 待发货 list reloads

		// A shipped order's button offers to change the shipping, and sending again replaces the
		// courier and number.
		assertEquals("修改发货", text(detail, R.id.btnSub));
		send(detail, "中通快递", "ZT0002");
		assertEquals("修改发货成功！", toast());
		assertOrder("W2000002", "中通快递", "zhongtong", "ZT0002");
	}

	@Test
	public void shipAnOrderFromItsMessage() {
		signIn(SHOP2);
		MessageListActivity messages = start(MessageListActivity.class);
		String title = "新订单：W2000002 已付款，请发货";
		waitUntil(() -> row(messages, R.id.textContent, title) != null);
		assertTrue(row(messages, R.id.textContent, title).findViewById(R.id.rlayoutMessage).performClick());
		send(loaded(nextStarted(), "发货"), "顺丰速运", "SF0003");
		assertEquals("发货成功！", toast());
		assertOrder("W2000002", "顺丰速运", "shunfeng", "SF0003");
	}

	@Test
	public void sendRefusedWithoutCourierOrNumber() {
		signIn(SHOP2);
		OrderDetailActivity2 detail = loaded(new Intent(app, OrderDetailActivity2.class).putExtra("order_sn", "W2000003"), "发货");
		click(detail, R.id.btnSub);
		// Confirming with no courier picked is refused first; with a courier but an empty number,
		// the number is refused next.
		click(detail, R.id.textDSure);
		assertEquals("请选择快递名称", toast());
		send(detail, "圆通速递", "");
		assertEquals("请输入快递单号", toast());
		// Neither refusal reached the backend, so the order's status stays 1.
		assertEquals("1", order("W2000003").get("status").getAsString());

		// a shipped order comes with its courier filled in; clearing the number is refused the same way
		OrderDetailActivity2 shipped = loaded(new Intent(app, OrderDetailActivity2.class).putExtra("order_sn", "W2000004"), "修改发货");
		assertEquals("顺丰速运", text(shipped, R.id.textExpressName));
		assertEquals("SF1234567890", text(shipped, R.id.editExpressNum));
		click(shipped, R.id.btnSub);
		// A number of one space counts as empty.
		type(shipped, R.id.editExpressNum, " ");
		click(shipped, R.id.textDSure);
		assertEquals("请输入快递单号", toast());
		assertOrder("W2000004", "顺丰速运", "shunfeng", "SF1234567890");
	}

	@Test
	public void aFailedShippingShowsTheOrderAgain() {
		signIn(SHOP2);
		OrderDetailActivity2 detail = loaded(new Intent(app, OrderDetailActivity2.class).putExtra("order_sn", "W2000003"), "发货");
		// Only the next shipping call answers with a failure; its message must reach the toast.
		server.answerNext("/api/manager/orderSendAction", "{\"success\":0,\"message\":\"发货失败\"}");
		send(detail, "圆通速递", "YT0001");
		assertEquals("发货失败", toast());
		// The order must stay on screen after the failure.
		assertTrue(shown(detail, R.id.mScrollView));
	}

	@Test
	public void theCourierNameWithoutCouriersOpensNoPicker() {
		signIn(SHOP2);
		// The courier list's first load fails, so the detail has no couriers to offer.
		server.answerNext("/api/manager/courierList", "{\"success\":0,\"message\":\"加载失败\"}");
		OrderDetailActivity2 detail = start(OrderDetailActivity2.class, new Intent(app, OrderDetailActivity2.class).putExtra("order_sn", "W2000003"));
		assertEquals("加载失败", toast());
		waitUntil(() -> text(detail, R.id.btnSub).equals("发货"));
		click(detail, R.id.btnSub);
		click(detail, R.id.textExpressName);
		// With no couriers, the courier name must open no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Starts the detail and waits for the couriers and the order: the form (llayoutSub) shows only once the order, or the message that names it, is in. */
	private OrderDetailActivity2 loaded(Intent intent, String button) {
		OrderDetailActivity2 detail = start(OrderDetailActivity2.class, intent);
		// Six titles means the courier list has loaded, and the button text tells first shipping
		// from changing.
		waitUntil(() -> text(detail, R.id.btnSub).equals(button) && detail.titles.size() == 6 && shown(detail, R.id.llayoutSub));
		return detail;
	}

	/** Opens the courier form, picks the courier in the wheel, types the number and confirms. */
	private void send(OrderDetailActivity2 detail, String courier, String number) {
		click(detail, R.id.btnSub);
		assertTrue(shown(detail, R.id.llayoutExpressInfo));
		click(detail, R.id.textExpressName);
		idle();
		// The courier wheel opens as a dialog; it is the latest one shown.
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(find(picker.findViewById(R.id.expressName), courier).performClick());
		assertTrue(picker.findViewById(R.id.textSure).performClick());
		assertEquals(courier, text(detail, R.id.textExpressName));
		// The number is typed only after the courier is picked, then the form is confirmed.
		type(detail, R.id.editExpressNum, number);
		click(detail, R.id.textDSure);
	}

	private JsonObject order(String orderSn) {
		return call("api/manager/orderDetail?order_sn=" + orderSn + "&token=" + app.getToken()).getAsJsonObject("data");
	}

	private void assertOrder(String orderSn, String courier, String code, String number) {
		JsonObject o = order(orderSn);
		// Status 2 is what a shipped order must carry, together with the courier's name, code and
		// number.
		assertEquals("2", o.get("status").getAsString());
		assertEquals(courier, o.get("courier_name").getAsString());
		assertEquals(code, o.get("courier_code").getAsString());
		assertEquals(number, o.get("courier_no").getAsString());
	}
}
