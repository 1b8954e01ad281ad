package net.fenvaro.phonecallrecorder.core;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Encodes the PCM held in a RingBuffer to MP3 on its own Looper thread and writes it to the
 * stream. Each periodic notification from AudioRecord encodes what is buffered. MSG_STOP encodes
 * the rest, flushes LAME, closes the stream and the encoder, and ends the thread.
 */
public class DataEncodeThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {
	static final int MSG_STOP = 1;

	private final RingBuffer mRingBuffer;
	private final FileOutputStream mFileOutputStream;
	private final byte[] mBuffer;
	private final short[] mSamples;
	private final byte[] mMp3Buffer;
	private final CountDownLatch mHandlerReady = new CountDownLatch(1);
	private Handler mHandler;

	/**
	 * bufferSize is the most PCM bytes encoded in one LAME call. The ring buffer must hold mono
	 * 16-bit little-endian samples.
	 */
	public DataEncodeThread(RingBuffer ringBuffer, FileOutputStream os, int bufferSize) {
		mRingBuffer = ringBuffer;
		mFileOutputStream = os;
		mSamples = new short[bufferSize / 2];
		mBuffer = new byte[mSamples.length * 2];
		// LAME asks for 1.25 * samples + 7200 bytes in the worst case.
		mMp3Buffer = new byte[(int) (7200 + mSamples.length * 1.25)];
	}

	@Override
	public void run() {
		Looper.prepare();
		mHandler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_STOP) {
					finish();
				}
			}
		};
		mHandlerReady.countDown();
		Looper.loop();
	}

	/**
	 * Returns the handler of this thread, waiting until run has created it.
	 */
	public Handler getHandler() {
		try {
			mHandlerReady.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return mHandler;
	}

	@Override
	public void onMarkerReached(AudioRecord recorder) {
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
		encodeBuffered();
	}

	/**
	 * Encodes and writes everything the ring buffer holds now. The recorder writes whole samples,
	 * so each read gives an even byte count.
	 */
	private void encodeBuffered() {
		int count;
		while ((count = mRingBuffer.read(mBuffer, mBuffer.length)) > 0) {
			int samples = count / 2;
			for (int i = 0; i < samples; i++) {
				mSamples[i] = (short) ((mBuffer[2 * i] & 0xff) | (mBuffer[2 * i + 1] << 8));
			}
			int encoded = MP3Encoder.encode(mSamples, mSamples, samples, mMp3Buffer);
			write(encoded);
		}
	}

	private void write(int len) {
		if (len > 0) {
			try {
				mFileOutputStream.write(mMp3Buffer, 0, len);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Encodes the remaining data, writes the final frames and releases the stream and encoder.
	 * Quitting the Looper lets run return.
	 */
	private void finish() {
		try {
			encodeBuffered();
			write(MP3Encoder.flush(mMp3Buffer));
			try {
				mFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			MP3Encoder.close();
		} finally {
			Looper.myLooper().quit();
		}
	}
}
