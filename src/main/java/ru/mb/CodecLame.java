/*
 * Declares entry points of the native library codeclame, which the static block loads when the
 * class is initialized. A load failure therefore surfaces on first use of the class.
 */
package ru.mb;

public class CodecLame {

    static {
        System.loadLibrary("codeclame");
    }

    public static native void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality);

    public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate)
    {
        // Forwards to the native init with quality fixed at 7.
        init(inSampleRate, outChannel, outSampleRate, outBitrate, 7);
    }

    public static native int encode(short[] buf_pcm_l, short[] buf_pcm_r, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

    public static native void close();

}
