/*
 * Checks a normal launch. The engine's init receives the app directories and device id before
 * onActivate, and the activity logs its launch steps in a fixed order. The device id also survives
 * a new process, while the Android id is read from secure settings.
 */
package com.evriren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static stubs.AppHost.engineTold;
import static stubs.AppHost.logs;

import stubs.AppHost;
import stubs.EngineStandIn;

public class LaunchTest extends Harness
{
	@Test
	public void launchSignsInAndStartsTheEngine() throws Exception
	{
		GameActivity activity = launch();
		String engine = engineTold("onActivate");
		assertTrue(engine, engine.contains("init files=" + activity.getFilesDir().getAbsolutePath()
			+ " cache=" + activity.getCacheDir().getAbsolutePath()));
		assertTrue(engine, engine.contains("deviceId=" + activity.deviceInfo.deviceId));
		assertTrue(engine.indexOf("init ") < engine.indexOf("onActivate"));
		// 17 is the length of "App launch step: ", so only the step names are kept.
		List<String> steps = logs("AMTActivity").stream().filter(m -> m.startsWith("App launch step: "))
			.map(m -> m.substring(17)).toList();
		assertEquals(List.of("Load native libs", "Collect app info", "Init notifications",
			"Selravan Login", "Init purchases", "Init Ads", "Init FB", "Init Google Play",
			"Prepare for Game init", "Load advertising ID"), steps.subList(0, 10));
		// the engine starts on the game thread while the UI thread reports it ready
		assertTrue(steps.subList(10, 12).containsAll(List.of("Ready to start", "Start native")));
		// After launch, the activity's advertisingId is expected to be empty and the loading text
		// to be gone from the layout.
		assertEquals("", activity.advertisingId);
		assertNull(activity.findViewById(R.id.loadingText));
		assertNotEquals(null, activity.gameView);
		EngineStandIn.clearReports();
	}

	@Test
	public void deviceIdIsKeptAcrossLaunchesAndAndroidIdIsRead() throws Exception
	{
		// Writes android_id before launch so it can be compared with what the activity and the
		// engine receive.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
			"android_id", "a1b2c3");
		String deviceId = launch().deviceInfo.deviceId;
		assertEquals("a1b2c3", controller.get().deviceInfo.androidId);
		AppHost.close(controller);
		AppHost.newProcess();
		// After a close and a new process, the same deviceId comes back, so it is stored somewhere
		// that outlives the process reset.
		assertEquals(deviceId, launch().deviceInfo.deviceId);
		assertTrue(engineTold("androidId=a1b2c3").contains("deviceId=" + deviceId));
	}
}
