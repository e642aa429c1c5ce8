/*
 * Walks the account screen's entries: changing the login password and setting the pay password
 * with an SMS code, adding and deleting an Alipay account, and signing out. Each entry is reached
 * through open, which checks the intent the app built before starting it. Results are checked on
 * screen and also on the backend through direct calls.
 */
package com.evneren.app.management;

import static com.evneren.app.management.MessageListActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.evneren.app.main.MainActivity;
import com.evneren.app.user.AddAlipayInfoActivity;
import com.evneren.app.user.ChangePwdActivity;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.user.WithdrawInfoActivity;
import com.evneren.app.user.WithdrawPwdActivity;

import org.junit.Test;

public class AccountManagementActivityTest extends AppTest {

	@Test
	public void changesThePasswordWithTheSmsCode() {
		signIn(SHOP1);
		ChangePwdActivity pwd = open(start(AccountManagementActivity.class), R.id.llayoutChangePwd, ChangePwdActivity.class);
		// The phone field comes pre-filled with the signed-in account.
		assertEquals(SHOP1, text(pwd, R.id.edtPhone));
		String code = getCode(pwd);
		type(pwd, R.id.edtPwd, "654321");
		type(pwd, R.id.edtRPwd, "654321");
		type(pwd, R.id.edtCode, code);
		click(pwd, R.id.btnSub);
		assertEquals("重置密码成功", toast());
		assertEquals("POST", server.lastRequest("/api/manager/updatePwd")); // the passwords are in the body, not the address
		// The new password signs in and the old one is refused.
		assertEquals(1, call("api/manager/signIn?account=" + SHOP1 + "&password=654321").get("success").getAsInt());
		assertEquals("密码错误", call("api/manager/signIn?account=" + SHOP1 + "&password=123456").get("message").getAsString());
	}

	@Test
	public void setsThePayPasswordWithTheSmsCode() {
		String token = signIn(SHOP1);
		WithdrawPwdActivity pay = open(start(AccountManagementActivity.class), R.id.llayoutWithdrawPwd, WithdrawPwdActivity.class);
		String code = getCode(pay);
		type(pay, R.id.edtPwd, "445566");
		type(pay, R.id.edtRPwd, "445566");
		type(pay, R.id.edtCode, code);
		click(pay, R.id.btnSub);
		assertEquals("支付密码设置成功", toast());
		assertEquals("POST", server.lastRequest("/api/manager/updatePayPwd"));
		assertTrue(pay.isFinishing());
		// the backend takes the new pay password: a withdrawal gets past it to the amount check
		assertEquals("请输入正确的提现金额",
				call("api/manager/encashment?value=0&pay_pwd=445566&token=" + token).get("message").getAsString());
	}

	@Test
	public void addsAndDeletesAnAlipayAccount() {
		String token = signIn(SHOP1);
		WithdrawInfoActivity info = open(start(AccountManagementActivity.class), R.id.llayoutWithdrawInfo, WithdrawInfoActivity.class);
		// Waits for the account the backend already holds for this shop before adding another.
		waitUntil(() -> row(info, R.id.textAccount, "zhangsan@example.com") != null);

		AddAlipayInfoActivity add = open(info, R.id.llayoutAddAlipay, AddAlipayInfoActivity.class);
		String code = getCode(add);
		type(add, R.id.edtAccount, "wangwu@example.com");
		type(add, R.id.edtRealName, "王五");
		type(add, R.id.edtCode, code);
		click(add, R.id.btnSub);
		assertEquals("支付宝信息添加成功", toast());
		assertTrue(add.isFinishing());
		waitUntil(() -> row(info, R.id.textAccount, "wangwu@example.com") != null);
		// The backend now holds the original account and the new one.
		assertEquals(2, call("api/manager/aliPayList?token=" + token).getAsJsonArray("data").size());

		// Tapping the new account's row opens the delete confirm; confirming it leaves only the
		// original account.
		assertTrue(row(info, R.id.textAccount, "wangwu@example.com").findViewById(R.id.llayoutAll).performClick());
		assertTrue(shown(info, R.id.llayoutDialog));
		click(info, R.id.textDSure);
		assertEquals("支付宝账号删除成功！", toast());
		waitUntil(() -> row(info, R.id.textAccount, "wangwu@example.com") == null);
		assertEquals("zhangsan@example.com", call("api/manager/aliPayList?token=" + token).getAsJsonArray("data")
				.get(0).getAsJsonObject().get("ali_account").getAsString());
		assertEquals(1, call("api/manager/aliPayList?token=" + token).getAsJsonArray("data").size());
	}

	@Test
	public void signsOutAndUnbindsPush() {
		signIn(SHOP1);
		start(MainActivity.class);
		// Waits for push to be bound, so sign-out has a binding to undo.
		waitUntil(() -> "1".equals(app.getPreference("local.evneren.PUSH")));
		click(start(AccountManagementActivity.class), R.id.btnExit);
		assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("", app.getPreference("local.evneren.token"));
		assertEquals("", app.getPreference("local.evneren.PUSH"));
		// Runs what sign-out left on the main looper before the recorded broadcasts are read.
		idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "unbind".equals(i.getStringExtra("method"))));
	}

	/** Clicks the view that opens the next screen, checks which one it is and starts it. */
	private <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		click(from, id);
		Intent next = nextStarted();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	/** Asks for an SMS code on the screen and returns the one the backend printed. */
	private String getCode(Activity screen) {
		click(screen, R.id.btnGetCode);
		assertEquals("验证码已发送", toast());
		// Every case here signs in as SHOP1, so the code is looked up for that account.
		return server.codeFor(SHOP1);
	}
}
