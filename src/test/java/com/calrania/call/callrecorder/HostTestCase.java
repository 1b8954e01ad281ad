package com.calrania.call.callrecorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.calrania.call.callrecorder.data.DatabaseManager;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.contacts.ContactsProvider;

/**
 * The host's part for every test, as the start does it: the permissions a user grants, the
 * contacts stand-in, and a microphone that hears a 440 Hz tone. The app's process-wide database
 * singletons are cleared, since each test is a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {
	protected Application app;

	@Before
	public void setUpHost() throws Exception {
		for (Field field : new Field[] {PhoneCallRecordDBHelper.class.getDeclaredField("helper"),
				DatabaseManager.class.getDeclaredField("sInstance")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CALL_LOG);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		final int[] sample = new int[1];
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i + 1 < size; i += 2, sample[0]++) {
					short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * sample[0] / 44100.0));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				// As a real microphone, a read takes as long as the audio it returns.
				sleep(size / 88);
				return size;
			}
		});
	}

	/** Adds a contact with its numbers to the contacts stand-in and returns its id. */
	protected long addContact(String name, String... numbers) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		values.put(ContactsContract.Contacts.SORT_KEY_PRIMARY, name);
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
		for (String number : numbers) {
			values.clear();
			values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
			app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
		}
		return id;
	}

	/**
	 * A call with the number, told to the listener the service registered, as the phone tells it:
	 * OFFHOOK, a moment of talk, IDLE. Returns once the recording, if any, has been encoded and
	 * closed.
	 */
	protected void call(String number) throws InterruptedException {
		call(number, number);
	}

	/** A call whose IDLE comes with idleNumber, as a phone that gives none there or another. */
	protected void call(String number, String idleNumber) throws InterruptedException {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		PhoneStateListener listener = shadowOf(tm).getListener();
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
		sleep(300);
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, idleNumber);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("RecorderThread".equals(thread.getName())) {
				thread.join(10000);
			}
		}
		idle();
	}

	/** Runs the main looper until it has nothing left to do now, and the next frame. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Lets background work (loaders, parsers, image loads) finish until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			idle();
			sleep(25);
		}
		assertTrue("timed out", condition.call());
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
