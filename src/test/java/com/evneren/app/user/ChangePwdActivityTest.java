/*
 * Feeds the change-password form bad phone numbers, passwords and codes and checks each toast,
 * first for the client-side checks and then for the backend's refusal of a code that was never
 * sent. A final sign-in with the old password shows nothing changed.
 */
package com.evneren.app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evneren.app.AppTest;
import com.evneren.app.R;

import org.junit.Test;

public class ChangePwdActivityTest extends AppTest {

	@Test
	public void refusesBadPasswordsAndCodes() {
		signIn(SHOP1);
		ChangePwdActivity screen = start(ChangePwdActivity.class);
		type(screen, R.id.edtPhone, "");
		click(screen, R.id.btnGetCode);
		assertEquals("请输入手机号！", toast());
		// Ten digits fail the local phone check.
		type(screen, R.id.edtPhone, "1380000000");
		click(screen, R.id.btnGetCode);
		assertEquals("请输入正确的手机号!", toast());
		// Eleven digits pass the local check and reach the backend, whose message differs from the
		// local one only by its trailing punctuation.
		type(screen, R.id.edtPhone, "23800000001");
		click(screen, R.id.btnGetCode);
		assertEquals("请输入正确的手机号", toast()); // the backend's refusal; the button may be used again
		assertTrue(screen.findViewById(R.id.btnGetCode).isEnabled());

		// The code is checked before the passwords, so an empty code is reported even when the
		// passwords are fine.
		submit(screen, "654321", "654321", "");
		assertEquals("验证码不能为空", toast());
		submit(screen, "", "", "123456");
		assertEquals("新密码不能为空", toast());
		// Five characters fall below the six-character minimum, and seventeen exceed the
		// sixteen-character maximum.
		submit(screen, "12345", "12345", "123456");
		assertEquals("登录密码位数至少6位", toast());
		submit(screen, "12345678901234567", "12345678901234567", "123456");
		assertEquals("登录密码位数最多16位", toast());
		submit(screen, "654321", "654320", "123456");
		assertEquals("两次输入密码不一致！", toast());
		assertFalse(screen.isFinishing());

		submit(screen, "654321", "654321", "000000"); // no code was sent: the backend refuses it
		assertEquals("验证码错误", toast());
		assertFalse(screen.isFinishing()); // the refusal is shown on the form, which stays to be corrected
		assertEquals(1, call("api/manager/signIn?account=" + SHOP1 + "&password=123456").get("success").getAsInt());
	}

	/**
	 * All three fields are typed on every call, so each case fully replaces the previous one's
	 * input.
	 */
	private static void submit(ChangePwdActivity screen, String pwd, String rpwd, String code) {
		type(screen, R.id.edtPwd, pwd);
		type(screen, R.id.edtRPwd, rpwd);
		type(screen, R.id.edtCode, code);
		click(screen, R.id.btnSub);
	}
}
