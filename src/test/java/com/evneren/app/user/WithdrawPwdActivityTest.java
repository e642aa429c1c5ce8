/*
 * Feeds the pay-password form bad passwords and codes and checks each toast, then checks the
 * backend's refusal of a code that was never sent. A direct withdrawal call then shows the old pay
 * password is still accepted.
 */
package com.evneren.app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evneren.app.AppTest;
import com.evneren.app.R;

import org.junit.Test;

public class WithdrawPwdActivityTest extends AppTest {

	@Test
	public void refusesBadPayPasswordsAndCodes() {
		String token = signIn(SHOP1);
		WithdrawPwdActivity screen = start(WithdrawPwdActivity.class);
		submit(screen, "445566", "445566", "");
		assertEquals("验证码不能为空", toast());
		submit(screen, "", "", "123456");
		assertEquals("新密码不能为空", toast());
		// Five digits fail the rule that a pay password must be exactly six digits.
		submit(screen, "44556", "44556", "123456");
		assertEquals("提现密码只能是6位数字", toast());
		submit(screen, "445566", "445567", "123456");
		assertEquals("两次输入密码不一致！", toast());

		submit(screen, "445566", "445566", "000000"); // no code was sent: the backend refuses it
		assertEquals("验证码错误", toast());
		assertFalse(screen.isFinishing());
		// With a value of 0 the backend answers with its amount message rather than a password
		// one, which is how the old password is shown to be accepted.
		assertEquals("请输入正确的提现金额", // the old pay password still holds
				call("api/manager/encashment?value=0&pay_pwd=112233&token=" + token).get("message").getAsString());
	}

	private static void submit(WithdrawPwdActivity screen, String pwd, String rpwd, String code) {
		type(screen, R.id.edtPwd, pwd);
		type(screen, R.id.edtRPwd, rpwd);
		type(screen, R.id.edtCode, code);
		click(screen, R.id.btnSub);
	}
}
