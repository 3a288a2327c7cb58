/*
 * Keeps a scheduled background job alive while a separate sync runs. Starting the job registers a
 * receiver for the end-of-sync broadcast, starts the sync service, and launches a task that polls
 * a stop flag every second. When the broadcast sets the flag, the task ends and reports the job
 * finished without a reschedule. Destroying the service unregisters the receiver and cancels the
 * task, and static helpers schedule, check for and cancel the job under one fixed id.
 */
package ru.brirerio.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

import ru.brirerio.log.Loger;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.utils.Svc;

public class ItemJob extends JobService {

    /**
     * The one id used to schedule, look up and cancel this job.
     */
    public static final int ITEM_BACKGROUND_JOB = 7056;
    /**
     * Written by the broadcast receiver and read by the polling thread; volatile, so the write is seen.
     */
    private volatile boolean syncIsStop = false;
    private BroadcastEndSync broadcastSyncEnd;

    private UpdateAppsAsyncTask updateSyncTask;

    public ItemJob() {
        updateSyncTask = new UpdateAppsAsyncTask();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Loger.ToLogDebug("ItemJob start... ");
        // Registered before the sync service starts, so the end broadcast already has a listener.
        openListener();
        syncIsStop = false;
        Svc.startSyncSvc(this);
        updateSyncTask.execute(params);
        // True tells the scheduler the work goes on in the background until jobFinished is called
        // from onPostExecute.
        return true;
    }

    @Override
    public void onDestroy() {
        Loger.ToLogDebug("ItemJob onDestroy... ");
        closeListener();
        shutdownAndAwaitTerminationTask();
        super.onDestroy();
    }

    private void shutdownAndAwaitTerminationTask() {
        Loger.ToLogDebug("ItemJob shutdownAndAwaitTermination...");
        if (updateSyncTask != null) {
            if (!updateSyncTask.isCancelled()) {
                Loger.ToLogDebug("ItemJob shutdownAndAwaitTermination cancel on destroy!");
                try {
                    // cancel(true) interrupts the polling sleep, after which the loop sees
                    // isCancelled and exits; AsyncTask then skips onPostExecute, so jobFinished is
                    // not called for a cancelled task.
                    updateSyncTask.cancel(true);
                } catch (Exception ex) {
                }
            }
            updateSyncTask = null;
        }
    }

    private void closeListener() {
        try {
            if (broadcastSyncEnd != null) {
                // Unregistering a receiver that is not registered throws, hence the null check and
                // clearing the field; other errors are only printed.
                unregisterReceiver(broadcastSyncEnd);
                broadcastSyncEnd = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openListener() {
        // The null check keeps repeated starts from registering a second receiver.
        if (broadcastSyncEnd == null) {
            broadcastSyncEnd = new BroadcastEndSync();
            registerReceiver(broadcastSyncEnd, new IntentFilter("end_sync_by_call_data"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Loger.ToLogDebug("ItemJob onCreate... ");
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Loger.ToLogDebug("ItemJob stop... ");
        // True asks the scheduler to reschedule the job when the system stops it early; this
        // method leaves the polling task running, and onDestroy is what cancels it.
        return true;
    }


    /**
     * Schedules the job only when no pending job has ITEM_BACKGROUND_JOB, and a null pending list
     * counts as empty; for example, pending ids 12 and 7056 set create to false, so nothing is
     * scheduled.
     */
    public static void createJobIfNotExists(Context context) {
        Loger.ToLogDebug("createJobIfNotExists... ");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null)
            return;
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        boolean create = true;
        int size = 0;

        if (allPendingJobs != null)
            size = allPendingJobs.size();

        if (size > 0) {
            for (JobInfo aTask : allPendingJobs) {
                if (aTask.getId() == ITEM_BACKGROUND_JOB) {
                    create = false;
                    break;
                }
            }
        }
        Loger.ToLogDebug("createJobIfNotExists: " + create);
        if (create) {
            ItemJob.createJob(context);
        }
    }

    public static void createJob(Context context) {
        ItemJob.createJobSingle(context);
    }

    /**
     * The network type comes from settings and defaults to 0, which is JobInfo.NETWORK_TYPE_NONE;
     * the job persists across reboots and waits at least 5000 ms before it may run. Any exception
     * is logged rather than thrown.
     */
    public static void createJobSingle(Context context) {
        Loger.ToLogDebug("createJobSingle... ");
        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            ComponentName component = new ComponentName(context, ItemJob.class);
            int type = SettingsManager.getInstance(context).GetInt("TYPE_NETWORK_BACKGROUND_SYNC", 0);

            JobInfo job = new JobInfo.Builder(ITEM_BACKGROUND_JOB, component).setRequiredNetworkType(type)
                    .setPersisted(true)
                    .setMinimumLatency(5000)
                    .build();
            // Scheduling under an id already in use replaces that job.
            jobScheduler.schedule(job);
        } catch (Exception ex) {
            Loger.ToLogDebug("Error createJobSingle: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Cancels by id and does nothing if no scheduler service is available.
     */
    public static void removeJob(final Context context) {
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null)
            return;

        jobScheduler.cancel(ITEM_BACKGROUND_JOB);
        Loger.ToLogDebug("removeJob...");
    }

    private class UpdateAppsAsyncTask extends android.os.AsyncTask<JobParameters, Void, JobParameters[]> {
        @Override
        protected JobParameters[] doInBackground(JobParameters... params) {
            Loger.ToLogDebug("[UpdateAppsAsyncTask] doInBackground-START");
            // Keep the job alive until the end-of-sync broadcast arrives or the task is cancelled
            while (!syncIsStop && !isCancelled()) {
                try {
                    // A one-second poll, so the job ends within about a second after the flag is
                    // set.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                Loger.ToLogDebug("[UpdateAppsAsyncTask] doInBackground");
            }
            Loger.ToLogDebug("[UpdateAppsAsyncTask] doInBackground-END");
            return params;
        }

        @Override
        protected void onPostExecute(JobParameters[] jobParameter) {
            Loger.ToLogDebug("[UpdateAppsAsyncTask] onPostExecute");
            for (JobParameters aTask : jobParameter) {
                Loger.ToLogDebug("[UpdateAppsAsyncTask] jobFinished");
                // False means the job is not rescheduled; onStartJob passes a single parameter
                // set, so this runs once.
                jobFinished(aTask, false);
            }
        }
    }

    private class BroadcastEndSync extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Loger.ToLogDebug("BroadcastEndSync for Job: " + intent.getAction());
            // Any broadcast with this action ends the wait, whatever its extras.
            syncIsStop = true;
        }
    }
}
