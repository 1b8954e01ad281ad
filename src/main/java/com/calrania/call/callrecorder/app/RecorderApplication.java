package com.calrania.call.callrecorder.app;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the code that has none at hand: DatabaseManager opens the
 * database with it, and SectionContactsFilters reads the preferences with it.
 */
public class RecorderApplication extends Application {
	public static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}
}
