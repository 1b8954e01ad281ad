/*
 * Declares the JNI entry points of the native JniPhoneCallRecorder library. init sets the input
 * and output rates, channel count, bitrate and quality, encode and flush fill a caller's byte
 * buffer, and close ends the session.
 */
package net.fenvaro.phonecallrecorder.core;

public class MP3Encoder {
	/*
	 * When quality is unspecified, it is set to 7.
	 */
	public static native void init(int inSamplerate, int outChannel, int outSamplerate,int outBitrate,int quality);
	
	public static native int encode(short[] buffer_l, short[] buffer_r,int samples, byte[] mp3buf);
	
	public static native int flush(byte[] mp3buf);

	public static native void close();
	
	public static void init(int inSamplerate, int outChannel, int outSamplerate,int outBitrate) {
		init(inSamplerate, outChannel, outSamplerate, outBitrate, 7);
	}

	static {
		// Loaded in the static initialiser, so the native methods are bound before their first
		// use. A missing library makes class initialisation fail.
		System.loadLibrary("JniPhoneCallRecorder");
	}

}
