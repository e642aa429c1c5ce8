package com.evneren.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evneren.app.api.Client;
import com.evneren.app.main.MainApplication;
import com.evneren.backend.BackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: the backend stand-in in-process on a free port, the app's backend address set to it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final String SHOP1 = "13800000001"; // type 1: service goods, consume codes
	public static final String SHOP2 = "13800000002"; // type 2: goods that ship

	protected BackendServer server;
	protected MainApplication app;

	@Before
	public void startBackend() {
		// Port 0 lets the system pick a free port, so tests do not clash over one.
		server = BackendServer.start(0);
		// BASE_URL is static, so every test must point it at its own backend before any screen
		// makes a request.
		Client.BASE_URL = server.url();
		app = (MainApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopBackend() {
		// requests still in flight finish against the running backend, not in the next test
		long end = System.currentTimeMillis() + 300;
		// waitUntil runs the main looper, so answers still arriving are delivered during these 300
		// ms.
		waitUntil(() -> System.currentTimeMillis() > end);
		server.stop();
	}

	/** Signs in on the backend as the app would and keeps the token and type the way SignInActivity does. */
	protected String signIn(String account) {
		JsonObject data = call("api/manager/signIn?account=" + account + "&password=123456").getAsJsonObject("data");
		app.setPreference("local.evneren.token", data.get("token").getAsString());
		app.setPreference("local.evneren.type", data.get("type").getAsString());
		app.setPreference("local.evneren.account", account);
		return data.get("token").getAsString();
	}

	/** A direct call to the backend, to read its state after the app has acted. */
	protected JsonObject call(String pathAndQuery) {
		try (InputStream in = new URL(server.url() + pathAndQuery).openStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs the activity up to resumed. idle() then runs the work it posted.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Lets the main looper run what is due now. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and its clock until the condition holds (the backend answers on another thread), 10 s at most. */
	protected void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The sleep lets the backend thread answer. idleFor moves the looper clock forward
				// so that delayed posts also run, such as WheelView's 50 ms snap.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Waits for a toast and returns its text. */
	protected String toast() {
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		// The reset makes the next toast() wait for a new toast instead of returning this one
		// again.
		ShadowToast.reset();
		return text;
	}

	/** Waits for the next activity the app starts. */
	protected Intent nextStarted() {
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so each call yields the next
		// started activity. The array carries the result out of the lambda.
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static void click(Activity activity, int id) {
		// performClick returns false when the view has no click listener, so a tap that would do
		// nothing fails here.
		assertTrue(activity.findViewById(id).performClick());
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
