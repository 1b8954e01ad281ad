package com.calrania.call.callrecorder.phonecallrecorder;

/** A recorded section's playback callback; no caller invokes a method of it. */
interface IRemotePlaybackServiceCallback {
}
