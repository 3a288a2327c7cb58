/*
 * Fills in the hooks of BaseSvcSync with this app's storage. The queue comes from StorageSyncTask,
 * plugins from StoragePlugs, records and their sync marks from the call table in StorageCalls, and
 * chunk data from LrecStorage rows under CONTENT_URI/<record id>. onCreate sets the storage Uri,
 * the broadcast actions, the storage type and the delete-after-sync setting before the base class
 * starts. Each Event hook turns a sync outcome into an AppEvents.TypeEventsSync event for the task
 * through EventManager. Storage objects are created per call, and each StorageCalls connection is
 * closed before the method returns.
 */
package ru.brirerio.sync;

import android.net.Uri;

import com.brirerio.auxiliary.mplugs.PlugItem;
import com.brirerio.auxiliary.sync.BaseSvcSync;
import com.brirerio.auxiliary.sync.BaseTaskSync;
import com.brirerio.auxiliary.sync.IIRecordForSync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.brirerio.app.AppEvents;
import ru.brirerio.app.EventManager;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.db.StorageCalls;
import ru.brirerio.db.TblCalls;
import ru.brirerio.rmt.call.R;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.storage.LrecStorage;
import ru.brirerio.storage.StoragePlugs;
import ru.brirerio.storage.StorageSyncTask;
import ru.brirerio.utils.AppDateTime;
import ru.brirerio.utils.Svc;
import ru.brirerio.utils.Utils;

/**
 * The app's sync service: works off the queue of StorageSyncTask through the sync plugins, with
 * the app's storage behind each hook of BaseSvcSync.
 */
public class SvcSync extends BaseSvcSync {
    /** The action the plugins answer on. */
    public static final String BROAD_SYNC_OPERATION = "ru.brirerio.rmt.call.SYNC_OPERATION";
    /** Sent when the queue is done; ItemJob waits for it. */
    public static final String BROAD_END_ALL_SYNC = "end_sync_by_call_data";
    /** The cloud data of the app is its call history. */
    private static final int TYPE_STORAGE_CALLS = 1;

    @Override
    public void onCreate() {
        // These fields and isDeleteFileAfterSync are assigned before super.onCreate(), so they
        // already hold the app's values when the base class's onCreate runs.
        nameShareStorage = LrecStorage.CONTENT_URI;
        contentShareStorage = LrecStorage.CONTENT_URI.toString();
        broadEndAllSync = BROAD_END_ALL_SYNC;
        broadCastOperation = BROAD_SYNC_OPERATION;
        typeStorage = TYPE_STORAGE_CALLS;
        // DELETE_AFTER_SYNC is read here, once per service creation, and defaults to false.
        isDeleteFileAfterSync = SettingsManager.getInstance(this).GetBool("DELETE_AFTER_SYNC", false);
        super.onCreate();
    }

    @Override
    protected List<BaseTaskSync> GetItemsForSync() {
        return new StorageSyncTask(this).GetTasks();
    }

    @Override
    protected BaseTaskSync GetItemSyncById(String aIdRecord) {
        return new StorageSyncTask(this).GelTask(aIdRecord);
    }

    @Override
    protected boolean DelMetadataTask(String aIdRecord) {
        return new StorageSyncTask(this).DelTask(aIdRecord);
    }

    @Override
    protected IIRecordForSync GetRecordForSync(String aIdRecord) {
        ItemCallRecord item = getCall(aIdRecord);
        // A record missing from the call table, or a table that fails to open, gives null rather
        // than an OperationRecords.
        return item == null ? null : new OperationRecords(this, item);
    }

    @Override
    protected PlugItem GetPluginUpload(String aTag) {
        return new StoragePlugs(this).GetPluginForTag(aTag);
    }

    @Override
    protected boolean RefreshInfoSyncForRecord(String aIdRecord, String aTagPlugin) {
        Map<String, String> values = new HashMap<>();
        values.put(TblCalls.Field_DateSync, String.valueOf(AppDateTime.GetUnixTime()));
        values.put(TblCalls.Field_TagSync, aTagPlugin);
        StorageCalls calls = new StorageCalls(this, Utils.ModeWorkStorage.WriteAndRead);
        // The update runs only when IntWork succeeds, and CloseBd runs either way. The row gets
        // the value of AppDateTime.GetUnixTime() as a decimal string, plus the plugin's tag.
        boolean result = calls.IntWork() && calls.GetTableCalls().UpdateCallFromId(aIdRecord, values);
        calls.CloseBd();
        return result;
    }

    @Override
    protected boolean DelDataTask(String aIdRecord) {
        // Deletes every chunk of the record through LrecStorage, whose delete matches rows on the
        // Uri's last segment. The result is true only when at least one row was removed.
        return getContentResolver().delete(Uri.withAppendedPath(nameShareStorage, aIdRecord), null, null) > 0;
    }

