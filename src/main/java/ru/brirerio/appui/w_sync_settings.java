/*
 * Hosts f_sync_settings under a toolbar and keeps it in step with plugin set-up and the sync
 * queue. On each resume the fragment closes any plugin configuration for the primary plugin, and
 * the screen registers for app events; on pause it unregisters. Only sync events matter here: each
 * one refreshes the fragment's queue of records on the main thread.
 */
package ru.brirerio.appui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import ru.brirerio.app.AppEvents;
import ru.brirerio.app.AppMb;
import ru.brirerio.app.EventManager;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.sync.ItemTaskSync;

/**
 * The screen of f_sync_settings.
 */
public class w_sync_settings extends w_base implements AppEvents.CallbackAppEvents {
    private f_sync_settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.w_sync_settings);
        Toolbar toolbar = findViewById(R.id.materialup_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.plugins_sync);
        // After recreation the fragment manager already holds the fragment, so it is looked up
        // instead of being added a second time.
        if (savedInstanceState == null) {
            settings = new f_sync_settings();
            // commitNow attaches the fragment before onResume calls into it.
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, settings).commitNow();
        } else {
            settings = (f_sync_settings) getSupportFragmentManager().findFragmentById(R.id.settings_container);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the plugin's own settings: close that connection and read the plugins again
        settings.endConfigurePlug(SettingsManager.getInstance(this).GetString("PRIMARY_PLUG_FOR_SYNC", ""));
        // The screen is registered only while visible; onPause removes the entry under the same
        // class-name key.
        EventManager.getInstance(AppMb.getInstance()).AddCallbackItem(w_sync_settings.class.getName(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventManager.getInstance(AppMb.getInstance()).ClearCallbackItem(w_sync_settings.class.getName());
    }

    @Override
    public void onEventApp(AppEvents.TypeEventsApp aEventApp, String aDescription) {
    }

    @Override
    public void onEventRecord(String aIdCall, AppEvents.TypeEventsRecord aEventRecord, String aDescription) {
    }

    @Override
    public void onEventSync(ItemTaskSync aItemTaskSync, AppEvents.TypeEventsSync aEventSync, String aDescription) {
        // The fragment is updated on the main thread, whichever thread delivers the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                settings.updateQueneSyncRecords();
            }
        });
    }
}
