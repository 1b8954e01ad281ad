/*
 * Encodes raw PCM byte chunks into AAC-LC (audio/mp4a-latm, 44.1 kHz, two channels, 128 kbit/s)
 * with a MediaCodec encoder and appends each encoded output buffer to a file. The constructor
 * opens the file and configures and starts the codec. Each put call feeds one chunk and then
 * drains whatever output is ready. stop releases the codec and closes the stream, so calls must
 * come in the order constructor, put any number of times, then stop once.
 */
package net.fenvaro.phonecallrecorder.core;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder{


    private  MediaCodec mAudioCodec;
    private  MediaFormat mAudioFormat;
    private BufferedOutputStream mOutputStream;
    private File mOutputFile;
    /**
     * The byte count serves only to detect the first accepted chunk, whose timestamp becomes the
     * zero point for presentation times.
     */
    private long mAudioBytesReceived = 0, mAudioStartTime = 0;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public AudioEncoder(File outputFile){
        mOutputFile = outputFile;
        try {
            mOutputStream = new BufferedOutputStream(new FileOutputStream(mOutputFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mAudioFormat = new MediaFormat();
        mAudioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        mAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        try {
            mAudioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            mAudioCodec.configure(mAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioCodec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void put(byte[] pcmData, long timestamp) {
        ByteBuffer[] inputBuffers = mAudioCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mAudioCodec.getOutputBuffers();
        // A timeout of -1 makes this call block until the codec frees an input buffer. On a
        // negative index the chunk is dropped and neither counter changes.
        int inputBufferIndex = mAudioCodec.dequeueInputBuffer(-1);

        if(inputBufferIndex >= 0){
            // Times are relative to the first chunk. For example, timestamps 5,000,000 and then
            // 5,023,000 are queued as 0 and 23.
            if(mAudioBytesReceived == 0) mAudioStartTime = timestamp;
            mAudioBytesReceived += pcmData.length;
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // The chunk must fit in the codec's input buffer; ByteBuffer.put throws
            // BufferOverflowException if it does not.
            inputBuffer.put(pcmData);
            // The value passed is the difference from the start time divided by 1000.
            mAudioCodec.queueInputBuffer(inputBufferIndex, 0, pcmData.length,(timestamp - mAudioStartTime)/1000, 0);

            BufferInfo info = new BufferInfo();
            // Output is taken as far as the codec has it ready; waiting for more would wait on the
            // next put, which this very thread has to make.
            int outputBufferIndex = mAudioCodec.dequeueOutputBuffer(info, 0);
            // A negative index ends the loop. This covers both "try again later" and the
            // format-changed and buffers-changed notices.
            while(outputBufferIndex >= 0){
                // Copies exactly info.size bytes, starting at the buffer's current position.
                byte[] outData = new byte[info.size];
                outputBuffers[outputBufferIndex].get(outData);
                try {
                    mOutputStream.write(outData, 0, outData.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.e("AudioEncoder",outData.length+" bytes written");
                // Each output buffer must be handed back to the codec, or the codec runs out of
                // buffers to fill.
                mAudioCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mAudioCodec.dequeueOutputBuffer(info, 0);
            }
        }
    }

    /**
     * Ends the encoder and closes the file, so the bytes still buffered reach it.
     */
    public void stop(){
        mAudioCodec.stop();
        mAudioCodec.release();
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
