/*
 * Turns the current row of a cursor over the call_filter view into a RecordedEntry by mapping each
 * view column to the matching constructor argument.
 */
package com.calrania.call.callrecorder.data;

import android.database.Cursor;
import android.util.Log;

import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.CallPhoneJoinColumns;

public class RecordedEntryFactory {
	/**
	 * Builds an entry from the row a cursor over the call_filter view stands on, or returns null
	 * when the cursor has no rows. The four flag and drive columns use getColumnIndexOrThrow, so a
	 * projection without them throws IllegalArgumentException. The other columns only yield -1
	 * when absent.
	 */
	public static RecordedEntry create(Cursor cur) {
		
		RecordedEntry info = null;
		
		int columnId = cur.getColumnIndex(CallPhoneJoinColumns.RECORDED_ID);
		int columnName = cur.getColumnIndex(CallPhoneJoinColumns.FILE_NAME);
		int columnData = cur.getColumnIndex(CallPhoneJoinColumns.FILE_PATH);
		int columnDuration = cur.getColumnIndex(CallPhoneJoinColumns.DURATION);
		int columnDate = cur.getColumnIndex(CallPhoneJoinColumns.DATE);
		int columnNumber = cur.getColumnIndex(CallPhoneJoinColumns.CALL_NUMBER);

		int columnIsInCall = cur.getColumnIndexOrThrow(CallPhoneJoinColumns.IS_IN_CALL);
		int columnFavorite = cur.getColumnIndexOrThrow(CallPhoneJoinColumns.IS_FAVORITE);
		int columnHasUpload = cur.getColumnIndexOrThrow(CallPhoneJoinColumns.HAS_UPLOAD_CLOUD);
		int columnDriveId = cur.getColumnIndexOrThrow(CallPhoneJoinColumns.DRIVE_ID);
		int columnContentId = cur.getColumnIndex(CallPhoneJoinColumns.CONTACT_CONTENT_ID);
		int columnDisplayName = cur.getColumnIndex(CallPhoneJoinColumns.DISPLAY_NAME);
		int columnSortKey= cur.getColumnIndex(CallPhoneJoinColumns.SORT_KEY);
		
		Log.d("TEST", "cursor==>"+cur.getPosition()+" size-->"+cur.getCount());
		// The cursor is not moved here, so the caller must already have it on a row; a non-empty
		// cursor still before its first row throws in the getters below.
		if (cur == null || cur.getCount() == 0) {
			info = null;
		} else {
			long id = cur.getLong(columnId);
			String name = cur.getString(columnName);
			String data = cur.getString(columnData);

			long date = cur.getLong(columnDate);
			long duration = cur.getLong(columnDuration);
			String number = cur.getString(columnNumber);

			// Any nonzero flag counts as true, while hasUpload is passed on as its raw int and
			// tested for nonzero in RecordedEntry.
			boolean isInCall = cur.getInt(columnIsInCall) != 0;
			boolean favorite = cur.getInt(columnFavorite) != 0;
			int hasUpload = cur.getInt(columnHasUpload);
			String driveId = cur.getString(columnDriveId);
			
			long contentId= cur.getLong(columnContentId);
			String displayName = null;
			
			// Display name and sort key stay null when the projection lacks them, and a recording
			// with no joined phone row also reads null for them from the view.
			if(columnDisplayName>=0){
				displayName = cur.getString(columnDisplayName);
			}
			String sortKey= null;
			if(columnSortKey>=0){
				sortKey = cur.getString(columnSortKey);
			}
			info = new RecordedEntry(id, name, data, duration, date, number,
					isInCall, favorite, hasUpload, driveId,  displayName , contentId,
					sortKey);
		}
		return info;
	}
}
