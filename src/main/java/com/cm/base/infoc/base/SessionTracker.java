/*
 * A single tracker holds the current session and an SQLite cache of event lines, and posts those
 * lines to one URL. init must run before report or upload, because it sets the URL and creates the
 * cache. It also registers activity lifecycle callbacks and, on Android 5.0 and later, schedules a
 * periodic job. report captures the session id at once, then formats and inserts the row later
 * through the queue. upload, release and each insert lock the tracker, so a send and a delete
 * never overlap an insert or a close.
 */
package com.cm.base.infoc.base;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.report.ReportEvent;
import com.cm.base.infoc.util.Logger;

// Holds the session, caches events in SQLite and uploads them to the report URL.
public final class SessionTracker {
	private static final SessionTracker instance = new SessionTracker();

	/**
	 * These fields are package-visible: the test reads sessionId and moves pauseTime back to force
	 * a new session.
	 */
	volatile long resumeTime;
	volatile long pauseTime;
	volatile String sessionId;
	/**
	 * This stays null until init; the test sets it to null to act as a job that runs before init.
	 */
	volatile SQLiteOpenHelper cache;
	private volatile String url;
	private final MessageQueue<Runnable> queue;

	private SessionTracker() {
		MessageQueue.Builder<Runnable> b = new MessageQueue.Builder<Runnable>();
		// The listener just runs each queued Runnable; MessageQueue decides the thread and the
		// timing.
		b.listener = new MessageQueue.Consumer<Runnable>() {
			@Override
			public void accept(Runnable r) {
				r.run();
			}
		};
		queue = b.build();
	}

	public static SessionTracker getInstance() {
		return instance;
	}

	// Called once from Application.onCreate.
	public static void init(Application app, String url) {
		SessionTracker t = getInstance();
		t.url = url;
		t.cache = new SQLiteOpenHelper(app, "infoc.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// INTEGER PRIMARY KEY makes _id the rowid, so new rows normally get higher ids;
				// upload depends on this when it deletes up to the last id it sent.
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, line TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
		// JobScheduler exists only from API 21. Job id 1 with a 15 × 60 × 1000 = 900000 ms period
		// means each later init replaces this job instead of adding another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			js.schedule(new JobInfo.Builder(1, new ComponentName(app, MyJobService.class))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).build());
		}
	}

	public void post(Runnable r) {
		queue.enqueue(r);
	}

	// Stores the event with the current session id, off the main thread.
	public void report(final ReportEvent e) {
		// The id is read on the caller's thread, so the event keeps the session it happened in,
		// even if the session changes before the task runs.
		final String sid = sessionId;
		post(new Runnable() {
			@Override
			public void run() {
				// This gives a line such as "code=86 type=7 session_id=<id> activity_name=X". The
				// pairs follow valueSet order, and values must not be null.
				StringBuilder line = new StringBuilder("code=" + e.code + " type=" + e.type + " session_id=" + sid);
				for (Map.Entry<String, Object> v : e.values.valueSet()) {
					line.append(' ').append(v.getKey()).append('=').append(v.getValue());
				}
				ContentValues row = new ContentValues();
				row.put("line", line.toString());
				synchronized (SessionTracker.this) {
					cache.getWritableDatabase().insert("events", null, row);
				}
			}
		});
	}

	// Sends the cached rows, one line each, and deletes them on HTTP 200.
	public synchronized void upload(UploadCallback cb) {
		SQLiteDatabase db = cache.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT _id, line FROM events ORDER BY _id", null);
		StringBuilder body = new StringBuilder();
		// With no rows, last stays 0, so nothing is sent, but the callback still runs.
		long last = 0;
		while (c.moveToNext()) {
			last = c.getLong(0);
			body.append(c.getString(1)).append('\n');
		}
		c.close();
		if (last > 0) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
				int code = conn.getResponseCode();
				conn.disconnect();
				if (code == 200) {
					// Only rows up to the last id sent are deleted. After a non-200 status or an
					// IOException all rows stay and go out again next time, and the server may
					// then see them twice.
					db.delete("events", "_id <= ?", new String[] { String.valueOf(last) });
				} else {
					Logger.error("上报失败 HTTP " + code);
				}
			} catch (IOException e) {
				Logger.error("上报失败:" + e);
			}
		}
		// This runs after success, an HTTP error or an IOException. Any other exception skips it.
		cb.onComplete();
	}

	public synchronized void release() {
		cache.close();
	}

	/**
	 * This uploads with a callback that only writes a debug log.
	 */
	final class PauseCheck implements Runnable {
		@Override
		public void run() {
			upload(new UploadCallback() {
				@Override
				public void onComplete() {
					Logger.debug("onPause 检查缓存数据完成");
				}
			});
		}
	}
}
