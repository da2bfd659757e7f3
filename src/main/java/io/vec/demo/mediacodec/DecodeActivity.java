/*
 * Declares static native entry points whose JNI library loads once at class initialization.
 */
package io.vec.demo.mediacodec;

public class DecodeActivity
{
    static {
        System.loadLibrary("system_jni_con");
    }
    public static native int ToneBegin(String cmd, String format, String url, String chn);
    public static native int FeedExit();
}
