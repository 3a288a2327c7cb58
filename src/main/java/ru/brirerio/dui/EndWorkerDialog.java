/*
 * Callback DiallogWorker runs on the UI thread once the work has ended.
 */
package ru.brirerio.dui;

public interface EndWorkerDialog {
    void OnFinalAction();
}
