/*
 * Lists the recorded calls from StorageCalls, plays one at a time through a MediaPlayer, and runs
 * actions on a record: favorite, open, sync, delete and call back. The list reloads on every
 * resume, first as a single loading row and then from the database. A long press switches to
 * multi-select, where taps toggle selection and the menu offers select all, deselect all and
 * delete; Back or End leaves it. Notifications of failed recordings open the screen with an error
 * that is shown in a dialog. currentIdRecordPlay is kept in step with the adapter's play marker
 * and is cleared whenever playback stops.
 */
package ru.brirerio.appui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.brirerio.appui.cmn.CallRecordAdapter;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.db.StorageCalls;
import ru.brirerio.db.TblCalls;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.sync.TaskSync;
import ru.brirerio.utils.AppDateTime;
import ru.brirerio.utils.Utils;

/**
 * The journal: the recorded calls, their playback and the actions on them.
 */
public class w_one extends w_base implements CallRecordAdapter.RecordClickListListener {
    /**
     * Set in onCreate and cleared in onDestroy only by the same instance, so a newer screen's
     * reference is not wiped when an older one is destroyed.
     */
    public static w_one _instance = null;

    private CallRecordAdapter mAdapter;
    private MediaPlayer mediaPlayer = null;
    /**
     * Empty when nothing plays; stopPlay relies on its length to know whether the adapter's marker
     * needs clearing.
     */
    private String currentIdRecordPlay = "";
    private boolean isMultiSelect = false;
    private final Handler _Handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        setContentView(R.layout.w_one);
        Toolbar toolbar = findViewById(R.id.materialup_toolbar);
        setSupportActionBar(toolbar);

