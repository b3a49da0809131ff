/*
 * Runs LiveDownloadService against a loopback HTTP server that serves files from a temp folder.
 * VodDownLoader builds each URL from the base in SOURCE_PROPERTY plus the id. Tests send
 * broadcasts under the VOD prefix (add, stop, begin, delete, notifylist.service). They check the
 * status column of the DatabaseUtil row and the latest notifyWTKlist broadcast. A recording named
 * in held stalls halfway on the one-shot gate latch, so a download can be caught while it is
 * running.
 */
package com.solvito.tiku.service;

import static android.os.Looper.getMainLooper;
import static com.gensee.download.VodDownLoadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String VOD = "com.solvito.zhengquan.tiku.live.vod.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseUtil db = new DatabaseUtil(app);
	/** The source folder, served on loopback; recordings named in held stop halfway until the gate opens. */
	private File source;
	/**
	 * Vector because the server's pool threads and the test thread both touch these lists.
	 */
	private final List<String> held = new Vector<String>();
	private final List<String> requests = new Vector<String>();
	/**
	 * Opened once; after countDown every held response, current or later, sends its second half
	 * straight away.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void start() throws Exception {
		source = Files.createTempDirectory("vod").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// The request path minus its leading slash is the file name. A missing file answers 404
		// with no body, which makes the loader's read fail.
		server.createContext("/", exchange -> {
			File file = new File(source, exchange.getRequestURI().getPath().substring(1));
			requests.add(file.getName());
			byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Half the bytes are written and flushed before the wait, so the client has
				// already passed its START step when the response stalls. For 50000 bytes this is
				// 25000 and 25000.
				out.write(data, 0, data.length / 2);
				out.flush();
				if (held.contains(file.getName())) {
					gate.await();
				}
				out.write(data, data.length / 2, data.length - data.length / 2);
			} catch (Exception e) {
				exchange.close();
			}
		});
		server.start();
		// Port 0 lets the system pick a free port; the trailing slash lets the loader append the
		// id as the path.
		System.setProperty(VodDownLoader.SOURCE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void stop() {
		// The gate opens before teardown so no server thread stays blocked; counting down an open
		// latch does nothing.
		gate.countDown();
		if (controller != null) {
			controller.destroy();
		}
		server.stop(0);
		System.clearProperty(VodDownLoader.SOURCE_PROPERTY);
	}

	private byte[] recording(String vodId) throws Exception {
		// A fixed 50000 bytes, which is the length expected later in the broadcast entry.
		byte[] data = new byte[50000];
		new Random().nextBytes(data);
		Files.write(new File(source, vodId).toPath(), data);
		return data;
	}

	/** Starts a download of a new recording that the server holds halfway. */
	private void downloadingHalfway(String vodId) throws Exception {
		recording(vodId);
		held.add(vodId);
		send("add", vodId);
		// With the id held, reaching START means the loader is busy with this id and cannot start
		// another.
		await(vodId, START);
	}

	private void send(String command, String vodId) {
		app.sendBroadcast(new Intent(VOD + command).putExtra("vodId", vodId));
		// Idling delivers the broadcast to registered receivers and runs what they post to the
		// main thread.
		shadowOf(getMainLooper()).idle();
	}

	private String row(String vodId) {
		// Empty string when there is no row, from LiveVod's defaults.
		return db.queryByVodId(vodId).status;
	}

	private static String row(VodDownLoadStatus status) {
		// The status number as text, the form in which the service's rows are compared here.
		return "" + status.getStatus();
	}


	/** Runs the main thread's tasks one at a time until the row has the status; returns the row's statuses on the way. */
	private List<String> await(String vodId, VodDownLoadStatus status) throws Exception {
		List<String> seen = new ArrayList<String>();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			String now = row(vodId);
			// Only changes are kept, so the result is the ordered list of distinct statuses seen.
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) {
				seen.add(now);
			}
			if (now.equals(row(status))) {
				// One more idle delivers callbacks posted along with the last status, such as list
				// broadcasts, before the caller asserts.
				shadowOf(getMainLooper()).idle();
				return seen;
			}
			// The loader's worker posts callbacks later, so an idle looper means waiting. Tasks
			// run one at a time so that no intermediate row status is skipped.
			if (shadowOf(getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(getMainLooper()).runOneTask();
			}
		}
		throw new AssertionError(vodId + " did not reach " + status + ": " + seen);
	}

	private List<Intent> lists() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> (VOD + "notifyWTKlist").equals(i.getAction())).toList();
	}

	@SuppressWarnings("unchecked")
	private VodDownEntity entry(String vodId) {
		List<Intent> lists = lists();
		// Only the newest list broadcast counts; null means the id is absent from it.
		for (VodDownEntity entity : (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity")) {
			if (entity.getDownloadId.equals(vodId)) {
				return entity;
			}
		}
		return null;
	}

	@Test
	public void addDownloadsThroughPreparedStartAndFinish() throws Exception {
		byte[] data = recording("v1");
		send("add", "v1");
		// Expected order: no row yet, the row written on prepare, START, then FINISH.
		assertEquals(Arrays.asList("", "100", row(START), row(FINISH)), await("v1", FINISH));
		// localPath comes from the finish callback and must hold the same bytes as the source
		// file.
		assertArrayEquals(data, Files.readAllBytes(new File(db.queryByVodId("v1").localPath).toPath()));
		VodDownEntity e = entry("v1");
		// Subject equals the id, percent ends at 100, and length is the served 50000 bytes.
		assertEquals(FINISH.getStatus() + " v1 100 50000", e.getnStatus + " " + e.getVodSubject + " " + e.getnPercent + " " + e.getnLength);
		assertEquals(0, lists().get(0).getIntExtra("flag", -1));
	}

	@Test
	public void addToastsWhenQueuedEmptyOrWithoutSource() throws Exception {
		// v1 stays held, so it is still the loader's current id when it is added again.
		downloadingHalfway("v1");
		send("add", "v1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		// Cleared last because the loader checks for an empty id before it checks the source.
		System.clearProperty(VodDownLoader.SOURCE_PROPERTY);
		send("add", "v2");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondAddWaitsThenDownloads() throws Exception {
		// v1 holds the one download slot, so v2 can only wait.
		downloadingHalfway("v1");
		recording("v2");
		send("add", "v2");
		send("notifylist.service", null);
		assertEquals(WAIT.getStatus(), entry("v2").getnStatus);
		gate.countDown();
		// v2 can finish only if the loader moves on to the next entry once v1 ends.
		await("v2", FINISH);
		assertEquals(row(FINISH), row("v1"));
	}

	@Test
	public void stopThenBeginDownloadsToTheEnd() throws Exception {
		downloadingHalfway("v1");
		recording("v2");
		send("add", "v2");
		// v2 waits and has no row yet, so stopping it leaves the row empty
		send("stop", "v2");
		assertEquals("", row("v2"));
		// Stopping the running v1 cancels its worker, so the worker's later steps are refused.
		send("stop", "v1");
		assertEquals(row(STOP), row("v1"));
		assertEquals(STOP.getStatus(), entry("v1").getnStatus);
		// The gate opens before the restart so the fresh request for v1 is not held halfway.
		gate.countDown();
		send("begin", "v1");
		await("v1", FINISH);
	}

	@Test
	public void deleteRemovesEntriesAndFiles() throws Exception {
		recording("v1");
		send("add", "v1");
		await("v1", FINISH);
		File file = new File(db.queryByVodId("v1").localPath);
		// Delete takes a list of ids under vodlist rather than a single vodId.
		app.sendBroadcast(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(Arrays.asList("v1"))));
		shadowOf(getMainLooper()).idle();
		assertNull(entry("v1"));
		// The loader deletes the file named by the id in its folder.
		assertFalse(file.exists());
	}

	@Test
	public void notifyListBroadcastsWithTheNextIndex() {
		send("notifylist.service", null);
		send("notifylist.service", null);
		List<Intent> lists = lists();
		// Each list request carries an index one higher than the one before.
		assertEquals(lists.get(0).getIntExtra("index", -1) + 1, lists.get(1).getIntExtra("index", -1));
	}

	@Test
	public void unreadableSourceFails() throws Exception {
		// No file is named missing, so the server answers 404 and the read throws, ending in
		// FAILED.
		send("add", "missing");
		await("missing", FAILED);
		assertEquals(FAILED.getStatus(), entry("missing").getnStatus);
	}

	@Test
	public void newStartResumesUnfinishedEntriesOnly() throws Exception {
		// Four recordings end up in four states: finished, held at START, queued behind it, and
		// stopped while queued.
		for (String vodId : new String[] { "done", "running", "waiting", "stopped" }) {
			recording(vodId);
		}
		send("add", "done");
		await("done", FINISH);
		held.add("running");
		send("add", "running");
		send("add", "waiting");
		send("add", "stopped");
		send("stop", "stopped");
		await("running", START);
		// The service is destroyed while running is still held, cutting that download off. The
		// gate then opens so the old server thread can finish.
		controller.destroy();
		gate.countDown();
		// Cleared so that only fetches made by the new service are counted.
		requests.clear();
		// The loader's list is stored in files/vod_downloads, so a new loader instance reads the
		// old entries back.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		await("running", FINISH);
		await("waiting", FINISH);
		// Only the unfinished entries are fetched again, in queue order; done and stopped are not.
		assertEquals(Arrays.asList("running", "waiting"), requests);
		send("notifylist.service", null);
		assertEquals(STOP.getStatus(), entry("stopped").getnStatus);
	}

	@Test
	public void destroyUnregistersAndReleasesTheLoader() throws Exception {
		downloadingHalfway("v1");
		controller.destroy();
		controller = null;
		// After destroy no receiver may remain registered.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		int count = lists().size();
		gate.countDown();
		// Gives the old worker time to finish. Release blocks its callbacks, so no list broadcast
		// may follow.
		Thread.sleep(300);
		// The broadcast reaches no receiver, so the count of list broadcasts must stay the same.
		send("notifylist.service", null);
		assertEquals(count, lists().size());
	}
}
