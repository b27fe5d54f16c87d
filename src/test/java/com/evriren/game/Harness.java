package com.evriren.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evriren.AmtActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.EngineStandIn;
import stubs.StandInServer;

/** Runs the app as its users do, against the stand-ins; each test starts as a new process. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness
{
	public ActivityController<GameActivity> controller;

	@Before
	public void newProcess() throws Exception
	{
		StandInServer.start();
		StandInServer.backendStatus = 200;
		resetStatics("com.selravan.sdk.SelravanAndroidSdk", "com.selravan.sdk.SelravanCurrentUser",
			"com.selravan.sdk.gi.heartbeat.SelravanHeartbeatRequest",
			"com.selravan.sdk.gi.apkinfo.SelravanApkInfoRequest",
			"com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse");
		((List<?>) field("com.selravan.sdk.SelravanPaymentEvents", "_listeners").get(null)).clear();
		AmtActivity.instance = null;
	}

	@After
	public void closeApp()
	{
		if ((controller != null) && (AmtActivity.instance == controller.get()))
			close(controller);
		AmtActivity.instance = null;
	}

	/** Starts the launcher activity and, as the browser, signs in at the portal's login page. */
	public GameActivity launch() throws Exception
	{
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		waitFor(() -> (openedPage("apk-browser-login") != null) || controller.get().isReady(), "sign-in");
		String loginPage = openedPage("apk-browser-login");
		if (loginPage != null)
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(StandInServer.browse(loginPage))));
		waitFor(() -> controller.get().isReady(), "the engine to start");
		idle();
		return controller.get();
	}

	/** The address of the last page the app opened in the browser, if it has the given part. */
	public static String openedPage(String part)
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return ((intent != null) && (intent.getData() != null) && intent.getData().toString().contains(part))
			? intent.getData().toString() : null;
	}

	public static void close(ActivityController<GameActivity> controller)
	{
		controller.pause().stop().destroy();
		waitFor(() -> AmtActivity.instance != controller.get(), "the activity to release");
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
	}

	public static void waitFor(BooleanSupplier condition, String what)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && (System.currentTimeMillis() < end))
		{
			idle();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	/** Waits until the engine stand-in was told something with this text, and gives its reports. */
	public static String engineTold(String text)
	{
		waitFor(() -> EngineStandIn.reports().contains(text), "the engine to be told " + text);
		return EngineStandIn.reports();
	}

	public static List<String> logs(String tag)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
	}

	public static Field field(String className, String name) throws Exception
	{
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void resetStatics(String... classNames) throws Exception
	{
		for (String className : classNames)
		{
			for (Field field : Class.forName(className).getDeclaredFields())
			{
				int modifiers = field.getModifiers();
				if (!java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isFinal(modifiers))
					continue;
				field.setAccessible(true);
				Class<?> type = field.getType();
				field.set(null, type.isPrimitive() ? java.lang.reflect.Array.get(
					java.lang.reflect.Array.newInstance(type, 1), 0) : null);
			}
		}
	}
}