    @Override
    protected boolean DeleteAllRecord(String aIdRecord) {
        ItemCallRecord item = getCall(aIdRecord);
        // An unknown record returns false before the file or the table is touched.
        if (item == null)
            return false;
        // The file and the row are deleted independently, so a failed file delete still lets the
        // row go. The result is true only when both succeed.
        boolean isDeleteFile = new OperationRecords(this, item).DeleteFile();
        StorageCalls calls = new StorageCalls(this, Utils.ModeWorkStorage.WriteAndRead);
        boolean isDeleteRow = calls.IntWork() && calls.GetTableCalls().DeleteFromIdCall(aIdRecord);
        calls.CloseBd();
        return isDeleteFile && isDeleteRow;
    }

    @Override
    protected void CloseConnection(String aIdRecord, boolean aIsOnlyCloseOfException) {
        disconnectPlugin(aIdRecord);
        // The plugin is disconnected on each close; CheckTaskAfterLocaError runs only when the
        // close comes from an exception.
        if (aIsOnlyCloseOfException)
            CheckTaskAfterLocaError();
    }

    @Override
    protected void CheckAndRunJobIfNeed() {
        super.CheckAndRunJobIfNeed();
        // The base check runs first; the background job is armed afterwards only when
        // Utils.NeedJobTask returns true.
        if (Utils.NeedJobTask(this))
            Svc.startJobShelude(this);
    }

    @Override
    protected void EventSyncing(BaseTaskSync aItemSync) {
        fire(aItemSync, AppEvents.TypeEventsSync.SYNCING, "");
    }

    @Override
    protected void EventBusyUploadModule(BaseTaskSync aItemSync) {
        fire(aItemSync, AppEvents.TypeEventsSync.SYNCING_WAIT, "");
    }

    @Override
    protected void EventEndSync(BaseTaskSync aItemSync, String aDescription) {
        fire(aItemSync, AppEvents.TypeEventsSync.END_SYNC, aDescription);
    }

    @Override
    protected void EventEndSyncBeforeDelete(BaseTaskSync aItemSync) {
        fire(aItemSync, AppEvents.TypeEventsSync.END_SYNC_PLUS_DELETE, "");
    }

    @Override
    protected void EventLocalErrorSync(BaseTaskSync aItemSync, String aDescError) {
        fire(aItemSync, AppEvents.TypeEventsSync.SYNC_ERROR, aDescError);
    }

    @Override
    protected void EventRemoteErrorSync(BaseTaskSync aItemSync, String aDescError) {
        // Remote errors are reported exactly like local ones, as SYNC_ERROR with the given text.
        fire(aItemSync, AppEvents.TypeEventsSync.SYNC_ERROR, aDescError);
    }

    @Override
    protected void EventNoneNetwork(BaseTaskSync aItemSync) {
        fire(aItemSync, AppEvents.TypeEventsSync.SYNC_ERROR, getString(R.string.sync_no_network));
    }

    @Override
    protected void EventNoneBuy(BaseTaskSync aItemSync) {
        fire(aItemSync, AppEvents.TypeEventsSync.SYNC_ERROR, getString(R.string.sync_not_paid));
    }

    @Override
    protected void EventBadPay(BaseTaskSync aItemSync, String aDescError) {
        // The event text is the localized problem message, a space, then aDescError.
        fire(aItemSync, AppEvents.TypeEventsSync.SYNC_ERROR, getString(R.string.sync_pay_problem) + " " + aDescError);
    }

    @Override
    protected void EventTimeoutUploadModule(BaseTaskSync aItemSync) {
        fire(aItemSync, AppEvents.TypeEventsSync.SYNC_ERROR, getString(R.string.sync_timeout));
    }

    /**
     * A task that left the queue before its answer came has nothing to report.
     */
    private void fire(BaseTaskSync aItemSync, AppEvents.TypeEventsSync aEvent, String aText) {
        // Tasks built by StorageSyncTask.GetTasks are ItemTaskSync instances, so the cast holds
        // for them; a null task sends nothing.
        if (aItemSync != null)
            EventManager.getInstance(this).FireCallbackEventSync((ItemTaskSync) aItemSync, aEvent, aText);
    }

    private ItemCallRecord getCall(String aIdRecord) {
        StorageCalls calls = new StorageCalls(this, Utils.ModeWorkStorage.OnlyRead);
        // When IntWork fails, the result is null and no query runs; the read-only connection is
        // closed in both cases.
        ItemCallRecord item = calls.IntWork() ? calls.GetTableCalls().GetCallFromIdCall(aIdRecord) : null;
        calls.CloseBd();
        return item;
    }
}
