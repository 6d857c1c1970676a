/*
 * Fetches the system JobScheduler from the application context on first use, then returns the same
 * cached instance on later calls.
 */
package app.transfer;

import android.app.job.JobScheduler;
import android.content.Context;

import com.devlomi.fireapp.utils.MyApp;

public class JobSchedulerHolder {

    private static JobScheduler jobScheduler;

    public static JobScheduler getJobScheduler() {
        if (jobScheduler == null)
            jobScheduler = (JobScheduler) MyApp.context().getSystemService(Context.JOB_SCHEDULER_SERVICE);

        return jobScheduler;
    }
}
