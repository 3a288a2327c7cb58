/*
 * Runs the sync service end to end, against the StandInPlugin package and against binders that
 * answer with chosen result codes. Before each test, a listener collects every sync event as
 * type:description in events. The plugin is installed and discovered until StoragePlugs knows its
 * tag. A test queues a task with TaskSync, which asks to start SvcSync. startedService takes that
 * start request and builds the service from it, and ended reports when the service has broadcast
 * the end of all sync and stopped itself. The tests then check the uploaded file, the queue, the
 * record's sync fields, leftover chunks and events.
 */
package ru.brirerio.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.brirerio.auxiliary.sync.BaseTaskSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ru.brirerio.StandInPlugin;
import ru.brirerio.TestApp;
import ru.brirerio.app.AppEvents;
import ru.brirerio.app.EventManager;
import ru.brirerio.app.NotificationManagerMb;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.jobs.ItemJob;
import ru.brirerio.plugs.ManagerSyncPlugins;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.storage.LrecStorage;
import ru.brirerio.storage.StoragePlugs;
import ru.brirerio.storage.StorageSyncTask;
import ru.mb.plug.IUSyncPlugin;
import ru.mb.values.VConstants;
import sync.standin.StandInSyncPlugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends TestApp {
    /**
     * A concurrent list, because waitFor reads it while the event callback adds to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void listenAndInstallThePlugin() {
        EventManager.getInstance(app()).AddCallbackItem("test", new AppEvents.CallbackAppEvents() {
            public void onEventApp(AppEvents.TypeEventsApp e, String d) {
            }

            public void onEventRecord(String id, AppEvents.TypeEventsRecord e, String d) {
            }

            public void onEventSync(ItemTaskSync task, AppEvents.TypeEventsSync e, String d) {
                // Stored as type:description, so tests can wait for an exact event together with
                // its message.
                events.add(e + ":" + d);
            }
        });
        StandInPlugin.install(app());
        new ManagerSyncPlugins(app()).AsynkCheckPlugs();
        // Discovery is asynchronous; each test starts only after the plugin is stored.
        waitFor(() -> new StoragePlugs(app()).GetPluginForTag(StandInSyncPlugin.TAG) != null);
    }

    /**
     * Also used by other test classes. Each round first idles the main looper so posted callbacks
     * run, then checks the condition. It sleeps 20 ms between rounds and fails after 30 seconds.
     */
    public static void waitFor(BooleanSupplier aCondition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (aCondition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Creates the service TaskSync started, as the phone would.
     */
    private static ServiceController<SvcSync> startedService() {
        Intent started = shadowOf(app()).getNextStartedService();
        // Skips start requests for other services until SvcSync's. It throws when no SvcSync start
        // is pending, because getNextStartedService then returns null.
        while (!SvcSync.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(app()).getNextStartedService();
        // Built but not created, so a test can change fields before create runs the sync.
        return Robolectric.buildService(SvcSync.class, started);
    }

    private static boolean ended(ServiceController<SvcSync> aService) {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // Needs both the end-of-sync broadcast and a self stop. The broadcast list has to be
            // cleared between runs in one test, or an earlier run's broadcast would count.
            if (SvcSync.BROAD_END_ALL_SYNC.equals(intent.getAction()))
                return shadowOf(aService.get()).isStoppedBySelf();
        }
        return false;
    }

    private static int chunks(String aIdRecord) {
        // Counts the rows kept for the record under the record-storage provider; zero means no
        // chunks remain.
        Cursor cursor = app().getContentResolver().query(Uri.withAppendedPath(LrecStorage.CONTENT_URI, aIdRecord), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * A plugin that answers every upload with one result code, or never when it is negative.
     */
    private static void pluginAnswers(int... aResults) {
        IBinder binder = new IUSyncPlugin.Stub() {
            private int call = 0;

            public String getName() {
                return "answering";
            }

            public String getDescription() {
                return "";
            }

            public int getVersion() {
                return 1;
            }

            public int getState() {
                return 10;
            }

            public void uploadRecord(String broadcast, String idRecord, long size, String fileName, String dirName, String storage, String comment) {
                // Answers the n-th upload with the n-th code and repeats the last code after that:
                // with 10, 0 the first upload gets 10 and every later one gets 0.
                int result = aResults[Math.min(call++, aResults.length - 1)];
                // A negative code sends nothing, so the upload stays unanswered.
                if (result < 0)
                    return;
                // Replies on the broadcast action the service passed in, carrying the plugin tag,
                // the record id, the code as a short and a description.
                app().sendBroadcast(new Intent(broadcast).putExtra(VConstants.EXTRA_BROAD_TAG, StandInSyncPlugin.TAG)
                        .putExtra(VConstants.EXTRA_BROAD_IDCALL, idRecord).putExtra(VConstants.EXTRA_BROAD_RESULT, (short) result)
                        .putExtra(VConstants.EXTRA_BROAD_RESULT_DESC, "answer " + result));
            }

            public void uploadCloudData(String broadcast, String idRecord, int typeStorage) {
            }

            public void checkActivity(String path) {
            }
        };
        // From now on, binding to the plugin component returns this binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(StandInPlugin.COMPONENT, binder);
    }

    @Test
    public void uploadsTheRecordThroughTheStandInPlugin() throws Exception {
        // Network type 1 arms the background job, which is checked below as still pending after
        // the sync.
        SettingsManager.getInstance(app()).SetInt("TYPE_NETWORK_BACKGROUND_SYNC", 1);
        // Patterned bytes, so a shifted or cut-short copy would not compare equal.
        byte[] audio = new byte[700 * 1024];
        for (int i = 0; i < audio.length; i++)
            audio[i] = (byte) (i * 31);
        ItemCallRecord record = addRecord("c1", "+79120000001", audio);
        new TaskSync(app()).Create("c1", StandInSyncPlugin.TAG);
        ServiceController<SvcSync> service = startedService().create();
        waitFor(() -> ended(service));

        OperationRecords operation = new OperationRecords(app(), record);
        // The plugin stores uploads under a folder named for the call's date, using the same
        // user-facing file name the app builds.
        File uploaded = new File(StandInSyncPlugin.uploadDir(app().getFilesDir(),
                ru.brirerio.utils.AppDateTime.GetDirNameByUnixTime(record.getTimeCall())), operation.GetUserFrendlyFileName());
        assertArrayEquals(audio, Files.readAllBytes(uploaded.toPath()));
        assertTrue(new StorageSyncTask(app()).GetTasks().isEmpty());
        assertTrue(getRecord("c1").getTimeSync() > 0);
        assertEquals(StandInSyncPlugin.TAG, getRecord("c1").getTagSync());
        // No chunks are left behind for the record after a successful upload.
        assertEquals(0, chunks("c1"));
        assertFalse(((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.concurrent.atomic.AtomicReference<Notification> shown = new java.util.concurrent.atomic.AtomicReference<>();
        waitFor(() -> {
            // The end-of-sync notification is posted asynchronously, under an id derived from the
            // call id.
            shown.set(shadowOf(notifications).getNotification(NotificationManagerMb.GetIdNotifyFromCallBySync("c1")));
            return shown.get() != null;
        });
        assertEquals(app().getString(ru.brirerio.rmt.call.R.string.title_end_sync), shadowOf(shown.get()).getContentTitle().toString());
    }

    @Test
    public void deleteAfterSyncRemovesFileAndRow() throws Exception {
        SettingsManager.getInstance(app()).SetBool("DELETE_AFTER_SYNC", true);
        ItemCallRecord record = addRecord("c1", "+79120000001", new byte[]{5, 6, 7});
        new TaskSync(app()).Create("c1", StandInSyncPlugin.TAG);
        ServiceController<SvcSync> service = startedService().create();
        waitFor(() -> ended(service));
        // With DELETE_AFTER_SYNC on, both the audio file and the journal row are gone.
        assertFalse(new File(new OperationRecords(app(), record).GetPathFile()).exists());
        assertEquals(null, getRecord("c1"));
        // The end-with-delete event carries an empty description.
        waitFor(() -> events.contains(AppEvents.TypeEventsSync.END_SYNC_PLUS_DELETE + ":"));
    }

    /**
     * Each local error reports itself, ends the service and leaves the task queued.
     */
    @Test
    public void localErrorsEndTheService() throws Exception {
        String[][] cases = {{"unknown-tag", "[E3] Not found plugin!"}, {"no-record", "[E5] Error get record item in database!"},
                {"empty-file", "[E6] Error read file from record!"}};
        // The zero-byte file leads to the read error, while no-record has no row at all.
        addRecord("empty-file", "+79120000001", new byte[0]);
        for (String[] c : cases) {
            // Clears any task left under that id before the next case is queued.
            new StorageSyncTask(app()).DelTask("unknown-tag");
            new TaskSync(app()).Create(c[0], c[0].equals("unknown-tag") ? "unknown-tag" : StandInSyncPlugin.TAG);
            // Clears old broadcasts so that ended sees only this run's end.
            shadowOf(app()).clearBroadcastIntents();
            ServiceController<SvcSync> service = startedService().create();
            waitFor(() -> ended(service));
            waitFor(() -> events.contains(AppEvents.TypeEventsSync.SYNC_ERROR + ":" + c[1]));
            // After a local error, the task stays in the queue.
            assertNotNull(new StorageSyncTask(app()).GelTask(c[0]));
            // Destroys the service and removes the task, so the next case starts with an empty
            // queue.
            service.destroy();
            new StorageSyncTask(app()).DelTask(c[0]);
        }
    }

    /**
     * No network (2) and not paid (4) end the service and keep the task; the timeout (9) of the
     * last task of the queue ends it too.
     */
    @Test
    public void pluginErrorsEndTheService() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        String[][] cases = {{"2", "sync_no_network"}, {"4", "sync_not_paid"}, {"9", "sync_timeout"}};
        for (String[] c : cases) {
            // The plugin answers the upload with this code, and each code is expected to produce
            // the named error string.
            pluginAnswers(Integer.parseInt(c[0]));
            new TaskSync(app()).Create("c1", StandInSyncPlugin.TAG);
            shadowOf(app()).clearBroadcastIntents();
            ServiceController<SvcSync> service = startedService().create();
            waitFor(() -> ended(service));
            String text = app().getString(app().getResources().getIdentifier(c[1], "string", app().getPackageName()));
            waitFor(() -> events.contains(AppEvents.TypeEventsSync.SYNC_ERROR + ":" + text));
            assertNotNull(new StorageSyncTask(app()).GelTask("c1"));
            // No chunks remain, even though the task is kept.
            assertEquals(0, chunks("c1"));
            service.destroy();
        }
    }

    @Test
    public void busyPluginIsAskedAgain() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        // The first answer, 10, makes the service wait; the second answer, 0, completes the
        // upload.
        pluginAnswers(10, 0);
        new TaskSync(app()).Create("c1", StandInSyncPlugin.TAG);
        ServiceController<SvcSync> service = startedService().create();
        // While waiting, the service reports SYNCING_WAIT with an empty description and keeps
        // running.
        waitFor(() -> events.contains(AppEvents.TypeEventsSync.SYNCING_WAIT + ":"));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> ended(service));
        // The retry succeeds: the queue empties and the record gets a sync time.
        assertTrue(new StorageSyncTask(app()).GetTasks().isEmpty());
        assertTrue(getRecord("c1").getTimeSync() > 0);
    }

    @Test
    public void waiterEndsAnUploadThePluginNeverAnswers() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        // The plugin never sends a result.
        pluginAnswers(-1);
        new TaskSync(app()).Create("c1", StandInSyncPlugin.TAG);
        ServiceController<SvcSync> service = startedService();
        // The command time limit is set to 1 second through reflection before create starts the
        // sync, so the waiter gives up quickly.
        java.lang.reflect.Field limit = com.brirerio.auxiliary.sync.BaseSvcSync.class.getDeclaredField("limitExecuteCommandSecond");
        limit.setAccessible(true);
        limit.setInt(service.get(), 1);
        service.create();
        waitFor(() -> ended(service));
        // The waiter reports the same timeout error as a plugin that answers 9.
        waitFor(() -> events.contains(AppEvents.TypeEventsSync.SYNC_ERROR + ":" + app().getString(ru.brirerio.rmt.call.R.string.sync_timeout)));
    }

    @Test
    public void journalSendsTheRecordToThePrimaryPlugin() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        // The record is sent to the plugin named in this setting.
        SettingsManager.getInstance(app()).SetString("PRIMARY_PLUG_FOR_SYNC", StandInSyncPlugin.TAG);
        ru.brirerio.appui.w_one journal = Robolectric.buildActivity(ru.brirerio.appui.w_one.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ItemCallRecord item = getRecord("c1");
        // The journal's menu action queues a file upload for the primary plugin.
        journal.OnPopupMenuClick(0, item, ru.brirerio.rmt.call.R.id.popup_sync_record);
        BaseTaskSync task = new StorageSyncTask(app()).GelTask("c1");
        assertEquals(StandInSyncPlugin.TAG, task.getTagPlugin());
        assertEquals(BaseTaskSync.TypeDataUpload.FileData, task.getTypeDataUpload());
        // Fails unless the action also asked to start SvcSync.
        startedService();
    }

    @Test
    public void backgroundJobStartsTheSyncAndEndsWithIt() {
        ServiceController<ItemJob> job = Robolectric.buildService(ItemJob.class).create();
        // onStartJob returns true and asks to start SvcSync.
        assertTrue(job.get().onStartJob(null));
        startedService();
        app().sendBroadcast(new Intent(SvcSync.BROAD_END_ALL_SYNC));
        // Runs the main looper so the job receives the end-of-sync broadcast before it is
        // destroyed.
        shadowOf(getMainLooper()).idle();
        job.destroy();
    }
}
