package com.calrania.call.callrecorder.phonecallrecorder;

import com.calrania.call.callrecorder.phonecallrecorder.IRemoteCleanServiceCallback;

/** Binder of CleanAllService: its cleaning cycle, a clean at once, and listeners of a clean. */
interface IRemoteCleanService {
	void setCleanCycle(String day);
	void doCleanAllEvent();
	void registerCleanServiceCallback(IRemoteCleanServiceCallback cb);
	void unRegisterCleanServiceCallback(IRemoteCleanServiceCallback cb);
}
