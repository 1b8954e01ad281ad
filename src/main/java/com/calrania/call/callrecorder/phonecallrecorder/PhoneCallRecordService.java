package com.calrania.call.callrecorder.phonecallrecorder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calrania.call.callrecorder.R;
import com.calrania.call.callrecorder.data.ComboPreferences;
import com.calrania.call.callrecorder.data.DatabaseManager;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBContrl;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.PhoneColumns;
import com.calrania.call.callrecorder.data.PhoneCallRecordDBHelper.RecordColumns;
import com.calrania.call.callrecorder.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

import net.fenvaro.phonecallrecorder.core.EncodeAudioRecorder;

public class PhoneCallRecordService extends Service {
	private static final String LOG_TAG = "TEST";
	private static final String SUFFIX_3GPP = ".3gp";
	private static final String SUFFIX_MPEG = ".mp3";

	/**
	 * Start and failure notices share this ID, so a failure replaces the "recording" notice; the
	 * finish notice uses its own ID and stays after the start notice is cancelled.
	 */
	private static final int ID_NOTIFY_START_RECORD = 1001;
	private static final int ID_NOTIFY_FINISH_RECORD = 1002;
	
	private boolean mEnableNotification;
	private boolean mIsOpenRecorder;
	private ComboPreferences mPrefs;
	private NotificationManager mNotificationManager;
	private boolean mIsNumberInAppDB;
	private long mPhoneColumnsID;
	private int mCallNumberFilterMode;
	private PhoneCallRecordDBContrl mPhoneCallRecordDBContrl;

	/**
	 * RECORDING blocks a second recording from starting while one is active; it returns to IDLE on
	 * every idle call state.
	 */
	private enum State {RECORDING, IDLE};
	private State mCurrentState = State.IDLE;
	

	public static final int MSG_OPEN_RECORD = 1;
	public static final int MSG_ENABLE_NOTIFICATION = 2;
	public static final int MSG_OUTPUT_FORMAT = 3;
	public static final int MSG_CHANGE_CONTACTS_FILTER_MODE = 4;

	/**
	 * Commands from bound clients arrive through this Messenger and run on the thread that built
	 * the service, the main thread.
	 */
	private Handler mHandler = new IncomingHandler(this);
	final Messenger mMessenger = new Messenger(mHandler);
	
	private String mOutputSuffix = SUFFIX_MPEG;

	private PhoneCallRecorder mRecorder;
	
	private static final String TEST_START = "coderhouse.start";
	private static final String TEST_STOP  = "coderhouse.stop";
	
