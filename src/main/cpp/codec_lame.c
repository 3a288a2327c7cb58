/* The native half of ru.mb.CodecLame: one LAME encoder for the app, driven through JNI. */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_ru_mb_CodecLame_init(JNIEnv *env, jclass cls, jint inSampleRate, jint outChannel,
                                                 jint outSampleRate, jint outBitrate, jint quality)
{
    if (lame != NULL)
        lame_close(lame);
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, outChannel);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

/* Returns the bytes written to mp3buf, or LAME's negative error code (-1: mp3buf too small). */
JNIEXPORT jint JNICALL Java_ru_mb_CodecLame_encode(JNIEnv *env, jclass cls, jshortArray bufLeft, jshortArray bufRight,
                                                   jint samples, jbyteArray mp3buf)
{
    jshort *left = (*env)->GetShortArrayElements(env, bufLeft, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, bufRight, NULL);
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_buffer(lame, left, right, samples, (unsigned char *) out, size);
    (*env)->ReleaseShortArrayElements(env, bufLeft, left, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, bufRight, right, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT jint JNICALL Java_ru_mb_CodecLame_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf)
{
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_flush(lame, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT void JNICALL Java_ru_mb_CodecLame_close(JNIEnv *env, jclass cls)
{
    if (lame != NULL)
        lame_close(lame);
    lame = NULL;
}
