/*
 * Exercises LauncherActivity from the outside. It checks the pager titles, that the activity
 * starts its two services, and how it handles permissions when granted and when denied. It follows
 * the Filters page's contact list through recreation, search and the case with no contacts, and
 * checks that closing works while contact results are still pending. filtersPageShows finds that
 * list through the pager's fragment tag and the page's child fragment, and waitFor polls it.
 */
package com.calrania.call.callrecorder.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LauncherActivityTest extends HostTestCase {
	@Test
	public void opensThreePagesStartsBothServicesAndOffersSettings() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		idle();

		PagerAdapter pages = ((ViewPager) launcher.findViewById(R.id.pager)).getAdapter();
		// The pager has three pages in this order.
		assertEquals("Recordings Favourites Filters",
				pages.getPageTitle(0) + " " + pages.getPageTitle(1) + " " + pages.getPageTitle(2));
		// Each getNextStartedService call takes the next recorded start, so the recorder service
		// is started before the clean service.
		assertEquals(PhoneCallRecordService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(CleanAllService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// All is granted: nothing to ask.
		assertNull(shadowOf(launcher).getLastRequestedPermission());

		Toolbar toolbar = (Toolbar) launcher.findViewById(R.id.toolbar);
		// Choosing the settings item starts SettingsActivity rather than showing it in place.
		launcher.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asksForWhatRecordingNeedsWhenDenied() {
		String[] needed = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_CONTACTS};
		// All five are denied, so setup has to ask for them.
		shadowOf(app).denyPermissions(needed);

		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

		// All five are asked for in one request, in exactly this order.
		assertEquals(Arrays.asList(needed),
				Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void recreatedAfterFiltersPageSearchNarrowsTheShownPage() throws Exception {
		addContact("Ann", "5550101");
		addContact("Bob", "5550103");
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
		// Both contacts have a number, so the list holds two entries before recreation.
		waitFor(filtersPageShows(controller, 2));

		// recreate destroys the activity and builds a new one from its saved state, so the Filters
		// page must load its list again.
		controller.recreate();
		waitFor(filtersPageShows(controller, 2));
		// The lowercase query keeps one of the two contacts.
		controller.get().onQueryTextChange("bob");
		waitFor(filtersPageShows(controller, 1));
	}

	@Test
	public void filtersPageWithoutContactsShowsItsEmptySection() throws Exception {
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
		// With no contacts the section still has its view and adapter, and the adapter holds no
		// items.
		waitFor(filtersPageShows(controller, 0));
	}

	@Test
	public void closedWhileTheFiltersPageReadsContactsShowsNothingAfter() throws Exception {
		addContact("Ann", "5550101");
		final List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTask work is collected in tasks instead of running, so the test decides when the
		// background parts run.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
		// Both recording pages parse their rows, and the Filters page its contacts.
		waitFor(() -> tasks.size() == 3);

		// The contacts are read, and the screen is closed before the result reaches it.
		for (Runnable task : tasks) {
			task.run();
		}
		// The activity is destroyed while the results of the tasks are still waiting on the main
		// looper.
		controller.pause().stop().destroy();
		// Idling delivers those results after destruction; the test passes as long as this raises
		// nothing.
		idle();
	}

	/** Whether the Filters page in the pager shows that many contact numbers. */
	private static Callable<Boolean> filtersPageShows(final ActivityController<LauncherActivity> controller,
			final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment filters = controller.get().getSupportFragmentManager()
						.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
				// While the page or its contacts section is not yet there, the result is false and
				// waitFor keeps polling.
				Fragment section = filters == null ? null
						: filters.getChildFragmentManager().findFragmentById(R.id.contacts_container);
				return section != null && section.getView() != null
						&& ((RecyclerView) section.getView()).getAdapter().getItemCount() == count;
			}
		};
	}
}
