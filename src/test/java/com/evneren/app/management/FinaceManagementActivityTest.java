/*
 * Tests that the finance screen shows the sums the backend gives for the dates the screen itself
 * shows. It checks once for the dates the screen opens with, and again after the start date is
 * moved one year back with the wheel picker and a search is run. `shownSumsAre` reads the start
 * and end texts from the screen, asks the backend for those dates and compares five shown fields
 * to its answer. Because of that, the check does not depend on which dates the screen picks by
 * default.
 */
package com.evneren.app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class FinaceManagementActivityTest extends AppTest {

	@Test
	public void searchShowsTheBackendSumsOfTheChosenDates() {
		String token = signIn(SHOP1);
		FinaceManagementActivity activity = start(FinaceManagementActivity.class);
		// The texts are read only after the scroll view shows, so the comparison runs on the
		// loaded screen.
		waitUntil(() -> shown(activity, R.id.mScrollView));
		JsonObject first = shownSumsAre(activity, token);
		assertEquals("1000.00", text(activity, R.id.textWithdrawMoney));

		// start: one year back on the year wheel, as a finger taps the item above the centre
		click(activity, R.id.textStartTime);
		idle();
		// The wheel must be idle and laid out first; `tapAbove` asserts a non-zero height and
		// fails otherwise.
		tapAbove(activity.findViewById(R.id.year));
		click(activity, R.id.textSure);
		assertFalse(shown(activity, R.id.llayoutSetTime));
		// The wheel's centre stands on the current year, so one item above it is the year before.
		// Only the year prefix of the text is checked, so month and day may be anything.
		int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
		assertTrue(text(activity, R.id.textStartTime).startsWith(lastYear + "-"));

		// Searching must reload the sums; the second comparison reads the new start date from the
		// screen.
		click(activity, R.id.btnSearch);
		waitUntil(() -> shown(activity, R.id.mScrollView));
		JsonObject range = shownSumsAre(activity, token);
		assertEquals("3", range.get("num").getAsString()); // T1000001..3 were paid within the year
		// A changed count shows the search really sent the new range and not the opening one.
		assertNotEquals(first.get("num"), range.get("num"));
	}

	/** Asks the backend for the dates the screen shows and checks that the screen shows its answer. */
	private JsonObject shownSumsAre(FinaceManagementActivity activity, String token) {
		// Each date text is URL-encoded before it goes into the query, so characters such as
		// spaces or colons cannot split the query.
		JsonObject data = call("api/manager/financeManager?token=" + token
				+ "&start_time=" + encode(text(activity, R.id.textStartTime))
				+ "&end_time=" + encode(text(activity, R.id.textEndTime))).getAsJsonObject("data");
		assertEquals(data.get("num").getAsString(), text(activity, R.id.textOrderNum));
		assertEquals(data.get("total").getAsString(), text(activity, R.id.textOrderMoney));
		assertEquals(data.get("order_num").getAsString(), text(activity, R.id.textTotalOrderNum));
		assertEquals(data.get("order_sales_price").getAsString(), text(activity, R.id.textOrderSalesPrice));
		// The screen's withdraw field is compared with the answer's `currency` field.
		assertEquals(data.get("currency").getAsString(), text(activity, R.id.textWithdrawMoney));
		return data;
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/** A tap one item above the centre of the wheel (it shows 7 items). */
	private void tapAbove(View wheel) {
		assertTrue("wheel laid out", wheel.getHeight() > 0);
		// The tap lands one seventh of the height above the centre. For a 700 px high wheel, y =
		// 350 - 100 = 250, which is one item up.
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f - wheel.getHeight() / 7f;
		long t = SystemClock.uptimeMillis();
		// DOWN and UP at the same point, 50 ms apart, make a tap rather than a drag, so the wheel
		// selects the item instead of scrolling.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
