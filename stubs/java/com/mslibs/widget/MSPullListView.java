// Stand-in for com.mslibs.widget.MSPullListView of the MSLibs library (not served by any registry):
// a paged list on the pulltorefresh library's PullToRefreshListView. A subclass loads a page in
// asyncData() (page, mPerpage, actionType: 1 first load, 2 pull-down refresh, 3 next page), puts the
// entities into mDataList, calls setMorePage and setFinish; rows come from matchListItem and are
// filled by inGetView.
package com.mslibs.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

public abstract class MSPullListView {

	/** Rows asked for in a page. */
	public int mPerpage = 10;
	/** The page being loaded (1-based). */
	public int page = 1;
	/** 1: first load, 2: pull-down refresh, 3: next page. */
	public int actionType = 1;
	/** The entities shown, one a row. */
	public ArrayList<Object> mDataList = new ArrayList<Object>();
	/** The row items made for mDataList, by position; cleared together with it. */
	public ArrayList<MSListViewItem> mLVIsList = new ArrayList<MSListViewItem>();
	protected Context mContext;
	protected Activity mActivity;

	private final PullToRefreshListView mPullListView;
	private final int mMode;
	private BaseAdapter mAdapter;
	private boolean mMorePage = false;
	private boolean mLoading = false;

	/**
	 * @param mode 1: pull-down refresh only; 2: pull-down refresh and pull-up next page; other: no pulling
	 */
	public MSPullListView(PullToRefreshListView lv, int mode, Activity activity) {
		mPullListView = lv;
		mMode = mode;
		mActivity = activity;
		mContext = activity;
		ensureUi();
	}

	/** Sets up the adapter and the pull listeners; subclasses set mPerpage first and call this. */
	public void ensureUi() {
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mDataList.size();
			}

			@Override
			public Object getItem(int position) {
				return mDataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return rowView(position, convertView, parent);
			}
		};
		mPullListView.setAdapter(mAdapter);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshStart();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (mMorePage && !mLoading) {
					nextPage();
				} else {
					// nothing more to load: end the pull once the list has settled
					mPullListView.post(new Runnable() {
						@Override
						public void run() {
							mPullListView.onRefreshComplete();
						}
					});
				}
			}
		});
		mPullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (mMorePage && !mLoading && mMode == 2) {
					nextPage();
				}
			}
		});
		updateMode();
	}

	/** First load: page 1. */
	public void initStart() {
		actionType = 1;
		page = 1;
		load();
	}

	/** Reload from page 1 (pull-down, or after a change). */
	public void refreshStart() {
		actionType = 2;
		page = 1;
		load();
	}

	private void nextPage() {
		actionType = 3;
		page = page + 1;
		load();
	}

	private void load() {
		mLoading = true;
		asyncData();
	}

	/** Loads the page given by page/mPerpage/actionType, then calls setMorePage and setFinish. */
	public abstract void asyncData();

	/** The row item for an entity of mDataList; null for an entity that has no row. */
	public abstract MSListViewItem matchListItem(Object entity, int position);

	/** Fills the row view of mDataList.get(position). */
	public void inGetView(View view, int position) {
	}

	/** Whether there is a next page to load by pulling up or reaching the end of the list. */
	public void setMorePage(boolean morePage) {
		mMorePage = morePage;
		if (!mPullListView.isRefreshing()) {
			updateMode();
		}
	}

	/** The page is in: show mDataList and end the pull. */
	public void setFinish() {
		mLoading = false;
		while (mLVIsList.size() > mDataList.size()) {
			mLVIsList.remove(mLVIsList.size() - 1);
		}
		mAdapter.notifyDataSetChanged();
		mPullListView.onRefreshComplete();
		updateMode();
	}

	public void showMessage(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
	}

	private void updateMode() {
		PullToRefreshBase.Mode mode;
		if (mMode == 2) {
			mode = mMorePage ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START;
		} else if (mMode == 1) {
			mode = PullToRefreshBase.Mode.PULL_FROM_START;
		} else {
			mode = PullToRefreshBase.Mode.DISABLED;
		}
		mPullListView.setMode(mode);
	}

	private View rowView(int position, View convertView, ViewGroup parent) {
		while (mLVIsList.size() > mDataList.size()) {
			mLVIsList.remove(mLVIsList.size() - 1);
		}
		while (mLVIsList.size() <= position) {
			mLVIsList.add(null);
		}
		MSListViewItem item = mLVIsList.get(position);
		if (item == null) {
			item = matchListItem(mDataList.get(position), position);
			if (item == null) {
				return new View(mContext);
			}
			mLVIsList.set(position, item);
		}
		View view = item.getView(convertView, parent);
		inGetView(view, position);
		return view;
	}
}
