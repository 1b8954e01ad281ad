/*
 * Fills BaseRecordedSection from a CursorLoader over the joined call and phone rows, because
 * onBindData gives no cursor, and opens a tapped recording in the foreground through the host.
 */
package com.calrania.call.callrecorder.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBContrl;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper;
import com.calrania.call.callrecorder.data.RecordedEntry;
import com.calrania.call.callrecorder.phonecallrecorder.IRemotePlaybackServiceCallback;
import com.calrania.call.callrecorder.phonecallrecorder.LauncherActivity;

/**
 * Recorded-calls section that shows every recording.
 */
public class RecordedSection extends BaseRecordedSection {
	/**
	 * A null projection returns every column of the joined rows.
	 */
	@Override
	protected Loader<Cursor> onCreateLoader(int id, Context context) {
		// Every row, newest date first.
		return new CursorLoader(context,
						PhoneCallRecordDBHelper.CallPhoneJoinColumns.CONTENT_URI,
						null,
						null,
						null,
						"date DESC");
	}

	@Override
	public IRemotePlaybackServiceCallback getPlaybackCallback() {
		// No remote playback callback; this page plays through the host activity.
		return null;
	}

	@Override
	protected String onHintText() {
		// The hint the base class shows while the list has no rows.
		return getContext().getResources().getString(R.string.havent_record);
	}

	@Override
	protected Cursor onBindData(PhoneCallRecordDBContrl dbContrl) {
		// Returning null makes the base class start the loader in onActivityCreated.
		return null;
	}

	/**
	 * When the host is not an OnPlayActionListener, nothing happens, and no interstitial shows
	 * either.
	 */
	@Override
	protected void onPlayAction(BaseRecordedSection.OnPlayActionListener playActionListener, RecordedEntry entry) {
		// As in FavoriteSection: the interstitial, then foreground playback.
		if(playActionListener != null) {
			((LauncherActivity)getActivity()).showInterstitial();
			playActionListener.onPlayActionForeground(entry);
		}
	}
}
