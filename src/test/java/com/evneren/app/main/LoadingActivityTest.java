package com.evneren.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
