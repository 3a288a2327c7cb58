/*
 * An Android screen that lists the upload sync queue and lets the user delete or retry queued
 * tasks. onResume registers the screen for app events under its class name and shows a placeholder
 * row, then posts InitListUI to the main thread. InitListUI reads the queued tasks, matches file
 * tasks to stored call records, builds synthetic rows for other tasks, resolves plugin names and
 * hands the rows to the shared adapter. Popup and options menu handlers delete or re-create tasks
 * through StorageSyncTask and TaskSync. onEventSync reports progress in a Snackbar and drops
 * finished file tasks from the list; onPause removes the registration again.
 */
package ru.brirerio.appui;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brirerio.auxiliary.sync.BaseTaskSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.brirerio.app.AppEvents;
import ru.brirerio.app.AppMb;
import ru.brirerio.app.EventManager;
import ru.brirerio.appui.cmn.SyncRecordAdapter;
import ru.brirerio.call.EnumModeCall;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.db.StorageCalls;
import ru.brirerio.log.Loger;
import ru.brirerio.plugs.PlugItem;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.storage.StoragePlugs;
import ru.brirerio.storage.StorageSyncTask;
import ru.brirerio.sync.ItemTaskSync;
import ru.brirerio.sync.TaskSync;
import ru.brirerio.utils.AppDateTime;
import ru.brirerio.utils.Utils;

