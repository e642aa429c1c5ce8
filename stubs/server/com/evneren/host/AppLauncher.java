/*
 * Stand-in for the device: starts the app the way a phone's launcher would, with Robolectric as the host.
 * It brings up the backend stand-in on this machine (port: system property backend.port, default 8765, the
 * address the manifest's com.evneren.api.BASE_URL names), launches LoadingActivity, lets its start run
 * (version check, then sign-in, or home when a token is kept) and prints the screen it reached.
 * Run: mvn -q test -Dtest=AppLauncher
 */
package com.evneren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evneren.app.main.LoadingActivity;
import com.evneren.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start(Integer.getInteger("backend.port", 8765));
		try {
			Activity current = Robolectric.buildActivity(LoadingActivity.class).setup().get();
			// Unlike a phone, whose main looper keeps running, this advances it only 60 × 200 ms =
			// 12 s; later screens go unseen.
			for (int i = 0; i < 60; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Thread.sleep(50);
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null) {
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					current = Robolectric.buildActivity(cls, next).setup().get();
				}
			}
			StringBuilder out = new StringBuilder("screen: " + current.getClass().getName() + "\n");
			texts(current.getWindow().getDecorView(), out);
			System.out.print(out);
		} finally {
			server.stop();
		}
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
