/*
 * Builds and runs the sync settings screen. It fills the plugin category from a plugin check that
 * reports back through a listener, and enables or disables the dependent sync categories according
 * to whether any plugin was found. Control goes from loadPlugs, which starts a ManagerSyncPlugins
 * check, to repaintPlugs on the UI thread once the check reports Ready. On a check error it goes
 * first to an error dialog, whose OK button also leads to a repaint. Tapping a plugin entry opens
 * an info dialog whose positive button starts and binds a USyncPluginConnect, which stays in
 * hashConnections under its tag until endConfigurePlug or onDestroy unbinds it. The auto-sync
 * section is redrawn by uiAutoSyncCategory at the end of most repaints, when either auto-sync key
 * changes while the screen is resumed, and after its own dialogs save a value.
 */
package ru.brirerio.appui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brirerio.auxiliary.app.MS;
import com.brirerio.auxiliary.mplugs.ManagerPlugins;
import com.brirerio.auxiliary.mplugs.PlugItemStorage;
import com.brirerio.auxiliary.mplugs.PlugUtils;
import com.brirerio.auxiliary.sync.BaseTaskSync;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.brirerio.app.AppMb;
import ru.brirerio.log.Loger;
import ru.brirerio.plugs.ManagerSyncPlugins;
import ru.brirerio.plugs.PlugItem;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.storage.StorageSyncTask;
import ru.brirerio.utils.Svc;
import ru.mb.plug.USyncPluginConnect;

/**
 * Preference fragment that is registered as a shared-preference listener only between onResume and
 * onPause, so a preference change redraws the auto-sync section only while the screen is in front.
 */
