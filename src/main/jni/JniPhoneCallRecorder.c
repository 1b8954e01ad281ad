/*
 * Native methods of net.fenvaro.phonecallrecorder.core.MP3Encoder over LAME. The Java API is
 * static, so one encoder is shared by all callers. Link with -lmp3lame.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *glf = NULL;

JNIEXPORT void JNICALL Java_net_fenvaro_phonecallrecorder_core_MP3Encoder_init(JNIEnv *env,
		jclass cls, jint inSamplerate, jint outChannel, jint outSamplerate, jint outBitrate,
		jint quality) {
	/* A second init replaces the previous encoder. */
	if (glf != NULL) {
		lame_close(glf);
	}
	glf = lame_init();
	lame_set_in_samplerate(glf, inSamplerate);
	lame_set_num_channels(glf, outChannel);
	lame_set_out_samplerate(glf, outSamplerate);
	lame_set_brate(glf, outBitrate);
	lame_set_quality(glf, quality);
	lame_init_params(glf);
}

JNIEXPORT jint JNICALL Java_net_fenvaro_phonecallrecorder_core_MP3Encoder_encode(JNIEnv *env,
		jclass cls, jshortArray buffer_l, jshortArray buffer_r, jint samples, jbyteArray mp3buf) {
	jshort *l = (*env)->GetShortArrayElements(env, buffer_l, NULL);
	jshort *r = (*env)->GetShortArrayElements(env, buffer_r, NULL);
	jsize mp3buf_size = (*env)->GetArrayLength(env, mp3buf);
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);

	int result = lame_encode_buffer(glf, l, r, samples, (unsigned char *) out, mp3buf_size);

	/* The input arrays are unchanged, so they are not copied back. */
	(*env)->ReleaseShortArrayElements(env, buffer_l, l, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, buffer_r, r, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	return result;
}

JNIEXPORT jint JNICALL Java_net_fenvaro_phonecallrecorder_core_MP3Encoder_flush(JNIEnv *env,
		jclass cls, jbyteArray mp3buf) {
	jsize mp3buf_size = (*env)->GetArrayLength(env, mp3buf);
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);

	int result = lame_encode_flush(glf, (unsigned char *) out, mp3buf_size);

	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	return result;
}

JNIEXPORT void JNICALL Java_net_fenvaro_phonecallrecorder_core_MP3Encoder_close(JNIEnv *env,
		jclass cls) {
	lame_close(glf);
	glf = NULL;
}
