/*
 * Broadcasts a ringing phone-state intent with an incoming number while no record service is
 * running, and checks that the receiver reports this as the first log line under its
 * PhoneStateReceiver tag.
 */
package com.calrania.call.callrecorder.phonecallrecorder;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.calrania.call.callrecorder.HostTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PhoneStateReceiverTest extends HostTestCase {
	@Test
	public void ringingWithoutTheRecordServiceIsLogged() {
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550199");

		app.sendBroadcast(ringing);
		// Idling lets the broadcast be delivered before the log is read.
		idle();

		assertEquals("onReceive EXTRA_STATE_RINGING PhoneCallRecordService not Started",
				ShadowLog.getLogsForTag("PhoneStateReceiver").get(0).msg);
	}
}
