/*
 * Drives EventManager with app, record and sync events and checks what the notification manager
 * shows, through the shadow of NotificationManager. A notification may appear after the event call
 * returns, so presence is checked by polling with waitFor, and absence only after settle's pause.
 * Settings written through SettingsManager before an event choose whether a notification appears,
 * which screen its intent opens and whether it closes by itself. Ids come from
 * NotificationManagerMb: one per call for record events, one per call or task id for sync, and two
 * fixed ids for the app status and the auto-delete report.
 */
package ru.brirerio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brirerio.auxiliary.sync.BaseTaskSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ru.brirerio.TestApp;
import ru.brirerio.appui.w_about_record;
import ru.brirerio.appui.w_hwdg;
import ru.brirerio.appui.w_one;
import ru.brirerio.appui.w_question;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.sync.ItemTaskSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brirerio.sync.SyncTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends TestApp {

    private static NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification shown(int aId) {
        return shadowOf(manager()).getNotification(aId);
    }

    /**
     * Polls until the id has a notification, then returns it; used wherever the notification may
     * arrive after the event call has returned.
     */
    private static Notification waitShown(int aId) {
        waitFor(() -> shown(aId) != null);
        return shown(aId);
    }

    private static String text(Notification aNotification) {
        return shadowOf(aNotification).getContentText().toString();
    }

    private static String title(Notification aNotification) {
        return shadowOf(aNotification).getContentTitle().toString();
    }

    /**
     * The Intent saved in a PendingIntent, read from its shadow, to check which activity it starts
     * and with which extras.
     */
    private static Intent intentOf(PendingIntent aPendingIntent) {
        return shadowOf(aPendingIntent).getSavedIntent();
    }

    /**
     * Fires events, then one more the test waits for, so the ones before had their time.
     */
    private static void settle() throws InterruptedException {
        // Used only before checking that something did not appear, where there is nothing to poll
        // for.
        Thread.sleep(300);
    }

    private static EventManager events() {
        return EventManager.getInstance(app());
    }

    @Test
    public void statusNotificationOnlyWhenAlwaysOnAndAutoDeleteReportAlways() throws Exception {
        // With default settings STARTUP posts no status notification, while the auto-delete report
        // shows under its own id without the ongoing flag, so it can be swiped away.
        events().FireCallbackEventApp(AppEvents.TypeEventsApp.STARTUP, "");
        events().FireCallbackEventApp(AppEvents.TypeEventsApp.AUTO_DELETE_RECORDS, "3 records deleted");
        Notification report = waitShown(NotificationManagerMb.IDLE_NOTIFICATION_MB_APP_AR);
        assertEquals("3 records deleted", text(report));
        assertEquals(0, report.flags & Notification.FLAG_ONGOING_EVENT);
        settle();
        assertNull(shown(NotificationManagerMb.IDLE_NOTIFICATION_MB_APP));

        // Always-on status with recording off: STARTUP now posts an ongoing notification reading
        // record off, and each later state event rewrites its text under the same id.
        SettingsManager.getInstance(app()).SetBool("NOTIFY_ALLWAYS", true);
        SettingsManager.getInstance(app()).SetBool("CALL_IS_RECORD", false);
        events().FireCallbackEventApp(AppEvents.TypeEventsApp.STARTUP, "");
        Notification status = waitShown(NotificationManagerMb.IDLE_NOTIFICATION_MB_APP);
        assertEquals(app().getString(R.string.app_record_off), text(status));
        assertTrue((status.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        events().FireCallbackEventApp(AppEvents.TypeEventsApp.CHANGE_STATE_APP_ON, "");
        waitFor(() -> app().getString(R.string.app_record_on).equals(text(shown(NotificationManagerMb.IDLE_NOTIFICATION_MB_APP))));
        events().FireCallbackEventApp(AppEvents.TypeEventsApp.CHANGE_STATE_APP_OFF, "");
        waitFor(() -> app().getString(R.string.app_record_off).equals(text(shown(NotificationManagerMb.IDLE_NOTIFICATION_MB_APP))));
    }

    @Test
    public void recordEventsOpenTheirScreensAndCloseAfterThePause() throws Exception {
        // Turns auto-close on, so the ended and failed notifications below go away by themselves,
        // which the waits for null rely on.
        SettingsManager.getInstance(app()).SetInt("AUTO_CLOSE_NOTIFY", 1);
        // One id per call, so each notification of c1 below replaces the one before it.
        int id = NotificationManagerMb.GetIdNotifyFromCall("c1");
        events().FireCallbackEventRecord("c1", AppEvents.TypeEventsRecord.RECORDING_CALL, "");
        Notification recording = waitShown(id);
        assertEquals(app().getString(R.string.do_recording), title(recording));
        assertTrue((recording.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Ending the record swaps the title under the same id, so the wait checks the title rather
        // than mere presence; the new notification opens the details screen for c1.
        events().FireCallbackEventRecord("c1", AppEvents.TypeEventsRecord.END_RECORD_CALL, "");
        java.util.concurrent.atomic.AtomicReference<Notification> ended = new java.util.concurrent.atomic.AtomicReference<>();
        waitFor(() -> {
            ended.set(shown(id));
            return ended.get() != null && app().getString(R.string.do_recording_end).equals(title(ended.get()));
        });
        Intent open = intentOf(ended.get().contentIntent);
        assertEquals(w_about_record.class.getName(), open.getComponent().getClassName());
        assertEquals("c1", open.getStringExtra(w_about_record.EXTRA_ID_RECORD_FOR_VIEW));
        waitFor(() -> shown(id) == null);

        // A failed record opens the main screen, with the error text and the call id as extras.
        events().FireCallbackEventRecord("c1", AppEvents.TypeEventsRecord.RECORD_CALL_FAILED, "no audio source");
        Intent failed = intentOf(waitShown(id).contentIntent);
        assertEquals(w_one.class.getName(), failed.getComponent().getClassName());
        assertEquals("no audio source", failed.getStringExtra("EXTRA_ERROR_STRING_XYZ"));
        assertEquals("c1", failed.getStringExtra("EXTRA_IDCALL_STRING_XYZ"));
        waitFor(() -> shown(id) == null);

        // With auto-close at 0 the skip notice is still shown after 1.5 s.
        SettingsManager.getInstance(app()).SetInt("AUTO_CLOSE_NOTIFY", 0);
        events().FireCallbackEventRecord("c1", AppEvents.TypeEventsRecord.RECORD_SKIP, "");
        assertEquals(app().getString(R.string.txt_skip_record), title(waitShown(id)));
        Thread.sleep(1500);
        assertNotNull(shown(id));
    }

    @Test
    public void noRecordOrSyncNotificationsWhenTheyAreOff() throws Exception {
        // Both switches off: the record end and sync end show nothing, and the auto-delete report,
        // awaited first, is the single notification left after the pause.
        SettingsManager.getInstance(app()).SetBool("NOTIFY_RECORDING", false);
        SettingsManager.getInstance(app()).SetBool("AUTO_SYNC_NOTIFY", false);
        events().FireCallbackEventRecord("c1", AppEvents.TypeEventsRecord.END_RECORD_CALL, "");
        events().FireCallbackEventSync(new ItemTaskSync("c1", "t", BaseTaskSync.TypeDataUpload.FileData), AppEvents.TypeEventsSync.END_SYNC, "");
        events().FireCallbackEventApp(AppEvents.TypeEventsApp.AUTO_DELETE_RECORDS, "done");
        waitShown(NotificationManagerMb.IDLE_NOTIFICATION_MB_APP_AR);
        settle();
        assertEquals(1, shadowOf(manager()).size());
    }

    @Test
    public void syncEventsOfFileAndCloudTasks() throws Exception {
        // A record for c1 lets the sync text name the call: its description and phone follow the
        // error message or the plugin name.
        SettingsManager.getInstance(app()).SetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 0);
        addRecord("c1", "+79120000001", new byte[]{1});
        ItemTaskSync file = new ItemTaskSync("c1", "some-plugin", BaseTaskSync.TypeDataUpload.FileData);
        int fileId = NotificationManagerMb.GetIdNotifyFromCallBySync("c1");
        // SYNCING then SYNC_ERROR for one task share the per-call sync id; the test expects the
        // error to be what is left showing.
        events().FireCallbackEventSync(file, AppEvents.TypeEventsSync.SYNCING, "");
        events().FireCallbackEventSync(file, AppEvents.TypeEventsSync.SYNC_ERROR, "No network");
        Notification error = waitShown(fileId);
        assertEquals(app().getString(R.string.title_error_sync), title(error));
        assertEquals("No network, " + app().getString(R.string.str_user_incomig_call) + " +79120000001", text(error));
        events().FireCallbackEventSync(file, AppEvents.TypeEventsSync.END_SYNC, "");
        waitFor(() -> app().getString(R.string.title_end_sync).equals(title(shown(fileId))));
        assertTrue(text(shown(fileId)).startsWith("some-plugin, " + app().getString(R.string.str_user_incomig_call) + " +79120000001"));

        // A cloud task has no call record behind its id, so its waiting notification shows the
        // call history text instead of a phone number.
        ItemTaskSync cloud = new ItemTaskSync("history_1700000000000", "some-plugin", BaseTaskSync.TypeDataUpload.CloudData);
        int cloudId = NotificationManagerMb.GetIdNotifyFromCallBySync("history_1700000000000");
        events().FireCallbackEventSync(cloud, AppEvents.TypeEventsSync.SYNCING_WAIT, "");
        Notification wait = waitShown(cloudId);
        assertEquals(app().getString(R.string.title_wait_sync), title(wait));
        assertEquals(app().getString(R.string.hist_calls), text(wait));
    }

    @Test
    public void questionAfterTheCallKeepsOrDeletesTheRecord() throws Exception {
        addRecord("keep", "+79120000001", new byte[]{1});
        addRecord("drop", "+79120000002", new byte[]{2});
        // The path is taken while the row still exists, since after deletion getRecord gives null.
        File dropFile = new File(new OperationRecords(app(), getRecord("drop")).GetPathFile());
        NotificationManagerMb notifications = NotificationManagerMb.getInstance(app());
        // the question replaces the ended-recording notification, whose close timer must not take it
        SettingsManager.getInstance(app()).SetInt("AUTO_CLOSE_NOTIFY", 1);
        // The ended-recording notification must be showing first, under the same id the question
        // will use.
        events().FireCallbackEventRecord("keep", AppEvents.TypeEventsRecord.END_RECORD_CALL, "");
        waitShown(NotificationManagerMb.GetIdNotifyFromCall("keep"));
        settle();
        notifications.NotifyQuestion("keep");
        notifications.NotifyQuestion("drop");
        // 1.5 s lets the close timer of the ended notification run out, so the check below sees
        // whether the question survived it.
        Thread.sleep(1500);
        Notification keep = shown(NotificationManagerMb.GetIdNotifyFromCall("keep"));
        // The 75 s set by addRecord prints as 01:15 inside the question.
        assertEquals(app().getString(R.string.action_save) + " " + app().getString(R.string.full_inc_call) + " 01:15 "
                + app().getString(R.string.txt_with) + " +79120000001 ?", text(keep));

        // Action 0 is the yes answer: its activity closes the notification and keeps the row.
        Intent yes = intentOf(keep.actions[0].actionIntent);
        assertEquals(w_hwdg.class.getName(), yes.getComponent().getClassName());
        Robolectric.buildActivity(w_hwdg.class, yes).setup();
        assertNull(shown(NotificationManagerMb.GetIdNotifyFromCall("keep")));
        assertNotNull(getRecord("keep"));

        // Action 1 of the other question is the no answer, which removes the row and the file
        // whose path was taken before.
        Intent no = intentOf(shown(NotificationManagerMb.GetIdNotifyFromCall("drop")).actions[1].actionIntent);
        assertEquals(w_question.class.getName(), no.getComponent().getClassName());
        Robolectric.buildActivity(w_question.class, no).setup();
        assertNull(shown(NotificationManagerMb.GetIdNotifyFromCall("drop")));
        assertNull(getRecord("drop"));
        assertFalse(dropFile.exists());
    }
}
