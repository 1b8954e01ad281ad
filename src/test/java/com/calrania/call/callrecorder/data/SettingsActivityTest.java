/*
 * Drives SettingsActivity against the two services it reaches through binds. Preference changes
 * should alter what a call records, whether a notification shows, and when cleaning is scheduled.
 * CleanAllService is exercised through its AIDL interface with a callback, and by a cleaning cycle
 * that runs out. Services are only created; their binders are handed to the host so that binds
 * from the app reach these instances.
 */
package com.calrania.call.callrecorder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;
import com.calrania.call.callrecorder.phonecallrecorder.CleanAllService;
import com.calrania.call.callrecorder.phonecallrecorder.IRemoteCleanService;
import com.calrania.call.callrecorder.phonecallrecorder.IRemoteCleanServiceCallback;
import com.calrania.call.callrecorder.phonecallrecorder.PhoneCallRecordService;
import com.calrania.call.callrecorder.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The preference classes used here are the deprecated android.preference ones.
 */
@SuppressWarnings("deprecation")
public class SettingsActivityTest extends HostTestCase {
	/** The host runs the service and hands its binder to whoever binds it. */
	private void runBound(Class<?> service, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
				new ComponentName(app, service), binder);
	}

	/**
	 * The service is only created, not started; its binder answers binds from the app, and the
	 * returned interface lets the test call it directly.
	 */
	private IRemoteCleanService startCleanService() {
		CleanAllService clean = Robolectric.buildService(CleanAllService.class).create().get();
		runBound(CleanAllService.class, clean.onBind(null));
		return IRemoteCleanService.Stub.asInterface(clean.onBind(null));
	}

	/**
	 * The title gives each record its own file path; the number is fixed and the time is the
	 * current one.
	 */
	private void record(String title) {
		PhoneCallRecordDBContrl.insert(app.getContentResolver(), RecordColumns.CONTENT_URI, title,
				"/sdcard/" + title + ".mp3", 1000, System.currentTimeMillis(), "5550199", null, false, false, null);
	}

	private int records() {
		Cursor cursor = app.getContentResolver().query(RecordColumns.CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void settingsReachTheBoundServices() throws Exception {
		// Created and bound only; the call below goes to the phone listener this service
		// registered.
		PhoneCallRecordService recorder = Robolectric.buildService(PhoneCallRecordService.class).create().get();
		runBound(PhoneCallRecordService.class, recorder.onBind(null));
		startCleanService();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();

		((SwitchPreference) settings.findPreference("pref_enable_notification")).setChecked(false);
		idle();
		call("5550199");
		// One call produces exactly one file in the default folder, with the .mp3 extension of the
		// default output format.
		File[] files = Utils.getDefaultDir().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".mp3"));
		// With the notification switch off, the recording posts no notification.
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

		((ListPreference) settings.findPreference("pref_output_format")).setValue("3GPP");
		idle();
		sleep(1000);
		call("5550199");
		// Only the second recording uses .3gp; the earlier .mp3 stays in the folder.
		assertEquals(1, Utils.getDefaultDir().listFiles((dir, name) -> name.endsWith(".3gp")).length);

		long before = System.currentTimeMillis();
		((ListPreference) settings.findPreference("pref_auto_clean")).setValue("7");
		// Picking a cycle records the schedule time at that moment, so it can be no earlier than
		// before.
		assertTrue(ComboPreferences.fromContext(app).getDateOfCleanTaskSchedule() >= before);

		// The toolbar's ImageButton child is the Up button, and clicking it finishes the activity.
		Toolbar toolbar = (Toolbar) settings.findViewById(R.id.action_bar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(settings.isFinishing());
	}

	@Test
	public void doCleanAllEventDeletesEveryRecordAndTellsTheCallback() throws Exception {
		record("a");
		record("b");
		// Collects the events in the order the service reports them; progress updates add nothing.
		final List<String> heard = new ArrayList<String>();
		final IRemoteCleanService clean = startCleanService();
		clean.registerCleanServiceCallback(new IRemoteCleanServiceCallback.Stub() {
			@Override
			public void onBeginClean(int count) {
				heard.add("begin " + count);
			}

			@Override
			public void onProgressUpdate(int progress) {
			}

			@Override
			public void onFinishClean() throws RemoteException {
				heard.add("finish");
				// A callback may leave while the service is telling them all.
				clean.unRegisterCleanServiceCallback(this);
			}
		});

		// Cleaning may end later than this call, so the test polls until the finish event arrives.
		clean.doCleanAllEvent();

		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return heard.contains("finish");
			}
		});
		// Begin reports the two records present, and finish follows exactly once.
		assertEquals("[begin 2, finish]", heard.toString());
		assertEquals(0, records());
	}

	/** A cycle last scheduled almost 7 days ago runs out a moment after the service starts. */
	private void startCleanServiceWithCycle(String days) {
		// commit writes synchronously, so the service sees the cycle when it is created.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_auto_clean", days).commit();
		// 7 days is 604,800,000 ms; a stamp that many ms ago plus 300 makes a 7-day cycle run out
		// about 300 ms from now.
		ComboPreferences.fromContext(app).setDateOfCleanTaskSchedule(
				System.currentTimeMillis() - 7 * 24L * 60 * 60 * 1000 + 300);
		startCleanService();
	}

	@Test
	public void knownCycleCleansWhenItRunsOutAndUnknownOneNever() throws Exception {
		record("a");
		startCleanServiceWithCycle("7");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return records() == 0;
			}
		});

		record("b");
		// With the same stamp, a 5-day cycle would already be two days overdue, yet the record
		// survives, so an unrecognised value schedules no cleaning.
		startCleanServiceWithCycle("5");
		// The wait is well past the 300 ms after which a recognised cycle would have run out.
		sleep(1000);
		idle();
		assertEquals(1, records());
	}
}
