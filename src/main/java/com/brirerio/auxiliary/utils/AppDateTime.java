package com.brirerio.auxiliary.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clock helpers: Unix time in seconds, milliseconds, and the name of a day's folder of records.
 */
public class AppDateTime {

    public static long GetUnixTime() {
        // Truncates rather than rounds: 1700000000999 ms gives 1700000000 s.
        return System.currentTimeMillis() / 1000L;
    }

    public static long GetMs() {
        return System.currentTimeMillis();
    }

    /**
     * The folder of records made on the day of aUnixTime (seconds), e.g. "2020-03-14".
     */
    public static String GetDirNameByUnixTime(long aUnixTime) {
        // Formats in the device's time zone. Locale.US keeps the digits ASCII. The long multiply
        // avoids int overflow.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(aUnixTime * 1000L));
    }
}
