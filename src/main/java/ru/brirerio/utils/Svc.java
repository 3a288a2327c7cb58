package ru.brirerio.utils;

import android.content.Context;
import android.content.Intent;

import ru.brirerio.jobs.ItemJob;
import ru.brirerio.sync.SvcSync;

/**
 * Starts the sync service and arms or cancels the background sync job.
 */
public class Svc {

    public static void startSyncSvc(Context aContext) {
        // Starting an already running service delivers the new start to it rather than creating a
        // second one.
        aContext.startService(new Intent(aContext, SvcSync.class));
    }

    public static void startJobShelude(Context aContext) {
        // Called from SvcSync after a sync pass when Utils.NeedJobTask is true.
        ItemJob.createJobIfNotExists(aContext);
    }

    public static void stopJobShelude(Context aContext) {
        ItemJob.removeJob(aContext);
    }
}
