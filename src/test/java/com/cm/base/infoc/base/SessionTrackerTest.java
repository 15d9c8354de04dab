/*
 * Robolectric tests drive activities and the job service against a local HttpServer. The server
 * records each request line and answers with the status field. Every test calls init on the shared
 * singleton and points it at that server. Because the singleton outlives each test, tearDown
 * drains its queue and turns the switch back on.
 */
package com.cm.base.infoc.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;

import com.cm.base.infoc.ReportSwitch;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {
	final List<String> lines = new CopyOnWriteArrayList<>();
	volatile int status = 200;
	final SessionTracker t = SessionTracker.getInstance();
	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			new BufferedReader(new InputStreamReader(x.getRequestBody(), "UTF-8")).lines().forEach(lines::add);
			// A length of -1 sends the headers with no response body.
			x.sendResponseHeaders(status, -1);
			x.close();
		});
		server.start();
		SessionTracker.init(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/r");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Draining first lets work queued by this test finish before the server stops.
		drain();
		server.stop(0);
		ReportSwitch.setEnabled(true);
	}

	// Waits until all that was posted before has run; the queue's first run waits 3 s.
	void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		t.post(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	ShadowJobService runJob() throws InterruptedException {
		MyJobService s = Robolectric.setupService(MyJobService.class);
		assertTrue(s.onStartJob(null));
		ShadowJobService job = shadowOf(s);
		// This polls at most 200 times, 50 ms apart, about 10 s in all.
		for (int i = 0; i < 200 && !job.getIsJobFinished(); i++) {
			Thread.sleep(50);
		}
		assertTrue(job.getIsJobFinished());
		return job;
	}

	@Test
	public void pausedPagesReachServerOnce() throws InterruptedException {
		JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
		assertEquals(MyJobService.class.getName(), job.getService().getClassName());
		assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
		// Two pauses should give two stored lines; the second one is checked for the current
		// session and the activity name.
		Activity a = Robolectric.buildActivity(Activity.class).setup().pause().resume().pause().get();
		drain();
		assertEquals(2, lines.size());
		assertTrue(lines.get(1).startsWith("code=86 type=7 session_id=" + t.sessionId + " "));
		assertTrue(lines.get(1).contains(" activity_name=" + a.getLocalClassName()));
	}

	@Test
	public void switchOffStoresNothing() throws InterruptedException {
		ReportSwitch.setEnabled(false);
		Robolectric.buildActivity(Activity.class).setup().pause();
		drain();
		assertTrue(lines.isEmpty());
	}

	@Test
	public void newSessionOnlyAfter30s() {
		ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).setup();
		String first = t.sessionId;
		a.pause().resume();
		assertEquals(first, t.sessionId);
		a.pause();
		// Moving pauseTime back 31 s puts it past the 30 s limit, so the next resume must start a
		// new session.
		t.pauseTime -= 31000;
		a.resume();
		assertNotEquals(first, t.sessionId);
	}

	@Test
	public void jobBeforeInitAsksReschedule() throws InterruptedException {
		t.cache = null;
		assertTrue(runJob().getIsRescheduleNeeded());
	}

	@Test
	public void jobResendsWhatAFailedUploadKept() throws InterruptedException {
		// The 500 reply keeps the row even though the server logged its line. The job then sends
		// it again, so the same line arrives twice.
		status = 500;
		Robolectric.buildActivity(Activity.class).setup().pause();
		drain();
		status = 200;
		assertTrue(runJob().getIsRescheduleNeeded());
		assertEquals(2, lines.size());
		assertEquals(lines.get(0), lines.get(1));
	}
}
