package com.calrania.call.callrecorder.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrania.call.callrecorder.cache.ImageCache;
import com.calrania.call.callrecorder.data.ContactsEntry;

import java.util.List;

/**
 * One filter mode's list of contact numbers. Subclasses bind and store each number's switch in
 * their mode's column of the phone table.
 */
public abstract class BaseContactsFilterSection extends SearchableFragment
		implements ContactsListAdapter.ContactsListAdapterAssistant {
	private final List<ContactsEntry> mDataSet;
	private ContactsListAdapter mAdapter;

	public BaseContactsFilterSection(List<ContactsEntry> dataSet) {
		mDataSet = dataSet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RecyclerView list = new RecyclerView(inflater.getContext());
		list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		mAdapter = new ContactsListAdapter(mDataSet, this, new ImageCache());
		list.setAdapter(mAdapter);
		return list;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// A section that is not shown yet has no list to narrow.
		if (mAdapter != null) {
			mAdapter.getFilter().filter(newText);
		}
		return true;
	}
}
