package com.calrania.call.callrecorder.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;

import java.io.File;

/**
 * Writes recordings through RecordedProvider, and tells the app's observers when the records have
 * changed.
 */
public class PhoneCallRecordDBContrl {
	private final Context mContext;

	public PhoneCallRecordDBContrl(Context context) {
		mContext = context;
	}

	/**
	 * Inserts one recording: its size is read from the file at path, and it starts as not uploaded.
	 * A null phoneNumberId stores no link to a phone row. The display name is the phone row's, so
	 * name is not stored.
	 */
	public static Uri insert(ContentResolver resolver, Uri uri, String title, String path,
			long duration, long date, String number, String name, boolean isInCall,
			boolean isFavorite, String phoneNumberId) {
		ContentValues values = new ContentValues();
		values.put(RecordColumns.NAME, title);
		values.put(RecordColumns.PATH, path);
		values.put(RecordColumns.SIZE, new File(path).length());
		values.put(RecordColumns.DURATION, duration);
		values.put(RecordColumns.DATE_TAKEN, date);
		values.put(RecordColumns.CALLED_NUMBER, number);
		values.put(RecordColumns.INCALL_OUTCALL, isInCall ? 1 : 0);
		values.put(RecordColumns.IS_FAVORITE, isFavorite ? 1 : 0);
		values.put(RecordColumns.HAS_UPLOAD_CLOUD, 0);
		values.put(RecordColumns.PHONE_NUMBER_ID, phoneNumberId);
		return resolver.insert(uri, values);
	}

	/**
	 * Reaches every cursor the provider handed out, as the provider's own change notices do.
	 */
	public void notifyDatabaseChanged() {
		mContext.getContentResolver().notifyChange(RecordColumns.CONTENT_URI, null);
	}
}
