package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the system contacts provider (authority com.android.contacts), which the test host
 * lacks. It keeps contacts in an in-memory database and answers the queries the app makes: the
 * contacts that have a phone number, a contact's phone numbers, the phone filter by number and a
 * contact's photo. Contacts (display_name, sort_key, data15 for the photo) go in through
 * Contacts.CONTENT_URI and their numbers (contact_id, data1) through Phone.CONTENT_URI. The start
 * and the tests register it, as the host would.
 */
public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int CONTACT_PHOTO = 2;
	private static final int PHONES = 3;
	private static final int PHONES_FILTER = 4;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		sUriMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		sUriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		sUriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, sort_key TEXT, data15 BLOB)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT)");
		// The cast gives has_phone_number the INTEGER affinity of the real column, so that it
		// equals the string argument "1" the app binds.
		db.execSQL("CREATE VIEW contacts_view AS SELECT _id, display_name, sort_key, "
				+ "CAST(EXISTS (SELECT 1 FROM phones WHERE contact_id = contacts._id) AS INTEGER) AS has_phone_number "
				+ "FROM contacts");
		db.execSQL("CREATE VIEW phones_view AS SELECT phones._id, contact_id, data1, display_name, sort_key "
				+ "FROM phones JOIN contacts ON contacts._id = contact_id");
		// The app reads _id of the phone filter as the contact's id.
		db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, data1, display_name, sort_key "
				+ "FROM phones JOIN contacts ON contacts._id = contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (sUriMatcher.match(uri)) {
		case CONTACTS:
			return db.query("contacts_view", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
			return db.query("phones_view", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES_FILTER:
			return db.query("phone_lookup", projection, "data1 = ?",
					new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
		case CONTACT_PHOTO:
			return db.query("contacts", projection, "_id = ?",
					new String[] {uri.getPathSegments().get(1)}, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (sUriMatcher.match(uri)) {
		case CONTACTS:
			return ContentUris.withAppendedId(uri, db.insert("contacts", null, values));
		case PHONES:
			return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The stand-in only adds contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The stand-in only adds contacts");
	}
}