public class f_sync_settings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Keyed by plugin tag, with at most one connection per tag, because a new bind replaces and
     * unbinds the earlier one. endConfigurePlug removes and unbinds single entries, and onDestroy
     * unbinds and clears them all.
     */
    private Map<String, USyncPluginConnect> hashConnections = new ConcurrentHashMap<>(); //контейнер с текущим подключениями к плагинам
    /**
     * Current plugin checker, replaced on every loadPlugs call; while it is null, repaintPlugs
     * shows the no-plugins entry and disables the dependent categories.
     */
    private ManagerSyncPlugins managerSyncPlugins = null;

    /**
     * Called from onCreatePreferences after the XML is inflated, because the findPreference
     * lookups here only find keys from that layout; it starts the plugin check and wires the queue
     * entry.
     */
    private void BindControls() {
        loadPlugs();
        PreferenceScreen sQueneSync = (PreferenceScreen) findPreference("SETS_QUENE_SYNC");
        sQueneSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the sync queue viewer; returning true marks the click as handled, so no
                // default handling follows.
                startActivity(new Intent(getActivity(), w_view_quene.class));
                return true;
            }
        });
    }

    /**
     * Загрузка, чтение информации о плагинах в секции 1 настроек, в категории "Модули"
     * и отображение их в качестве дочерних эллементов
     */
    public void loadPlugs() {
        // The category is emptied first so repeated calls never stack entries; the searching
        // placeholder added next stays until repaintPlugs clears the category.
        PreferenceCategory idCatPlugs = (PreferenceCategory) findPreference("id_cat_plugs");
        idCatPlugs.removeAll();

        idCatPlugs.addPreference(loadPlugsPrefCreate());

        //получаем список плагинов из директории программы плагинов + установленные (загруженные) плагины синхронизации
        if (managerSyncPlugins != null) {
            managerSyncPlugins.SetActionLoadManagerPlugs(null);
            managerSyncPlugins = null;
        }

        managerSyncPlugins = new ManagerSyncPlugins(getActivity());
        // Both handled states post their UI work through runOnUiThread, so the callback may come
        // from any thread; states other than Ready and CheckPlugsError change nothing on screen.
        managerSyncPlugins.SetActionLoadManagerPlugs(new ManagerSyncPlugins.OnActionLoadManagerPlugs() {
            @Override
            public void OnStateLoadChanged(ManagerSyncPlugins.ManagerCheckState state, String aDescription) {
                // The screen may be left before the check reports; there is nothing to show then.
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                if (state == ManagerSyncPlugins.ManagerCheckState.Ready) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            repaintPlugs();
                        }
                    });
                } else if((state == ManagerSyncPlugins.ManagerCheckState.CheckPlugsError)) {
                    Loger.ToLogDebug("Error load plugs [" + state + "]: " + aDescription);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorMessageLoadPlugs(aDescription);
                        }
                    });
                }
            }
        });
        // Starts the check; its result reaches repaintPlugs only through the listener set above,
        // so that listener must be attached before this call.
        managerSyncPlugins.AsynkCheckPlugs();
    }

    /**
     * Even after an error the OK button repaints the list, so the screen does not stay on the
     * searching placeholder; if the manager found nothing, the repaint shows the no-plugins entry.
     */
    private void showErrorMessageLoadPlugs(String description) {
        MaterialDialog.Builder dlg = new MaterialDialog.Builder(getActivity());
        dlg.title(R.string.plugins_sync);
        dlg.content(getString(R.string.error_load_plug_sync) + " " + description);
        dlg.positiveText("OK");
        dlg.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                repaintPlugs();
            }
        });
        dlg.show();
    }

    private void showMessage(String title, String message) {
        MaterialDialog.Builder dlg = new MaterialDialog.Builder(getActivity());
        dlg.title(title);
        dlg.content(message);
        dlg.positiveText("OK");
        dlg.show();
    }


    private void showNonePlugs() {
        MaterialDialog.Builder dlg = new MaterialDialog.Builder(getActivity());
        dlg.title(R.string.plugins_sync);
        dlg.content(getString(R.string.none_plugs_sync) + " " + getString(R.string.none_plugs_sync_desc));
        dlg.positiveText("OK");
        dlg.show();
    }

    /**
     * Temporary entry shown while the plugin check runs; it has no key and no click listener, so
     * tapping it does nothing.
     */
    private PreferenceScreen loadPlugsPrefCreate() {
        PreferenceScreen keyScreen = new PreferenceScreen(getActivity(), null);
        keyScreen.setTitle(R.string.plugins_sync);
        keyScreen.setSummary(R.string.search_plugs);

        return keyScreen;
    }

    /**
     * Entry shown when no plugin is available; tapping it leads to showDialogDownloadPlugsSync,
     * which offers a way to get a sync plugin.
     */
    private PreferenceScreen nonePrefCreate() {
        PreferenceScreen keyScreen = new PreferenceScreen(getActivity(), null);
        keyScreen.setTitle(R.string.none_plugs_sync);
        keyScreen.setSummary(R.string.none_plugs_sync_desc);

        keyScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDialogDownloadPlugsSync();
                return true;
            }
        });

        return keyScreen;
    }

    /**
     * Three outcomes: with no local plugin info, a message points to the main screen; with it, an
     * authorized user is sent to the market page of the package it names, and any other user is
     * told to register.
     */
    private void showDialogDownloadPlugsSync() {
        ManagerPlugins mPlugs = new ManagerPlugins(getActivity());
        PlugItemStorage plugStorage = mPlugs.GetLocalPlugInfo(30);
        if (plugStorage == null) {
            showMessage(getString(R.string.plugins_sync), getString(R.string.down_module_in_main));
        } else {
            if (MS.IsAutoriz(getActivity()))
                showLinkMarketPlugin(plugStorage.getMarket());
            else
                showMessage(getString(R.string.app_name), getString(R.string.willNeedRegister));
        }
    }

    private void showLinkMarketPlugin(String sLinkMarketPackage) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + sLinkMarketPackage));
            startActivity(i);
        } catch (Exception e) {
            Loger.ToLogDebug("Error [showLinkMarketPlugin]: " + e.getLocalizedMessage());
        }
    }

    /**
     * Перорисовка плагинов, которые найдены на устройстве
     */
    private void repaintPlugs() {
        Loger.ToLogDebug("repaintPlugs!");
        // The plugin category is cleared first, which removes the searching placeholder or an
        // earlier list before one of the three outcomes below is drawn.
        PreferenceCategory idCatPlugs = (PreferenceCategory) findPreference("id_cat_plugs");
        idCatPlugs.removeAll();
        PreferenceCategory idCatSetsSync = (PreferenceCategory) findPreference("id_cat_sets_sync");
        PreferenceCategory idCatHistSync = (PreferenceCategory) findPreference("id_cat_history_sync");
        PreferenceCategory idCatBackSync = (PreferenceCategory) findPreference("id_cat_sync_backgroung");

        // No manager means no plugins: show the no-plugins entry and disable the dependent
        // categories; the early return also skips the auto-sync redraw at the end of the method.
        if (managerSyncPlugins == null) {
            Loger.ToLogDebug("repaintPlugs-empty-1");
            idCatPlugs.addPreference(nonePrefCreate());
            // Each dependent category is null-checked on its own, so a key missing from the layout
            // does not stop the others from being updated.
            if (idCatSetsSync != null)
                idCatSetsSync.setEnabled(false);
            if (idCatHistSync != null)
                idCatHistSync.setEnabled(false);
            if (idCatBackSync != null)
                idCatBackSync.setEnabled(false);
            return;
        }

        List<PlugItem> listPlugLoaded = managerSyncPlugins.GetLocalPlugins();
        if ((listPlugLoaded != null) && (listPlugLoaded.size() > 0)) {
            // If the stored configure status equals NotUploadModule and plugins are now present,
            // it moves to ReadyConfig; a missing value reads as NotRun and is left as it is.
            if (SettingsManager.getInstance(getActivity()).GetInt("CONFIGURE_STATUS_PLUGIN",
                    PlugUtils.PlugStatusConfigure.getIntStatus(PlugUtils.PlugStatusConfigure.NotRun)) ==
                        PlugUtils.PlugStatusConfigure.getIntStatus(PlugUtils.PlugStatusConfigure.NotUploadModule)) {
                //когда загружаем модули и есть признак, что статус установки в нуле - если он появился, то отпимизируем значение
                SettingsManager.getInstance(getActivity()).SetInt("CONFIGURE_STATUS_PLUGIN",
                        PlugUtils.PlugStatusConfigure.getIntStatus(PlugUtils.PlugStatusConfigure.ReadyConfig));
            }

            PlugItem curPlug;

            // One entry per plugin, keyed "sync_" + tag so that plugClick can recover the tag; the
            // summary shows the ready text only when the plugin state equals 10.
            for (int indPlug = 0; indPlug < listPlugLoaded.size(); indPlug++) {
                curPlug = listPlugLoaded.get(indPlug);

                // PRIMARY_PLUG_FOR_SYNC is overwritten on every pass, so after the loop it holds
                // the tag of the last plugin; for plugins A then B it ends as B.
                PreferenceScreen curPrefItem = new PreferenceScreen(getActivity(), null);
                curPrefItem.setTitle(curPlug.getName());
                curPrefItem.setSummary(getString(R.string.txt_vers) + " №" + curPlug.getVers() + ". " +
                        getString(curPlug.getState() == 10 ? R.string.plug_ready : R.string.plug_not_ready));
                curPrefItem.setKey("sync_" + curPlug.getTag());
                curPrefItem.setOnPreferenceClickListener(plugClick);

                //нужно установить в качестве основного плагина, суть на каком основании этот плагин
                //берет данные из телефона
                SettingsManager.getInstance(getActivity()).SetString("PRIMARY_PLUG_FOR_SYNC", curPlug.getTag());

                idCatPlugs.addPreference(curPrefItem);
            } //для циклне listPluhs
            // Plugins were found, so the dependent categories are enabled again, since an earlier
            // empty result may have disabled them.
            if (idCatSetsSync != null)
                idCatSetsSync.setEnabled(true);
            if (idCatHistSync != null)
                idCatHistSync.setEnabled(true);
            if (idCatBackSync != null)
                idCatBackSync.setEnabled(true);
        } else {
            // Null or empty list: besides disabling the categories, this records NotUploadModule,
            // which the branch above turns into ReadyConfig once plugins appear.
            Loger.ToLogDebug("repaintPlugs-empty-2");
            idCatPlugs.addPreference(nonePrefCreate());
            if (idCatSetsSync != null)
                idCatSetsSync.setEnabled(false);
            if (idCatHistSync != null)
                idCatHistSync.setEnabled(false);
            if (idCatBackSync != null)
                idCatBackSync.setEnabled(false);
            SettingsManager.getInstance(getActivity()).SetInt("CONFIGURE_STATUS_PLUGIN",
                    PlugUtils.PlugStatusConfigure.getIntStatus(PlugUtils.PlugStatusConfigure.NotUploadModule));
        }

        // The third argument depends on the API level: from Lollipop it is the stored background
        // network type, below it the stored file-check timeout; both default to 0.
        uiAutoSyncCategory(SettingsManager.getInstance(getActivity()).GetBool("AUTO_SYNC_SETTING", false),
                SettingsManager.getInstance(getActivity()).GetBool("AUTO_SYNC_NOTIFY", true),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        SettingsManager.getInstance(getActivity()).GetInt("TYPE_NETWORK_BACKGROUND_SYNC", 0) :
                        SettingsManager.getInstance(getActivity()).GetInt("TIMEOUT_CHECK_SYNC_FILES", 0));
    }

    /**
     * Shared click handler for every plugin entry created in repaintPlugs.
     */
    private Preference.OnPreferenceClickListener plugClick = new Preference.OnPreferenceClickListener() {
        // Key "sync_abc" gives tag "abc", because substring(5) drops the five characters of the
        // prefix set in repaintPlugs; every key passed here must carry that prefix.
        @Override
        public boolean onPreferenceClick(Preference preference) {
            //ключ определения настроек модуля - префикс + "_" + TAG модуля
            String plugTag = preference.getKey().substring(5);
            Loger.ToLogDebug("plugClick: " + plugTag);

            PlugItem plugItem = null;

            // The lookup uses whatever manager is current, which may be a newer one if loadPlugs
            // ran again; when the tag is not found, an info-not-available dialog is shown and the
            // click still counts as handled.
            if (managerSyncPlugins != null)
                plugItem = managerSyncPlugins.GetPluginForTag(plugTag);

            if (plugItem == null) {
                Loger.ToLogDebug("Error load single plug: " + plugTag);
                MaterialDialog.Builder dlg = new MaterialDialog.Builder(getActivity());
                dlg.title(R.string.plugins_sync);
                dlg.content(getString(R.string.plug_info_not));
                dlg.positiveText("OK");
                dlg.show();
                return true;
            }

            String infoText = plugItem.getDesc() + ". ";
            infoText += getString(R.string.txt_vers) + " №" + plugItem.getVers() + ". ";
            infoText += getString(plugItem.getState() == 10 ? R.string.plug_ready : R.string.plug_not_ready);
            final PlugItem finalPlugItem = plugItem; //для доступа из анонимных классов
            MaterialDialog.Builder dlg = new MaterialDialog.Builder(getActivity());
            dlg.title(plugItem.getName());
            dlg.content(infoText);
            dlg.positiveText(R.string.txt_do_sets);
            dlg.negativeText(R.string.txt_close);
            // A new connection is built on every tap; once it reports CONNECTED, its listener asks
            // the plugin to check the settings activity path, and a RemoteException from that call
            // shows the connect-error dialog on the UI thread.
            dlg.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    //сам конект на плагин себе не храню - конект хранится в закрытом списке
                    USyncPluginConnect dpc = new USyncPluginConnect(getActivity());
                    dpc.setDataStateListener(new USyncPluginConnect.DataPluginSyncConnectState() {
                        @Override
                        public void OnStatusChanged(String aTagPlug, USyncPluginConnect.DataSyncPluginState aState) {
                            if (aState == USyncPluginConnect.DataSyncPluginState.CONNECTED) {
                                //теперь проверим запуск интерфейса настройки
                                //на данный момент такой активи настройки - /mbsoft/call
                                try {
                                    dpc.getPlugin().checkActivity("/mbsoft/call");
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorMessageNotConnect(finalPlugItem);
                                        }
                                    });
                                }
                            }
                        }
                    });
                    //и этот конект добавляю в локальные переменные
                    if ((dpc.startPlugin(finalPlugItem.getPckgName())) && (dpc.bindPlugin())) {
                        // Reached only if startPlugin and then bindPlugin both return true, and
                        // binding is not tried if the start fails. put returns the connection
                        // already stored for this tag, which is unbound so that only one stays
                        // open per tag.
                        USyncPluginConnect earlier = hashConnections.put(finalPlugItem.getTag(), dpc);
                        if (earlier != null)
                            earlier.unBindPlugin();
                    } else {
                        // If either call fails, the connect-error dialog is shown and the new
                        // connection is not stored, so no later unbind reaches it.
                        Loger.ToLogDebug("Not found plug [" + finalPlugItem.getTag() + "]: " + finalPlugItem.getPckgName());
                        showErrorMessageNotConnect(finalPlugItem);
                    }
                }
            });
            dlg.show();
            return true;
        }
    };

    private void showErrorMessageNotConnect(PlugItem plug) {
        MaterialDialog.Builder dlg = new MaterialDialog.Builder(getActivity());
        dlg.title(plug.getName());
        dlg.content(getString(R.string.error_connect_plug));
        dlg.positiveText("OK");
        dlg.show();
    }

    /**
     * Закрыть подключение к плагину и перечитать список плагинов
     *
     * @param aStrTagPlugin - Tag плагина
     */
    public void endConfigurePlug(String aStrTagPlugin) {
        // Does nothing for a tag with no stored connection; otherwise it unbinds, removes the
        // entry and restarts the whole plugin check, so the entries are rebuilt from a fresh
        // result.
        if (hashConnections.containsKey(aStrTagPlugin)) {
            hashConnections.get(aStrTagPlugin).unBindPlugin();
            hashConnections.remove(aStrTagPlugin);
            Loger.ToLogDebug("removed connection for: " + aStrTagPlugin);
            //все перечитаем
            loadPlugs();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        //update last quene
        PreferenceScreen qScr = (PreferenceScreen) findPreference("SETS_QUENE_SYNC");
        // The queue count is recomputed on every resume, so coming back from the queue viewer
        // shows the current number of tasks.
        updateLastQuene(qScr);
    }

    /**
     * A null task list and an empty one both give the none text; otherwise the count fills the
     * format string, so 3 tasks give calc_quene_sync formatted with 3.
     */
    private void updateLastQuene(PreferenceScreen prefQuene) {
        StorageSyncTask storageSyncTask = new StorageSyncTask(getActivity());
        List<BaseTaskSync> listQuene = storageSyncTask.GetTasks();
        int lastCount = 0;
        if ((listQuene != null) && (listQuene.size() > 0))
            lastCount = listQuene.size();
        if (lastCount == 0)
            prefQuene.setSummary(getString(R.string.none_quene_sync));
        else
            prefQuene.setSummary(String.format(getString(R.string.calc_quene_sync), lastCount));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
        // Only the two auto-sync keys trigger a redraw here; the network type chooser redraws on
        // its own after saving.
        if ((key.equals("AUTO_SYNC_SETTING")) || (key.equals("AUTO_SYNC_NOTIFY"))) {
            //если изменилесь статус автосинхронизации
            uiAutoSyncCategory(SettingsManager.getInstance(getActivity()).GetBool("AUTO_SYNC_SETTING", false),
                    SettingsManager.getInstance(getActivity()).GetBool("AUTO_SYNC_NOTIFY", true),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                            SettingsManager.getInstance(getActivity()).GetInt("TYPE_NETWORK_BACKGROUND_SYNC", 0) :
                            SettingsManager.getInstance(getActivity()).GetInt("TIMEOUT_CHECK_SYNC_FILES", 0));
        }
    }

    /**
     * Any positive type stops and then starts the scheduler; 0, stored when the first list item is
     * chosen, only stops it.
     */
    private void checkInitSheludeSync(int aTypeConnect) {
        //при выбранном типе подключения перезапускаем планировщик, иначе останавливаем его
        if (aTypeConnect > 0) {
            Svc.stopJobShelude(AppMb.getInstance());
            Svc.startJobShelude(AppMb.getInstance());
        } else {
            Svc.stopJobShelude(AppMb.getInstance());
        }
    }

    /**
     * Redraws the auto-sync section from the three given values and sets its click listeners
     * again; the dialogs call it once more after saving, so the values the new listeners capture
     * follow what was stored.
     */
    private void uiAutoSyncCategory(boolean aIsOnAutoSync, boolean aIsNotifyAfterAutoSync, int aTimeOutCheck) {
        Loger.ToLogDebug("uiAutoSyncCategory!");
        //чекбоксы
        CheckBoxPreference catSetMCall = (CheckBoxPreference) findPreference("SET_SYNC_MISSED_CALL");
        CheckBoxPreference catSetSms = (CheckBoxPreference) findPreference("DELETE_AFTER_SYNC");
        CheckBoxPreference catAutoSync = (CheckBoxPreference) findPreference("AUTO_SYNC_NOTIFY");
        PreferenceScreen catStatFile = (PreferenceScreen) findPreference("SETS_TIMEOUT_CHECK_SYNC_FILES");
        PreferenceScreen catAutoSyncColse = (PreferenceScreen) findPreference("SETS_AUTO_SYNC_NOTIFY_PAUSE_CLOSE");
        // The network-type chooser is wired only from Lollipop; below that level this entry keeps
        // whatever the layout gives it and gets no listener here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String txtSet = getString(R.string.title_sync_rep_to);
            int posSelect = 0;
            // Stored value and list position are swapped for 1 and 2: value 1 selects item 2 and
            // value 2 selects item 1, so value 2 appends arStr[1] to the title. Any other positive
            // value keeps position 0 and the bare title.
            if (aTimeOutCheck > 0) {
                String[] arStr = getResources().getStringArray(R.array.sync_rep_to);
                switch (aTimeOutCheck) {
                    case 1:
                        posSelect = 2;
                        txtSet += " " + arStr[2];
                        break;
                    case 2:
                        posSelect = 1;
                        txtSet += " " + arStr[1];
                        break;
                }

                catStatFile.setSummary(txtSet);
            } else {
                // A value of 0 or less shows the no-check text, and the chooser opens with item 0
                // selected.
                catStatFile.setSummary(R.string.not_check_sync);
            }
            final int posSelectFinal = posSelect;
            catStatFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MaterialDialog.Builder dlg = new MaterialDialog.Builder(getActivity());
                    dlg.title(R.string.app_name);
                    dlg.items(R.array.sync_rep_to);
                    dlg.itemsCallbackSingleChoice(posSelectFinal, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            //получим значение типа подключения для фоновой синхронизации
                            int keyVal = 0;
                            // Inverse of the mapping above: item 2 stores 1, item 1 stores 2 and
                            // item 0 stores 0, so a choice comes back at the same list position
                            // the next time the dialog opens.
                            switch (which) {
                                case 2:
                                    keyVal = 1;
                                    break;
                                case 1:
                                    keyVal = 2;
                                    break;
                            }
                            // Save, redraw, then restart or stop the scheduler, in that order; the
                            // redraw rebuilds this listener with the new value selected.
                            SettingsManager.getInstance(getActivity()).SetInt("TYPE_NETWORK_BACKGROUND_SYNC", keyVal);
                            uiAutoSyncCategory(aIsOnAutoSync, aIsNotifyAfterAutoSync, keyVal);
                            checkInitSheludeSync(keyVal);
                            return true;
                        }
                    });
                    dlg.show();
                    return true;
                }
            });
        }

        // All four dependent entries follow the master switch; the close-pause entry is then
        // limited further by the notify flag.
        catSetMCall.setEnabled(aIsOnAutoSync);
        catSetSms.setEnabled(aIsOnAutoSync);
        catAutoSync.setEnabled(aIsOnAutoSync);
        catAutoSyncColse.setEnabled(aIsOnAutoSync);
        if (aIsOnAutoSync) {
            catAutoSyncColse.setEnabled(aIsNotifyAfterAutoSync);
            if (aIsNotifyAfterAutoSync) {
                // The pause defaults to 5; a stored value of 0 or less shows the limit_close_null
                // text instead of the formatted count.
                int countMinutes = SettingsManager.getInstance(getActivity()).GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5);
                catAutoSyncColse.setSummary(countMinutes <= 0 ? getString(R.string.limit_close_null) :
                        String.format(getString(R.string.pause_close_notify_sync_desc), countMinutes));
                catAutoSyncColse.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MaterialDialog.Builder dlg = new MaterialDialog.Builder(getActivity());
                        dlg.title(R.string.limit_close_notify_sync);
                        final SeekBar seekBar = new SeekBar(getActivity());
                        // The slider runs from 0 to 120 and starts at the stored value; only the
                        // positive button saves it, and the cancel button has no callback, so the
                        // setting stays as it was.
                        seekBar.setMax(120);
                        seekBar.setProgress(SettingsManager.getInstance(getActivity()).GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5));
                        dlg.customView(seekBar, false);
                        dlg.progressPercentFormat(NumberFormat.getNumberInstance());
                        dlg.positiveText(R.string.txt_done);
                        dlg.neutralText(R.string.you_value);
                        dlg.negativeText(R.string.txt_cancel);
                        dlg.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Saving is followed by a redraw, so the summary and the captured
                                // values reflect the new pause at once.
                                SettingsManager.getInstance(getActivity()).SetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", seekBar.getProgress());
                                uiAutoSyncCategory(aIsOnAutoSync, aIsNotifyAfterAutoSync, aTimeOutCheck);
                            }
                        });
                        dlg.onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                MaterialDialog.Builder dlgInput = new MaterialDialog.Builder(getActivity());
                                dlgInput.title(R.string.limit_close_notify_sync);
                                dlgInput.content(R.string.limit_close_notify_content_sync);
                                // The input field takes one to three characters with a numeric
                                // keyboard, so the values typed here run from 0 to 999.
                                dlgInput.inputRange(1, 3);
                                dlgInput.inputType(InputType.TYPE_CLASS_NUMBER);
                                dlgInput.input(null, String.valueOf(SettingsManager.getInstance(getActivity()).GetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", 5)), false,
                                        new MaterialDialog.InputCallback() {
                                            @Override
                                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                                // -1 marks a failed parse, so the check below stores
                                                // nothing for text that is not a whole number.
                                                int uValue = -1;
                                                try {
                                                    uValue = Integer.parseInt(input.toString());
                                                } catch (Exception e) {
                                                    Loger.ToLogDebug("Error parse: " + e.getLocalizedMessage());
                                                }
                                                if (uValue >= 0) {
                                                    SettingsManager.getInstance(getActivity()).SetInt("AUTO_SYNC_NOTIFY_CLOSE_PAUSE", uValue);
                                                    uiAutoSyncCategory(aIsOnAutoSync, aIsNotifyAfterAutoSync, aTimeOutCheck);
                                                }
                                            }
                                        });
                                dlgInput.show();
                            }
                        });
                        dlg.show();
                        return true;
                    }
                });
            } else {
                // Notify is off: the entry was disabled above, and here it shows a placeholder and
                // loses its listener, so an older dialog cannot be opened from it.
                catAutoSyncColse.setSummary("...");
                catAutoSyncColse.setOnPreferenceClickListener(null);
            }
        } else {
            // Auto sync is off: the listener is removed and the placeholder shown, matching the
            // disabled state set above.
            catAutoSyncColse.setOnPreferenceClickListener(null);
            catAutoSyncColse.setSummary("...");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Clearing after the unbind loop leaves no tags behind, so a later endConfigurePlug call
        // finds nothing to unbind again.
        super.onDestroy();
        // connections of a configuration never finished are closed with the screen
        for (USyncPluginConnect connection : hashConnections.values())
            connection.unBindPlugin();
        hashConnections.clear();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflating must come before BindControls, since each findPreference lookup there and in
        // the later methods needs these keys.
        addPreferencesFromResource(R.xml.sync_settings);
        BindControls();
    }

    /**
     * Обновить информацию об оставшихся для обработки записи в очереди синхронизации
     */
    public void updateQueneSyncRecords() {
        // Public entry point for refreshing the queue summary from outside the fragment; it uses
        // the same count as onResume.
        PreferenceScreen quenePrf = (PreferenceScreen) findPreference("SETS_QUENE_SYNC");
        updateLastQuene(quenePrf);
    }
}