	private static final int MSG_TEST_START = 100001;
	private static final int MSG_TEST_STOP = 100002;

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(LOG_TAG, "onCreate");
		mRecorder = new PhoneCallRecorder();
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mRecorder, PhoneStateListener.LISTEN_CALL_STATE);
		
		mPhoneCallRecordDBContrl = DatabaseManager.getInstance().getDBControl();

		mPrefs = ComboPreferences.fromContext(getApplicationContext());
		// Stored preferences give the starting values; later changes arrive as Messenger messages.
		openRecorder(mPrefs.isRecorderOpened());
		enableNotification(mPrefs.enableNotification());
		setCallNumberFilterMode(mPrefs.getContactsFilterMode());
		
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		IntentFilter filter = new IntentFilter(TEST_START);
		filter.addAction(TEST_STOP);
		// Only senders holding the app permission can trigger these test actions; this must stay
		// paired with the unregister in onDestroy.
		registerReceiver(testBroadcastReceiver, filter, "coderhouse.permission.phonecall_app", null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "onStartCommand");
		Intent startRecorderintent = new Intent("coderhouse.intent.action.ACTION_RECORDER_SERVICE_STARTED");
		// Only receivers holding the same app permission get the started broadcast.
		sendBroadcast(startRecorderintent, "coderhouse.permission.phonecall_app");
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
		// Releases the encoder if a recording is still open when the service dies. The failed flag
		// is also cleared so a stale failure is not reported on the next start.
		mRecorder.insureRelease();
		mPrefs.setLastRecordFailed(false);
		DatabaseManager.getInstance().close();
		unregisterReceiver(testBroadcastReceiver);
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(mRecorder, PhoneStateListener.LISTEN_NONE);
	}
	
	private BroadcastReceiver testBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action != null) {
				Log.d(LOG_TAG, "testBroadcastReceiver " + action);
				if (TEST_START.equals(action)) {
					mHandler.obtainMessage(MSG_TEST_START).sendToTarget(); 
				} else if (TEST_STOP.equals(action)) {
					mHandler.obtainMessage(MSG_TEST_STOP).sendToTarget();
				}
			}
		}
	};

	private void test (String incomingNumber) {
		
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(PhoneColumns.CONTENT_URI, new String[] {
		"_id", "all_call_filter", "contacts_filter", "unknown_filter" },
				"phone_number =? ", new String[] {incomingNumber}, null);

		Log.d(LOG_TAG, "onCallStateChanged " + "OFFHOOK filter mode " + mCallNumberFilterMode);
		if (cursor != null && cursor.moveToFirst()) {
			
			Log.d(LOG_TAG, "onCallStateChanged " + "OFFHOOK mIsNumberInAppDB ");
			mPhoneColumnsID = cursor.getLong(0);
			int filterAll = cursor.getInt(1);
			int filterContact = cursor.getInt(2);
			int filterUnknown = cursor.getInt(3);
			Log.d(LOG_TAG, "onCallStateChanged " + "OFFHOOK mIsNumberInAppDB " +
					      "filterAll " + filterAll + " filterContact " + filterContact +
					      " filterUnknown " + filterUnknown);
			mIsNumberInAppDB = true;
		}
	}
	
	/**
	 * Drives one recording per call. RINGING marks the call as incoming, OFFHOOK decides whether
	 * to record and starts it, and IDLE stops it and stores the result.
	 */
	private final class PhoneCallRecorder extends PhoneStateListener {
		private boolean isInCall = false;
		private long startTime;
		private long duration;
		private String phoneNo;
		private File file;
		private EncodeAudioRecorder mRecorder;
		
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.d(LOG_TAG, "incomingNumber-->" + incomingNumber);
			super.onCallStateChanged(state, incomingNumber);
			switch(state){
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d(LOG_TAG, "onCallStateChanged " + "IDLE number " + incomingNumber);
				// The recording is stored under the number it started with: a phone often gives
				// IDLE no number, or the number of another call.
				if (mCurrentState == State.RECORDING) {
					stopRecord(phoneNo);
				}
				isInCall = false;
				mCurrentState = State.IDLE;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.d(LOG_TAG, "onCallStateChanged " + "RINGING number " + incomingNumber);
				// isInCall is stored with the recording; an outgoing call skips RINGING, so it
				// keeps the false set at the last idle or failure.
				if (mCurrentState != State.RECORDING) {
					isInCall = true;
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(LOG_TAG, "onCallStateChanged " + "OFFHOOK number " + incomingNumber);
				boolean allow;
				// Runtime permissions exist from API 23; below that they are granted at install.
				// Without them the call is silently not recorded, with no notice.
				if (Build.VERSION.SDK_INT >= 23) {
					allow = (ActivityCompat.checkSelfPermission(PhoneCallRecordService.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
							&& (ActivityCompat.checkSelfPermission(PhoneCallRecordService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
				} else {
					allow = true;
				}
				if (!allow) {
					return;
				}
				// Ignores OFFHOOK while recording is switched off or a recording is already
				// running, for example a second call answered mid-call.
				if (!mIsOpenRecorder || mCurrentState == State.RECORDING) {
					return;
				}
				phoneNo = incomingNumber;
				boolean needRecord = true;

				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(PhoneColumns.CONTENT_URI, new String[] {
				"_id", "all_call_filter", "contacts_filter", "unknown_filter" },
						"phone_number =? ", new String[] {incomingNumber}, null);

				int filterAll = 0;
				int filterContact = 0;
				int filterUnknown = 0;
				if (cursor != null && cursor.moveToFirst()) {
					
					Log.d(LOG_TAG, "onCallStateChanged " + "OFFHOOK mIsNumberInAppDB ");
					mPhoneColumnsID = cursor.getLong(0);
					filterAll = cursor.getInt(1);
					filterContact = cursor.getInt(2);
					filterUnknown = cursor.getInt(3);
					mIsNumberInAppDB = true;
				} else {
					// Number not known to the app yet: look it up in the system contacts
					Uri lookupUri = Uri.withAppendedPath(
							ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
							incomingNumber);
				    ContentResolver cr = getContentResolver();
				    String[] projection = new String[] {
			    		ContactsContract.Contacts._ID,
			    		ContactsContract.Contacts.DISPLAY_NAME,
			    		ContactsContract.Contacts.SORT_KEY_PRIMARY
					};
				    Cursor row = cr.query(lookupUri,
								projection, null, null, null);
					if (row.moveToFirst()) {
						long contentID = row.getLong(0);

						String displayName = row.getString(1);

						String sortKey = row.getString(2);

						ContentValues values = new ContentValues();
						values.put("phone_number", incomingNumber);
						values.put("content_id", contentID);
						values.put("display_name", displayName);
						values.put("sort_key", sortKey);
						values.put("all_call_filter", 0);
						values.put("contacts_filter", 0);
						values.put("unknown_filter", 1);
						mPhoneColumnsID = ContentUris.parseId(
								getContentResolver().insert(PhoneColumns.CONTENT_URI, values));
						filterAll = 0;
						filterContact = 0;
						filterUnknown = 1;
						values.clear();
						mIsNumberInAppDB = true;
					} else {
						mIsNumberInAppDB = false;
						Log.d(LOG_TAG, "onCallStateChanged " + "OFFHOOK mIsNumberInAppDB false");
					}
					row.close();
				}
				if (cursor != null) {
					cursor.close();
				}
				// Mode 1 records a listed number only when all_call_filter > 0, and always records
				// unlisted ones. Mode 2 records listed numbers only when contacts_filter > 0 and
				// never unlisted ones. Mode 3 uses unknown_filter and records unlisted ones. Any
				// other mode leaves needRecord true.
				if (1 == mCallNumberFilterMode) {
					Log.d(LOG_TAG, "onCallStateChanged " + "OFFHOOK mIsNumberInAppDB VALUE_PREF_CONTACTS_FILTER_ALL" );
					if (mIsNumberInAppDB) {
						Log.d(LOG_TAG, "onCallStateChanged " + "OFFHOOK mIsNumberInAppDB VALUE_PREF_CONTACTS_FILTER_ALL" + filterAll);
						needRecord = filterAll > 0;
					} else {
						needRecord = true;
					}
				} else if (2 == mCallNumberFilterMode) {
					if (mIsNumberInAppDB) {
						needRecord = filterContact > 0;
					} else {
						needRecord = false;
					}
				} else if (3 == mCallNumberFilterMode) {
					if (mIsNumberInAppDB) {
						needRecord = filterUnknown > 0;
					} else {
						needRecord = true;
					}
				}
				
				if (needRecord) {
					boolean ret = startRecord(phoneNo);
					if (!ret) {
						// Clears the incoming mark so a failed start does not carry it into the
						// next call.
						isInCall = false;
					}
				}
				break;
			}
		}
		
		/**
		 * Returns false when the encoder cannot be prepared. In that case no state changes to
		 * RECORDING, the failed flag is set and the empty file is removed.
		 */
		private boolean startRecord(String incomingNumber) {
			boolean ret = true;
			startTime = System.currentTimeMillis();
			
			// The name comes from the start time plus the suffix chosen at this moment, so a
			// format change only affects the next recording.
			file = new File(Utils.getDefaultDir(), Utils.formatDateToStr(startTime) + mOutputSuffix);
			// The file is created before prepare, which is why the failure path deletes it.
			Utils.touch(file);
			mRecorder = EncodeAudioRecorder.getInstance();
			boolean isPrepared = mRecorder.prepare(file);
			if (isPrepared){
				mRecorder.start();
				mCurrentState = State.RECORDING;
				mPrefs.setLastRecordFailed(false);
				if (mEnableNotification) {
					notifyRecording(incomingNumber);
				}
			} else {
				mPrefs.setLastRecordFailed(true);
				notifyFailedRecord(incomingNumber);
				file.delete();
				ret = false;
			}
			return ret;
		}
		
		private void stopRecord(String incomingNumber) {
			mRecorder.stop();
			
			String name = Utils.queryContactsNameByNumber(getApplicationContext(), incomingNumber);
			// Wall-clock milliseconds from startRecord to here, including the time spent stopping
			// the encoder and looking up the contact.
			duration = System.currentTimeMillis() - startTime;
			//Remove the file's tail if necessary.
			String title = file.getName();
			// Keeps everything before the first dot: "abc.mp3" becomes "abc".
			title = title.substring(0, title.indexOf("."));
			// Listed numbers link the record to their phone row _id; unlisted numbers are stored
			// with a null link.
			if (mIsNumberInAppDB) {
				Cursor cursor = getContentResolver().query(PhoneColumns.CONTENT_URI, null, 
						"phone_number =? ",
						new String[] {incomingNumber}, null);
				final int indexID = cursor.getColumnIndex("_id");
				if (cursor.moveToFirst()) {
					PhoneCallRecordDBContrl.insert(getContentResolver(), RecordColumns.CONTENT_URI, 
							title, file.getAbsolutePath(), duration, startTime, incomingNumber, name, isInCall, false, 
							String.valueOf(cursor.getLong(indexID)));
					
				}
				cursor.close();
			} else {
				PhoneCallRecordDBContrl.insert(getContentResolver(), RecordColumns.CONTENT_URI, 
						title, file.getAbsolutePath(), duration, startTime, incomingNumber, name, isInCall, false, null);
			}
			
			if (mEnableNotification) {
				notifyFinishRecord(incomingNumber);
			}
		}


		public void insureRelease() {
			if (mRecorder != null) {
				mRecorder.insureRelease();
			}
			
		}
	}
	
	public void openRecorder(boolean isOpen) {
		mIsOpenRecorder = isOpen;
	}
	
	public void enableNotification(boolean enable) {
		mEnableNotification = enable;
	}
	
	public void changeOutputFileSuffix(String suffix) {
		mOutputSuffix = suffix;
	}
	
	
	public void setCallNumberFilterMode(int filterMode) {
		mCallNumberFilterMode = filterMode;
	}

	/**
	 * Holds the service weakly so queued messages do not keep a destroyed service reachable.
	 */
	static class IncomingHandler extends Handler {
		
		private WeakReference<PhoneCallRecordService> serviceRef;
		
		public IncomingHandler(PhoneCallRecordService s) {
			serviceRef = new WeakReference<PhoneCallRecordService>(s);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle b;
			switch (msg.what) {
			case MSG_OPEN_RECORD:
				boolean open = false;
				// Any arg1 other than 1 switches recording off.
				if (msg.arg1 == 0) {
					open = false;
				} else if (msg.arg1 == 1) {
					open = true;
				}
				serviceRef.get().openRecorder(open);
				break;
			case MSG_ENABLE_NOTIFICATION:
				boolean enable = false;
				// Any arg1 other than 1 turns notifications off.
				if (msg.arg1 == 0) {
					enable = false;
				} else if (msg.arg1 == 1) {
					enable = true;
				}
				serviceRef.get().enableNotification(enable);
				break;
				case MSG_OUTPUT_FORMAT:
					b = (Bundle) msg.obj;
					if (b != null && b instanceof Bundle) {
						String value = b.getString("pref_output_format");
						// Values other than "3GPP" or "MPEG" leave the current suffix unchanged.
						if ("3GPP".equals(value)) {
							serviceRef.get().changeOutputFileSuffix(SUFFIX_3GPP);
						} else if ("MPEG".equals(value)) {
							serviceRef.get().changeOutputFileSuffix(SUFFIX_MPEG);
						}
					}
					break;
				case MSG_CHANGE_CONTACTS_FILTER_MODE:
					// arg1 is stored as is; the meaning of modes 1 to 3 is applied at OFFHOOK.
					serviceRef.get().setCallNumberFilterMode(msg.arg1);
					break;
				case MSG_TEST_START:
					// Feeds a synthetic OFFHOOK through the normal path, so the permission, on/off
					// and filter checks still apply.
					serviceRef.get().mRecorder.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
					break;
				case MSG_TEST_STOP:
					serviceRef.get().mRecorder.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "5550100");
					break;
				default:
					break;
			}
		}
		
	}
	
	private void notifyRecording(String phoneNumber) {
		Log.d(LOG_TAG, "notifyRecording-->" + phoneNumber);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
				 .setSmallIcon(R.drawable.notify_logo)
				 .setContentTitle(getResources().getString(R.string.notify_recording))
				 .setContentText(getResources().getString(R.string.notify_number, phoneNumber));
		
		mNotificationManager.notify(ID_NOTIFY_START_RECORD, builder.build());
	}
	
	private void notifyFailedRecord(String phoneNumber) {
		Intent resultIntent = new Intent(this, LauncherActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
				 .setSmallIcon(R.drawable.notify_logo)
				 .setContentTitle(getResources().getString(R.string.notify_failed_to_record))
				 .setContentText(getResources().getString(R.string.notify_number, phoneNumber))
				 .setContentIntent(pendingIntent);

		Notification notification = builder.build();
		// Auto-cancel removes the notice once it is tapped; FLAG_ONE_SHOT lets the PendingIntent
		// fire only once.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(ID_NOTIFY_START_RECORD, notification);
	}
	
	private void notifyFinishRecord(String phoneNumber) {
		// Removes the ongoing "recording" notice before posting the finish notice under its own
		// ID.
		mNotificationManager.cancel(ID_NOTIFY_START_RECORD);
		
		Intent resultIntent = new Intent(this, LauncherActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext())
				 .setSmallIcon(R.drawable.notify_logo)
				 .setContentTitle(getResources().getString(R.string.notify_finish_record, phoneNumber))
				 .setContentText(getResources().getString(R.string.notify_number, phoneNumber))
				 .setContentIntent(pendingIntent);

		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(ID_NOTIFY_FINISH_RECORD, notification);
	}
}
