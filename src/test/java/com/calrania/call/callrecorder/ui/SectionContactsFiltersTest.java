/*
 * Opens the launcher's contacts filter page with a real record service bound behind it. It checks
 * that the chosen filter mode, per-number switches, the toolbar recording switch and search each
 * act on the listed contacts and on which calls get recorded. Each shown row is read as a name and
 * a number. The list sits in a child fragment that can be missing while it is rebuilt, so every
 * check polls until the rows match.
 */
package com.calrania.call.callrecorder.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.PhoneColumns;
import com.calrania.call.callrecorder.phonecallrecorder.LauncherActivity;
import com.calrania.call.callrecorder.phonecallrecorder.PhoneCallRecordService;
import com.calrania.call.callrecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SectionContactsFiltersTest extends HostTestCase {
	/**
	 * Ann's second number was added as 555-0102 but is listed without its dash.
	 */
	private static final String ALL = "[Ann 5550101, Ann 5550102, Bob 5550103]";
	private LauncherActivity launcher;
	private SectionContactsFilters filters;

	@Before
	public void openFiltersPage() throws Exception {
		addContact("Ann", "5550101", "555-0102");
		addContact("Bob", "5550103");
		// The host runs the record service the launcher starts and binds.
		PhoneCallRecordService service = Robolectric.buildService(PhoneCallRecordService.class).create().get();
		// Any bindService call for this component receives this service's binder, so the launcher
		// binds to this very instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PhoneCallRecordService.class), service.onBind(null));
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		((ViewPager) launcher.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		// Index 2 is the filters section the pager has just moved to.
		filters = (SectionContactsFilters) launcher.getSupportFragmentManager().getFragments().get(2);
		waitForRows(ALL);
	}

	private RecyclerView list() {
		Fragment section = filters.getChildFragmentManager().findFragmentById(R.id.contacts_container);
		// This is null while no section is attached, and rows() then reports no rows.
		return section == null ? null : (RecyclerView) section.getView();
	}

	/** Each shown row as "name number". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		RecyclerView list = list();
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.contacts_name)).getText() + " "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.phone_number)).getText());
		}
		return rows;
	}

	private void waitForRows(final String expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows().toString().equals(expected);
			}
		});
	}

	private void choose(int radioButton) throws Exception {
		filters.getView().findViewById(radioButton).performClick();
		idle();
		// Changing mode rebuilds the list, so waiting for all three rows again means the new
		// section is in place.
		waitForRows(ALL);
	}

	@Test
	public void switchInContactsModeMakesThatNumberRecorded() throws Exception {
		choose(R.id.radio_contacts);

		// Child 0 is Ann 5550101; clicking the row flips its switch and sets contacts_filter for
		// that number only.
		list().getChildAt(0).performClick();

		Cursor row = app.getContentResolver().query(PhoneColumns.CONTENT_URI, new String[] {"contacts_filter"},
				"phone_number =? ", new String[] {"5550101"}, null);
		row.moveToFirst();
		assertEquals(1, row.getInt(0));
		row.close();
		call("5550102");
		// Ann's other number stays unrecorded because its own contacts_filter was not set.
		assertEquals(0, Utils.getDefaultDir().listFiles().length);
		call("5550101");
		assertEquals(1, Utils.getDefaultDir().listFiles().length);
	}

	@Test
	public void chosenModeAndRecordingSwitchReachTheRunningService() throws Exception {
		// Mode 2 records no number outside the contacts.
		choose(R.id.radio_contacts);
		call("5550199");
		assertEquals(0, Utils.getDefaultDir().listFiles().length);

		// Mode 1 records it.
		choose(R.id.radio_all);
		call("5550199");
		assertEquals(1, Utils.getDefaultDir().listFiles().length);

		// Turning the toolbar switch off must stop recording, even of an unlisted number in mode
		// 1.
		Toolbar toolbar = (Toolbar) launcher.findViewById(R.id.toolbar);
		((SwitchCompat) toolbar.getMenu().findItem(R.id.action_record).getActionView()).setChecked(false);
		idle();
		sleep(1000);
		call("5550198");
		assertEquals(1, Utils.getDefaultDir().listFiles().length);
	}

	@Test
	public void searchNarrowsContactsByNameOrNumber() throws Exception {
		// The name match ignores case.
		launcher.onQueryTextChange("bob");
		waitForRows("[Bob 5550103]");
		// A fragment of a number finds the number that contains it.
		launcher.onQueryTextChange("0102");
		waitForRows("[Ann 5550102]");
		launcher.onQueryTextChange("");
		waitForRows(ALL);
	}
}
