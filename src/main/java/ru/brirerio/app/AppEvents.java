/*
 * Declares three groups of events, for the app, for a call's recording and for a sync task, and
 * one callback with a method per group. App events carry only a description, record events also
 * the call's id, and sync events the ItemTaskSync concerned.
 */
package ru.brirerio.app;

import ru.brirerio.sync.ItemTaskSync;

/**
 * The events EventManager delivers: of the app, of a call's recording and of a sync task.
 */
public class AppEvents {

    public enum TypeEventsApp {
        STARTUP,
        CHANGE_STATE_APP_ON,
        CHANGE_STATE_APP_OFF,
        AUTO_DELETE_RECORDS
    }

    public enum TypeEventsRecord {
        RECORDING_CALL,
        END_RECORD_CALL,
        RECORD_CALL_FAILED,
        RECORD_SKIP
    }

    public enum TypeEventsSync {
        SYNCING,
        SYNCING_WAIT,
        END_SYNC,
        END_SYNC_PLUS_DELETE,
        SYNC_ERROR
    }

    public interface CallbackAppEvents {
        void onEventApp(TypeEventsApp aEventApp, String aDescription);

        void onEventRecord(String aIdCall, TypeEventsRecord aEventRecord, String aDescription);

        void onEventSync(ItemTaskSync aItemTaskSync, TypeEventsSync aEventSync, String aDescription);
    }
}
