/*
 * Writes a message to the Android log at debug, info, error or warning level. Each level has a
 * one-argument form that passes a null class, so the line gets the shared TAG, and a two-argument
 * form tagged with the class's simple name. Every method returns whether Log reported writing more
 * than zero bytes.
 */
package com.brirerio.auxiliary.logs;

import android.util.Log;

/**
 * Writes debug, info, error and warning lines to the Android log under the caller's class name.
 */
public class Loger {
    private static final String TAG = "brirerio";

    public static boolean ToLdbg(String aInfo) {
        return ToLdbg(aInfo, null);
    }

    public static boolean ToLdbg(String aInfo, Class<?> aClass) {
        // String.valueOf turns a null message into the text "null".
        return Log.d(tag(aClass), String.valueOf(aInfo)) > 0;
    }

    public static boolean ToInfo(String aInfo) {
        return ToInfo(aInfo, null);
    }

    public static boolean ToInfo(String aInfo, Class<?> aClass) {
        return Log.i(tag(aClass), String.valueOf(aInfo)) > 0;
    }

    public static boolean ToErrs(String aInfo) {
        return ToErrs(aInfo, null);
    }

    public static boolean ToErrs(String aInfo, Class<?> aClass) {
        return Log.e(tag(aClass), String.valueOf(aInfo)) > 0;
    }

    public static boolean ToWrngs(String aInfo) {
        return ToWrngs(aInfo, null);
    }

    public static boolean ToWrngs(String aInfo, Class<?> aClass) {
        return Log.w(tag(aClass), String.valueOf(aInfo)) > 0;
    }

    private static String tag(Class<?> aClass) {
        return aClass == null ? TAG : aClass.getSimpleName();
    }
}
