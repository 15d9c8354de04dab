/*
 * Runs a scheduled job that uploads cached data through the shared SessionTracker on an AsyncTask
 * and reports the outcome to the scheduler with jobFinished.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.callback.UploadCallback;

//确认什么时候执行这个 job 和确认执行方面
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

	// The running upload, cancelled by onStopJob.
	private UploadTask mTask;

	@Override
	public boolean onStartJob(JobParameters params) {
		Logger.debug("onStartJob");
		mTask = new UploadTask();
		mTask.execute(params);
		// Returning true tells the scheduler the work goes on in the task and the job is held
		// until jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Logger.debug("onStopJob");
		if (mTask != null) {
			mTask.cancel(true);
		}
		// Returning true asks the scheduler to reschedule the stopped job.
		return true;
	}

	final class UploadTask extends AsyncTask<JobParameters, Void, Void> {

		@Override
		protected final Void doInBackground(final JobParameters... args) {
			final SessionTracker t = SessionTracker.getInstance();
			if (t.cache == null) {
				Logger.error("初始化失败，关闭jobschedule");
				// Without a cache the job ends at once and asks to be retried.
				jobFinished(args[0], true);
				return null;
			}
			Logger.debug("jobschedule事件检查缓存数据");
			t.upload(new UploadCallback() {

				@Override
				public void onComplete() {
					Logger.debug("jobschedule执行上报完成");
					// On N and later the job finishes with a retry request and the tracker is
					// released; earlier releases finish without rescheduling.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						jobFinished(args[0], true);
						t.release();
					}else{
						jobFinished(args[0], false);
					}
				}

			});
			return null;
		}
	}
}
