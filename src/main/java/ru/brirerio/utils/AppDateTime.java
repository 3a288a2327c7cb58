package ru.brirerio.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Locale;

/**
 * The clock helpers of com.brirerio.auxiliary.utils.AppDateTime plus the texts the screens show.
 */
public class AppDateTime extends com.brirerio.auxiliary.utils.AppDateTime {

    /**
     * "mm:ss" of a duration in seconds, e.g. 75 gives "01:15".
     */
    public static String formatDurationToMin(int aSeconds) {
        // Minutes do not wrap at the hour: 3725 gives "62:05". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", aSeconds / 60, aSeconds % 60);
    }

    /**
     * Date and time of aMs in the phone's formats.
     */
    public static String parseMsDateToUserFreendly(Context aContext, long aMs) {
        Date date = new Date(aMs);
        // Date and time follow the phone's own formats separately and are joined by one space.
        return DateFormat.getDateFormat(aContext).format(date) + " " + DateFormat.getTimeFormat(aContext).format(date);
    }
}
