/*
 * Seeds the provider with one phone row for Ann and three recordings, opens the launcher, and
 * reads what the lists on its first two pages show. Page 0 lists every recording under day
 * headers, newest first, and page 1 shows only call_b, the one recording marked favourite. Search,
 * and a change announced through the database control, reload the shown page. Rows are read from
 * the views currently laid out in each RecyclerView, so counts are polled until loading has filled
 * them.
 */
package com.calrania.call.callrecorder.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.DatabaseManager;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBContrl;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.PhoneColumns;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;
import com.calrania.call.callrecorder.phonecallrecorder.LauncherActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** A screen tall enough to show every row. */
@Config(qualifiers = "h1000dp")
public class RecordedPagesTest extends HostTestCase {
	private LauncherActivity launcher;

	/**
	 * Clearing first zeroes the seconds and milliseconds, so the time is exactly the given hour in
	 * the local time zone; the month is zero-based, as Calendar's constants are.
	 */
	private static long at(int month, int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2026, month, day, hour, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Each recording gets a duration of 65000 and a path built from its title; a non-null phoneId
	 * links it to a phone row, which is how Ann's name appears instead of Unknown.
	 */
	private void record(String title, String number, long date, boolean favorite, String phoneId) {
		PhoneCallRecordDBContrl.insert(app.getContentResolver(), RecordColumns.CONTENT_URI, title,
				"/sdcard/" + title + ".mp3", 65000, date, number, null, true, favorite, phoneId);
	}

	@Before
	public void setUpRecordings() {
		ContentValues ann = new ContentValues();
		ann.put(PhoneColumns.PHONE_NUMBER, "5550101");
		ann.put(PhoneColumns.DISPLAY_NAME, "Ann");
		// The provider returns the new row's URI, and its last segment is the id that the
		// recordings below point to.
		Uri annRow = app.getContentResolver().insert(PhoneColumns.CONTENT_URI, ann);
		// Two on December 1st, and one on November 1st: the same day of another month.
		record("call_a", "5550101", at(Calendar.DECEMBER, 1, 10), false, annRow.getLastPathSegment());
		record("call_b", "5550199", at(Calendar.DECEMBER, 1, 9), true, null);
		record("call_c", "5550101", at(Calendar.NOVEMBER, 1, 9), false, annRow.getLastPathSegment());
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
	}

	private RecyclerView list(int page) {
		return (RecyclerView) launcher.getSupportFragmentManager().getFragments().get(page)
				.getView().findViewById(R.id.list);
	}

	/** Each shown row: "header <day>" or the item's title, subtitle and number. */
	private List<String> rows(int page) {
		RecyclerView list = list(page);
		List<String> rows = new ArrayList<String>();
		// Only attached children are read, so every row must fit on screen for the counts to be
		// complete.
		for (int i = 0; i < list.getChildCount(); i++) {
			RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
			if (holder instanceof RecordedListAdapter.HeaderViewHolder) {
				rows.add("header " + ((RecordedListAdapter.HeaderViewHolder) holder).mDay.getText());
			} else {
				rows.add(text(holder, R.id.title) + " " + text(holder, R.id.subtitle) + " " + text(holder, R.id.number));
			}
		}
		return rows;
	}

	private static String text(RecyclerView.ViewHolder holder, int id) {
		return ((TextView) holder.itemView.findViewById(id)).getText().toString();
	}

	/**
	 * The rows appear only after the page has loaded its data, so the count is polled rather than
	 * read once.
	 */
	private void waitForRows(final int page, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(page).size() == count;
			}
		});
	}

	@Test
	public void pagesListRecordingsByDayNewestFirst() throws Exception {
		waitForRows(0, 5);
		// Five rows: the December 1st header, then call_a at 10:00 before call_b at 9:00, then the
		// November 1st header and call_c. Headers show only the day of the month, so both read 1,
		// yet the other month still gets its own header.
		assertEquals("[header 1, Ann call_a 5550101, Unknown call_b 5550199, header 1, Ann call_c 5550101]",
				rows(0).toString());
		waitForRows(1, 2);
		assertEquals("[header 1, Unknown call_b 5550199]", rows(1).toString());
	}

	@Test
	public void searchNarrowsTheShownPageWithoutHeadersAndEmptyTextRestoresIt() throws Exception {
		waitForRows(0, 5);
		launcher.onQueryTextChange("Ann");
		waitForRows(0, 2);
		assertEquals("[Ann call_a 5550101, Ann call_c 5550101]", rows(0).toString());
		launcher.onQueryTextChange("");
		waitForRows(0, 5);
	}

	@Test
	public void rowWrittenBehindTheProviderShowsAfterNotiyDatabaseChanged() throws Exception {
		waitForRows(0, 5);
		ContentValues values = new ContentValues();
		values.put(RecordColumns.NAME, "call_d");
		values.put(RecordColumns.PATH, "/sdcard/call_d.mp3");
		values.put(RecordColumns.DATE_TAKEN, at(Calendar.DECEMBER, 2, 8));
		values.put(RecordColumns.CALLED_NUMBER, "5550100");
		values.put(RecordColumns.INCALL_OUTCALL, 0);
		// Writing straight to the database bypasses the provider, so no content change is
		// announced until notifyDatabaseChanged is called.
		PhoneCallRecordDBHelper.fromContext(app).getWritableDatabase().insert(RecordColumns.TABLE_NAME, null, values);

		DatabaseManager.getInstance().getDBControl().notifyDatabaseChanged();

		// Seven rows: a new header for December 2nd and call_d come first, ahead of the five
		// already shown.
		waitForRows(0, 7);
		assertEquals("[header 2, Unknown call_d 5550100]", rows(0).subList(0, 2).toString());
	}
}
