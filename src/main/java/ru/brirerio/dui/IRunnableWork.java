/*
 * DoExecute runs on a background thread; a non-empty GetResult is then displayed.
 */
package ru.brirerio.dui;

public interface IRunnableWork {
    void DoExecute();

    String GetResult();
}
