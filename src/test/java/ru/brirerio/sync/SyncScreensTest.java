/*
 * Drives the sync settings screen and the sync queue screen with the StandInPlugin package
 * installed, and checks what they show, store and schedule. openSettings builds the settings
 * activity and returns its preference fragment. openSettingsWithPlugin also waits until the plugin
 * category lists the plugin. The dialog helpers read the newest MaterialDialog, and chooseItem
 * clicks a row in its list. Asynchronous results are awaited with SyncTest.waitFor, which keeps
 * idling the main looper while it polls.
 */
package ru.brirerio.sync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.brirerio.StandInPlugin;
import ru.brirerio.TestApp;
import ru.brirerio.app.AppEvents;
import ru.brirerio.app.EventManager;
import ru.brirerio.appui.f_sync_settings;
import ru.brirerio.appui.w_one;
import ru.brirerio.appui.w_sync_settings;
import ru.brirerio.appui.w_view_quene;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.jobs.ItemJob;
import ru.brirerio.plugs.ManagerSyncPlugins;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.storage.StorageSyncTask;
import sync.standin.StandInSyncPlugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brirerio.sync.SyncTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class SyncScreensTest extends TestApp {

    /**
     * Kept so tests can pause, resume or destroy the activity after opening it.
     */
    private ActivityController<w_sync_settings> screen;

    private f_sync_settings openSettings() {
        screen = Robolectric.buildActivity(w_sync_settings.class).setup();
        // Runs the queued main-thread work so the fragment is attached before it is looked up.
        shadowOf(getMainLooper()).idle();
        return (f_sync_settings) screen.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * The settings once the stand-in plugin is found and listed.
     */
    private f_sync_settings openSettingsWithPlugin() {
        StandInPlugin.install(app());
        f_sync_settings settings = openSettings();
        // Plugin discovery is asynchronous, so this waits until the first entry of the plugin
        // category carries the key sync_standin.
        waitFor(() -> firstPlug(settings) != null && "sync_standin".equals(firstPlug(settings).getKey()));
        return settings;
    }

    private static Preference firstPlug(f_sync_settings aSettings) {
        PreferenceCategory plugs = (PreferenceCategory) aSettings.findPreference("id_cat_plugs");
        // Returns null while the category is still empty, which lets waitFor poll before any entry
        // exists.
        return plugs.getPreferenceCount() == 0 ? null : plugs.getPreference(0);
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void chooseItem(int aPosition) {
        RecyclerView items = dialog().getRecyclerView();
        // The list has no child views until it is measured and laid out, so a fixed 1000 by 1000
        // size is forced before a row is clicked.
        items.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1000, 1000);
        items.getChildAt(aPosition).performClick();
        // Lets the click's handlers run before the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }

    private static JobInfo pendingJob() {
        List<JobInfo> jobs = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        for (JobInfo job : jobs) {
            // Only the app's background sync job counts; null means that job is not scheduled.
            if (job.getId() == ItemJob.ITEM_BACKGROUND_JOB)
                return job;
        }
        return null;
    }

    @Test
    public void settingsFindTheStandInAndOpenItsSettings() {
        f_sync_settings settings = openSettingsWithPlugin();
        assertEquals("Stand-in sync", firstPlug(settings).getTitle().toString());
        assertEquals("Version №1. Ready", firstPlug(settings).getSummary().toString());
        // Finding the plugin also makes it the primary sync plugin.
        assertEquals(StandInSyncPlugin.TAG, SettingsManager.getInstance(app()).GetString("PRIMARY_PLUG_FOR_SYNC", ""));
        // Auto sync is enabled here, while it stays disabled when no plugin connects.
        assertTrue(settings.findPreference("AUTO_SYNC_SETTING").isEnabled());

        firstPlug(settings).performClick();
        // Clicking the plugin opens a dialog with its description, version and state.
        assertEquals("Keeps the uploaded records in a folder on this phone. Version №1. Ready", dialog().getContentView().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> !ShadowLog.getLogsForTag(StandInSyncPlugin.TAG).isEmpty());
        // Confirming asks the plugin to open its settings, which it logs as checkActivity with the
        // path it was given.
        assertEquals("checkActivity /mbsoft/call", ShadowLog.getLogsForTag(StandInSyncPlugin.TAG).get(0).msg);
        // back from the plugin's settings, the connection closes and the plugins are read again
        int unbound = shadowOf(app()).getUnboundServiceConnections().size();
        screen.pause().resume();
        assertTrue(shadowOf(app()).getUnboundServiceConnections().size() > unbound);
    }

    @Test
    public void pluginCheckIsReadyOnceItsPluginIsStored() {
        StandInPlugin.install(app());
        ManagerSyncPlugins manager = new ManagerSyncPlugins(app());
        List<Integer> plugsAtReady = new CopyOnWriteArrayList<>();
        manager.SetActionLoadManagerPlugs((state, info) -> {
            if (state == ManagerSyncPlugins.ManagerCheckState.Ready)
                plugsAtReady.add(manager.GetLocalPlugins().size());
        });
        manager.AsynkCheckPlugs();
        waitFor(() -> plugsAtReady.contains(1));
        // There is exactly one Ready report, and the plugin was already stored when it came.
        assertEquals(Collections.singletonList(1), plugsAtReady);
    }

    @Test
    public void leavingTheSettingsBeforeThePluginAnswers() throws Exception {
        f_sync_settings settings = openSettingsWithPlugin();
        // Starts another discovery, so a plugin connection is in progress when the screen goes
        // away.
        settings.loadPlugs();
        long end = System.currentTimeMillis() + 10000;
        // until the plugin's connection waits on the main thread
        while (shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // The screen is torn down before the plugin has answered.
        screen.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        // The plugin is still stored once, with no duplicate from the second discovery.
        assertEquals(1, new ManagerSyncPlugins(app()).GetLocalPlugins().size());
    }

    @Test
    public void withoutAConnectedPluginTheDownloadNeedsSigningIn() {
        StandInPlugin.install(app());
        // Binding to the plugin's service now fails, so the plugin is found but never connected.
        shadowOf(app()).declareComponentUnbindable(StandInPlugin.COMPONENT);
        f_sync_settings settings = openSettings();
        // The category then shows the none_plugs_sync entry instead of the plugin.
        waitFor(() -> firstPlug(settings) != null && app().getString(R.string.none_plugs_sync).equals(firstPlug(settings).getTitle().toString()));
        // Without a connected plugin, auto sync cannot be switched on.
        assertFalse(settings.findPreference("AUTO_SYNC_SETTING").isEnabled());
        firstPlug(settings).performClick();
        // Clicking that entry explains that signing in is needed.
        assertEquals(app().getString(R.string.willNeedRegister), dialog().getContentView().getText().toString());
    }

    @Test
    public void queueLineAutoSyncSwitchAndClosePause() throws Exception {
        f_sync_settings settings = openSettingsWithPlugin();
        Preference quene = settings.findPreference("SETS_QUENE_SYNC");
        // With no queued tasks, the summary shows the empty-queue text.
        assertEquals(app().getString(R.string.none_quene_sync), quene.getSummary().toString());
        ItemTaskSync task = new ItemTaskSync("c1", "standin", ItemTaskSync.TypeDataUpload.FileData);
        new StorageSyncTask(app()).AddTask(task);
        EventManager.getInstance(app()).FireCallbackEventSync(task, AppEvents.TypeEventsSync.SYNCING_WAIT, "");
        // After a sync event for the stored task, the summary counts one waiting record.
        waitFor(() -> "Records waiting: 1".equals(quene.getSummary().toString()));

        // Delete after sync stays disabled until auto sync is switched on.
        assertFalse(settings.findPreference("DELETE_AFTER_SYNC").isEnabled());
        settings.findPreference("AUTO_SYNC_SETTING").performClick();
        assertTrue(SettingsManager.getInstance(app()).GetBool("AUTO_SYNC_SETTING", false));
        assertTrue(settings.findPreference("DELETE_AFTER_SYNC").isEnabled());

        Preference pause = settings.findPreference("SETS_AUTO_SYNC_NOTIFY_PAUSE_CLOSE");
        pause.performClick();
        ((SeekBar) dialog().getCustomView()).setProgress(30);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(30, SettingsManager.getInstance(app()).GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5));
        assertEquals("Closed after 30 seconds", pause.getSummary().toString());

        pause.performClick();
        // The neutral button switches the dialog to a text field, which accepts 200.
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        dialog().getInputEditText().setText("200");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(200, SettingsManager.getInstance(app()).GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5));
    }

    @Test
    public void networkTypeArmsAndStopsTheJob() {
        f_sync_settings settings = openSettingsWithPlugin();
        Preference network = settings.findPreference("SETS_TIMEOUT_CHECK_SYNC_FILES");
        network.performClick();
        // The third row stores network type 1 and schedules the background job for any network.
        chooseItem(2);
        assertEquals(1, SettingsManager.getInstance(app()).GetInt("TYPE_NETWORK_BACKGROUND_SYNC", 0));
        assertEquals(JobInfo.NETWORK_TYPE_ANY, pendingJob().getNetworkType());

        network.performClick();
        // The first row stores 0 and cancels the job.
        chooseItem(0);
        assertEquals(0, SettingsManager.getInstance(app()).GetInt("TYPE_NETWORK_BACKGROUND_SYNC", 1));
        assertNull(pendingJob());
    }

    @Test
    public void queueScreenDeletesRetriesAndReportsSyncEvents() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        addRecord("c2", "+79120000002", new byte[]{2});
        StorageSyncTask tasks = new StorageSyncTask(app());
        tasks.AddTask(new ItemTaskSync("c1", "standin", ItemTaskSync.TypeDataUpload.FileData));
        tasks.AddTask(new ItemTaskSync("c2", "standin", ItemTaskSync.TypeDataUpload.FileData));
        Robolectric.buildActivity(w_one.class).setup();
        w_view_quene queue = Robolectric.buildActivity(w_view_quene.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = queue.findViewById(R.id.list_quene);
        // A phone-sized layout so that both rows get views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        // The second row shows c2's phone, so the rows keep the order in which the tasks were
        // added.
        assertEquals("+79120000002", ((TextView) list.getChildAt(1).findViewById(R.id.csName)).getText().toString());

        // Deleting from a row's menu removes the task from storage and the row from the list.
        queue.OnPopupMenuClick(0, getRecord("c1"), R.id.popup_sync_delete);
        assertNull(tasks.GelTask("c1"));
        assertEquals(1, list.getAdapter().getItemCount());

        queue.OnPopupMenuClick(0, getRecord("c2"), R.id.popup_sync_do);
        // Syncing a single row starts the sync service.
        assertEquals(SvcSync.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        shadowOf(queue).clickMenuItem(R.id.menu_sync_all_do);
        assertEquals(SvcSync.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Sync all starts the service again, and neither start removes the remaining task.
        assertEquals(1, tasks.GetTasks().size());

        EventManager.getInstance(app()).FireCallbackEventSync(tasks.GelTask("c2"), AppEvents.TypeEventsSync.END_SYNC_PLUS_DELETE, "");
        // An end-with-delete event removes the last row and shows a snackbar whose text begins
        // with the end-of-sync title.
        waitFor(() -> list.getAdapter().getItemCount() == 0 && snackbarText(queue) != null);
        assertTrue(snackbarText(queue).startsWith(app().getString(R.string.title_end_sync)));
    }
}
