/*
 * Backs a pager with fragments and titles taken from a list of (title, fragment) pairs set through
 * setAdapter. Until a list is set the count is 0, and getItem returns null for positions past the
 * end.
 */
package com.calrania.call.callrecorder.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.Pair;

import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
	private List<Pair<String, Fragment>> pages;

	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Only stores the list and does not notify the pager of the change.
	 */
	public void setAdapter(List<Pair<String, Fragment>> pages) {
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		return pages != null && pages.size() > position ? pages.get(position).second : null;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.get(position).first;
	}

	@Override
	public int getCount() {
		return pages != null ? pages.size() : 0;
	}
}