public class w_view_quene extends w_base
        implements SyncRecordAdapter.RecordSyncClickListListener, AppEvents.CallbackAppEvents {

    private RecyclerView viewList;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created empty in InitListRecords during onCreate and kept for the screen's life; later
     * refreshes only swap its data through initNewData.
     */
    private SyncRecordAdapter mAdapter;

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, which is the
     * main thread, so runnables posted here can touch views.
     */
    private final Handler _Handler = new Handler();
    private final Runnable _UpdateResultsUI = new Runnable() {
        @Override
        public void run() {
            InitListUI();    // Обновляем работу с интерфейсом
        }
    };

    /**
     * The layout must be set before any findViewById call, and InitListRecords runs here so that
     * mAdapter is already non-null when onResume first calls InformationRefresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.w_view_quene);
        Toolbar toolbar = findViewById(R.id.materialup_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        this.setSupportActionBar(toolbar);

        this.overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

        this.setTitle(R.string.quene_sync);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        InitListRecords();
    }

    /**
     * Installs a vertical LinearLayoutManager and an adapter over an empty list. Because this runs
     * in onCreate, the null branch in InformationRefresh does not run after a normal start.
     */
    private void InitListRecords() {
        viewList = findViewById(R.id.list_quene);
        mLayoutManager = new LinearLayoutManager(this);
        viewList.setLayoutManager(mLayoutManager);

        ArrayList<ItemCallRecord> _CallRecords = new ArrayList<ItemCallRecord>();
        // __________ Инициализация адаптера для списка
        mAdapter = new SyncRecordAdapter(this, _CallRecords);    // Текстовый адаптер
        viewList.setAdapter(mAdapter);
    }

    /**
     * Unregistering here pairs with the registration in onResume, so sync events are not delivered
     * to this screen while it is paused.
     */
    @Override
    protected void onPause() {
        this.overridePendingTransition(R.anim.hold, R.anim.push_out_to_left);
        super.onPause();
        EventManager.getInstance(AppMb.getInstance()).ClearCallbackItem(w_view_quene.class.getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration comes before the refresh so events raised while the list is being rebuilt
        // still reach onEventSync.
        EventManager.getInstance(AppMb.getInstance()).AddCallbackItem(w_view_quene.class.getName(), this);
        InformationRefresh();
    }

    /**
     * Shows one placeholder row first, then schedules the real list build. The worker thread does
     * no work itself; it only posts _UpdateResultsUI, so InitListUI and its database reads run
     * later on the main thread, after the placeholder has been handed to the adapter.
     */
    private void InformationRefresh() {
        Loger.ToLogDebug("InformationRefreshSync...");

        // - Перед загрузкой списка дадим заголовок
        List<ItemCallRecord> _CallRecords = new ArrayList<ItemCallRecord>();
        // Record number -1 marks the header row shown before loading. InitListUI uses -2 for a
        // database error and -3 for an empty queue, so the adapter has to tell these sentinels
        // apart.
        ItemCallRecord _CallRec = new ItemCallRecord();
        _CallRec.setNumRecord(-1);
        _CallRecords.add(_CallRec);

        // __________ Инициализация адаптера для списка
        if (mAdapter == null) {
            mAdapter = new SyncRecordAdapter(this, _CallRecords);
            viewList.setAdapter(mAdapter);
        } else {
            mAdapter.initNewData(_CallRecords);
        }
        mAdapter.notifyDataSetChanged();

        // - Создаем поток
        Thread _UpdateResults = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from posting is swallowed. In that case the list keeps only
                    // the placeholder row.
                    _Handler.post(_UpdateResultsUI);
                } catch (Exception ex) { }
            }
        });
        _UpdateResults.start();    // Старт обработчика
    }


    /**
     * __________ Информация о синхронизации заливке на сервер записей разговоров
     */
    private void InitListUI() {
        // The task list is read fresh on every rebuild. A null or empty result skips the database
        // and shows the -3 empty-queue row.
        List<BaseTaskSync> mTasksSync = new StorageSyncTask(this).GetTasks();
        if (mTasksSync != null && mTasksSync.size() > 0) {
            // - Ищем записи в БД в соответствии с задачами из очереди задач (нужно для данных в списке)
            StorageCalls storageCalls = new StorageCalls(this, Utils.ModeWorkStorage.OnlyRead);
            if (storageCalls.IntWork()) {
                // - Есть разговор готовый для отображения в списке, добавим его в список
                List<ItemCallRecord> _CallRecords = new ArrayList<ItemCallRecord>();
                Map<String, String> mapTagsPlugins = new HashMap<>();

                for (BaseTaskSync task : mTasksSync) {
                    // A file task is shown only if its call record is found by the task's record
                    // id. Tasks with no matching record are left out of the list but stay in the
                    // queue.
                    if (task.getTypeDataUpload() == BaseTaskSync.TypeDataUpload.FileData) {
                        ItemCallRecord _CallRec = storageCalls.GetTableCalls().GetCallFromIdCall(task.getIdRecord());
                        if (_CallRec != null) {
                            String tagSync;
                            // - Пытаемся получить название плагина по тегу сохраненному в задаче синхронизации
                            if (mapTagsPlugins.containsKey(task.getTagPlugin())) {
                                tagSync = mapTagsPlugins.get(task.getTagPlugin());
                            } else {
                                PlugItem plugItem = new StoragePlugs(this).GetPluginForTag(task.getTagPlugin());
                                if (plugItem != null) {
                                    tagSync = plugItem.getName();
                                } else {
                                    tagSync = task.getTagPlugin();
                                }
                                mapTagsPlugins.put(task.getTagPlugin(), tagSync);
                            }

                            _CallRec.setTagSync(tagSync);
                            _CallRecords.add(_CallRec);
                        }
                    } else {
                        // Non-file tasks have no call record, so a synthetic row is built with the
                        // task id and the path "__cloud__".
                        ItemCallRecord _CallRec = new ItemCallRecord();
                        _CallRec.setIdCall(task.getIdRecord());
                        _CallRec.setPath("__cloud__");
                        long fakeTimeCall = AppDateTime.GetUnixTime();
                        try {
                            // The time is taken from the part after the first underscore, read as
                            // milliseconds and turned into seconds. For example, id "a_1234567"
                            // gives 1234567 / 1000 = 1234. With no underscore the current time
                            // stays; a non-numeric part or a null id throws, is logged, and also
                            // leaves the current time.
                            String [] parseIdCall = task.getIdRecord().split("_");
                            if (parseIdCall.length > 1) {
                                fakeTimeCall = Long.parseLong(parseIdCall[1]) / 1000;
                            }
                        } catch (Exception ex) {
                            Loger.ToLogDebug("Error parse and set time task: " + ex.getLocalizedMessage());
                        }
                        _CallRec.setTimeCall(fakeTimeCall);
                        String tagSync;
                        // - Пытаемся получить название плагина по тегу сохраненному в задаче синхронизации
                        if (mapTagsPlugins.containsKey(task.getTagPlugin())) {
                            tagSync = mapTagsPlugins.get(task.getTagPlugin());
                        } else {
                            PlugItem plugItem = new StoragePlugs(this).GetPluginForTag(task.getTagPlugin());
                            if (plugItem != null) {
                                tagSync = plugItem.getName();
                            } else {
                                tagSync = task.getTagPlugin();
                            }
                            mapTagsPlugins.put(task.getTagPlugin(), tagSync);
                        }
                        _CallRec.setTagSync(tagSync);
                        _CallRecords.add(_CallRec);
                    }
                }
                mapTagsPlugins.clear();
                mAdapter.initNewData(_CallRecords);
                // - Покажем диалог о работе в этой форме, если стоит флаг
                if (SettingsManager.getInstance(this).GetBool("SHOW_DIALOG_ABOUT_SYNC_QUENE", true)) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.quene_sync)
                            .content(R.string.quene_about)
                            .negativeText(R.string.txt_close)
                            .positiveText(R.string.txt_close_and_forget)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    SettingsManager.getInstance(w_view_quene.this).SetBool("SHOW_DIALOG_ABOUT_SYNC_QUENE", false);
                                }
                            })
                            .show();
                }
            } else {
                // - Случилась ошибка работы с БД
                List<ItemCallRecord> _CallRecords = new ArrayList<ItemCallRecord>();
                ItemCallRecord _CallRec = new ItemCallRecord();
                // Sentinel -2 tells the adapter the calls database could not be opened, even
                // though the queue has tasks.
                _CallRec.setNumRecord(-2);
                _CallRecords.add(_CallRec);
                mAdapter.initNewData(_CallRecords);
            }
            storageCalls.CloseBd();
        } else {
            // - Информируем о пустом списке
            List<ItemCallRecord> _CallRecords = new ArrayList<ItemCallRecord>();
            ItemCallRecord _CallRec = new ItemCallRecord();
            // Sentinel -3 marks an empty or unreadable task queue.
            _CallRec.setNumRecord(-3);
            _CallRecords.add(_CallRec);
            mAdapter.initNewData(_CallRecords);
        }
        // - Говорим списку, что отображаем комментарии
        mAdapter.setIsShowCommentForRecord(true);
        mAdapter.notifyDataSetChanged();
        // - Установка свои обработчиков
        mAdapter.SetClickListListener(this);
    }

    /**
     * __________ Обработчик событий работы со списком записей разговоров на уровне интерфейса
     */
    @Override
    public boolean OnPopupMenuClick(int position, ItemCallRecord mCallRecord, int ID_MENU) {
        // The position and record come from the adapter. The id of the record doubles as the task
        // key for both actions, and the method returns true for any menu id.
        switch (ID_MENU) {
            case R.id.popup_sync_delete:
                // - Удаляем запись
                new StorageSyncTask(this).DelTask(mCallRecord.getIdCall());
                if (mAdapter != null)
                    mAdapter.removeItem(position);
                break;
            case R.id.popup_sync_do:
                // - Повторяем синхронизацию
                ItemTaskSync itemTaskSync = new StorageSyncTask(this).GelTask(mCallRecord.getIdCall());
                TaskSync taskSync = new TaskSync(this);
                taskSync.Create(mCallRecord.getIdCall(), itemTaskSync != null ? itemTaskSync.getTagPlugin() : "");
                break;
        }
        return true;
    }

    /**
     * App-level and record events are received through the same callback interface but are ignored
     * on this screen.
     */
    @Override
    public void onEventApp(AppEvents.TypeEventsApp typeEventsApp, String idEvent) {

    }

    @Override
    public void onEventRecord(String id, AppEvents.TypeEventsRecord typeEventsRecord, String idEvent) {

    }

    /**
     * __________ Работа с событиями синхронизации
     */
    @Override
    public void onEventSync(ItemTaskSync task, AppEvents.TypeEventsSync typeEventsSync, String data) {
        String showMessageSync = "";
        if (task.getTypeDataUpload() == BaseTaskSync.TypeDataUpload.FileData) {
            ItemCallRecord _CallRec = null;
            // The call record is looked up only to describe the call in the message, and the
            // database is closed right away.
            StorageCalls storageCalls = new StorageCalls(this, Utils.ModeWorkStorage.OnlyRead);
            if (storageCalls.IntWork()) {
                _CallRec = storageCalls.GetTableCalls().GetCallFromIdCall(task.getIdRecord());
            }
            storageCalls.CloseBd();

            switch (typeEventsSync) {
                case END_SYNC:
                case END_SYNC_PLUS_DELETE:
                    showMessageSync = getString(R.string.title_end_sync);
                    // Only finished file tasks are removed from the list. The removal goes through
                    // runOnUiThread, so the adapter changes on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter != null) {
                                mAdapter.removeItemSyncRecord(task.getIdRecord());
                            }
                        }
                    });
                    break;
                case SYNC_ERROR:
                    showMessageSync = getString(R.string.title_error_sync) + ": " + data;
                    break;
                case SYNCING:
                    showMessageSync = getString(R.string.progress_syncing);
                    break;
            }
            // With a record found, the text reads "status, incoming/outgoing call phone duration".
            // For example, a finished outgoing call gives the end-of-sync text, the outgoing-call
            // label, the number and its duration in minutes. Without a record, only the status is
            // shown.
            showTextMessage(_CallRec != null ? (showMessageSync + ", " + (_CallRec != null ? (
                    getString(_CallRec.getModeCall() == EnumModeCall.ModeCall.InCall ? R.string.str_user_incomig_call : R.string.str_user_outgoing_call)
                            + " " + _CallRec.getPhoneCall() + " " + AppDateTime.formatDurationToMin(_CallRec.getDurationCall()))
                    : "" )) : showMessageSync);
        } else if (task.getTypeDataUpload() == BaseTaskSync.TypeDataUpload.CloudData) {
            switch (typeEventsSync) {
                case END_SYNC:
                case END_SYNC_PLUS_DELETE:
                    showMessageSync = getString(R.string.title_end_sync);
                    break;
                case SYNC_ERROR:
                    showMessageSync = getString(R.string.title_error_sync) + ": " + data;
                    break;
                case SYNCING:
                case SYNCING_WAIT:
                    showMessageSync = getString(R.string.progress_syncing);
                    break;
            }
            showTextMessage(showMessageSync + ", " +getString(R.string.hist_calls));
        }
    }

    private void showTextMessage(String textMessage) {
        // The message is anchored to the coordinator layout and shown for a long duration. The
        // "OK" action has an empty handler; tapping it only dismisses the Snackbar.
        final Snackbar snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.materialup_coordinatorlayout), textMessage, Snackbar.LENGTH_LONG);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        snackbar.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.w_view_quene, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the back key. "Sync all" re-creates every stored task through TaskSync
        // and does nothing when the queue is empty. Every id then also passes to the superclass,
        // whose result is returned.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_sync_all_do:
                // - Пробуем произвести полную синхронизацию
                List<BaseTaskSync> mTasksSync = new StorageSyncTask(this).GetTasks();
                if (mTasksSync != null && mTasksSync.size() > 0) {
                    TaskSync taskSync = new TaskSync(this);
                    for (BaseTaskSync task : mTasksSync) {
                        taskSync.Create(task);
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
