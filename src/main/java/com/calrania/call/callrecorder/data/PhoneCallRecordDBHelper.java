/*
 * Defines and opens the SQLite database of call recordings and the phone numbers they link to, and
 * holds the column names and content URIs that the provider and readers share. One helper instance
 * is kept per process and handed out by fromContext. On first open, onCreate builds the phone
 * table, then the recorded table whose phone_numner_id refers to phone rows, then the call_filter
 * view that joins the two. onUpgrade removes them in reverse order and rebuilds them. The nested
 * column classes must match the SQL text here, because queries pass those names straight to
 * SQLite.
 */
package com.calrania.call.callrecorder.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class PhoneCallRecordDBHelper extends SQLiteOpenHelper{
	/**
	 * Set on the first fromContext call and returned unchanged afterwards.
	 */
	private static PhoneCallRecordDBHelper helper = null;
	
	/**
	 * Later calls ignore their context argument and return the helper built from the first one;
	 * the database itself is not opened until getWritableDatabase or getReadableDatabase is
	 * called.
	 */
	public static PhoneCallRecordDBHelper fromContext(Context context){
		if (null == helper) {
			helper = new PhoneCallRecordDBHelper(context);
		}
		return helper;
	}
	
	private PhoneCallRecordDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	// If you change the database schema, you must increment the database version.
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "PhoneCallRecord.db"; 
	private static final String TEXT_TYPE = " TEXT";
	private static final String TINYINT=" TINYINT";
	private static final String DATE_TYPE = " INTEGER";
	private static final String LONG_TYPE = " INTEGER";
	private static final String COMMA_SEP = ",";
	/**
	 * Each phone row keeps a number, an optional contact id, name and sort key, and three
	 * INTEGER(1) flags; SQLite reads INTEGER(1) as plain INTEGER, so the width is not enforced.
	 */
	private static final String SQL_CREATE_PHONE_TABLE =
	    "CREATE TABLE " + PhoneColumns.TABLE_NAME + " ("+
	    PhoneColumns._ID + " INTEGER" +" PRIMARY KEY AUTOINCREMENT,"+
	    PhoneColumns.PHONE_NUMBER + TEXT_TYPE + COMMA_SEP +
	    PhoneColumns.CONTENT_ID + " INTEGER" + COMMA_SEP +
	    PhoneColumns.DISPLAY_NAME + TEXT_TYPE + COMMA_SEP +
	    PhoneColumns.SORT_KEY + TEXT_TYPE + COMMA_SEP + 	    
	    PhoneColumns.ALL_CALL_FILTER + " INTEGER(1)" + COMMA_SEP +
	    PhoneColumns.CONTACTS_FILTER + " INTEGER(1)" + COMMA_SEP +
	    PhoneColumns.UNKNOWN_FILTER + " INTEGER(1)" +
	    ");";
	
	/**
	 * Name, path, date, called number and call direction are NOT NULL, so an insert lacking any of
	 * them fails; phone_numner_id may stay null for a recording with no phone row.
	 */
	private static final String SQL_CREATE_RECORDED_TABLE =
		    "CREATE TABLE " + RecordColumns.TABLE_NAME + " ("+
		    RecordColumns._ID + " INTEGER" +" PRIMARY KEY AUTOINCREMENT,"+
		    RecordColumns.NAME + TEXT_TYPE +" NOT NULL " + COMMA_SEP +
		    RecordColumns.PATH + TEXT_TYPE +" NOT NULL " + COMMA_SEP + 
		    RecordColumns.SIZE + " INTEGER" + COMMA_SEP +		    
		    RecordColumns.DURATION + " INTEGER" + COMMA_SEP +
		    RecordColumns.DATE_TAKEN + " INTEGER" +" NOT NULL " + COMMA_SEP +
		    RecordColumns.CALLED_NUMBER + TEXT_TYPE +" NOT NULL " + COMMA_SEP +
		    RecordColumns.INCALL_OUTCALL + " INTEGER(1)" + " NOT NULL "+ COMMA_SEP +
		    RecordColumns.IS_FAVORITE + " INTEGER(1)"+ COMMA_SEP +
		    RecordColumns.HAS_UPLOAD_CLOUD + " INTEGER(1)"+ COMMA_SEP + 
		    RecordColumns.DRIVE_ID + TEXT_TYPE + COMMA_SEP +
		    RecordColumns.PHONE_NUMBER_ID + " INTEGER," +" FOREIGN KEY ("+RecordColumns.PHONE_NUMBER_ID+") REFERENCES "+PhoneColumns.TABLE_NAME+"("+PhoneColumns._ID+")" +		    
		    ");";
	/**
	 * The left outer join keeps every recording even when phone_numner_id is null or matches no
	 * phone row, and content_id, display_name and sort_key then come back null. The view's _id is
	 * the recording's id, and neither phone_number nor phone_numner_id is selected.
	 */
	private static final String SQL_CREATE_CALL_FILTER_VIEW=
		    "CREATE VIEW "+CallPhoneJoinColumns.TABLE_NAME+" AS "+
		    "SELECT "+RecordColumns.TABLE_NAME+"."+RecordColumns._ID+", "+RecordColumns.TABLE_NAME+"."+RecordColumns.NAME+", "
		    +RecordColumns.TABLE_NAME+"."+RecordColumns.PATH+", "
		    +RecordColumns.TABLE_NAME+"."+RecordColumns.SIZE+", "			    
		    +RecordColumns.TABLE_NAME+"."+RecordColumns.DATE_TAKEN+", "			    
		    +RecordColumns.TABLE_NAME+"."+RecordColumns.DURATION+", "
		    +RecordColumns.TABLE_NAME+"."+RecordColumns.INCALL_OUTCALL+", "			    
		    +RecordColumns.TABLE_NAME+"."+RecordColumns.IS_FAVORITE+", "		    
		    +RecordColumns.TABLE_NAME+"."+RecordColumns.CALLED_NUMBER+", "
		    +RecordColumns.TABLE_NAME+"."+RecordColumns.HAS_UPLOAD_CLOUD+", "
		    +RecordColumns.TABLE_NAME+"."+RecordColumns.DRIVE_ID+", "
		    +PhoneColumns.TABLE_NAME+"."+PhoneColumns.CONTENT_ID+", "
		    +PhoneColumns.TABLE_NAME+"."+PhoneColumns.DISPLAY_NAME+", "
		    +PhoneColumns.TABLE_NAME+"."+PhoneColumns.SORT_KEY
		    +" from "+RecordColumns.TABLE_NAME +
		    " "+" left outer join "+PhoneColumns.TABLE_NAME+" on "+RecordColumns.TABLE_NAME+"."+RecordColumns.PHONE_NUMBER_ID+" = "+PhoneColumns.TABLE_NAME+"."+PhoneColumns._ID
		    +";";

	
	// SQLite drops one table per statement, so onUpgrade appends each table's name.
	private static final String SQL_DELETE_ENTRIES =
	    "DROP TABLE IF EXISTS ";
	
	/**
	 * The recorded table refers to phone and the view reads from both, so the tables are created
	 * first and the view last.
	 */
	public void onCreate(SQLiteDatabase db) {
	    db.execSQL(SQL_CREATE_PHONE_TABLE);
	    db.execSQL(SQL_CREATE_RECORDED_TABLE);
	    db.execSQL(SQL_CREATE_CALL_FILTER_VIEW);
		
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // The upgrade policy is to simply discard the data and start over
	    db.execSQL("DROP VIEW IF EXISTS " + CallPhoneJoinColumns.TABLE_NAME);
	    db.execSQL(SQL_DELETE_ENTRIES + RecordColumns.TABLE_NAME);
	    db.execSQL(SQL_DELETE_ENTRIES + PhoneColumns.TABLE_NAME);
	    onCreate(db);
	}
	
public static abstract class RecordColumns{
	public static final String TABLE_NAME = "recorded";
	
	public static final String _ID = "_id";
	public static final String NAME = "file_name";
	public static final String PATH = "file_path";
	public static final String SIZE = "file_size";
	public static final String DURATION = "duration";
	public static final String DATE_TAKEN = "date";
	public static final String CALLED_NUMBER = "called_number";
	public static final String INCALL_OUTCALL = "incall_or_outcall";
	public static final String IS_FAVORITE = "is_favorite";
	public static final String PHONE_NUMBER_ID = "phone_numner_id";
	public static final String HAS_UPLOAD_CLOUD = "has_upload_cloud";
	public static final String DRIVE_ID = "drive_id";
	
	public static final String AUTHORITY = "coderhouse.phonecallrecorder.provider.third";
	public static final Uri AUTHORITY_URI=Uri.parse("content://"+AUTHORITY);
	public static final Uri CONTENT_URI= Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
	}
/**
 * Column names of the phone table; its _id is the value stored in recorded.phone_numner_id.
 */
public static abstract class PhoneColumns{
	public static final String TABLE_NAME = "phone";
	public static final String _ID = "_id";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String CONTENT_ID = "content_id";
	public static final String DISPLAY_NAME = "display_name";
	public static final String SORT_KEY = "sort_key";
	public static final String ALL_CALL_FILTER = "all_call_filter";
	public static final String CONTACTS_FILTER = "contacts_filter";
	public static final String UNKNOWN_FILTER = "unknown_filter";
	public static final String AUTHORITY = "coderhouse.phonecallrecorder.provider.third";
	public static final Uri AUTHORITY_URI=Uri.parse("content://"+AUTHORITY);
	public static final Uri CONTENT_URI= Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
}
/**
 * Column names as exposed by the call_filter view. Each string must equal the name the view's
 * SELECT gives that column, so renaming a column in RecordColumns or PhoneColumns needs the same
 * change here. Through the provider this URI supports queries only.
 */
public static abstract class CallPhoneJoinColumns{
	public static final String TABLE_NAME = "call_filter";
	public static final String AUTHORITY = "coderhouse.phonecallrecorder.provider.third";
	public static final Uri AUTHORITY_URI=Uri.parse("content://"+AUTHORITY);
	public static final Uri CONTENT_URI= Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
	/**
	 * The _id of the recorded row that the view line came from.
	 */
	public static final String RECORDED_ID = "_id";
	public static final String FILE_NAME = "file_name";
	public static final String FILE_PATH = "file_path";
	public static final String FILE_SIZE = "file_size";
	public static final String DURATION = "duration";
	public static final String DATE = "date";
	public static final String CALL_NUMBER = "called_number";
	public static final String IS_IN_CALL = "incall_or_outcall";
	public static final String IS_FAVORITE = "is_favorite";
	public static final String HAS_UPLOAD_CLOUD = "has_upload_cloud";
	public static final String DRIVE_ID = "drive_id";
	public static final String CONTACT_CONTENT_ID = "content_id";
	public static final String DISPLAY_NAME = "display_name";
	public static final String SORT_KEY = "sort_key";
    }
}
