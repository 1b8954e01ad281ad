/*
 * Service that deletes every call record on a repeating cycle measured in days, read from the
 * pref_auto_clean setting. On creation it compares the current time with the stored time of the
 * last schedule and sets a Timer for the next clean. The timer task starts a background task that
 * counts the records, tells registered callbacks, deletes them, then on the main thread reports
 * the finish, schedules the next clean and announces the database change. Bound clients use
 * IRemoteCleanService to change the cycle, start a clean at once, or register callbacks.
 */
package com.calrania.call.callrecorder.phonecallrecorder;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.calrania.call.callrecorder.data.ComboPreferences;
import com.calrania.call.callrecorder.data.DatabaseManager;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBContrl;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class CleanAllService extends Service {

	private ComboPreferences mPrefs;
	
	private PhoneCallRecordDBContrl mPhoneCallRecordDBContrl;
	
	private Timer mTimer;
	
	/**
	 * Cycle length in days; 0 means no automatic cleaning is scheduled.
	 */
	private int mCleanCycle;
	
	/**
	 * Time in milliseconds when the last clean was scheduled, kept in preferences so it survives
	 * restarts.
	 */
	private long mDateOfCleanTaskSchedule;
	
	private List<IRemoteCleanServiceCallback> mCallbackList;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = ComboPreferences.fromContext(this);
		mPhoneCallRecordDBContrl = DatabaseManager.getInstance().getDBControl();
		mCleanCycle = getDays(mPrefs.getString("pref_auto_clean", "0"));
		mDateOfCleanTaskSchedule = mPrefs.getDateOfCleanTaskSchedule();
		long currentDate = Calendar.getInstance(
				TimeZone.getDefault(), Locale.getDefault()).getTimeInMillis();
		if (mCleanCycle > 0) {
			long diff = currentDate - mDateOfCleanTaskSchedule;
			// With a cycle of 7, lastMillisecond is 604,800,000; if the schedule was stored 3 days
			// ago (diff 259,200,000) the clean fires in 345,600,000 ms, four days later, while at
			// 7 or more days it fires after five minutes. The 24L keeps the product in long
			// arithmetic.
			long lastMillisecond = mCleanCycle * 24L * 60 * 60 * 1000;
			if (diff >= lastMillisecond) {
				// The true argument makes the timer thread a daemon, so it does not keep the
				// process alive.
				mTimer = new Timer("CleanAllTaskTimer", true);
				mTimer.schedule(new CleanTimerTask(), 5 * 60 * 1000);
			} else {
				mTimer = new Timer("CleanAllTaskTimer", true);
				mTimer.schedule(new CleanTimerTask(), lastMillisecond - diff);
			}
		}
	}
	
	/**
	 * Only "1", "2", "7", "14" and "30" map to days; "0", null and any other string give 0.
	 */
	private int getDays(String day) {
		int days = 0;
		if (!"0".equals(day)) {
			if ("1".equals(day)) {
				days = 1;
			} else if ("2".equals(day)) {
				days = 2;
			} else if ("7".equals(day)) {
				days = 7;
			} else if ("14".equals(day)) {
				days = 14;
			} else if ("30".equals(day)) {
				days = 30;
			}
		}
		return days;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
		}
		DatabaseManager.getInstance().close();
	}
	
	/**
	 * Cancels any pending timer and stores now as the schedule time even when cycling is off; a
	 * clean is scheduled only when the mCleanCycle field is positive, and every caller here passes
	 * that field.
	 */
	private void scheduleCleanTimer(int cycle) {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer =  null;
		}
		Calendar calendar = Calendar.getInstance(
				TimeZone.getDefault(), Locale.getDefault());
		mPrefs.setDateOfCleanTaskSchedule(calendar.getTimeInMillis());
		if (mCleanCycle > 0) {
			mTimer = new Timer("CleanAllTaskTimer", true);
			// Adding calendar days keeps the same time of day across month boundaries, so a cycle
			// of 14 fires 14 days from now.
			calendar.add(Calendar.DAY_OF_MONTH, cycle);
			mTimer.schedule(new CleanTimerTask(), calendar.getTime());
		}
	}
	
	private void doCleanEvent() {
		// The thread pool executor lets this task run beside other AsyncTasks instead of waiting
		// in the serial queue.
		new CleanAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private class CleanAllTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// The joined query is used only to count records and test for emptiness; the delete
			// targets the records table, and an empty result skips both the callbacks and the
			// delete.
			Cursor cursor = getContentResolver().query(
					PhoneCallRecordDBHelper.CallPhoneJoinColumns.CONTENT_URI,
					null, null, null, null);
			int recordsCount = cursor.getCount();
			if (cursor.moveToFirst()) {
				if (mCallbackList != null) {
					try {
						// The try wraps the whole loop, so a RemoteException from one callback
						// stops the rest from being told.
						for (IRemoteCleanServiceCallback cb : mCallbackList) {
							cb.onBeginClean(recordsCount);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// Batch delete records of database
				getContentResolver().delete(
						PhoneCallRecordDBHelper.RecordColumns.CONTENT_URI, null, null);
			} else {
				cursor.close();
			}
			cursor.close();
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try {
				if (mCallbackList != null) {
					for (IRemoteCleanServiceCallback cb : mCallbackList) {
						cb.onProgressUpdate(values[0]);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mCallbackList != null) {
				try {
					for (IRemoteCleanServiceCallback cb : mCallbackList) {
						cb.onFinishClean();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			scheduleCleanTimer(mCleanCycle);
			// Notify that the database has changed
			mPhoneCallRecordDBContrl.notifyDatabaseChanged();
		}
	}
	
	private class CleanTimerTask extends TimerTask {

		@Override
		public void run() {
			doCleanEvent();
		}
		
	}
	
	private final IRemoteCleanService.Stub mBinder = new IRemoteCleanService.Stub() {
		
		@Override
		public void setCleanCycle(String day) throws RemoteException {
			// An unknown string maps to 0, which cancels the pending timer and leaves no clean
			// scheduled.
			mCleanCycle = getDays(day);
			scheduleCleanTimer(mCleanCycle);
		}
		
		@Override
		public void doCleanAllEvent() throws RemoteException {
			doCleanEvent();
		}

		@Override
		public void registerCleanServiceCallback(
				IRemoteCleanServiceCallback cb) throws RemoteException {
			// The list is created on first use and duplicates are kept, so a callback registered
			// twice is called twice. Each clean walks a snapshot, so callbacks may come and go
			// meanwhile.
			if (mCallbackList == null) {
				mCallbackList = new CopyOnWriteArrayList<IRemoteCleanServiceCallback>();
			}
			mCallbackList.add(cb);
		}

		@Override
		public void unRegisterCleanServiceCallback(
				IRemoteCleanServiceCallback cb) throws RemoteException {
			if (mCallbackList != null) {
				// Removes only the first equal entry, so a callback registered twice stays
				// registered once.
				mCallbackList.remove(cb);
			}
		}
		
		
	};

}
