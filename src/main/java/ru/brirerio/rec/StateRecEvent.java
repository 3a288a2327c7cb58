/*
 * Holds a recording state result: an error flag and its description.
 */
package ru.brirerio.rec;

/**
 * Recording state event
 */

public class StateRecEvent {
    public StateRecEvent() {
        mError = false;
    }
    public boolean mError;
    public String mDescError;
}
