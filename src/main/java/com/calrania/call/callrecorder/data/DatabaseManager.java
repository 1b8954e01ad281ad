package com.calrania.call.callrecorder.data;

import android.content.Context;

import com.calrania.call.callrecorder.app.RecorderApplication;

/**
 * Process-wide access to the call-record database for the services and the recorded sections.
 * close() closes the shared helper's database; the next provider call opens it again.
 */
public class DatabaseManager {
	private static DatabaseManager sInstance;

	private final Context mContext;
	private final PhoneCallRecordDBContrl mDBControl;

	private DatabaseManager(Context context) {
		mContext = context;
		mDBControl = new PhoneCallRecordDBContrl(context);
	}

	/**
	 * Built on first use from the application context RecorderApplication keeps.
	 */
	public static synchronized DatabaseManager getInstance() {
		if (sInstance == null) {
			sInstance = new DatabaseManager(RecorderApplication.mContext);
		}
		return sInstance;
	}

	public PhoneCallRecordDBContrl getDBControl() {
		return mDBControl;
	}

	public void close() {
		PhoneCallRecordDBHelper.fromContext(mContext).close();
	}
}
