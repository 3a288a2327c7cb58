/*
 * Runs the app under Robolectric with native graphics. It registers StandInSyncPlugin, optionally
 * seeds the call journal, and starts w_one through its full setup. It then lays the window out at
 * 1080 by 1920 pixels, renders it into a PNG and prints each visible non-empty text. The seeded
 * calls get both their files and their table rows before the activity is built.
 */
package ru.brirerio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.brirerio.appui.w_one;
import ru.brirerio.call.EnumModeCall;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.db.StorageCalls;
import ru.brirerio.db.TblCalls;
import ru.brirerio.utils.AppDateTime;
import ru.brirerio.utils.AppFileIO;
import ru.brirerio.utils.Utils;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone would: the application, the stand-in sync plugin installed, and the
 * launcher activity w_one. With -Drecords=N the recorder first puts N calls into the journal.
 * Writes target/screens/w_one.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInPlugin.install(RuntimeEnvironment.getApplication());
        // Integer.getInteger falls back to 0 when the property is missing or not a number, so no
        // calls are seeded by default. Call i is i hours older than now and lasts 30 + 45·i
        // seconds: call2 starts two hours back and lasts 120 s.
        int records = Integer.getInteger("records", 0);
        for (int i = 0; i < records; i++)
            record("call" + i, "+7912000000" + i, AppDateTime.GetUnixTime() - i * 3600L, 30 + i * 45);

        w_one activity = Robolectric.buildActivity(w_one.class).setup().get();
        // Idling the main looper runs the work the activity posted while starting, before the
        // views are measured.
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Sizes the decor view exactly as a 1080 by 1920 pixel screen so that the layout and the
        // drawing below have fixed bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // A second idle runs whatever the layout pass posted before the view is drawn.
        shadowOf(getMainLooper()).idle();

        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File png = new File("target/screens/w_one.png");
        // Creates target/screens under the working directory if it is missing, so the stream can
        // open the file.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * A call as the recorder stores it: a new row, its file, then its duration and end.
     */
    private static void record(String aIdCall, String aPhone, long aTime, int aDuration) throws Exception {
        // An empty user folder makes GetActiveDirRecords use the app's folder, creating the day
        // folder for aTime.
        String dir = AppFileIO.GetActiveDirRecords(RuntimeEnvironment.getApplication(), "", aTime);
        try (FileOutputStream out = new FileOutputStream(dir + "1" + aIdCall + ".mp3")) {
            // The file holds aDuration·100 zero bytes, e.g. 3000 bytes for a 30-second call.
            out.write(new byte[aDuration * 100]);
        }
        StorageCalls calls = new StorageCalls(RuntimeEnvironment.getApplication(), Utils.ModeWorkStorage.WriteAndRead);
        calls.IntWork();
        TblCalls table = calls.GetTableCalls();
        // The row is pushed first, and the duration and end are set after it in separate updates;
        // the end is aTime + aDuration seconds.
        table.PushNewCall(aTime, EnumModeCall.ModeCall.InCall, aPhone, aIdCall, ItemCallRecord.ModeSaveStorage.External,
                dir, 1, "1,1,2,16000,0,0,5", 1);
        table.UpdateCallFromIdOnlyDuration(aIdCall, aDuration);
        table.UpdateCallFromIdOnlyTimeEnded(aIdCall, aTime + aDuration);
        calls.CloseBd();
    }

    private static void printTexts(View aView) {
        // An invisible or gone view returns before its children are visited, so nothing inside it
        // is printed.
        if (aView.getVisibility() != View.VISIBLE)
            return;
        // Buttons and other TextView subclasses are printed too, and empty texts are skipped;
        // children are visited depth-first in index order.
        if (aView instanceof TextView && ((TextView) aView).getText().length() > 0)
            System.out.println("  " + ((TextView) aView).getText());
        if (aView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
                printTexts(((ViewGroup) aView).getChildAt(i));
        }
    }
}
