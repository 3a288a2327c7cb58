/*
 * Shared constants: byte result codes, two int values for repeat timing and count, a boundary
 * string and short log status labels.
 */
package ru.mb.net;

public class NetConstant {

    /**
     * The codes 0 through 5 each appear once, so any code maps to exactly one name.
     */
    public static final byte NoneError        = 3;
    public static final byte UnknowError      = 0;
    public static final byte ExApError        = 2;
    public static final byte NetWorkError     = 1;
    public static final byte ApplicationError = 5;
    public static final byte UserStopOper     = 4;

    public static final int  TimeoutSecRepeatUrl = 5;
    public static final int  RepeatSendUrl       = 5;

    public static String BOUNDARY_HTML = "AaB03x";

    public static final String logGood = "good";
    public static final String logErr = "err";
    public static final String logFail = "fail";

}
