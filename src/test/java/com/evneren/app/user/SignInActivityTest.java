/*
 * Signs in through SignInActivity and checks that the stored account type chooses the home screen,
 * with "2" opening MainActivity2 and "1" opening MainActivity. It also checks that the kept token
 * is live on the backend, that a stale token sends the user back to sign in, and that home then
 * opens as a fresh task. Empty fields and a wrong password are refused with a toast, leaving no
 * token and starting no screen.
 */
package com.evneren.app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.evneren.app.main.MainActivity;
import com.evneren.app.main.MainActivity2;

import org.junit.Test;

public class SignInActivityTest extends AppTest {

	/**
	 * A new SignInActivity is started for each attempt, so every sign-in in a test runs on its own
	 * screen.
	 */
	private SignInActivity signInWith(String account, String password) {
		SignInActivity activity = start(SignInActivity.class);
		type(activity, R.id.edtAccount, account);
		type(activity, R.id.edtPwd, password);
		click(activity, R.id.btnSignIn);
		return activity;
	}

	@Test
	public void signInGoesHomeByType() {
		SignInActivity activity = signInWith(SHOP2, "123456");
		assertEquals(MainActivity2.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals("POST", server.lastRequest("/api/manager/signIn")); // the password is in the body, not the address
		assertEquals("2", app.getPreference("local.evneren.type"));
		assertEquals(SHOP2, app.getPreference("local.evneren.account"));
		// the kept token is the one the backend now knows
		assertEquals(1, call("api/manager/info?token=" + app.getToken()).get("success").getAsInt());

		// Spaces around the account are dropped: the stored account is SHOP1 without them.
		signInWith(" " + SHOP1 + " ", "123456");
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("1", app.getPreference("local.evneren.type"));
		assertEquals(SHOP1, app.getPreference("local.evneren.account"));
	}

	@Test
	public void aSignInAfterSigningInElsewhereOpensHomeAsAFreshTask() {
		String first = signIn(SHOP2);
		// The second sign-in makes the first token stale; putting it back makes MainActivity2 send
		// the user to sign in.
		signIn(SHOP2); // 异地登录: the first token is no longer known
		app.setPreference("local.evneren.token", first);
		start(MainActivity2.class);
		assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
		signInWith(SHOP1, "123456");
		Intent home = nextStarted();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Masking with both flags checks that both are set and ignores any other flags on the
		// intent.
		assertEquals(fresh, home.getFlags() & fresh);
	}

	@Test
	public void emptyFieldsAreRefusedAndAWrongPasswordShowsTheServersMessage() {
		signInWith("", "123456");
		assertEquals("请输入账号", toast());
		signInWith(SHOP1, "");
		assertEquals("请输入密码", toast());
		SignInActivity activity = signInWith(SHOP1, "654321");
		assertEquals("密码错误", toast());
		// A refused sign-in leaves the stored token empty.
		assertEquals("", app.getToken());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(!activity.isFinishing());
	}
}
