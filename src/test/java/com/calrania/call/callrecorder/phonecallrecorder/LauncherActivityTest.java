package com.calrania.call.callrecorder.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherActivityTest extends HostTestCase {
	@Test
	public void opensThreePagesStartsBothServicesAndOffersSettings() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		idle();

		PagerAdapter pages = ((ViewPager) launcher.findViewById(R.id.pager)).getAdapter();
		assertEquals("Recordings Favourites Filters",
				pages.getPageTitle(0) + " " + pages.getPageTitle(1) + " " + pages.getPageTitle(2));
		assertEquals(PhoneCallRecordService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(CleanAllService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		Toolbar toolbar = (Toolbar) launcher.findViewById(R.id.toolbar);
		launcher.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_settings));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
