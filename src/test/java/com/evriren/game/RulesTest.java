/*
 * Checks two helpers on their own: TaskQueue's ordering and holding rules, and the codes
 * OnlineChecker reports for a reachable, refused, plain-http and offline connection.
 */
package com.evriren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evriren.OnlineChecker;

import core.TaskQueue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.AppHost;
import stubs.StandInServer;

public class RulesTest extends Harness
{
	@Test
	public void taskQueueRunsTasksInOrderAndAsyncTasksHoldIt()
	{
		List<String> ran = Collections.synchronizedList(new ArrayList<>());
		Thread main = Looper.getMainLooper().getThread();
		TaskQueue queue = new TaskQueue();
		queue.add(() -> ran.add("first"));
		// The async task holds the queue: after a second of main-looper time only "first" and
		// "async" have run. Two completeTask calls then let the background, waiting and last tasks
		// run in order, with the background task off the main thread.
		queue.addAsync(() -> ran.add("async"), 30L, false);
		queue.addBackground(() -> ran.add(Thread.currentThread() == main ? "main" : "background"));
		queue.addWaiting(() -> ran.add("waiting"), 10L);
		queue.add(() -> ran.add("last"));
		queue.start(0L);
		AppHost.waitFor(() -> ran.contains("async"), "the async task");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(List.of("first", "async"), ran);
		queue.completeTask();
		queue.completeTask();
		AppHost.waitFor(() -> ran.contains("last"), "the last task");
		assertEquals(List.of("first", "async", "background", "waiting", "last"), ran);

		ran.clear();
		TaskQueue cancelled = new TaskQueue();
		// Once the queue is cancelled while its async task is open, completeTask no longer moves
		// it on, so "after" never runs.
		cancelled.addAsync(() -> ran.add("async"), 0L, true);
		cancelled.add(() -> ran.add("after"));
		cancelled.start(0L);
		AppHost.waitFor(() -> ran.contains("async"), "the async task");
		cancelled.cancel();
		cancelled.completeTask();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(List.of("async"), ran);
	}

	@Test
	public void onlineCheckerResults()
	{
		Context context = RuntimeEnvironment.getApplication();
		String url = "https://" + StandInServer.GAME_HOST + "/proto_gs_api/ping";
		Integer[] accepted = {200, 204};
		int[] code = new int[1];
		String[] error = new String[1];
		// The callback keeps its last code and error in one-element arrays so the lambda can write
		// to them.
		OnlineChecker.ResultCallback result = (c, e) -> {
			code[0] = c;
			error[0] = e;
		};
		// A status in the accepted list is reported as code 0, and a status outside it is reported
		// as the status itself, here 503.
		OnlineChecker.checkConnection(context, url, accepted, result);
		assertEquals(0, code[0]);
		StandInServer.backendStatus = 503;
		OnlineChecker.checkConnection(context, url, accepted, result);
		assertEquals(503, code[0]);
		// A plain http URL gives -2 with an error text, and an active network with no capabilities
		// gives -1.
		OnlineChecker.checkConnection(context, "http://" + StandInServer.GAME_HOST + "/", accepted, result);
		assertEquals(-2, code[0]);
		assertNotNull(error[0]);

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
		OnlineChecker.checkConnection(context, url, accepted, result);
		assertEquals(-1, code[0]);
	}
}
