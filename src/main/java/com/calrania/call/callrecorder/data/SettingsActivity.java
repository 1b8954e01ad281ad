/*
 * Settings screen that loads its preferences from advanced_preferences, applies the saved theme
 * before creation and puts the content under a toolbar that closes the screen. Between onStart and
 * onStop it binds two services: the recorder service, reached through a Messenger, and the clean
 * service, reached through its IRemoteCleanService interface. Preference changes are forwarded as
 * they happen: the auto-clean cycle goes to the clean service, and the notification switch and
 * output format go to the recorder service as messages. A change made before the matching service
 * has connected is not sent, because each branch first checks that its handle is non-null.
 */
package com.calrania.call.callrecorder.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.app.SystemBarTintManager;
import com.calrania.call.callrecorder.phonecallrecorder.CleanAllService;
import com.calrania.call.callrecorder.phonecallrecorder.IRemoteCleanService;
import com.calrania.call.callrecorder.phonecallrecorder.LauncherActivity;
import com.calrania.call.callrecorder.phonecallrecorder.PhoneCallRecordService;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	private static final String LOG_TAG = "SettingsActivity";
	
	private Toolbar mToolbar;
	private ViewGroup contentView;
	SharedPreferences sharedPreferences;
	/**
	 * AIDL proxy for the clean service; it is null until onServiceConnected runs and again after a
	 * disconnect.
	 */
	private IRemoteCleanService mCleanService;
	/**
	 * Set from the bindService result and cleared on disconnect; unBindCleanService calls
	 * unbindService only while it is true.
	 */
	private boolean mCleanServiceBound = false;
	private ServiceConnection mCleanServiceConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mCleanService = null;
			mCleanServiceBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface turns the raw binder into a callable proxy.
			mCleanService = IRemoteCleanService.Stub.asInterface(service);
			mCleanServiceBound = true;
		}
	};
	
	private ServiceConnection mRecorderServiceConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(LOG_TAG, "Recorder Service Disconnected.");
			mService = null;
			mServiceBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(LOG_TAG, "Recorder Service Connected.");
			// Messages to the recorder service go through this Messenger, so a null value means
			// nothing is sent.
			mService = new Messenger(service);
			mServiceBound = true;
		}
	};
	
	Messenger mService = null;
	private boolean mServiceBound = false;
	
	private SharedPreferences mSharedPrefs;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// FLAG_TRANSLUCENT_STATUS only exists from KitKat on, so the status bar setup is limited
		// to those versions.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			initStatusBar();
		}
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored position indexes LauncherActivity.themes, and a missing value picks entry 0;
		// setTheme must run before super.onCreate so the views are built with that theme.
		int themePos = sharedPreferences.getInt("select_theme_pos", 0);
		setTheme(LauncherActivity.themes[themePos]);
		
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.advanced_preferences);

		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and unregistered in onDestroy, so preference changes are handled for the
		// whole life of the activity.
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	private void initStatusBar() {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			setTranslucentStatus(true);
		}
    	SystemBarTintManager tintManager = new SystemBarTintManager(this);
    	tintManager.setStatusBarTintEnabled(true);
    	tintManager.setStatusBarTintResource(android.R.color.transparent);
	}
	
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// OR sets only the translucent bit, and AND with its complement clears only that bit,
			// so other window flags are left untouched.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflating against a throwaway LinearLayout with attachToRoot false lets the root take
		// proper layout params without being attached anywhere.
		contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_settings, new LinearLayout(
                this), false);
		
		mToolbar = (Toolbar)contentView.findViewById(R.id.action_bar);
		mToolbar.setTitle(getTitle());
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The requested layout goes inside content_wrapper, so the preference content appears
		// below the toolbar instead of replacing it.
		LayoutInflater.from(this).inflate(layoutResID,
                (ViewGroup) contentView.findViewById(R.id.content_wrapper), true);
		getWindow().setContentView(contentView);
	}
	
	@Override
	protected void onStart() {
		
		// Binding here pairs with unbinding in onStop, so the services are held only while the
		// screen is visible.
		bindPhoneCallRecordService();
		bindCleanService();
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		
		unBindPhoneCallRecordService();
		unBindCleanService();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	private void bindPhoneCallRecordService() {
		Intent bindIntent = new Intent(this, PhoneCallRecordService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the return value says whether
		// the bind was accepted, not whether it has connected yet.
		mServiceBound = bindService(bindIntent, mRecorderServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	private void unBindPhoneCallRecordService() {
		// The flag is set when bindService succeeds, so a binding still waiting for its
		// connection is released as well.
		if (mServiceBound) {
			unbindService(mRecorderServiceConn);
		}
	}
	
	private void bindCleanService() {
		Intent bindIntent = new Intent(this, CleanAllService.class);
		mCleanServiceBound = bindService(bindIntent, mCleanServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	private void unBindCleanService() {
		if (mCleanServiceBound) {
			unbindService(mCleanServiceConn);
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// The cycle is passed on as the raw string, for example "7", and the service turns it into
		// a day count.
		if ("pref_auto_clean".equals(key)) {
			if (mCleanService != null) {
				try {
					mCleanService.setCleanCycle(sharedPreferences.getString(
							key, "0"));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else if ("pref_enable_notification".equals(key)) {
			if (mService != null) {
				// The boolean becomes the message argument, so true gives 1 and false gives 0.
				int value = sharedPreferences.getBoolean(key, true) ? 1 : 0;
				try {
					// MSG_ENABLE_NOTIFICATION carries the notification switch in arg1: 1 for on, 0
					// for off. A missing value counts as on.
					mService.send(Message.obtain(null, PhoneCallRecordService.MSG_ENABLE_NOTIFICATION, value, 0));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else if ("pref_output_format".equals(key)) {
			if (mService != null) {
				// The Bundle uses the preference key itself as its entry name.
				String value = sharedPreferences.getString(key, "MPEG");
				Bundle data = new Bundle();
				data.putString(key, value);
				try {
					// MSG_OUTPUT_FORMAT carries the format in a Bundle under the preference key. A missing
					// value counts as "MPEG".
					mService.send(Message.obtain(null, PhoneCallRecordService.MSG_OUTPUT_FORMAT, data));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
