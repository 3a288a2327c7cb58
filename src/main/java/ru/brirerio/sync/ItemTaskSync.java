package ru.brirerio.sync;

import com.brirerio.auxiliary.sync.BaseTaskSync;

/**
 * A task of the app's sync queue.
 */
public class ItemTaskSync extends BaseTaskSync {
    /**
     * StorageSyncTask builds only this type, and SvcSync casts tasks to it.
     */
    public ItemTaskSync(String aIdRecord, String aTagPlugin, TypeDataUpload aTypeDataUpload) {
        super(aIdRecord, aTagPlugin, aTypeDataUpload);
    }
}
