/*
 * Checks the home screens: MainActivity, used with SHOP1, and MainActivity2, used with SHOP2. They
 * show the shop info the backend holds, and they still show when that request fails. When the
 * token is no longer valid, they go to sign-in with the stored token and push flag cleared. Push
 * is bound on the backend, and a pushed message makes the message list reload.
 */
package com.evneren.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.baidu.android.pushservice.PushManager;
import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.evneren.app.api.Client;
import com.evneren.app.management.MessageListActivity;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.user.ValidDateInstructionActivity;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.net.ServerSocket;

public class MainActivityTest extends AppTest {

	/**
	 * After the content shows, compares the header fields with what the backend's info call
	 * returns for the token; the valid date carries the suffix the screen appends.
	 */
	private void assertShopShown(Activity home, String token) {
		waitUntil(() -> shown(home, R.id.mScrollView));
		JsonObject info = call("api/manager/info?token=" + token).getAsJsonObject("data");
		assertEquals(info.get("shop_name").getAsString(), text(home, R.id.textName));
		assertEquals(info.get("month_price").getAsString(), text(home, R.id.textMonthlyIncome));
		assertEquals(info.get("end_time").getAsString() + " 到期", text(home, R.id.textValidDate));
	}

	@Test
	public void homesShowTheShopAndTheValidDateLeadsToItsInstruction() {
		String token = signIn(SHOP1);
		MainActivity home = start(MainActivity.class);
		assertShopShown(home, token);
		assertEquals("狐狸小馆火锅店", text(home, R.id.textName));
		click(home, R.id.textValidDate);
		Intent next = nextStarted();
		assertEquals(ValidDateInstructionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("有效期说明", text(start(ValidDateInstructionActivity.class, next), R.id.fl_textTitle));

		token = signIn(SHOP2);
		MainActivity2 home2 = start(MainActivity2.class);
		assertShopShown(home2, token);
		assertEquals("享狐优品零食铺", text(home2, R.id.textName));
		click(home2, R.id.textValidDate);
		assertEquals(ValidDateInstructionActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aFailedInfoRequestStillShowsTheHomeScreen() throws Exception {
		signIn(SHOP1);
		// Binding port 0 picks a free port, and closing the socket at the end of the try leaves
		// nothing listening there, so every app request fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			Client.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		MainActivity home = start(MainActivity.class);
		assertEquals("网络连接失败，请检查网络", toast());
		assertTrue(shown(home, R.id.mScrollView));
		MainActivity2 home2 = start(MainActivity2.class);
		assertEquals("网络连接失败，请检查网络", toast());
		assertTrue(shown(home2, R.id.mScrollView));
	}

	@Test
	public void anExpiredTokenGoesToSignIn() {
		String first = signIn(SHOP2);
		signIn(SHOP2); // signed in elsewhere: the first token is no longer known
		app.setPreference("local.evneren.token", first);
		// Set beforehand so the test can see the expiry clear it.
		app.setPreference("local.evneren.PUSH", "1");
		MainActivity2 home = start(MainActivity2.class);
		assertEquals("用户状态失效，请重新登录！", toast());
		assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("", app.getToken());
		assertEquals("", app.getPreference("local.evneren.PUSH"));
		assertFalse(shown(home, R.id.mScrollView));
	}

	@Test
	public void pushBindReachesTheBackendAndAMessageReloadsTheMessageList() {
		String token = signIn(SHOP1);
		start(MainActivity.class);
		waitUntil(() -> "1".equals(app.getPreference("local.evneren.PUSH")));
		// Binding must have stored a push channel for the shop on the backend.
		assertFalse(server.pushChannelOf(SHOP1).isEmpty());

		MessageListActivity messages = start(MessageListActivity.class);
		waitUntil(() -> rows(messages) == 1);
		// Marking the message read directly on the backend leaves the list showing a stale row
		// until the push makes it reload.
		call("api/manager/messageView?id=1&token=" + token); // read elsewhere: no unread message left
		PushManager.deliverMessage(app, "{\"success\":1,\"data\":{\"id\":\"9\",\"title\":\"新订单\",\"type\":1,"
				+ "\"order_sn\":\"T1000002\",\"order_status\":\"1\"}}");
		waitUntil(() -> shown(messages, R.id.textEmpty));
		assertEquals("暂时没有未查看的消息", text(messages, R.id.textEmpty));
		assertEquals(0, rows(messages));
	}

	/**
	 * Counts only data rows; the pull-to-refresh list wraps its adapter to add header views, and
	 * those would otherwise be counted.
	 */
	private static int rows(Activity activity) {
		ListAdapter adapter = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView().getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : adapter.getCount();
	}
}
