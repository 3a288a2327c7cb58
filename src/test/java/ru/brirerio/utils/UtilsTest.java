/*
 * Robolectric tests of the app's file helpers, record paths and names, phone and codec tables,
 * connectivity checks, settings and event callbacks. Each test runs against the application from
 * TestApp. Tests that check day folders or call times set the default time zone to UTC, so
 * 1700000000 always reads as 2023-11-14 22:13:20.
 */
package ru.brirerio.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import ru.brirerio.TestApp;
import ru.brirerio.app.AppEvents;
import ru.brirerio.app.EventManager;
import ru.brirerio.call.AboutFutureRecord;
import ru.brirerio.call.EnumModeCall;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.sync.ItemTaskSync;
import ru.mb.net.DetectConnection;
import ru.mb.utils.AppFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brirerio.sync.SyncTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends TestApp {

    @Test
    public void appFilesAndFolders() throws Exception {
        String app = AppFile.GetActiveDirApp();
        // The app folder ends with a separator, so file names are appended to it directly below.
        assertTrue(app.endsWith(AppFile.DirApp + File.separator));
        assertTrue(new File(app).isDirectory());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        assertTrue(AppFile.IsExternarStorageMounted(app()));
        // Only MEDIA_MOUNTED counts as mounted; a read-only card does not.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(AppFile.IsExternarStorageMounted(app()));

        String log = app + "log.txt";
        assertTrue(AppFile.AppendFile(log, "a"));
        // The second call appends rather than overwriting, giving "ab" and a size of 2 bytes.
        assertTrue(AppFile.AppendFile(log, "b"));
        assertEquals("ab", new String(Files.readAllBytes(new File(log).toPath())));
        assertEquals(2, AppFileIO.FileSizeOnly(log));
        assertTrue(AppFile.RenameFile(log, app + "old.txt"));
        // FileSizeOnly reports -1 for a file that no longer exists.
        assertEquals(-1, AppFileIO.FileSizeOnly(log));
        assertFalse(AppFileIO.IsFileExist(log));
        assertTrue(AppFileIO.DeleteFile(app + "old.txt"));
        // A missing parent folder gives false instead of an exception.
        assertFalse(AppFile.AppendFile(app + "no/such/dir/x", "a"));

        // Below 1024 the size stays in bytes; 1536 / 1024 gives "1.5 KB" and 3 * 1024 * 1024 gives
        // "3.0 MB", always with one decimal above bytes.
        assertEquals("512 B", AppFileIO.UserFormatFileSize(512));
        assertEquals("1.5 KB", AppFileIO.UserFormatFileSize(1536));
        assertEquals("3.0 MB", AppFileIO.UserFormatFileSize(3L * 1024 * 1024));

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // An empty user folder falls back to the app folder plus calls/<day>/.
        assertEquals(app + "calls" + File.separator + "2023-11-14" + File.separator,
                AppFileIO.GetActiveDirRecords(app(), "", 1700000000L));
        File user = new File(app().getFilesDir(), "mine");
        // A non-empty user folder is used as the base instead, and the day folder is created
        // inside it, as the next assertions check.
        String dir = AppFileIO.GetActiveDirRecords(app(), user.getPath(), 1700000000L);
        assertEquals(user.getPath() + File.separator + "calls" + File.separator + "2023-11-14" + File.separator, dir);
        assertTrue(new File(dir).isDirectory());
    }

    @Test
    public void recordPathsSizesNamesAndDelete() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ItemCallRecord record = addRecord("c1", "+79120000001", new byte[]{1, 2, 3});
        OperationRecords operation = new OperationRecords(app(), record);
        String path = record.getPathOnly() + "1c1.mp3";
        assertEquals(path, operation.GetPathFile());
        assertEquals(path, operation.RecordPathForUser());
        assertEquals("file://" + path, operation.GetUriString());
        assertEquals(3, operation.RecordSize());
        byte[] read = new byte[3];
        operation.GetStreamFile().read(read);
        assertArrayEquals(new byte[]{1, 2, 3}, read);
        // The friendly name joins a prefix, the number and the call time in dd-MM-yyyy-kk.mm.ss;
        // kk counts hours from 1 to 24.
        assertEquals("in_+79120000001_" + new java.text.SimpleDateFormat("dd-MM-yyyy-kk.mm.ss")
                .format(new java.util.Date(record.getTimeCall() * 1000L)) + ".mp3", operation.GetUserFrendlyFileName());
        // DeleteFileSize returns the bytes it removed; once the file is gone, size is -1, a second
        // delete gives 0 and DeleteFile returns false.
        assertEquals(3, operation.DeleteFileSize());
        assertEquals(-1, operation.RecordSize());
        assertEquals(0, operation.DeleteFileSize());
        assertFalse(operation.DeleteFile());

        record.setModeCall(EnumModeCall.ModeCall.NoCall);
        record.setTimeCall(1700000000L);
        assertEquals(-1, operation.RecordSize());
        // Mode NoCall switches the prefix to "missed_" and the extension to ".txt"; 1700000000 in
        // UTC gives 14-11-2023-22.13.20.
        assertEquals("missed_+79120000001_14-11-2023-22.13.20.txt", operation.GetUserFrendlyFileName());
        // An unknown format number falls back to ".3gp".
        assertEquals(".3gp", OperationRecords.getExtAudioFile(99));
    }

    @Test
    public void outFileOfANewRecordInTheAppFolder() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        AboutFutureRecord future = OperationRecords.CreateOutFilePath(app(), 1700000000L, "c1", 7, EnumModeCall.ModeCall.InCall, "", 1);
        // With no user folder set, no document is created and a plain path is used.
        assertNull(future.getDocumentFile());
        assertEquals(AppFile.GetActiveDirApp() + "calls/2023-11-14/", future.getDirectoryPath());
        assertEquals(future.getDirectoryPath() + "7c1.mp3", future.getFileFullPath());
    }

    @Test
    public void phoneNumbersAndFormatTables() {
        // A number starting with 8 also yields its +7 form, and the reverse, with the input form
        // first and spaces, brackets and dashes dropped.
        assertEquals(Arrays.asList("8912345", "+7912345"), Arrays.asList(Utils.parsePhoneNumber("8 (912) 345")));
        assertEquals(Arrays.asList("+7912345", "8912345"), Arrays.asList(Utils.parsePhoneNumber("+7 912-345")));
        // A short number gets no alternative form.
        assertEquals(Arrays.asList("112"), Arrays.asList(Utils.parsePhoneNumber("112")));
        // Digits, plus and dot survive; spaces, brackets and the underscore are dropped.
        assertEquals("+7.912", Utils.PhoneFromCsSystem("+7 (.912)_"));

        assertEquals("AAC", Utils.getNameCodec(MediaRecorder.AudioEncoder.AAC));
        assertEquals("unknown: 9", Utils.getNameCodec(9));
        assertEquals("AAC_ADTS", Utils.getNameOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), Utils.getSupportTypeFormats());
        assertEquals(MediaRecorder.AudioEncoder.AAC, Utils.getCodecByTypeFormat(3));
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, Utils.getOutFormatByTypeFormat(3));
        // A type with no output format mapped gets 0, as does an unknown type's codec, which is
        // the DEFAULT constant of MediaRecorder.
        assertEquals(0, Utils.getOutFormatByTypeFormat(1));
        assertEquals(0, Utils.getCodecByTypeFormat(-1));
        // The list is wrapped in commas at both ends, so a single name can be looked up as
        // ",NAME,".
        assertEquals(",DEFAULT_SYS,AMR_NB,AMR_WB,AAC,HE_AAC,AAC_ELD,VORBIS,", Utils.generateSupportCodec(""));
        // The string and int forms of the format list give the same number of entries for these
        // inputs.
        assertEquals(Utils.generateSupportOF("").split(",").length, Utils.generateSupportOF(-1).split(",").length);

        assertEquals("Call records v.1.5 (5)", Utils.getAppInfo(app()));
        assertFalse(Utils.NeedJobTask(app()));
        SettingsManager.getInstance(app()).SetInt("TYPE_NETWORK_BACKGROUND_SYNC", 2);
        // The background sync network type 2 is what turns job scheduling on here.
        assertTrue(Utils.NeedJobTask(app()));
    }

    @Test
    public void connection() {
        assertTrue(DetectConnection.checkInternetConnection(app()));
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile check must agree with the generic check for TYPE_MOBILE.
        assertTrue(DetectConnection.IsMobileConnected(app()) == DetectConnection.IsConnectFromTypeIAP(app(), ConnectivityManager.TYPE_MOBILE));
        // Clearing Robolectric's active network makes the connection check fail.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(DetectConnection.checkInternetConnection(app()));
    }

    @Test
    public void settingsOfEachType() {
        SettingsManager settings = SettingsManager.getInstance(app());
        assertEquals("d", settings.GetString("s", "d"));
        settings.SetString("s", "v");
        settings.SetBool("b", true);
        // A value beyond int range proves the long is stored in full.
        settings.SetLong("l", 1L << 40);
        settings.SetFloat("f", 1.5f);
        settings.SetInt("i", 300);
        settings.SetByte("y", (byte) -1);
        settings.SetBytes("t", "abc".getBytes());
        assertEquals("v", settings.GetString("s", ""));
        assertTrue(settings.GetBool("b", false));
        assertEquals(1L << 40, settings.GetLong("l", 0));
        assertEquals(1.5f, settings.GetFloat("f", 0), 0);
        // Reading the int 300 as a byte narrows it: 300 - 256 = 44.
        assertEquals(44, settings.GetByte("i", (byte) 0));
        assertEquals(-1, settings.GetByte("y", (byte) 0));
        // Bytes stored with SetBytes read back as a string.
        assertEquals("abc", settings.GetString("t", ""));
        // A fresh instance sees the value, so it is kept in storage and not only in the singleton.
        assertEquals("v", new SettingsManager(app()).GetString("s", ""));
    }

    @Test
    public void eventsReachTheFirstCallbackOfAKeyUntilItIsRemoved() throws Exception {
        // Synchronized because callbacks arrive on another thread, which is why the test waits for
        // the list to grow.
        List<String> heard = java.util.Collections.synchronizedList(new ArrayList<String>());
        EventManager events = EventManager.getInstance(app());
        events.AddCallbackItem("k", listener("first", heard));
        events.AddCallbackItem("k", listener("second", heard));
        // Both callbacks share key "k", yet only the first one registered hears the event.
        events.FireCallbackEventRecord("c1", AppEvents.TypeEventsRecord.RECORD_SKIP, "x");
        waitFor(() -> heard.size() == 1);
        assertEquals("first RECORD_SKIP c1", heard.get(0));
        events.ClearCallbackItem("k");
        // A second clear of the same key is harmless, and a callback added afterwards under that
        // key is heard.
        events.ClearCallbackItem("k");
        events.AddCallbackItem("k", listener("third", heard));
        events.FireCallbackEventApp(AppEvents.TypeEventsApp.STARTUP, "");
        waitFor(() -> heard.size() == 2);
        assertEquals("third STARTUP", heard.get(1));
    }

    /**
     * Each event becomes a line of the listener's name and the event type, with the record id
     * added for record events.
     */
    private static AppEvents.CallbackAppEvents listener(String aName, List<String> aHeard) {
        return new AppEvents.CallbackAppEvents() {
            public void onEventApp(AppEvents.TypeEventsApp e, String d) {
                aHeard.add(aName + " " + e);
            }

            public void onEventRecord(String id, AppEvents.TypeEventsRecord e, String d) {
                aHeard.add(aName + " " + e + " " + id);
            }

            public void onEventSync(ItemTaskSync task, AppEvents.TypeEventsSync e, String d) {
                aHeard.add(aName + " " + e);
            }
        };
    }
}
