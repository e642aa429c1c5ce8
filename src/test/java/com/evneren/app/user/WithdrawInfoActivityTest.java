/*
 * Drives the add-Alipay form to test three failures from the shared request code: the backend
 * refusing an unsent code, a network failure, and a stale token. Each failure shows a toast and
 * keeps the form open, except the stale token, which clears the kept token and starts
 * SignInActivity. The backend's account list confirms nothing was added.
 */
package com.evneren.app.user;

import static com.evneren.app.management.MessageListActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.evneren.app.api.Client;

import org.junit.Test;

import java.net.ServerSocket;

public class WithdrawInfoActivityTest extends AppTest {

	/** BaseApi's failures reach the screen: the backend's refusal, a network failure, then a stale token. */
	@Test
	public void failedRequestsReachTheScreen() throws Exception {
		String token = signIn(SHOP1);
		WithdrawInfoActivity info = start(WithdrawInfoActivity.class);
		// The existing account row must show before the add screen is opened.
		waitUntil(() -> row(info, R.id.textAccount, "zhangsan@example.com") != null);
		click(info, R.id.llayoutAddAlipay);
		Intent next = nextStarted();
		assertEquals(AddAlipayInfoActivity.class.getName(), next.getComponent().getClassName());
		AddAlipayInfoActivity add = start(AddAlipayInfoActivity.class, next);
		type(add, R.id.edtAccount, "wangwu@example.com");
		type(add, R.id.edtRealName, "王五");
		type(add, R.id.edtCode, "000000"); // no code was sent
		click(add, R.id.btnSub);
		assertEquals("验证码错误", toast());
		assertFalse(add.isFinishing());
		// The refused add left the account list at one entry.
		assertEquals(1, call("api/manager/aliPayList?token=" + token).getAsJsonArray("data").size());

		String backend = Client.BASE_URL;
		// ServerSocket(0) binds a free port and the try block closes it, leaving a port with no
		// listener, so the next request fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			Client.BASE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		click(add, R.id.btnSub);
		assertEquals("网络连接失败，请检查网络", toast());
		assertFalse(add.isFinishing());

		// The real address is restored before the stale-token case so that request reaches the
		// backend.
		Client.BASE_URL = backend;
		// This sign-in issues a new token on the backend, leaving the app's kept one stale.
		call("api/manager/signIn?account=" + SHOP1 + "&password=123456"); // signed in elsewhere: the kept token is stale
		click(add, R.id.btnSub);
		assertEquals("用户状态失效，请重新登录！", toast());
		assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("", app.getPreference("local.evneren.token"));
	}
}
