package net.fenvaro.phonecallrecorder.core;

/**
 * A fixed-size byte FIFO between one writer thread and one reader thread. Every method locks the
 * buffer briefly and none of them waits for data or for space.
 */
public class RingBuffer {
	private final byte[] mBuffer;
	private int mReadPos = 0;
	private int mCount = 0;

	public RingBuffer(int size) {
		mBuffer = new byte[size];
	}

	/**
	 * Appends the first len bytes of buf. When there is not room for all of them, the bytes that
	 * fit are kept and the rest are dropped; data already buffered is never overwritten. Returns
	 * the number of bytes stored.
	 */
	public synchronized int write(byte[] buf, int len) {
		int n = Math.min(len, mBuffer.length - mCount);
		int writePos = mReadPos + mCount;
		if (writePos >= mBuffer.length) {
			writePos -= mBuffer.length;
		}
		int first = Math.min(n, mBuffer.length - writePos);
		System.arraycopy(buf, 0, mBuffer, writePos, first);
		System.arraycopy(buf, first, mBuffer, 0, n - first);
		mCount += n;
		return n;
	}

	/**
	 * Moves up to len buffered bytes into buf, oldest first. Returns the number of bytes read, 0
	 * when the buffer is empty.
	 */
	public synchronized int read(byte[] buf, int len) {
		int n = Math.min(len, mCount);
		int first = Math.min(n, mBuffer.length - mReadPos);
		System.arraycopy(mBuffer, mReadPos, buf, 0, first);
		System.arraycopy(mBuffer, 0, buf, first, n - first);
		mReadPos += n;
		if (mReadPos >= mBuffer.length) {
			mReadPos -= mBuffer.length;
		}
		mCount -= n;
		return n;
	}
}
