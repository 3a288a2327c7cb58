/*
 * Opens the record details screen w_about_record for records written by addRecord, then checks the
 * shown details, playback, menu actions and file sharing. Playback runs on ShadowMediaPlayer,
 * where each source reports one minute unless a test swaps the provider. The screen's player is
 * read from its private mediaPlayerRecord field by reflection, and database effects are read back
 * through getRecord after each action.
 */
package ru.brirerio.appui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;

import ru.brirerio.TestApp;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.rmt.call.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutRecordTest extends TestApp {

    @Before
    public void mediaOfOneMinute() {
        // Duration 60000 ms and no preparation delay, so playback starts on the click and a seek
        // to half the bar lands at 30000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static w_about_record open(String aIdCall) {
        Intent intent = new Intent(app(), w_about_record.class).putExtra(w_about_record.EXTRA_ID_RECORD_FOR_VIEW, aIdCall);
        w_about_record activity = Robolectric.buildActivity(w_about_record.class, intent).setup().get();
        // Idling runs what the screen posted while loading the record, so its fields are filled
        // before the test reads them.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String text(w_about_record aActivity, int aViewId) {
        return ((TextView) aActivity.findViewById(aViewId)).getText().toString();
    }

    /**
     * Null while no player exists, which the unreadable-file test relies on.
     */
    private static MediaPlayer player(w_about_record aActivity) throws Exception {
        Field field = w_about_record.class.getDeclaredField("mediaPlayerRecord");
        field.setAccessible(true);
        return (MediaPlayer) field.get(aActivity);
    }

    @Test
    public void showsTheRecordDetails() throws Exception {
        // 2048 bytes show as 2.0 KB (2048 / 1024), and the 75 s duration shows as 01:15.
        addRecord("c1", "+79120000001", new byte[2048]);
        w_about_record activity = open("c1");
        assertEquals("+79120000001", text(activity, R.id.csName));
        assertEquals("01:15", text(activity, R.id.csDur));
        assertEquals("Mono", text(activity, R.id.value_chan));
        assertEquals("Voice call", text(activity, R.id.value_source));
        assertEquals("16 kHz", text(activity, R.id.value_freq));
        assertEquals("---", text(activity, R.id.value_codec));
        assertEquals(new OperationRecords(app(), getRecord("c1")).GetPathFile(), text(activity, R.id.value_fp));
        assertEquals("2.0 KB", text(activity, R.id.value_fz));
        assertEquals("mp3 (" + activity.getString(R.string.mp3_quality) + ": 5)", text(activity, R.id.value_final_out));
    }

    @Test
    public void missingFileIsShownAsNotFound() throws Exception {
        // No bytes means no file, so the size field shows the not-found text.
        addRecord("c1", "+79120000001", null);
        assertEquals(app().getString(R.string.file_not_found_or_error_read), text(open("c1"), R.id.value_fz));
    }

    @Test
    public void playsPausesResumesAndSeeks() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1, 2});
        w_about_record activity = open("c1");
        // Each click toggles: play, pause, then play again. Starting playback also clears the
        // record's new mark in the database.
        activity.findViewById(R.id.actionRecord).performClick();
        assertTrue(player(activity).isPlaying());
        assertFalse(getRecord("c1").isIsNew());
        activity.findViewById(R.id.actionRecord).performClick();
        assertFalse(player(activity).isPlaying());
        activity.findViewById(R.id.actionRecord).performClick();
        assertTrue(player(activity).isPlaying());

        SeekBar seek = activity.findViewById(R.id.progressBarRecord);
        // The seek sits between start and stop of tracking, as a user's drag would. Progress 50 on
        // the one-minute source gives 30000 ms, and playback goes on.
        activity.onStartTrackingTouch(seek);
        seek.setProgress(50);
        activity.onStopTrackingTouch(seek);
        shadowOf(getMainLooper()).idle();
        assertEquals(30000, player(activity).getCurrentPosition());
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void aRecordThePlayerCannotReadKeepsNoPlayer() throws Exception {
        // A null media info makes the shadow player fail on this source. The click then shows the
        // failure snackbar and keeps no player, and a second click again keeps none.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        addRecord("c1", "+79120000001", new byte[]{1, 2});
        w_about_record activity = open("c1");
        activity.findViewById(R.id.actionRecord).performClick();
        assertTrue(snackbarText(activity).startsWith(activity.getString(R.string.failed_play_record)));
        assertNull(player(activity));
        activity.findViewById(R.id.actionRecord).performClick();
        assertNull(player(activity));
    }

    @Test
    public void favouritesAndComment() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        w_about_record activity = open("c1");
        // Each menu action writes straight to the row, which is seen by reading it back.
        shadowOf(activity).clickMenuItem(R.id.about_add_favorite);
        assertTrue(getRecord("c1").isIsFavorite());
        shadowOf(activity).clickMenuItem(R.id.about_del_favorite);
        assertFalse(getRecord("c1").isIsFavorite());

        shadowOf(activity).clickMenuItem(R.id.about_do_comment);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("call the bank back");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("call the bank back", getRecord("c1").getCommentRecord());
    }

    @Test
    public void deleteRemovesFileAndRowAndCloses() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        // The path is taken before deleting, as the row is gone afterwards.
        File file = new File(new OperationRecords(app(), getRecord("c1")).GetPathFile());
        w_about_record activity = open("c1");
        // The delete menu asks first; the positive button of the latest dialog confirms, which
        // removes file and row and finishes the screen.
        shadowOf(activity).clickMenuItem(R.id.about_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(file.exists());
        assertNull(getRecord("c1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewFileHandsTheFileToAnotherApp() throws Exception {
        addRecord("c1", "+79120000001", new byte[]{1});
        w_about_record activity = open("c1");
        activity.findViewById(R.id.buttonViewFile).performClick();
        // The click starts a chooser; the view intent wrapped in its EXTRA_INTENT carries the
        // record's uri, with a type any app may open.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(new OperationRecords(app(), getRecord("c1")).GetUriString()), view.getData());
        assertEquals("*/*", view.getType());
    }
}
