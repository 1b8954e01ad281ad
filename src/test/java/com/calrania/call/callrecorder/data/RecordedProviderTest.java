/*
 * Checks the content provider behind the record, phone and join URIs. Rows are written through
 * PhoneCallRecordDBContrl and the resolver and read back with queries. The tests also cover
 * updates and deletes, MIME types, unknown paths, a schema upgrade, and ContactsEntryFactory on a
 * contact without a number. Each test starts from an empty database, because HostTestCase clears
 * the database singletons.
 */
package com.calrania.call.callrecorder.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.calrania.call.callrecorder.HostTestCase;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.CallPhoneJoinColumns;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.PhoneColumns;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;

import org.junit.Test;

public class RecordedProviderTest extends HostTestCase {
	/**
	 * Joins every cell of every row into one space-separated string and closes the cursor. An
	 * empty cursor gives "", and a null cell prints as "null"; rows ("a","Ann") and ("b",null)
	 * give "a Ann b null".
	 */
	private static String single(Cursor cursor) {
		String values = "";
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				values += (values.isEmpty() ? "" : " ") + cursor.getString(i);
			}
		}
		cursor.close();
		return values;
	}

	@Test
	public void pathsReadAndWriteTheirTables() {
		ContentResolver resolver = app.getContentResolver();
		ContentValues phone = new ContentValues();
		phone.put(PhoneColumns.PHONE_NUMBER, "5550101");
		phone.put(PhoneColumns.DISPLAY_NAME, "Ann");
		// The phone row is inserted first so that its id, the last path segment, can link the
		// first record to it.
		Uri phoneUri = resolver.insert(PhoneColumns.CONTENT_URI, phone);
		Uri first = PhoneCallRecordDBContrl.insert(resolver, RecordColumns.CONTENT_URI, "a", "/sdcard/a.mp3",
				1000, 1, "5550101", "Ann", true, false, phoneUri.getLastPathSegment());
		Uri second = PhoneCallRecordDBContrl.insert(resolver, RecordColumns.CONTENT_URI, "b", "/sdcard/b.mp3",
				2000, 2, "5550199", null, false, true, null);
		// The table is new, so the second insert gets id 2, and the returned URI is the table URI
		// with that id appended.
		assertEquals(RecordColumns.CONTENT_URI + "/2", second.toString());

		assertEquals("Ann", single(resolver.query(phoneUri, new String[] {PhoneColumns.DISPLAY_NAME}, null, null, null)));
		String[] name = {RecordColumns.NAME};
		assertEquals("b", single(resolver.query(second, name, null, null, null)));
		// The item URI matches record a, but the extra selection excludes it, so the caller's
		// selection is applied together with the id.
		assertEquals("", single(resolver.query(first, name, "is_favorite = ?", new String[] {"1"}, null)));
		// Record b has no display name, yet the join still lists it, with null in that column.
		assertEquals("a Ann b null", single(resolver.query(CallPhoneJoinColumns.CONTENT_URI,
				new String[] {"file_name", "display_name"}, null, null, "date")));

		ContentValues favorite = new ContentValues();
		favorite.put(RecordColumns.IS_FAVORITE, 1);
		// An update with no selection on the table URI touches both records.
		assertEquals(2, resolver.update(RecordColumns.CONTENT_URI, favorite, null, null));
		ContentValues filter = new ContentValues();
		filter.put(PhoneColumns.CONTACTS_FILTER, 1);
		assertEquals(1, resolver.update(PhoneColumns.CONTENT_URI, filter, "phone_number =? ", new String[] {"5550101"}));
		assertEquals("1", single(resolver.query(PhoneColumns.CONTENT_URI, new String[] {"contacts_filter"}, null, null, null)));

		// Deleting _id 1 removes record a; the phone delete with a null selection removes the only
		// phone row.
		assertEquals(1, resolver.delete(RecordColumns.CONTENT_URI, "_id = ?", new String[] {"1"}));
		assertEquals(1, resolver.delete(PhoneColumns.CONTENT_URI, null, null));
		assertEquals("b", single(resolver.query(RecordColumns.CONTENT_URI, name, null, null, null)));

		// Each table has a dir type and an item type; the join URI is checked only for its dir
		// type.
		assertEquals("vnd.android.cursor.dir/recorded", resolver.getType(RecordColumns.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/recorded", resolver.getType(second));
		assertEquals("vnd.android.cursor.dir/phone", resolver.getType(PhoneColumns.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/phone", resolver.getType(phoneUri));
		assertEquals("vnd.android.cursor.dir/call_filter", resolver.getType(CallPhoneJoinColumns.CONTENT_URI));
	}

	@Test
	public void unknownUriThrowsOnQueryInsertAndTypeAndChangesNothingOtherwise() {
		ContentResolver resolver = app.getContentResolver();
		// The path is under the provider's own authority, so the provider is reached but matches
		// none of its paths.
		Uri unknown = Uri.withAppendedPath(RecordColumns.AUTHORITY_URI, "unknown");
		ContentValues values = new ContentValues();
		values.put(RecordColumns.NAME, "x");
		// This record exists so that the row query at the end can show that none of the calls
		// below changed it.
		PhoneCallRecordDBContrl.insert(resolver, RecordColumns.CONTENT_URI, "a", "/sdcard/a.mp3", 1, 1, "1", null,
				false, false, null);
		try {
			resolver.query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.insert(unknown, values);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Single-row paths are matched, yet update and delete serve only whole tables.
		Uri row = ContentUris.withAppendedId(RecordColumns.CONTENT_URI, 1);
		assertEquals(0, resolver.update(row, values, null, null));
		assertEquals(0, resolver.delete(row, null, null));
		// Delete on an unknown path returns 0 rather than throwing, unlike query and insert.
		assertEquals(0, resolver.delete(unknown, null, null));
		assertEquals("a", single(resolver.query(row, new String[] {RecordColumns.NAME}, null, null, null)));
	}

	@Test
	public void upgradeStartsOverWithEmptyTablesAndView() {
		PhoneCallRecordDBContrl.insert(app.getContentResolver(), RecordColumns.CONTENT_URI, "a", "/sdcard/a.mp3", 1, 1,
				"5550101", null, false, false, null);
		PhoneCallRecordDBHelper helper = PhoneCallRecordDBHelper.fromContext(app);
		// onUpgrade is called directly, from version 1 to version 2, on the open writable
		// database.
		helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
		// The join view can still be queried and is empty, so the upgrade dropped the inserted
		// record and recreated the view.
		assertEquals("", single(app.getContentResolver().query(CallPhoneJoinColumns.CONTENT_URI, null, null, null, null)));
	}

	@Test
	public void contactNumberThatIsMissingGivesAnEntryWithoutDigits() {
		// The single number is null, so the phone row is stored without a number.
		addContact("Ann", (String) null);
		Cursor contact = app.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY}, null, null, null);
		contact.moveToFirst();
		// A missing number comes back as "" rather than null in the first entry.
		assertEquals("", ContactsEntryFactory.create(app, contact).get(0).getPhoneNumber());
		contact.close();
	}
}
