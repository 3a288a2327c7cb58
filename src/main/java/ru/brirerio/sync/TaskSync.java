package ru.brirerio.sync;

import android.content.Context;

import com.brirerio.auxiliary.sync.BaseTaskSync;

import ru.brirerio.storage.StorageSyncTask;
import ru.brirerio.utils.Svc;

/**
 * Queues uploads and starts the sync service that works the queue off.
 */
public class TaskSync {
    private final Context _context;

    public TaskSync(Context aContext) {
        _context = aContext;
    }

    /**
     * Queues an upload of the record's file to the plugin with that tag.
     */
    public boolean Create(String aIdRecord, String aTagPlugin) {
        // A task made this way always uploads the file data.
        return Create(new ItemTaskSync(aIdRecord, aTagPlugin, BaseTaskSync.TypeDataUpload.FileData));
    }

    public boolean Create(BaseTaskSync aTask) {
        // The service is started even when queueing failed, so tasks already queued are still
        // worked off.
        boolean result = new StorageSyncTask(_context).AddTask(aTask);
        Svc.startSyncSvc(_context);
        return result;
    }
}
