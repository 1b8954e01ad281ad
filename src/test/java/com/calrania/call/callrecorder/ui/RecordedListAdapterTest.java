/*
 * Builds a RecordedListAdapter over a hand-made cursor with the record columns and follows its
 * item count as the cursor changes. A row whose _id is not a number is skipped, a change notified
 * on the records URI brings in a new row, and closing the cursor must not break the rebinding of
 * rows already shown.
 */
package com.calrania.call.callrecorder.ui;

import android.app.Activity;
import android.database.MatrixCursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecordedListAdapterTest extends HostTestCase {
	@Test
	public void rowsFollowTheCursorPastABadRowThroughItsChangesAndClose() throws Exception {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "file_name", "file_path", "duration", "date",
				"called_number", "incall_or_outcall", "is_favorite", "has_upload_cloud", "drive_id", "content_id"});
		cursor.addRow(new Object[] {"x", "bad", "/sdcard/bad.mp3", 1000, 1, "5550101", 0, 0, 0, null, 0});
		cursor.addRow(new Object[] {2, "a", "/sdcard/a.mp3", 1000, 2, "5550102", 0, 0, 0, null, 0});
		// Ties the cursor to the records URI, which is the URI the notifyChange below announces.
		cursor.setNotificationUri(app.getContentResolver(), RecordColumns.CONTENT_URI);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		final RecordedListAdapter adapter = new RecordedListAdapter(activity, cursor);
		list.setAdapter(adapter);
		activity.setContentView(list);
		// The bad row is left out; the good one comes under its day's header.
		waitFor(() -> adapter.getItemCount() == 2);

		cursor.addRow(new Object[] {3, "b", "/sdcard/b.mp3", 1000, 3, "5550103", 0, 0, 0, null, 0});
		app.getContentResolver().notifyChange(RecordColumns.CONTENT_URI, null);
		// Dates 2 and 3 are milliseconds into the same day, so one header covers both good rows: 1
		// header plus 2 rows gives 3.
		waitFor(() -> adapter.getItemCount() == 3);

		// The rows shown are bound again with no data behind them.
		cursor.close();
		// There is no assertion after this point; the test passes as long as rebinding after close
		// throws nothing.
		idle();
	}
}
