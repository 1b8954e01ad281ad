/*
 * Records mono 16-bit PCM at 44.1 kHz from AudioRecord and passes the samples to a separate thread
 * that encodes MP3 into a file. prepare tries the voice-call source first, then the default
 * source, then the microphone. On success it opens the file, initialises the native MP3 encoder
 * and starts DataEncodeThread. start launches a thread running run, which moves each read into the
 * shared RingBuffer. stop only clears a flag. The recording thread then leaves its loop and calls
 * insureRelease, which tells the encoder thread to stop and joins it. prepare must return true
 * before start is called.
 */
package net.fenvaro.phonecallrecorder.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EncodeAudioRecorder implements Runnable{
	/**
	 * Holds the single shared instance, created on the first getInstance call.
	 */
	private static EncodeAudioRecorder mRecorder = null;
	private AudioRecord mAudioRecorder;
	private static final int AUDIO_SOURCE_DEFAULT = MediaRecorder.AudioSource.DEFAULT;
    private static final int AUDIO_SOURCE_MIC = MediaRecorder.AudioSource.MIC;
    private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_CALL;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final String LOG_TAG = "EncodeAudioRecorder";
    
    private PCMFormat mAudioFormat = PCMFormat.PCM_16BIT;
    
    private int bufferReadResult = 0;

    private byte[] mBuffer;
    private int mBufferSize;
    private RingBuffer mRingBuffer;
    private FileOutputStream mFileOutputStream=null;
    private DataEncodeThread mEncodeThread;
    /**
     * The field is volatile so that the recording thread sees a stop() made on another thread.
     */
    private volatile boolean mIsRecording = false;
    
    public static EncodeAudioRecorder getInstance(){
        if(mRecorder == null){
        	mRecorder = new EncodeAudioRecorder();
        }
        return mRecorder;
    }

    private EncodeAudioRecorder(){
    	
    }
    
    public boolean prepare(File mp3File){
    	boolean bInit = false;
    	int bufferSizeInBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE,CHANNEL_CONFIG, AUDIO_FORMAT);
    	int audioSourceMax = MediaRecorder.getAudioSourceMax();
    	Log.d(LOG_TAG, "prepare AudioSourceMax = " + audioSourceMax);
    	Log.d(LOG_TAG, "prepare bufferSizeInBytes = " + bufferSizeInBytes);
    	// AudioRecord reports ERROR_BAD_VALUE when it does not support this rate, channel and
    	// format combination.
    	if(bufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE){
    		return false;
    	}
    	// Sets a floor on the read size; for example, a reported minimum of 2048 becomes 4096.
    	if(bufferSizeInBytes < 4096){
    		bufferSizeInBytes=4096;
    	}
    	
    	//配置编码线程的bufferSize
    	mBufferSize = bufferSizeInBytes;
    	
    	//创建RingBuffer
    	mRingBuffer = new RingBuffer(mBufferSize * 10);

    	//给mBuffer指定大小
    	mBuffer = new byte[mBufferSize];
    	// The file is opened before any recorder exists, so the failure branch below has to close
    	// it.
    	try {
			mFileOutputStream = new FileOutputStream(mp3File);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    	
    	try{
    		// A bad parameter throws here, while other failures show up only through getState,
    		// which is checked next.
    		mAudioRecorder = new AudioRecord(AUDIO_SOURCE,
                    SAMPLE_RATE,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT, 
                    mBufferSize);
    	}catch(IllegalArgumentException e){
    		Log.e(LOG_TAG, "Failed to init AudioRecord with audio source VOICE_CALL");
    		if(mAudioRecorder != null){
    			mAudioRecorder.release();
    			mAudioRecorder = null;
    		}
    	}
    	bInit = (mAudioRecorder != null && mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED);
    	Log.d(LOG_TAG, "prepare AudioRecorder init " + (bInit?"OK" : "failed"));
    	
		if (!bInit){
			if (mAudioRecorder != null) {
				mAudioRecorder.release();
				mAudioRecorder = null;
			}
			mAudioRecorder = new AudioRecord(AUDIO_SOURCE_DEFAULT, SAMPLE_RATE, CHANNEL_CONFIG,
					AUDIO_FORMAT, bufferSizeInBytes);
			bInit = (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED);
			
			
			Log.d(LOG_TAG, "prepare 2 AudioRecorder init " + (bInit?"ok" : "failed"));
			if(!bInit){
				if (mAudioRecorder != null) {
					mAudioRecorder.release();
					mAudioRecorder = null;
				}
				mAudioRecorder = new AudioRecord(AUDIO_SOURCE_MIC, SAMPLE_RATE, CHANNEL_CONFIG,
						AUDIO_FORMAT, bufferSizeInBytes);
				bInit = (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED);
				Log.d(LOG_TAG, "prepare 3 AudioRecorder init " + (bInit?"ok" : "failed"));
			}
		}
        
		if (bInit){
			// Matches the capture settings: 44100 Hz in, one channel, 44100 Hz out, 32 as the
			// output bitrate, and the default quality of 7.
			MP3Encoder.init(SAMPLE_RATE, 1, SAMPLE_RATE, 32);

			// Create and run thread used to encode data
			// The thread will 
			// - read data from mRingBuffer
			// - encode them to mp3
			// - write the result to mFileOutputStream
			mEncodeThread = new DataEncodeThread(mRingBuffer, mFileOutputStream, mBufferSize);
			mEncodeThread.start();
			// The listener's callbacks run on the encoding thread's handler. A period of 160
			// frames means about every 3.6 ms at 44.1 kHz.
			mAudioRecorder.setRecordPositionUpdateListener(mEncodeThread, mEncodeThread.getHandler());
			mAudioRecorder.setPositionNotificationPeriod(160);
		
		}else{
			// On failure nothing is left open. mAudioRecorder stays null, so start must not be
			// called afterwards.
			if (mAudioRecorder != null) {
				mAudioRecorder.release();
				mAudioRecorder = null;
			}
			try {
				mFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bInit;
    }
    
    public void start(){
    	// The flag check keeps a second start from creating another recording thread.
    	if (!mIsRecording) {
	    	mIsRecording = true;
	    	mAudioRecorder.startRecording();
	    	Thread threadRecord = new Thread(this);
	    	threadRecord.setName("RecorderThread");
	    	threadRecord.start();
    	}
    }
    
    public void stop(){
        mIsRecording = false;
    }
    
    public void run() {
    	if (mAudioRecorder == null) {
    		return;
    	}
    	while (mIsRecording) {
    		if (mAudioRecorder!= null) { //防止stopRecording错误
    			// Each read blocks until up to one buffer of samples arrives. A 4096-byte buffer
    			// holds 2048 samples, about 46 ms, so the ring buffer's ten reads hold roughly 464
    			// ms.
    			bufferReadResult = mAudioRecorder.read(mBuffer, 0, mBufferSize);
    		}
    		if (bufferReadResult < 0)  //若是无数据返回０；若是发生错误，则返回负数
        	{
        		continue;
        	}
    		
    		// Only positive byte counts reach the ring buffer.
    		if (bufferReadResult != 0 && bufferReadResult != AudioRecord.ERROR_INVALID_OPERATION) {
    			mRingBuffer.write(mBuffer, bufferReadResult);
    		}
    	}

    	//Record over, release the things
    	insureRelease();
    }

    /**
     * The null check makes a second call do nothing, because the recorder is cleared on the first
     * call.
     */
    public void insureRelease(){
		if (mAudioRecorder != null) {
			mAudioRecorder.stop();
			mAudioRecorder.release();
			mAudioRecorder = null;
			// tell the encoding thread to stop
			Message.obtain(mEncodeThread.getHandler(), DataEncodeThread.MSG_STOP).sendToTarget();
			
			Log.d(LOG_TAG, "waiting for encoding thread");
			try {
				// Blocks the caller until the encoding thread has ended after receiving MSG_STOP.
				mEncodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(LOG_TAG, "done encoding thread");
		}
    }
}
