package com.calrania.call.callrecorder.phonecallrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calrania.call.callrecorder.utils.Utils;

/**
 * Observes phone state broadcasts and only logs when the record service is not running. It neither
 * starts the service nor records; the service listens for call state itself.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	private static final String TAG = "PhoneStateReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("TEST", "action-->" + action);
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			String state;
			String incomingNumber;
			Bundle bundle = intent.getExtras();
			state = bundle.getString(TelephonyManager.EXTRA_STATE);
			incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// Only RINGING and OFFHOOK are checked; the number extra is read but not used in any
			// branch.
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				// Nothing to do when the line goes idle.
			} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				if (!Utils.isPhoneCallRecordServiceStarted(context)) {
					Log.d(TAG, "onReceive EXTRA_STATE_RINGING PhoneCallRecordService not Started");
				}

			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				if (!Utils.isPhoneCallRecordServiceStarted(context)) {
					Log.d(TAG, "onReceive EXTRA_STATE_OFFHOOK PhoneCallRecordService not Started");
				}
			} 
		}
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			String phoneno = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}
	}

}
