/*
 * Exposes the recording database through content URIs under one authority: recorded and phone,
 * each as a list or as one row by id, plus the call_filter view. Each operation gets the database
 * from the shared helper, runs on the table chosen by the URI match, and returns the cursor, new
 * URI or row count. Only the list URIs of recorded and phone accept insert, update and delete.
 * Only changes to recorded send a change notice, and that notice reaches cursors opened on any of
 * the three paths.
 */
package com.calrania.call.callrecorder.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.CallPhoneJoinColumns;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.PhoneColumns;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;

public class RecordedProvider extends ContentProvider {
	/**
	 * Match codes returned by sUriMatcher; the values only need to be distinct.
	 */
	private static final int RECORDS = 1;
	private static final int RECORD_ID = 2;
	private static final int PHONES = 3;
	private static final int PHONE_ID = 4;
	private static final int CALL_FILTER = 5;
	
	private PhoneCallRecordDBHelper mHelper;
	private SQLiteDatabase db;
	private static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sUriMatcher.addURI(RecordColumns.AUTHORITY, RecordColumns.TABLE_NAME,
				RECORDS);
		// The # wildcard matches only numeric segments, so recorded/abc gets no match.
		sUriMatcher.addURI(RecordColumns.AUTHORITY, RecordColumns.TABLE_NAME
				+ "/#", RECORD_ID);

		sUriMatcher
				.addURI(PhoneColumns.AUTHORITY, PhoneColumns.TABLE_NAME, PHONES);
		sUriMatcher.addURI(PhoneColumns.AUTHORITY, PhoneColumns.TABLE_NAME
				+ "/#", PHONE_ID);

		sUriMatcher
				.addURI(CallPhoneJoinColumns.AUTHORITY, CallPhoneJoinColumns.TABLE_NAME, CALL_FILTER);
	}

	@Override
	public boolean onCreate() {
		// The database is not opened here; each operation calls getWritableDatabase when it runs.
		mHelper = PhoneCallRecordDBHelper.fromContext(getContext());
		return (null != mHelper);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		// Reads also use the writable handle, which SQLiteOpenHelper keeps open between calls.
		db = mHelper.getWritableDatabase();

		switch (sUriMatcher.match(uri)) {
		case RECORDS:
			cursor = db.query(RecordColumns.TABLE_NAME, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case RECORD_ID:
		case PHONE_ID:
			// The row id is prepended to the caller's selection. For example, recorded/7 with
			// "is_favorite=1" becomes "_id=7 and (is_favorite=1)". Because the id is a literal,
			// selectionArgs still bind only to placeholders in the caller's selection.
			StringBuffer builder = new StringBuffer(RecordColumns._ID)
					.append('=')
					.append(ContentUris.parseId(uri));
			// An empty selection is treated like null, so no empty "and ()" is appended.
			if (selection != null && !"".equals(selection)) {
				builder.append(" and (").append(selection).append(')');
			}
			// Both tables name their key _id, so the RecordColumns._ID prefix built above also
			// serves phone rows.
			cursor = db.query(sUriMatcher.match(uri) == PHONE_ID ? PhoneColumns.TABLE_NAME : RecordColumns.TABLE_NAME, projection,
					builder.toString(), selectionArgs, null, null, sortOrder);
			break;
		case PHONES:
			cursor = db.query(PhoneColumns.TABLE_NAME, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case CALL_FILTER:
			cursor = db.query(CallPhoneJoinColumns.TABLE_NAME, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("query unknown uri "
					+ uri.toString());
		}
		// Every change notice under the authority reaches the cursor's observers.
		cursor.setNotificationUri(getContext().getContentResolver(), RecordColumns.AUTHORITY_URI);

		return cursor;
	}

	@Override
	public String getType(Uri uri) {

		switch (sUriMatcher.match(uri)) {
		case RECORDS:
			return "vnd.android.cursor.dir/recorded";

		case RECORD_ID:
			return "vnd.android.cursor.item/recorded";

		case PHONES:
			return "vnd.android.cursor.dir/phone";

		case PHONE_ID:
			return "vnd.android.cursor.item/phone";

		case CALL_FILTER:
			return "vnd.android.cursor.dir/call_filter";

		default:
			throw new IllegalArgumentException("Unknown Uri:" + uri.toString());
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri;
		db = mHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case RECORDS:
			// SQLiteDatabase.insert returns -1 on failure, and that value is appended to the
			// returned URI unchanged.
			long id = db.insert(RecordColumns.TABLE_NAME, RecordColumns._ID,
					values);
			resultUri = ContentUris.withAppendedId(uri, id);
			// Observers get a notice only for recorded inserts; phone inserts below send none, so
			// cursors over call_filter are not told when a phone row is added.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case PHONES:
			long phoneId = db.insert(PhoneColumns.TABLE_NAME, PhoneColumns._ID,
					values);
			resultUri = ContentUris.withAppendedId(uri, phoneId);
			break;
		default:
			throw new IllegalArgumentException("insert Unknown Uri:"
					+ uri.toString());
		}
		return resultUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int count;
		db = mHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case RECORDS:
			// A null selection deletes every row of the table.
			count = db.delete(RecordColumns.TABLE_NAME,
					selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case PHONES:
			count = db.delete(PhoneColumns.TABLE_NAME,
					selection, selectionArgs);
			break;
		
		// Item URIs and call_filter land here and delete nothing, returning 0 rather than throwing
		// as query and insert do.
		default:
			count = 0;
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		db = mHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case RECORDS:
			count = db.update(RecordColumns.TABLE_NAME, values,
					selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case PHONES:
			count = db.update(PhoneColumns.TABLE_NAME, values,
					selection, selectionArgs);
			break;
		default: 
			// Unmatched URIs, including single-row ones, update nothing and return 0.
			count = 0;

		}
		return count;

	}
	

}
