/*
 * Keeps one shared registry of listeners keyed by string and broadcasts app, record and sync
 * events to them. Listeners join through AddCallbackItem and leave through ClearCallbackItem. Each
 * Fire method starts a new thread that walks the registry's current values and calls the matching
 * handler on each listener. Handlers run off the caller's thread, and separate fire calls use
 * separate threads, so events may reach listeners out of order.
 */
package ru.brirerio.app;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.brirerio.app.AppEvents.CallbackAppEvents;
import ru.brirerio.app.AppEvents.TypeEventsApp;
import ru.brirerio.app.AppEvents.TypeEventsRecord;
import ru.brirerio.app.AppEvents.TypeEventsSync;
import ru.brirerio.log.Loger;
import ru.brirerio.sync.ItemTaskSync;

public class EventManager {
    /**
     * Volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile EventManager _instance = null;
    private Map<String, CallbackAppEvents> callbackItems = null;

    /**
     * Only the first call's context reaches the constructor; later calls return the existing
     * instance whatever they pass.
     */
    public static EventManager getInstance(Context context) {

        if(_instance == null) {
            synchronized (EventManager.class) {
                if(_instance == null) {
                    _instance = new EventManager(context);
                }
            }
        }
        return _instance;
    }

    /**
     * The context is ignored, and a direct call creates a registry separate from the one
     * getInstance returns.
     */
    public EventManager(Context context) {
        callbackItems = new ConcurrentHashMap<String, CallbackAppEvents> ();
    }

    public void ClearCallbackItem(String aKeyCallback) {
        Loger.ToLogDebug("[!!!] ClearCallbackItem for " + aKeyCallback);
        // A missing key is only logged, so clearing twice is harmless.
        if(callbackItems.containsKey(aKeyCallback)) {
            callbackItems.remove(aKeyCallback);
        } else {
            Loger.ToLogDebug("clearProcessCommandPacket: " + aKeyCallback);
        }
    }

    public void AddCallbackItem(String aKeyCallback, CallbackAppEvents aItemCallback) {

        Loger.ToLogDebug("AddCallbackItem for " + aKeyCallback);
        // A duplicate key keeps the first callback and drops the new one; a null key or callback
        // makes ConcurrentHashMap throw NullPointerException.
        if(!callbackItems.containsKey(aKeyCallback)) {
            callbackItems.put(aKeyCallback, aItemCallback);
        } else {
            Loger.ToLogDebug("[!!!] AddCallbackItem: " + aKeyCallback);
        }
    }

    public void FireCallbackEventApp(final TypeEventsApp aEventApp, final String aDescription)
    {
        // The caller returns at once, and an exception from one handler ends only this thread,
        // skipping the listeners after it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(callbackItems != null && callbackItems.size() > 0) {
                    // The concurrent map lets listeners be added or removed while this loop runs,
                    // without ConcurrentModificationException.
                    for (CallbackAppEvents item : callbackItems.values()) {
                        if(item != null) {
                            item.onEventApp(aEventApp, aDescription);
                        }
                    }
                }
            }
        }).start();
    }

    public void FireCallbackEventRecord(final String aIdCall, final TypeEventsRecord aEventApp, final String aDescription)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(callbackItems != null && callbackItems.size() > 0) {
                    for (CallbackAppEvents item : callbackItems.values()) {
                        if(item != null) {
                            item.onEventRecord(aIdCall, aEventApp, aDescription);
                        }
                    }
                }
            }
        }).start();
    }

    public void FireCallbackEventSync(final ItemTaskSync aItemTaskSync, final TypeEventsSync aEventSync, final String aDescription)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(callbackItems != null && callbackItems.size() > 0) {
                    for (CallbackAppEvents item : callbackItems.values()) {
                        if(item != null) {
                            item.onEventSync(aItemTaskSync, aEventSync, aDescription);
                        }
                    }
                }
            }
        }).start();
    }
}
