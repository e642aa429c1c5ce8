/*
 * Starts the start screen against the in-process backend and checks where the version check leads.
 * The screen either goes straight on to SignInActivity or first shows the update dialog, whose
 * cancel button then goes on to sign-in.
 */
package com.evneren.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.evneren.app.user.SignInActivity;

import org.junit.Test;

public class LoadingActivityTest extends AppTest {

	@Test
	public void sameVersionGoesOnToSignIn() {
		LoadingActivity activity = start(LoadingActivity.class);
		assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerVersionShowsTheUpdateDialog() {
		server.setVersion("9.0.0", "0");
		LoadingActivity activity = start(LoadingActivity.class);
		waitUntil(() -> shown(activity, R.id.llayoutDialog));
		click(activity, R.id.textDCancel);
		assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void versionsAreComparedPartByPartAsNumbers() {
		// The app reports 1.9.0 and the backend 1.10.0. Compared as numbers part by part, 10 beats
		// 9 and the dialog shows, whereas a plain string comparison would rank 1.9.0 higher.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9.0";
		server.setVersion("1.10.0", "0");
		LoadingActivity activity = start(LoadingActivity.class);
		waitUntil(() -> shown(activity, R.id.llayoutDialog));
	}

	@Test
	public void aVersionAnswerThatDoesNotParseGoesOnToSignIn() {
		// The data field is a bare string rather than an object, so it can't be read as version
		// info; the screen must still go on to sign-in.
		server.answerNext("/api/common/version", "{\"success\":1,\"data\":\"1.0.1\"}");
		start(LoadingActivity.class);
		assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
