package com.calrania.call.callrecorder.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.PhoneColumns;
import com.calrania.call.callrecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContactsEntryFactory {
	/**
	 * Reads the contact row the cursor stands on (_id, display name, sort key) and returns one
	 * entry per phone number of that contact, digits only, as the record service looks numbers up.
	 * A number with no phone row gets one, with the filters the service gives a newly seen contact,
	 * so that the filter switches have a row to read and update.
	 */
	public static List<ContactsEntry> create(Context context, Cursor contact) {
		List<ContactsEntry> entries = new ArrayList<ContactsEntry>();
		long contentId = contact.getLong(0);
		String displayName = contact.getString(1);
		String sortKey = contact.getString(2);

		ContentResolver resolver = context.getContentResolver();
		Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =? ",
				new String[] {String.valueOf(contentId)}, null);
		if (phones == null) {
			return entries;
		}
		try {
			while (phones.moveToNext()) {
				String number = Utils.findNumberFromStr(phones.getString(0));
				entries.add(new ContactsEntry(number, displayName, contentId));

				Cursor row = resolver.query(PhoneColumns.CONTENT_URI, new String[] {PhoneColumns._ID},
						"phone_number =? ", new String[] {number}, null);
				if (!row.moveToFirst()) {
					ContentValues values = new ContentValues();
					values.put(PhoneColumns.PHONE_NUMBER, number);
					values.put(PhoneColumns.CONTENT_ID, contentId);
					values.put(PhoneColumns.DISPLAY_NAME, displayName);
					values.put(PhoneColumns.SORT_KEY, sortKey);
					values.put(PhoneColumns.ALL_CALL_FILTER, 0);
					values.put(PhoneColumns.CONTACTS_FILTER, 0);
					values.put(PhoneColumns.UNKNOWN_FILTER, 1);
					resolver.insert(PhoneColumns.CONTENT_URI, values);
				}
				row.close();
			}
		} finally {
			phones.close();
		}
		return entries;
	}
}
