package ru.brirerio.appui;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import ru.brirerio.TestApp;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.rmt.call.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JournalTest extends TestApp {

    @Before
    public void mediaOfOneMinute() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static w_one start(ActivityController<w_one> aController) {
        w_one activity = aController.setup().get();
        shadowOf(getMainLooper()).idle();
        layout(activity);
        return activity;
    }

    private static w_one start() {
        return start(Robolectric.buildActivity(w_one.class));
    }

    /**
     * Each call measures and lays out again so the rows match the adapter after a change. Without
     * it, getChildAt finds no rows.
     */
    private static RecyclerView layout(w_one aActivity) {
        RecyclerView list = aActivity.findViewById(R.id.list_records);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        shadowOf(getMainLooper()).idle();
        return list;
    }

    /**
     * With few rows, all fit in 1920 pixels, so the child index equals the list position.
     */
    private static View row(w_one aActivity, int aPosition, int aViewId) {
        return layout(aActivity).getChildAt(aPosition).findViewById(aViewId);
    }

    private static String rowName(w_one aActivity, int aPosition) {
        return ((TextView) row(aActivity, aPosition, R.id.csName)).getText().toString();
    }

    private static ItemCallRecord item(w_one aActivity, int aPosition) {
        return ((ru.brirerio.appui.cmn.CallRecordAdapter) layout(aActivity).getAdapter()).getDataSet().get(aPosition);
    }

    @Test
    public void recordsInStorageShowInTheJournal() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1, 2, 3});
        addRecord("c2", "+79120000002", new byte[]{4});
        w_one activity = start();
        assertEquals(2, layout(activity).getAdapter().getItemCount());
        // Newest first: c2 was added later, with a later time.
        assertEquals("+79120000002", rowName(activity, 0));
        assertEquals("+79120000001", rowName(activity, 1));
    }

    @Test
    public void emptyJournalShowsItsEmptyRow() {
        w_one activity = start();
        // An empty journal still has one row, the placeholder.
        assertEquals(1, layout(activity).getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.txt_empty_records), ((TextView) layout(activity).getChildAt(0)).getText().toString());
    }

    @Test
    public void favouriteIsStoredAndFailedUpdateKeepsTheStar() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        w_one activity = start();
        row(activity, 0, R.id.imageFav).performClick();
        assertTrue(getRecord("c1").isIsFavorite());
        assertTrue(item(activity, 0).isIsFavorite());

        // A second, newer record, so after the restart it is row 0.
        addRecord("gone", "+79120000002", new byte[]{1});
        activity = start();
        // The file goes first, since OperationRecords needs the row that getRecord reads.
        new OperationRecords(app(), getRecord("gone")).DeleteFile();
        ru.brirerio.db.StorageCalls calls = new ru.brirerio.db.StorageCalls(app(), ru.brirerio.utils.Utils.ModeWorkStorage.WriteAndRead);
        calls.IntWork();
        calls.GetTableCalls().DeleteFromIdCall("gone");
        calls.CloseBd();
        // The row is gone under the list, so setting the star fails: the item stays unstarred and
        // a snackbar says so.
        row(activity, 0, R.id.imageFav).performClick();
        assertFalse(item(activity, 0).isIsFavorite());
        assertEquals(activity.getString(R.string.fav_set_failed), snackbarText(activity));
    }

    @Test
    public void playsStopsAndUnmarksWhenPlaybackEnds() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1, 2});
        w_one activity = start();
        row(activity, 0, R.id.press_play_btn).performClick();
        // Holds the id of the playing record, and "" when nothing plays.
        assertEquals("c1", activity.getCurrentIdrecordPlay());
        row(activity, 0, R.id.press_play_btn).performClick();
        assertEquals("", activity.getCurrentIdrecordPlay());

        row(activity, 0, R.id.press_play_btn).performClick();
        // 61 s is past the one-minute media, so playback ends by itself and clears the id.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("", activity.getCurrentIdrecordPlay());
    }

    @Test
    public void recordWithoutFileGetsAMessage() throws Exception {
        addRecord("c1", "+79120000001", null);
        w_one activity = start();
        row(activity, 0, R.id.press_play_btn).performClick();
        // With no file, nothing plays and a snackbar explains why.
        assertEquals("", activity.getCurrentIdrecordPlay());
        assertTrue(snackbarText(activity).startsWith(activity.getString(R.string.failed_play_record)));
    }

    @Test
    public void multiSelectDeletesTheSelectedRecords() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        addRecord("c2", "+79120000002", new byte[]{2});
        addRecord("c3", "+79120000003", new byte[]{3});
        w_one activity = start();
        // A long click enters select mode with row 0 (c3) selected. A click then selects row 2
        // (c1) instead of playing it.
        row(activity, 0, R.id.press_play_btn).performLongClick();
        row(activity, 2, R.id.press_play_btn).performClick();
        assertEquals("    " + String.format(activity.getString(R.string.selected_for_remove), 2), activity.getTitle().toString());
        assertEquals("", activity.getCurrentIdrecordPlay());

        File c3 = new File(new OperationRecords(app(), getRecord("c3")).GetPathFile());
        // c1's file is removed beforehand, so one file deletion fails: both rows still go, and a
        // snackbar reports the failure.
        new OperationRecords(app(), getRecord("c1")).DeleteFile();
        shadowOf(activity).clickMenuItem(R.id.menu_delete_selected);
        shadowOf(getMainLooper()).idle();
        assertNull(getRecord("c3"));
        assertNull(getRecord("c1"));
        assertFalse(c3.exists());
        assertEquals(1, layout(activity).getAdapter().getItemCount());
        assertEquals("+79120000002", rowName(activity, 0));
        assertEquals(activity.getString(R.string.fail_delete_file), snackbarText(activity));
    }

    @Test
    public void selectAllAndLeavingTheModeClearTheSelection() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        addRecord("c2", "+79120000002", new byte[]{2});
        w_one activity = start();
        // A long click on row 1 enters select mode; select all then picks both rows.
        row(activity, 1, R.id.press_play_btn).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        ru.brirerio.appui.cmn.CallRecordAdapter adapter = (ru.brirerio.appui.cmn.CallRecordAdapter) layout(activity).getAdapter();
        assertEquals(2, adapter.getSelectedCountRecords());
        shadowOf(activity).clickMenuItem(R.id.menu_deselect_all);
        assertEquals(0, adapter.getSelectedCountRecords());
        row(activity, 0, R.id.press_play_btn).performClick();
        // Ending the mode clears the selection and gives the title back, so the next click plays.
        shadowOf(activity).clickMenuItem(R.id.menu_end_select);
        assertEquals(0, adapter.getSelectedCountRecords());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        row(activity, 0, R.id.press_play_btn).performClick();
        assertEquals("c2", activity.getCurrentIdrecordPlay());
    }

    @Test
    public void phoneClickCallsTheNumber() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        w_one activity = start();
        row(activity, 0, R.id.csName).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The "+" is percent-encoded in the tel URI.
        assertEquals("tel:%2B79120000001", call.getData().toString());
    }

    @Test
    public void popupMenuOpensPlaysAndDeletesTheRecord() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        addRecord("c2", "+79120000002", new byte[]{2});
        w_one activity = start();
        // Opens the row's popup; the test then picks items by calling the handler directly.
        row(activity, 0, R.id.imageCommon).performClick();

        // Row 0 is c2, the newest.
        activity.OnPopupMenuClick(0, item(activity, 0), R.id.popup_open_record);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(w_about_record.class.getName(), open.getComponent().getClassName());
        assertEquals("c2", open.getStringExtra(w_about_record.EXTRA_ID_RECORD_FOR_VIEW));

        activity.OnPopupMenuClick(0, item(activity, 0), R.id.popup_in_favorite);
        assertTrue(getRecord("c2").isIsFavorite());
        activity.OnPopupMenuClick(0, item(activity, 0), R.id.popup_do_play);
        assertEquals("c2", activity.getCurrentIdrecordPlay());

        // Deleting the playing record stops playback, and the other record moves to row 0.
        activity.OnPopupMenuClick(0, item(activity, 0), R.id.popup_delete_record);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(getRecord("c2"));
        assertEquals("", activity.getCurrentIdrecordPlay());
        assertEquals("+79120000001", rowName(activity, 0));
        // removing by the id of a row that is gone already leaves the list as it is
        ((ru.brirerio.appui.cmn.CallRecordAdapter) layout(activity).getAdapter()).removeItem("c2");
        assertEquals(1, layout(activity).getAdapter().getItemCount());
    }

    @Test
    public void failedRecordingErrorIsShown() throws Exception {
        // The same extras the failed-recording notification sets.
        Intent intent = new Intent(app(), w_one.class)
                .putExtra("EXTRA_ERROR_STRING_XYZ", "no audio source")
                .putExtra("EXTRA_IDCALL_STRING_XYZ", "c9");
        ActivityController<w_one> controller = Robolectric.buildActivity(w_one.class, intent);
        start(controller);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // There is no record with id c9, so only the message is shown.
        assertEquals("no audio source", ((MaterialDialog) dialog).getContentView().getText().toString());

        // Once the record exists, the dialog starts with its phone and puts the message on a new
        // line.
        addRecord("c9", "+79120000009", new byte[]{1});
        controller.newIntent(intent);
        String text = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
        assertTrue(text.startsWith("+79120000009 ") && text.endsWith("\nno audio source"));
        int shown = ShadowDialog.getShownDialogs().size();
        // Recreating the screen does not show the dialog again.
        controller.recreate();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void deletingARecordWhoseFileIsGoneTakesItsRow() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        w_one activity = start();
        // The file is gone before the delete; the row is still removed, with a snackbar.
        new OperationRecords(app(), getRecord("c1")).DeleteFile();
        activity.OnPopupMenuClick(0, item(activity, 0), R.id.popup_delete_record);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(getRecord("c1"));
        assertEquals(0, layout(activity).getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.fail_delete_file), snackbarText(activity));
    }

    @Test
    public void listIsReadAgainWhenTheScreenComesBack() throws Exception {
        ActivityController<w_one> controller = Robolectric.buildActivity(w_one.class);
        w_one activity = start(controller);
        // A record added while the screen is stopped appears after it comes back.
        controller.pause().stop();
        addRecord("c1", "+79120000001", new byte[]{1});
        controller.restart().start().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals("+79120000001", rowName(activity, 0));
    }
}
