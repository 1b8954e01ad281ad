/*
 * Drives the call recording service on the host through its bound Messenger and simulated calls,
 * then checks what it leaves behind: files in the default recording folder, rows in the joined
 * call and phone table, notifications, and a failure flag in default shared preferences. Each test
 * builds its own service instance, and the number of files in that folder counts the recordings
 * made. The filter mode is changed either in preferences before the service starts or by messages
 * to the running service. A shadow of AudioRecord simulates a device whose audio input cannot be
 * prepared.
 */
package com.calrania.call.callrecorder.phonecallrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.database.Cursor;
import android.media.AudioRecord;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.ComboPreferences;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.CallPhoneJoinColumns;
import com.calrania.call.callrecorder.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class PhoneCallRecordServiceTest extends HostTestCase {
	/**
	 * Creates the service and binds it with a null intent, wrapping the returned binder so
	 * messages can be sent to it; tests that only need the service running ignore the result.
	 */
	private Messenger startService() {
		PhoneCallRecordService service = Robolectric.buildService(PhoneCallRecordService.class).create().get();
		return new Messenger(service.onBind(null));
	}

	/**
	 * Sends a message with no target handler, the code in what, the value in arg1 and 0 in arg2,
	 * then idles so the service has handled it before the next call is placed.
	 */
	private void send(Messenger service, int what, int arg1) throws RemoteException {
		service.send(Message.obtain(null, what, arg1, 0));
		idle();
	}

	/**
	 * Lists every file in the default recording folder, so its length is the number of recordings
	 * made so far.
	 */
	private File[] recordings() {
		return Utils.getDefaultDir().listFiles();
	}

	@Test
	public void answeredCallEndsInMp3FileAndRecordedRow() throws Exception {
		addContact("Ann", "5550101");
		// The mode is stored before the service is built, unlike the second test, which changes it
		// by message while the service is already running.
		ComboPreferences.fromContext(app).setContactsFilterMode(3);
		startService();

		call("5550101");

		File[] files = recordings();
		assertEquals(1, files.length);
		// The name must be six underscore-separated numeric fields ending in .mp3, such as
		// 2026_12_01_10_00_00.mp3.
		assertTrue(files[0].getName().matches("\\d{4}(_\\d\\d){5}\\.mp3"));
		byte[] mp3 = Files.readAllBytes(files[0].toPath());
		// An MPEG-1 layer III frame header, and far less than the 300 ms of 16-bit PCM it holds.
		assertEquals(0xFF, mp3[0] & 0xFF);
		// Masking the low bit ignores the protection flag; 0xFA then requires the remaining sync
		// bits, version bits 11 for MPEG-1 and layer bits 01 for layer III.
		assertEquals(0xFA, mp3[1] & 0xFE);
		// The upper bound is a quarter of 26460, so the file may hold at most 6614 bytes, and
		// anything near raw size fails.
		assertTrue(mp3.length > 100 && mp3.length < 26460 / 4);

		Cursor row = app.getContentResolver().query(CallPhoneJoinColumns.CONTENT_URI, null, null, null, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("5550101", row.getString(row.getColumnIndex("called_number")));
		assertEquals(files[0].getAbsolutePath(), row.getString(row.getColumnIndex("file_path")));
		assertTrue(row.getLong(row.getColumnIndex("duration")) > 0);
		assertEquals("Ann", row.getString(row.getColumnIndex("display_name")));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(app.getString(R.string.notify_finish_record, "5550101"),
				shadowOf(nm).getNotification(1002).extras.getString("android.title"));
	}

	@Test
	public void filterModeAndRecordingSwitchDecideWhatIsRecorded() throws Exception {
		addContact("Ann", "5550101");
		Messenger service = startService();

		// Mode 1: an unlisted number is recorded; the contact's new phone row has all_call_filter 0.
		call("5550199");
		call("5550101");
		assertEquals(1, recordings().length);

		// Mode 2 never records an unlisted number, nor a listed one whose contacts_filter is 0.
		send(service, PhoneCallRecordService.MSG_CHANGE_CONTACTS_FILTER_MODE, 2);
		call("5550198");
		call("5550101");
		assertEquals(1, recordings().length);

		// Mode 3 records the contact (unknown_filter 1) and unlisted numbers.
		send(service, PhoneCallRecordService.MSG_CHANGE_CONTACTS_FILTER_MODE, 3);
		sleep(1000);
		call("5550101");
		assertEquals(2, recordings().length);

		// An arg1 of 0 turns recording off; mode 3 still holds, so the unlisted 5550197 would
		// otherwise be recorded, and a count that stays at 2 shows the switch alone stopped it.
		send(service, PhoneCallRecordService.MSG_OPEN_RECORD, 0);
		sleep(1000);
		call("5550197");
		assertEquals(2, recordings().length);
	}

	@Test
	public void recordingIsStoredUnderItsOwnNumberAndDirection() throws Exception {
		addContact("Ann", "5550101");
		ServiceController<PhoneCallRecordService> service = Robolectric.buildService(PhoneCallRecordService.class).create();
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);

		// Mode 1 leaves the contact out: her call rings, is answered and ends unrecorded.
		shadowOf(tm).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5550101");
		call("5550101");
		// Then an outgoing call, whose IDLE comes with no number.
		call("5550199", "");

		// Only the first row is read, and it must carry the outgoing call's own number, not the
		// 5550101 that rang before, even though that call's IDLE brought no number.
		Cursor row = app.getContentResolver().query(CallPhoneJoinColumns.CONTENT_URI, null, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("5550199", row.getString(row.getColumnIndex("called_number")));
		// 0 here marks the outgoing direction.
		assertEquals(0, row.getInt(row.getColumnIndex("incall_or_outcall")));
		service.destroy();
		// Once destroyed, the service must no longer listen to call state.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
	}

	/** A device whose audio input cannot give any buffer size. */
	@Implements(AudioRecord.class)
	public static class ShadowNoAudioInput {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
			return 0;
		}
	}

	@Test
	@Config(shadows = ShadowNoAudioInput.class)
	public void failedPrepareLeavesNoFileAndSetsFailedFlag() throws Exception {
		startService();

		call("5550199");

		assertEquals(0, recordings().length);
		// The failure is kept in default shared preferences under last_record_failed.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("last_record_failed", false));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(app.getString(R.string.notify_failed_to_record),
				shadowOf(nm).getNotification(1001).extras.getString("android.title"));
		Cursor rows = app.getContentResolver().query(CallPhoneJoinColumns.CONTENT_URI, null, null, null, null);
		assertFalse(rows.moveToFirst());
	}
}
