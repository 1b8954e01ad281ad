/*
 * Loads favorite recordings with a CursorLoader over the call-phone join URI, newest first by
 * date. It gives the text for the no-favorites hint, returns no playback callback and no cursor
 * from onBindData, and plays an entry in the foreground after an interstitial.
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

public class FavoriteSection extends BaseRecordedSection {
	@Override
	protected Loader<Cursor> onCreateLoader(int id, Context context) {
		String selection = "is_favorite = ?";
		// Only rows whose is_favorite equals 1 match. The null projection returns all columns of
		// the join.
		String args[] = {String.valueOf(1)};
		return new CursorLoader(context, 
						PhoneCallRecordDBHelper.CallPhoneJoinColumns.CONTENT_URI, 
						null, 
						selection, 
						args, 
						"date DESC");
	}

	@Override
	public IRemotePlaybackServiceCallback getPlaybackCallback() {
		return null;
	}

	@Override
	protected String onHintText() {
		return getContext().getResources().getString(R.string.havent_favorite_record);
	}

	@Override
	protected Cursor onBindData(PhoneCallRecordDBContrl dbContrl) {
		return null;
	}

	@Override
	protected void onPlayAction(BaseRecordedSection.OnPlayActionListener playActionListener, RecordedEntry entry) {
		// With no listener, nothing happens, not even the interstitial. Otherwise the ad is shown
		// before foreground playback starts, and the cast needs the host activity to be a
		// LauncherActivity.
		if(playActionListener != null) {
			((LauncherActivity)getActivity()).showInterstitial();
			playActionListener.onPlayActionForeground(entry);
		}
	}
}
