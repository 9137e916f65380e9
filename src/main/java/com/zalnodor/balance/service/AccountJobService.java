/*
 * Serves as the JobScheduler entry point for account updates. It runs an AccountUpdateTask on
 * BackgroundExecutor's shared executor. The task reports completion through JobFinishedCallback,
 * which calls jobFinished without asking for a retry.
 */
package com.zalnodor.balance.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

import com.zalnodor.balance.util.AppContext;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AccountJobService extends JobService {
    private static final String TAG = "AccountJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "onStartJob() called with: params = [" + params + "]");
        AccountUpdateTask task = new AccountUpdateTask(AppContext.getAppContext(), new
                JobFinishedCallback() {
                    @Override
                    public void onFinished() {
                        jobFinished(params, false);
                    }
                });
        BackgroundExecutor.executor.execute(task);
        // Returning true keeps the job open until the callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob() called with: params = [" + params + "]");
        // Returning true asks the system to reschedule a job that was stopped before the task
        // finished.
        return true; // reschedule the job
    }

    public interface JobFinishedCallback {
        void onFinished();
    }
}
