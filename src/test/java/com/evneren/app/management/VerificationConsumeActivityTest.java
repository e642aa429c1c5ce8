/*
 * Checks consume-code verification as SHOP1. The title bar's right button opens the zxing
 * CaptureActivity, whose form is the first child of the content view, with the text field as its
 * second child and the confirm button found by its label. Empty input and a wrong code each leave
 * the scanner open with a toast. A matching order number and code close it, the backend reports
 * the order's new status, and the verification list then shows the order.
 */
package com.evneren.app.management;

import static com.evneren.app.management.CarriageModelAddActivityTest.find;
import static com.evneren.app.management.CarriageModelAddActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.jycs.zxing.CaptureActivity;

import org.junit.Test;

public class VerificationConsumeActivityTest extends AppTest {

	@Test
	public void verifyAConsumeCodeThroughTheScanner() {
		signIn(SHOP1);
		VerificationConsumeActivity consume = start(VerificationConsumeActivity.class);
		waitUntil(() -> row(consume, "T1000003") != null);
		// The order is absent before verification, so its later appearance proves the list
		// reloaded.
		assertNull(row(consume, "T1000001"));

		click(consume, R.id.fl_btnRightPic);
		CaptureActivity scanner = start(CaptureActivity.class, nextStarted());
		// These child indexes follow the capture form's layout order; reordering its views breaks
		// the lookup.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		EditText field = (EditText) form.getChildAt(1);
		assertTrue(find(form, "确定").performClick());
		assertEquals("请输入扫描内容", toast());
		// The input is the order number and the consume code joined by a comma.
		field.setText("T1000001,80000009");
		assertTrue(find(form, "确定").performClick());
		assertEquals("消费码错误", toast());
		assertFalse(scanner.isFinishing());

		field.setText("T1000001,80000001");
		assertTrue(find(form, "确定").performClick());
		assertEquals("验证成功", toast());
		assertTrue(scanner.isFinishing());
		// The new status is read from the backend's orderDetail, not from the screen.
		assertEquals("3", call("api/manager/orderDetail?order_sn=T1000001&token=" + app.getToken())
				.getAsJsonObject("data").get("status").getAsString());
		waitUntil(() -> row(consume, "T1000001") != null); // the list reloads on com.evneren.consumescan
		assertNotNull(find(row(consume, "T1000001"), "已验证"));
	}
}
