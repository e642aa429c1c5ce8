/*
 * Walks from settings to the system messages and about-us screens, checks the update prompt and
 * download, and tests a paged message list. The static helpers are shared with other test classes:
 * reachEnd fakes a scroll to the last row, pullDown fakes a downward drag, and rows and rowText
 * read the list's own adapter with any header wrapper removed. A next page is loaded when the end
 * is reached, a failed page keeps the rows and is asked for again, and a pull-down refresh starts
 * again from page one.
 */
package com.evneren.app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evneren.app.AppTest;
import com.evneren.app.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class SystemSettingActivityTest extends AppTest {

	@Test
	public void settingsReachSystemMessagesAndAboutUs() {
		signIn(SHOP1);
		SystemSettingActivity settings = start(SystemSettingActivity.class);
		click(settings, R.id.llayoutSystemMessage);
		Intent next = nextStarted();
		assertEquals(SystemMessageActivity.class.getName(), next.getComponent().getClassName());
		SystemMessageActivity messages = start(SystemMessageActivity.class, next);
		waitUntil(() -> rows(messages) == 10);
		// rowText builds the row from the adapter, so this is the first item the adapter holds,
		// whether or not it is on screen.
		assertEquals("新版本发布", rowText(messages, 0, R.id.textTitle)); // newest first
		assertEquals("享狐商家1.0.0已发布。", rowText(messages, 0, R.id.textContent));

		click(settings, R.id.llayoutAboutUs);
		next = nextStarted();
		assertEquals(AboutUsActivity.class.getName(), next.getComponent().getClassName());
		AboutUsActivity about = start(AboutUsActivity.class, next);
		assertEquals("当前版本：v 1.0.0", text(about, R.id.textVersion));
		click(about, R.id.llayoutUpdate);
		assertEquals("当前应用已是最新版本", toast());
		server.setVersion("1.0.1", "0");
		click(about, R.id.llayoutUpdate);
		waitUntil(() -> shown(about, R.id.llayoutDialog));
		click(about, R.id.btnDSure); // downloads the new version
		assertEquals("开始下载新版本", toast());
		// Exactly one request reached the download manager.
		assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
		assertFalse(shown(about, R.id.llayoutDialog));
	}

	@Test
	public void aboutUsComparesVersionsPartByPartAsNumbers() {
		// Version parts are compared as numbers: 10 beats 9, so 1.10.0 counts as newer than 1.9.0
		// and no update is offered, whereas a string comparison would rank 1.9.0 higher.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10.0";
		server.setVersion("1.9.0", "0");
		click(start(AboutUsActivity.class), R.id.llayoutUpdate);
		assertEquals("当前应用已是最新版本", toast());
	}

	@Test
	public void pagedListLoadsTheNextPageUntilNoMoreAndRefreshStartsAgainAtPageOne() {
		signIn(SHOP1);
		SystemMessageActivity activity = start(SystemMessageActivity.class);
		PullToRefreshListView list = activity.findViewById(R.id.listView);
		waitUntil(() -> rows(activity) == 10);
		// BOTH means pull-up for a next page is still enabled.
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode()); // a next page to pull up for

		server.answerNext("/api/manager/getSystemMessageList", "{\"success\":0,\"message\":\"参数错误\"}");
		reachEnd(list); // a failed next page keeps the rows, and the same page is asked for again
		assertEquals("参数错误", toast());
		assertEquals(10, rows(activity));
		reachEnd(list);
		waitUntil(() -> rows(activity) == 12);
		assertEquals("欢迎入驻享狐商家", rowText(activity, 11, R.id.textTitle)); // the oldest, last
		// Once page 2 brings the total to 12 rows, pull-up is switched off.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
		reachEnd(list); // no more pages: nothing is loaded
		assertFalse(activity.findViewById(R.id.fl_textLoading).isShown());

		pullDown(list);
		waitUntil(() -> rows(activity) == 10 && !list.isRefreshing());
		assertEquals("新版本发布", rowText(activity, 0, R.id.textTitle));
		// The refresh resets the page counter, so this pull-up brings the same two rows back to
		// 12.
		reachEnd(list); // page 2 again, not page 3
		waitUntil(() -> rows(activity) == 12);
	}

	@Test
	public void aNextPageWithoutItemsAddsNoRowsAgain() {
		signIn(SHOP1);
		SystemMessageActivity activity = start(SystemMessageActivity.class);
		PullToRefreshListView list = activity.findViewById(R.id.listView);
		waitUntil(() -> rows(activity) == 10);
		// A success whose data has no items must neither add rows nor re-add page 1.
		server.answerNext("/api/manager/getSystemMessageList", "{\"success\":1,\"data\":{}}");
		reachEnd(list);
		waitUntil(() -> !activity.findViewById(R.id.fl_textLoading).isShown());
		assertEquals(10, rows(activity)); // page 1 is not added a second time
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
	}

	/** The list scrolled to its last row and come to rest, as the ListView tells its scroll listener. */
	public static void reachEnd(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		int n = lv.getCount();
		// First visible 0, visible count n and total n tell the listener that the last row is in
		// view.
		list.onScroll(lv, 0, n, n);
		// The idle state is what the list waits for before acting on having reached the end.
		list.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger drags the list down from its top and lets go. */
	public static void pullDown(PullToRefreshListView list) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at 100, moves through 140 and 150 to 700, and lifts at 700, a
		// 600-pixel drag with events 20 ms apart.
		int[] ys = { 100, 140, 150, 700, 700 };
		for (int i = 0; i < ys.length; i++) {
			// The first event is the touch down, the last the release, and all the others moves.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 50, ys[i], 0);
			list.dispatchTouchEvent(e);
			// Each event is returned to the pool once it has been dispatched.
			e.recycle();
		}
		// Running the main looper's queued work lets the refresh that the release posts actually
		// begin.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListAdapter adapter(Activity activity) {
		ListAdapter adapter = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView().getAdapter();
		// Unwrapping drops header and footer views, so counts and positions cover data rows only.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	public static int rows(Activity activity) {
		return adapter(activity).getCount();
	}

	private static String rowText(Activity activity, int position, int id) {
		ListView lv = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
		// With a null convertView the adapter inflates a fresh row.
		View row = adapter(activity).getView(position, null, lv);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