        RecyclerView viewList = findViewById(R.id.list_records);
        viewList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CallRecordAdapter(this, new ArrayList<ItemCallRecord>());
        mAdapter.setIsClickPhone(true);
        mAdapter.SetClickListListener(this);
        viewList.setAdapter(mAdapter);
        // Runs only on a fresh start, because after recreation the same intent would show the
        // error dialog again.
        if (savedInstanceState == null)
            showErrorRecord(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent rather than the one that first started the
        // screen.
        setIntent(intent);
        showErrorRecord(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        InformationRefresh();
    }

    @Override
    protected void onPause() {
        // Releases the player so playback does not go on behind another screen.
        stopPlay();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (_instance == this)
            _instance = null;
        super.onDestroy();
    }

    /**
     * The id of the record playing in the journal, "" when none plays.
     */
    public String getCurrentIdrecordPlay() {
        return currentIdRecordPlay;
    }

    /**
     * A failed recording's notification opens the journal with the error and, where the journal
     * holds the call, its number and time.
     */
    private void showErrorRecord(Intent intent) {
        String error = intent.getStringExtra("EXTRA_ERROR_STRING_XYZ");
        if (error == null)
            return;
        StorageCalls bd = new StorageCalls(this, Utils.ModeWorkStorage.OnlyRead);
        // The call is looked up only when the database opened; otherwise the error is shown on its
        // own.
        ItemCallRecord call = bd.IntWork() ? bd.GetTableCalls().GetCallFromIdCall(intent.getStringExtra("EXTRA_IDCALL_STRING_XYZ")) : null;
        bd.CloseBd();
        if (call != null)
            error = call.getPhoneCall() + " " + AppDateTime.parseMsDateToUserFreendly(this, call.getTimeCall() * 1000L) + "\n" + error;
        new MaterialDialog.Builder(this).title(R.string.record_failed).content(error).positiveText("OK").show();
    }

    private void InformationRefresh() {
        // The loading row goes in at once; the database read is posted to the main thread's queue,
        // so it runs after onResume returns.
        mAdapter.initNewData(rowOfType(-1));
        mAdapter.notifyDataSetChanged();
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                InitListUI();
            }
        });
    }

    private void InitListUI() {
        List<ItemCallRecord> records = null;
        StorageCalls storageCalls = new StorageCalls(this, Utils.ModeWorkStorage.OnlyRead);
        if (storageCalls.IntWork())
            records = storageCalls.GetTableCalls().GetListCallRecords(null, null, 0, 0, false);
        storageCalls.CloseBd();
        // null means the database did not open or the query returned null, which shows the error
        // row; an empty list shows the empty row.
        if (records == null)
            records = rowOfType(-2);
        else if (records.isEmpty())
            records = rowOfType(-3);
        mAdapter.initNewData(records);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A list of one loading (-1), error (-2) or empty (-3) row.
     */
    private List<ItemCallRecord> rowOfType(int aType) {
        List<ItemCallRecord> rows = new ArrayList<>();
        ItemCallRecord row = new ItemCallRecord();
        row.setNumRecord(aType);
        rows.add(row);
        return rows;
    }

    private boolean updateCall(String aIdCall, String aField, String aValue) {
        StorageCalls bd = new StorageCalls(this, Utils.ModeWorkStorage.WriteAndRead);
        Map<String, String> values = new HashMap<>();
        values.put(aField, aValue);
        // Returns false without touching the row when the database cannot be opened.
        boolean result = bd.IntWork() && bd.GetTableCalls().UpdateCallFromId(aIdCall, values);
        bd.CloseBd();
        return result;
    }

    /**
     * Deletes the record's file and row; the message of what is left, 0 when neither is.
     */
    private int deleteRecord(ItemCallRecord aRecord) {
        // Playback of the record is stopped before its file is deleted.
        if (aRecord.getIdCall().equals(currentIdRecordPlay))
            stopPlay();
        boolean isDeleteFile = new OperationRecords(this, aRecord).DeleteFile();
        StorageCalls bd = new StorageCalls(this, Utils.ModeWorkStorage.WriteAndRead);
        boolean isDeleteRow = bd.IntWork() && bd.GetTableCalls().DeleteFromIdCall(aRecord.getIdCall());
        bd.CloseBd();
        // A failed row deletion outranks a failed file deletion: row kept and file gone gives
        // fail_oper_bd, row gone and file kept gives fail_delete_file, and both gone gives 0.
        return !isDeleteRow ? R.string.fail_oper_bd : isDeleteFile ? 0 : R.string.fail_delete_file;
    }

    @Override
    public boolean OnFavoriteClick(int position, String idRec, boolean is_favorite) {
        // The flag is stored as the text 1 or 0.
        boolean result = updateCall(idRec, TblCalls.Field_IsFavorite, is_favorite ? "1" : "0");
        if (!result)
            showTextMessage(getString(R.string.fav_set_failed));
        return result;
    }

    @Override
    public void OnMediaRecordClick(int position, ItemCallRecord item) {
        // In multi-select a tap only toggles the selection and updates the count in the title.
        if (isMultiSelect) {
            item.setIsSelect(!item.IsSelect());
            mAdapter.updateItem(position);
            showSelectedCount();
            return;
        }
        // This is read before stopPlay, which empties currentIdRecordPlay: a tap on the playing
        // record only stops it, while a tap on another record stops the current one and starts the
        // new one.
        boolean isPlaying = item.getIdCall().equals(currentIdRecordPlay);
        stopPlay();
        if (!isPlaying)
            startPlay(position, item);
    }

    private void startPlay(int position, ItemCallRecord item) {
        try {
            FileInputStream fis = new OperationRecords(this, item).GetStreamFile();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fis.getFD());
            // The stream can be closed here because setDataSource has already taken the file
            // descriptor.
            fis.close();
            mediaPlayer.prepare();
            // When playback ends on its own, the player is released and the play marker cleared,
            // just as on a manual stop.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
            mediaPlayer.start();
            // The record is marked as playing only after start succeeded, so a failure leaves no
            // marker.
            currentIdRecordPlay = item.getIdCall();
            mAdapter.setCurrentPlayId(currentIdRecordPlay, position);
            mAdapter.updateItem(position);
        } catch (Exception e) {
            // Releases any player built before the failure.
            stopPlay();
            showTextMessage(getString(R.string.failed_play_record) + " " + e.getLocalizedMessage());
        }
    }

    private void stopPlay() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (currentIdRecordPlay.length() > 0) {
            currentIdRecordPlay = "";
            // Tells the adapter that no record plays.
            mAdapter.setCurrentPlayId("", 0);
        }
    }

    @Override
    public boolean OnMediaRecordLongClick(int position, ItemCallRecord item) {
        // Entering multi-select stops playback and selects the pressed record; a long press while
        // already selecting changes nothing but is still consumed.
        if (!isMultiSelect) {
            stopPlay();
            isMultiSelect = true;
            mAdapter.setMultiSelectMode(true);
            item.setIsSelect(true);
            mAdapter.notifyDataSetChanged();
            showSelectedCount();
            invalidateOptionsMenu();
        }
        return true;
    }

    private void showSelectedCount() {
        // The title shows the count the adapter reports, formatted into the selected_for_remove
        // text.
        setTitle("    " + String.format(getString(R.string.selected_for_remove), mAdapter.getSelectedCountRecords()));
    }

    private void leaveMultiSelect() {
        isMultiSelect = false;
        mAdapter.setMultiSelectMode(false);
        mAdapter.notifyDataSetChanged();
        setTitle(R.string.app_name);
        invalidateOptionsMenu();
    }

    @Override
    public void OnPhoneClick(int position, ItemCallRecord item) {
        Utils.MakeCall(this, item.getPhoneCall(), 0);
    }

    @Override
    public boolean OnPopupMenuClick(final int position, final ItemCallRecord item, int id_menu) {
        switch (id_menu) {
            case R.id.popup_in_favorite:
            case R.id.popup_out_favorite:
                // Both favorite entries toggle the current state, and the local item and its row
                // change only when the database write succeeded.
                if (OnFavoriteClick(position, item.getIdCall(), !item.isIsFavorite())) {
                    item.setIsFavorite(!item.isIsFavorite());
                    mAdapter.updateItem(position);
                }
                break;
            case R.id.popup_do_play:
            case R.id.popup_end_play:
                // Play and stop share the tap path, so either entry toggles playback of this
                // record.
                OnMediaRecordClick(position, item);
                break;
            case R.id.popup_open_record:
                startActivity(new Intent(this, w_about_record.class)
                        .putExtra(w_about_record.EXTRA_ID_RECORD_FOR_VIEW, item.getIdCall()));
                break;
            case R.id.popup_sync_record:
                // Queues a sync of this record to the plugin saved as the primary one, with an
                // empty tag when none is saved.
                new TaskSync(this).Create(item.getIdCall(),
                        SettingsManager.getInstance(this).GetString("PRIMARY_PLUG_FOR_SYNC", ""));
                break;
            case R.id.popup_delete_record:
                new MaterialDialog.Builder(this)
                        .content(R.string.q_delete_record)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                int failed = deleteRecord(item);
                                // The row leaves the list unless the database row survived; any
                                // failure is then reported.
                                if (failed != R.string.fail_oper_bd)
                                    mAdapter.removeItem(position);
                                if (failed != 0)
                                    showTextMessage(getString(failed));
                            }
                        })
                        .positiveText(R.string.text_yes)
                        .negativeText(R.string.text_no)
                        .show();
                break;
        }
        return true;
    }

    private void showTextMessage(String textMessage) {
        Snackbar.make((CoordinatorLayout) findViewById(R.id.materialup_coordinatorlayout), textMessage, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.w_one, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two menu groups is visible, chosen by the selection mode.
        menu.setGroupVisible(R.id.group_normal, !isMultiSelect);
        menu.setGroupVisible(R.id.group_multi_select, isMultiSelect);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if (isMultiSelect)
            leaveMultiSelect();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filters:
                startActivity(new Intent(this, w_filters.class));
                return true;
            case R.id.menu_sync_settings:
                startActivity(new Intent(this, w_sync_settings.class));
                return true;
            case R.id.menu_select_all:
                mAdapter.SelectAll();
                showSelectedCount();
                return true;
            case R.id.menu_deselect_all:
                mAdapter.DeselectAll();
                showSelectedCount();
                return true;
            case R.id.menu_end_select:
                leaveMultiSelect();
                return true;
            case R.id.menu_delete_selected:
                int failed = 0;
                for (ItemCallRecord record : mAdapter.getSelectedIdsRecords()) {
                    int result = deleteRecord(record);
                    // Keeps the last failure met, except that fail_oper_bd, once seen, is never
                    // replaced. E.g. results 0, fail_delete_file, fail_oper_bd, fail_delete_file
                    // end as fail_oper_bd.
                    if (failed != R.string.fail_oper_bd && result != 0)
                        failed = result;
                }
                leaveMultiSelect();
                // The list is reloaded from the database rather than edited row by row, since some
                // deletions may have failed.
                InformationRefresh();
                if (failed != 0)
                    showTextMessage(getString(failed));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
