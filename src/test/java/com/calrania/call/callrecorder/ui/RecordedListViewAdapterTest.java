/*
 * Checks that RecordedListViewAdapter maps a position to its own cursor row, both in getItem and
 * in the view it builds.
 */
package com.calrania.call.callrecorder.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBContrl;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.CallPhoneJoinColumns;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class RecordedListViewAdapterTest extends HostTestCase {
	@Test
	public void eachPositionGivesItsOwnRow() {
		for (String title : new String[] {"first", "second"}) {
			PhoneCallRecordDBContrl.insert(app.getContentResolver(), RecordColumns.CONTENT_URI, title,
					"/sdcard/" + title + ".mp3", 1000, 1, "5550199", null, false, false, null);
		}
		// Sorting by _id keeps insertion order, so position 1 must be the row titled second.
		RecordedListViewAdapter adapter = new RecordedListViewAdapter(app,
				app.getContentResolver().query(CallPhoneJoinColumns.CONTENT_URI, null, null, null, "_id"), 0);

		assertEquals("second", adapter.getItem(1).getName());
		// No view is passed for reuse, so a new row view is built, with a FrameLayout as its
		// parent.
		View row = adapter.getView(1, null, new FrameLayout(app));
		assertEquals("second", ((TextView) row.findViewById(R.id.title)).getText().toString());
	}
}
