/*
 * Subclasses supply the loader, the hint text, an optional ready cursor and what a tap does, and
 * this class wires them into the fragment lifecycle. onCreateView builds the list and
 * onActivityCreated fills it, so the adapter exists before any cursor arrives. Taps go to the
 * subclass's onPlayAction together with the host's listener.
 */
package com.calrania.call.callrecorder.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.cache.ImageCache;
import com.calrania.call.callrecorder.data.DatabaseManager;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBContrl;
import com.calrania.call.callrecorder.data.RecordedEntry;
import com.calrania.call.callrecorder.phonecallrecorder.IRemotePlaybackServiceCallback;

/**
 * A page of recordings: a RecyclerView with RecordedListAdapter and a hint shown while the page has
 * none. The rows come from the cursor onBindData gives, or, when it gives none, from the
 * subclass's loader, which hands each new cursor to the adapter.
 */
public abstract class BaseRecordedSection extends SearchableFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, RecordedListAdapter.OnRecordedListItemClickListener {

	/**
	 * Opens a recording the user tapped; the host activity implements it.
	 */
	public interface OnPlayActionListener {
		void onPlayActionForeground(RecordedEntry entry);
	}

	/**
	 * Created in onCreateView with no cursor, and null before then, which onQueryTextChange
	 * checks.
	 */
	private RecordedListAdapter mAdapter;
	private TextView mHint;
	/**
	 * Null when the host activity is not an OnPlayActionListener; subclasses receive it as it is.
	 */
	private OnPlayActionListener mPlayActionListener;

	/**
	 * Overload that takes a Context, so subclasses need not handle the Bundle form below.
	 */
	protected abstract Loader<Cursor> onCreateLoader(int id, Context context);

	public abstract IRemotePlaybackServiceCallback getPlaybackCallback();

	protected abstract String onHintText();

	/**
	 * A non-null result is shown once and no loader starts for that page.
	 */
	protected abstract Cursor onBindData(PhoneCallRecordDBContrl dbContrl);

	protected abstract void onPlayAction(OnPlayActionListener playActionListener, RecordedEntry entry);

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnPlayActionListener) {
			mPlayActionListener = (OnPlayActionListener) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.section_recorded, container, false);
		RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		mAdapter = new RecordedListAdapter(getContext(), null, new ImageCache());
		mAdapter.setOnItemClickedListener(this);
		list.setAdapter(mAdapter);
		mHint = (TextView) view.findViewById(R.id.hint);
		mHint.setText(onHintText());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Cursor cursor = onBindData(DatabaseManager.getInstance().getDBControl());
		if (cursor != null) {
			showCursor(cursor);
		} else {
			// Loader id 0 is the only one used; initLoader reuses an existing loader with that id
			// and delivers its last cursor.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return onCreateLoader(id, getContext());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		showCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Lets go of the cursor the loader is about to close, so the adapter never reads a closed
		// one.
		mAdapter.swapCursor(null);
	}

	private void showCursor(Cursor cursor) {
		mAdapter.swapCursor(cursor);
		// The hint shows for a null or empty cursor: 0 rows shows it, 3 rows hide it.
		mHint.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(View view, RecordedEntry data, int position) {
		// The listener may be null; each subclass decides what that means.
		onPlayAction(mPlayActionListener, data);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// A page that has not been shown yet has no list to narrow.
		if (mAdapter != null) {
			mAdapter.getFilter().filter(newText);
		}
		return true;
	}
}
