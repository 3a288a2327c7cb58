/*
 * Work that reports progress through _callBack, which DiallogWorker sets before DoExecute runs;
 * the format string must take one integer, since each reported percent is formatted into it as the
 * dialog text.
 */
package ru.brirerio.dui;

public class ProgressRunnableWork extends RunnableWork {
    protected ProgressRunnableWorkCallBack _callBack;

    public void setProgressRunnableWorkCallBack(ProgressRunnableWorkCallBack aCallBack) {
        _callBack = aCallBack;
    }

    private String formatProcessString;

    public ProgressRunnableWork(String aFormatProcessString) {
        formatProcessString = aFormatProcessString;
    }

    public String getFormatProcessString() {
        return formatProcessString;
    }

    public interface ProgressRunnableWorkCallBack {
        void progresTo(int aPercent);
    }
}
