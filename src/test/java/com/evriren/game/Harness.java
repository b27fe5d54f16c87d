/*
 * Before each test, resets the app host and sets the backend status to 200. After each test, it
 * closes the activity only if it is still the live instance, then clears the instance and the
 * engine's background seconds so that no state carries into the next test.
 */
package com.evriren.game;

import com.evriren.AmtActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AppHost;
import stubs.EngineStandIn;
import stubs.StandInServer;

/** Runs the app as its users do, against the stand-ins; each test starts a new process. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness
{
	public ActivityController<? extends GameActivity> controller;

	@Before
	public void newProcess() throws Exception
	{
		AppHost.newProcess();
		StandInServer.backendStatus = 200;
	}

	@After
	public void closeApp()
	{
		if ((controller != null) && (AmtActivity.instance == controller.get()))
			AppHost.close(controller);
		AmtActivity.instance = null;
		EngineStandIn.setBackgroundSeconds(0);
	}

	public GameActivity launch() throws Exception
	{
		controller = AppHost.launch(GameActivity.class);
		return controller.get();
	}
}
