/*
 * Checks DiallogWorker, which shows a progress dialog while a work object runs away from the UI
 * thread. When the work sets a result, the worker replaces the dialog with a new one that shows
 * it. The first test holds the work on a latch so the dialog can be inspected mid-run. The second
 * checks that work without a result only dismisses the dialog and calls the end action.
 */
package ru.brirerio.dui;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.brirerio.TestApp;
import ru.brirerio.appui.w_filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static ru.brirerio.sync.SyncTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class DiallogWorkerTest extends TestApp {

    @Test
    public void workRunsBehindTheDialogReportsProgressAndShowsItsResult() throws Exception {
        w_filters activity = Robolectric.buildActivity(w_filters.class).setup().get();
        CountDownLatch checked = new CountDownLatch(1);
        AtomicBoolean offUiThread = new AtomicBoolean();
        AtomicBoolean ended = new AtomicBoolean();
        // Kept so the work can tell whether it runs on another thread.
        Thread ui = Thread.currentThread();
        ProgressRunnableWork work = new ProgressRunnableWork("Loading %d%%") {
            @Override
            public void DoExecute() {
                offUiThread.set(Thread.currentThread() != ui);
                // Progress 40 is formatted into the message pattern, giving Loading 40%.
                _callBack.progresTo(40);
                try {
                    // Blocks until the test has seen the progress text, so the dialog is still
                    // open for those checks.
                    checked.await();
                } catch (InterruptedException e) {
                    return;
                }
                // A non-null result makes the worker show a second dialog with this text.
                _result = "3 records exported";
            }
        };
        new DiallogWorker(activity, "Export", "Please wait", () -> ended.set(true)).Execute(work);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> "Loading 40%".equals(progress.getContentView().getText().toString()));
        // The end action must not run while the work is still blocked.
        assertFalse(ended.get());
        checked.countDown();

        waitFor(ended::get);
        assertTrue(offUiThread.get());
        assertFalse(progress.isShowing());
        MaterialDialog result = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The result appears in a new dialog, not in the progress one.
        assertNotSame(progress, result);
        assertEquals("3 records exported", result.getContentView().getText().toString());
    }

    @Test
    public void workWithoutResultOnlyEnds() {
        w_filters activity = Robolectric.buildActivity(w_filters.class).setup().get();
        AtomicBoolean ended = new AtomicBoolean();
        new DiallogWorker(activity, "", "", () -> ended.set(true)).Execute(new RunnableWork());
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor(ended::get);
        assertFalse(progress.isShowing());
        // No second dialog appears when the work sets no result.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
