package com.calrania.call.callrecorder.phonecallrecorder;

/** Hears a clean of CleanAllService: how many records it begins with, progress and the end. */
interface IRemoteCleanServiceCallback {
	void onBeginClean(int count);
	void onProgressUpdate(int progress);
	void onFinishClean();
}
