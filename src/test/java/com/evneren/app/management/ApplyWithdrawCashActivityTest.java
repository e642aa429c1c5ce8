/*
 * Tests withdrawing from SHOP2's balance. One case follows the whole path from the finance screen
 * through the pay-password layer to the records list. Others cover the screen's checks on amount,
 * account and pay password, an account removed while the screen is paused, and a failed page in
 * the records list. balance and withdrawals read the backend directly, so each case compares what
 * the app shows with what the backend stored.
 */
package com.evneren.app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.evneren.app.user.SystemSettingActivityTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplyWithdrawCashActivityTest extends AppTest {

	@Test
	public void withdrawFromFinanceThenSeeItInTheRecords() {
		String token = signIn(SHOP2);
		FinaceManagementActivity finance = start(FinaceManagementActivity.class);
		waitUntil(() -> shown(finance, R.id.mScrollView));
		click(finance, R.id.btnWithdraw);
		// The finance screen passes the withdrawable amount on, so the new screen opens showing
		// 286.56.
		ApplyWithdrawCashActivity activity = open(nextStarted());
		assertEquals("286.56", text(activity, R.id.textCanWithdrawMoney));

		type(activity, R.id.editWithdrawMoney, "100");
		chooseAccount(activity);
		click(activity, R.id.btnSub);
		payPassword(activity, "112233");
		assertEquals("提现成功！", toast());
		assertTrue(activity.isFinishing());
		assertEquals("POST", server.lastRequest("/api/manager/encashment")); // the pay password is in the body, not the address

		// 286.56 - 100 = 186.56 on the backend, and the newest record is 100.00 with status 0.
		assertEquals("186.56", balance(token));
		JsonObject last = withdrawals(token).get(0).getAsJsonObject();
		assertEquals("100.00", last.get("value").getAsString());
		assertEquals("0", last.get("status").getAsString());
		// the finance screen hears of it and shows the new withdrawable amount
		waitUntil(() -> text(finance, R.id.textWithdrawMoney).equals("186.56"));

		click(finance, R.id.btnWithdraw);
		ApplyWithdrawCashActivity again = open(nextStarted());
		assertEquals("186.56", text(again, R.id.textCanWithdrawMoney));
		assertEquals("提现记录", text(again, R.id.fl_btnRight));
		click(again, R.id.fl_btnRight);
		Intent next = nextStarted();
		assertEquals(WithdrawCashListActivity.class.getName(), next.getComponent().getClassName());
		WithdrawCashListActivity list = start(WithdrawCashListActivity.class, next);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listView)).getRefreshableView();
		waitUntil(() -> column(rows, R.id.textMoney).size() == 3);
		// The shop started with two records, 100.00 pending and 50.00 failed, so the new
		// withdrawal makes three.
		assertEquals(Arrays.asList("-100.00", "-100.00", "-50.00"), column(rows, R.id.textMoney)); // newest first
		assertEquals(Arrays.asList("待审核", "待审核", "审核失败"), column(rows, R.id.textStatus));
	}

	@Test
	public void amountAccountAndPayPasswordAreChecked() {
		String token = signIn(SHOP2);
		// Opened directly with the amount extra the finance screen would pass.
		ApplyWithdrawCashActivity activity = open(new Intent(app, ApplyWithdrawCashActivity.class)
				.putExtra("currency", "286.56"));
		// Each pair is an input and the toast it must give, and the pay-password layer must stay
		// hidden for all of them. 286.57 is one cent over the 286.56 available. 5 is refused
		// because the amount must be strictly above 5, and non-numeric text gets the same message.
		// 6 passes the amount checks and stops at the missing account.
		String[][] refused = {
				{"", "提现金额不能为空"},
				{"286.57", "提现金额不能大于可提现金额"},
				{"5", "提现金额必须大于5"},
				{"abc", "提现金额必须大于5"},
				{"6", "没有添加提现账号"},
		};
		for (String[] c : refused) {
			type(activity, R.id.editWithdrawMoney, c[0]);
			click(activity, R.id.btnSub);
			assertEquals(c[0], c[1], toast());
			assertFalse(c[0], shown(activity, R.id.includePoint));
		}

		chooseAccount(activity);
		type(activity, R.id.editWithdrawMoney, "286.56");
		click(activity, R.id.btnSub);
		assertTrue(shown(activity, R.id.includePoint));
		// With only one digit typed, confirming asks for all six.
		type(activity, R.id.editPoint1, "1");
		click(activity, R.id.textPSure);
		assertEquals("请先输入6位支付密码", toast());
		payPassword(activity, "111111");
		assertEquals("支付密码错误", toast());
		assertFalse(activity.isFinishing());
		// A wrong pay password changes nothing: the balance stays and only the two earlier records
		// exist.
		assertEquals("286.56", balance(token));
		assertEquals(2, withdrawals(token).size());
	}

	@Test
	public void anAccountDeletedMeanwhileIsNoLongerChosen() {
		String token = signIn(SHOP2);
		// Built through a controller instead of start so the same screen can be paused and
		// resumed.
		ActivityController<ApplyWithdrawCashActivity> screen = Robolectric.buildActivity(ApplyWithdrawCashActivity.class,
				new Intent(app, ApplyWithdrawCashActivity.class).putExtra("currency", "286.56")).setup();
		ApplyWithdrawCashActivity activity = screen.get();
		waitUntil(() -> shown(activity, R.id.mScrollView));
		chooseAccount(activity);
		// deleted on the account screen, then back here
		JsonObject account = call("api/manager/aliPayList?token=" + token).getAsJsonArray("data").get(0).getAsJsonObject();
		call("api/manager/delAlipay?id=" + account.get("id").getAsString() + "&token=" + token);
		// Pausing and resuming must make the screen load the accounts again, and the list now
		// comes back empty.
		screen.pause().resume();
		waitUntil(() -> shown(activity, R.id.mScrollView));
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.llayoutAlipays)).getChildCount());
		type(activity, R.id.editWithdrawMoney, "100");
		click(activity, R.id.btnSub);
		assertEquals("没有添加提现账号", toast());
		assertFalse(shown(activity, R.id.includePoint));
	}

	@Test
	public void aFailedNextPageKeepsTheWithdrawalsShown() {
		String token = signIn(SHOP2);
		// 2 existing + 9 = 11 records; at 10 per page, the second page holds 1.
		for (int i = 0; i < 9; i++) { // 11 withdrawals: two pages
			call("api/manager/encashment?value=6&pay_pwd=112233&ali_account=a@example.com&token=" + token);
		}
		WithdrawCashListActivity activity = start(WithdrawCashListActivity.class);
		PullToRefreshListView list = activity.findViewById(R.id.listView);
		waitUntil(() -> SystemSettingActivityTest.rows(activity) == 10);
		// The page-2 request gets a failure answer, and the 10 rows already shown must stay.
		server.answerNext("/api/manager/encashmentList", "{\"success\":0,\"message\":\"参数错误\"}");
		SystemSettingActivityTest.reachEnd(list);
		assertEquals("参数错误", toast());
		assertEquals(10, SystemSettingActivityTest.rows(activity));
		SystemSettingActivityTest.reachEnd(list); // the second page again, not the third
		waitUntil(() -> SystemSettingActivityTest.rows(activity) == 11);
	}

	private ApplyWithdrawCashActivity open(Intent intent) {
		ApplyWithdrawCashActivity activity = start(ApplyWithdrawCashActivity.class, intent);
		waitUntil(() -> shown(activity, R.id.mScrollView)); // the Alipay accounts are in
		return activity;
	}

	private static void chooseAccount(ApplyWithdrawCashActivity activity) {
		ViewGroup accounts = activity.findViewById(R.id.llayoutAlipays);
		// Exactly one account is expected, and it must be selected before a withdrawal is
		// accepted.
		assertEquals(1, accounts.getChildCount());
		assertTrue(accounts.getChildAt(0).findViewById(R.id.btnSelect).performClick());
	}

	/** Types the six digits in the pay-password layer and confirms it and the dialog after it. */
	private void payPassword(ApplyWithdrawCashActivity activity, String digits) {
		int[] ids = {R.id.editPoint1, R.id.editPoint2, R.id.editPoint3, R.id.editPoint4, R.id.editPoint5, R.id.editPoint6};
		// digits needs at least six characters; each field gets one.
		for (int i = 0; i < 6; i++) {
			type(activity, ids[i], digits.substring(i, i + 1));
		}
		click(activity, R.id.textPSure);
		// Confirming the six digits closes the layer and opens a confirm dialog, which is then
		// accepted.
		assertFalse(shown(activity, R.id.includePoint));
		assertTrue(shown(activity, R.id.llayoutDialog));
		click(activity, R.id.textDSure);
	}

	/** The texts of the view with the id in each row the list shows. */
	static List<String> column(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// A ListView's children are only the rows currently laid out, so off-screen rows are
		// missed; rows without the view are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i).findViewById(id);
			if (view != null) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	private String balance(String token) {
		return call("api/manager/financeManager?token=" + token).getAsJsonObject("data").get("currency").getAsString();
	}

	private JsonArray withdrawals(String token) {
		// Reads only the first page of up to 10 records; index 0 is the newest.
		return call("api/manager/encashmentList?page=1&limit=10&token=" + token).getAsJsonObject("data").getAsJsonArray("items");
	}
}
