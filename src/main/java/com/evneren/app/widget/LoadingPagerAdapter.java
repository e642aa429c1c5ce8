/*
 * Shows a fixed list of ready-made views in a ViewPager, one view per page. The pager asks for a
 * page and gets that view attached to its container; when it drops the page, the view is detached.
 * The view itself serves as the page's key object.
 */
package com.evneren.app.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Pages of the start screen: one view a page. */
public class LoadingPagerAdapter extends PagerAdapter {

	private final List<View> views;

	public LoadingPagerAdapter(List<View> views) {
		// A null list gives zero pages instead of failing in getCount.
		this.views = views == null ? new ArrayList<View>() : views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem hands back the view itself as the key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
