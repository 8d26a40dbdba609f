/*
 * Runs uploads as a periodic JobScheduler job with one fixed id, requiring an unmetered network
 * and surviving reboots. onStartJob registers a receiver for UploadService.INTENT_FINISHED and
 * then starts a sync. The job stays open until a finish broadcast names this variant, and at that
 * point the receiver is removed and jobFinished is called. onStopJob stops the upload and asks the
 * scheduler to reschedule.
 */
package elvilin.sweethome.logic;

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

import elvilin.sweethome.Util;

public class SweetHomeJobService extends JobService {

    private ServiceFinishedReceiver mServiceFinishedReceiver = null;
    private JobParameters mJobParameters = null;


    /**
     * scheduleJob and isScheduled use the same id, so scheduling again replaces the existing job
     * instead of adding a second one.
     */
    private interface JobId {
        public static final int ID = 1;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        System.out.println("SweetHomeJobService:onStartJob");
        if (mServiceFinishedReceiver == null) {
            mServiceFinishedReceiver = new ServiceFinishedReceiver();
        }
        mJobParameters = jobParameters;
        // The receiver is registered before the sync starts, so a finish broadcast sent during
        // beginSync is not missed.
        registerReceiver(mServiceFinishedReceiver, new IntentFilter(UploadService.INTENT_FINISHED));

        // When beginSync returns true, the job reports no ongoing work. Otherwise the job stays
        // active until onServiceFinished calls jobFinished.
        return !UploadService.beginSync(this, true);
    }

    private void onServiceFinished() {
        System.out.println("SweetHomeJobService: onServiceFinished()");
        if (mServiceFinishedReceiver != null) {
            unregisterReceiver(mServiceFinishedReceiver);
            mServiceFinishedReceiver = null;
        }
        // false: done, the periodic schedule runs it again.
        super.jobFinished(mJobParameters, false);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        System.out.println("SweetHomeJobService: onStopJob()");
        UploadService.stopUpload();
        if (mServiceFinishedReceiver != null) {
            unregisterReceiver(mServiceFinishedReceiver);
            mServiceFinishedReceiver = null;
        }
        // Returning true asks the scheduler to run the interrupted job again.
        return true;
    }

    public static void scheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(JobId.ID, new ComponentName(context, SweetHomeJobService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        // 30 * 60 * 1000 = 1,800,000 ms, which is one run every 30 minutes.
        builder.setPeriodic(30 * 60 * 1000);
        builder.setPersisted(true);
        scheduler.schedule(builder.build());
    }

    public static boolean isScheduled(Context context) {
        JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobInfoList = scheduler.getAllPendingJobs();
        for (JobInfo i : jobInfoList) {
            if (i.getId() == JobId.ID) {
                return true;
            }
        }
        return false;
    }

    public static void removeJob(Context context) {
        JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // cancelAll cancels every job this app has scheduled, not just the one with JobId.ID.
        scheduler.cancelAll();
    }

    private class ServiceFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strThis = Util.getApplicationName(context);
            String strOther = intent.getStringExtra(UploadService.EXTRA_NAME);
            // Comparing the name extra means a finish broadcast from another installed variant is
            // ignored.
            if (strThis.equals(strOther)) {
                onServiceFinished();
            }
        }
    }
}
