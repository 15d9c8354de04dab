/*
 * Records how long each activity stays in the foreground. Each pause stamps the pause time on the
 * shared SessionTracker. When reporting is switched on, it sends an event with the resume time,
 * pause time and activity name, and it always posts a PauseCheck. Each resume stamps the resume
 * time and may start a new session.
 */
package com.cm.base.infoc.base;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.cm.base.infoc.ReportSwitch;
import com.cm.base.infoc.report.ReportEvent;
import com.cm.base.infoc.util.Logger;
import com.cm.base.infoc.util.SessionIds;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	private long pausedAt;

	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
	}

	@Override
	public final void onActivityPaused(Activity activity) {
		Logger.debug(" onActivityPaused name:" + activity.getLocalClassName());
		pausedAt = System.currentTimeMillis();
		SessionTracker t = SessionTracker.getInstance();
		String name = activity.getLocalClassName();
		Logger.debug("======== onPause name:" + name);
		t.pauseTime = System.currentTimeMillis();
		
		if (ReportSwitch.isEnabled()) {
			ContentValues values = new ContentValues();
			// The resume time comes from the last onActivityResumed, so the pair describes one
			// visit only when pause follows its resume.
			values.put("resume_time", t.resumeTime);//开始时间
			values.put("pause_time", t.pauseTime);//结束时间
			values.put("activity_name", name);//页面名
			ReportEvent e = new ReportEvent();
			e.type = 7;
			e.values = values;
			e.code = "86";
			t.report(e);
		}

		Logger.debug("onPause 事件尝试检查缓存数据:" + name);
		// The PauseCheck is handed to the tracker through post rather than run here in the
		// lifecycle callback.
		t.post(t.new PauseCheck());
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		Logger.debug(" onActivityResumed name:" + activity.getLocalClassName());
		SessionTracker t = SessionTracker.getInstance();
		String name = activity.getLocalClassName();
		Logger.debug("======== onResume name:" + name);
		t.resumeTime = System.currentTimeMillis();
		// A gap over 30000 ms starts a new session id. For example, a pause at 100000 and a resume
		// at 131000 give 31000, so a new id is made, while a resume at 120000 keeps the old one.
		if (t.resumeTime - t.pauseTime > 30000L) {
			t.sessionId = SessionIds.create();
			Logger.debug("setSessionid:" + t.sessionId);
		}
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public final void onActivityStarted(Activity activity) {
	}

	@Override
	public final void onActivityStopped(Activity activity) {
	}

}
