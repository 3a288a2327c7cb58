/*
 * Forwards debug text to the auxiliary logger, tagged with this class; the Context overload
 * ignores its context.
 */
package ru.brirerio.log;

import android.content.Context;

public class Loger {
    public static boolean ToLogDebug(Context aContext, String aInfo) {
        return com.brirerio.auxiliary.logs.Loger.ToLdbg(aInfo, Loger.class);
    }

    public static boolean ToLogDebug(String aInfo) {
        return com.brirerio.auxiliary.logs.Loger.ToLdbg(aInfo, Loger.class);
    }
}
