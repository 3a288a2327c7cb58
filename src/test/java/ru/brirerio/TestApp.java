/*
 * Helpers for the Robolectric tests. addRecord writes a call row through StorageCalls, and
 * optionally its audio file, so screens and notifications find a real record. getRecord reads a
 * row back, and snackbarText finds the text of a shown snackbar. Each storage access opens the
 * database, calls IntWork before GetTableCalls and closes it again with CloseBd.
 */
package ru.brirerio;

import android.app.Application;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import ru.brirerio.app.EventManager;
import ru.brirerio.app.NotificationManagerMb;
import ru.brirerio.appui.w_one;
import ru.brirerio.call.EnumModeCall;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.db.StorageCalls;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.utils.Utils;

/**
 * What the tests share: records put into StorageCalls as the recorder would, and the app's
 * singletons dropped after each test, since each test gets a new application.
 */
public abstract class TestApp {
    /**
     * Static and never reset, so each record in one JVM run gets a later time: each addRecord adds
     * 3600 before use, giving 1700003600 to the first record and 1700007200 to the second.
     */
    private static long lastTime = 1700000000L;

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A finished call with a real file of the given bytes under the app's folder of records.
     */
    protected static ItemCallRecord addRecord(String aIdCall, String aPhone, byte[] aData) throws IOException {
        ItemCallRecord item = new ItemCallRecord();
        item.setIdCall(aIdCall);
        item.setPhoneCall(aPhone);
        item.setModeCall(EnumModeCall.ModeCall.InCall);
        item.setTimeCall(lastTime += 3600);
        // 75 seconds, which the tests expect to see printed as 01:15.
        item.setDurationCall(75);
        item.setNumRecord(1);
        item.setTypeFormat(1);
        item.setCommentRecord("");
        item.setSettingsRecord("1,4,2,16000,0,0,5");
        item.setSaveStorage(ItemCallRecord.ModeSaveStorage.External);
        File dir = new File(app().getFilesDir(), "calls");
        dir.mkdirs();
        item.setPath(dir.getPath() + File.separator);
        // A null array stores the row with no file behind it, the case one test uses for a missing
        // record file.
        if (aData != null) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, "1" + aIdCall + ".mp3"))) {
                out.write(aData);
            }
        }
        StorageCalls calls = new StorageCalls(app(), Utils.ModeWorkStorage.WriteAndRead);
        calls.IntWork();
        // A false return fails the setup at once, rather than letting a test find no row later.
        if (!calls.GetTableCalls().AddItem(item))
            throw new IllegalStateException("record not stored");
        calls.CloseBd();
        return item;
    }

    protected static ItemCallRecord getRecord(String aIdCall) {
        StorageCalls calls = new StorageCalls(app(), Utils.ModeWorkStorage.OnlyRead);
        calls.IntWork();
        ItemCallRecord item = calls.GetTableCalls().GetCallFromIdCall(aIdCall);
        calls.CloseBd();
        return item;
    }

    protected static String snackbarText(android.app.Activity aActivity) {
        // Idling the main looper first runs posted work, so a snackbar queued by a click is in the
        // view tree before the search.
        shadowOf(getMainLooper()).idle();
        return snackbarText(aActivity.getWindow().getDecorView());
    }

    /**
     * Depth-first search from the given view; the first view with the snackbar text id wins, and
     * null means no snackbar is showing.
     */
    private static String snackbarText(View aView) {
        if (aView.getId() == R.id.snackbar_text)
            return ((TextView) aView).getText().toString();
        if (aView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
                String text = snackbarText(((ViewGroup) aView).getChildAt(i));
                if (text != null)
                    return text;
            }
        }
        return null;
    }

    @After
    public void dropSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{EventManager.class, NotificationManagerMb.class, SettingsManager.class, w_one.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields whose declared type is exactly the class itself are cleared, which
                // picks out each singleton's instance field and leaves other statics alone.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
