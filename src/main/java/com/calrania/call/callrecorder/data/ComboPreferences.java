package com.calrania.call.callrecorder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences that SettingsActivity writes: its
 * pref_* keys, and beside them the recording switch, the contacts filter mode, the clean schedule
 * and the last recording's failure. Every setter uses commit(), as SettingsPreferences does.
 */
public class ComboPreferences {
	public static final String KEY_RECORDER_OPENED = "recorder_opened";
	public static final String KEY_CONTACTS_FILTER_MODE = "contacts_filter_mode";
	private static final String KEY_ENABLE_NOTIFICATION = "pref_enable_notification";
	private static final String KEY_DATE_OF_CLEAN_TASK_SCHEDULE = "date_of_clean_task_schedule";
	private static final String KEY_LAST_RECORD_FAILED = "last_record_failed";

	private final SharedPreferences mPrefs;

	private ComboPreferences(SharedPreferences prefs) {
		mPrefs = prefs;
	}

	public static ComboPreferences fromContext(Context context) {
		return new ComboPreferences(PreferenceManager.getDefaultSharedPreferences(context));
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	/**
	 * The time in milliseconds from which CleanAllService counts its cycle; 0 until it is first
	 * scheduled.
	 */
	public long getDateOfCleanTaskSchedule() {
		return mPrefs.getLong(KEY_DATE_OF_CLEAN_TASK_SCHEDULE, 0);
	}

	public void setDateOfCleanTaskSchedule(long date) {
		mPrefs.edit().putLong(KEY_DATE_OF_CLEAN_TASK_SCHEDULE, date).commit();
	}

	/**
	 * Recording is on until the launcher's switch turns it off.
	 */
	public boolean isRecorderOpened() {
		return mPrefs.getBoolean(KEY_RECORDER_OPENED, true);
	}

	public void setRecorderOpened(boolean opened) {
		mPrefs.edit().putBoolean(KEY_RECORDER_OPENED, opened).commit();
	}

	public boolean enableNotification() {
		return mPrefs.getBoolean(KEY_ENABLE_NOTIFICATION, true);
	}

	/**
	 * 1 All, 2 Contacts or 3 Unknown; 1, the radio button the Filters page shows checked, until one
	 * is chosen.
	 */
	public int getContactsFilterMode() {
		return mPrefs.getInt(KEY_CONTACTS_FILTER_MODE, 1);
	}

	public void setContactsFilterMode(int mode) {
		mPrefs.edit().putInt(KEY_CONTACTS_FILTER_MODE, mode).commit();
	}

	public void setLastRecordFailed(boolean failed) {
		mPrefs.edit().putBoolean(KEY_LAST_RECORD_FAILED, failed).commit();
	}
}
