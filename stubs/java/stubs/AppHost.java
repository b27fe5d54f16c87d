package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evriren.AmtActivity;
import com.evriren.game.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device around the app, under Robolectric (which plays Android): it starts the
 * app's process, launches the launcher activity, and plays the browser, following the pages the
 * app opens on the stand-in server and handing the deep links back. Used by RunApp and the tests.
 */
public final class AppHost
{
	private AppHost()
	{
	}

	/** A new process of the app: the static state of the last one is gone; its files stay. */
	public static void newProcess() throws Exception
	{
		StandInServer.start();
		resetStatics("com.selravan.sdk.SelravanAndroidSdk", "com.selravan.sdk.SelravanCurrentUser",
			"com.selravan.sdk.gi.heartbeat.SelravanHeartbeatRequest",
			"com.selravan.sdk.gi.apkinfo.SelravanApkInfoRequest",
			"com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse", "notifications.NotificationHelper");
		((List<?>) field("com.selravan.sdk.SelravanPaymentEvents", "_listeners").get(null)).clear();
		com.evriren.notifications.impl.LocalNotification.scheduledNotifications.clear();
		AmtActivity.instance = null;
		opened.clear();
	}

	/** Launches the app and, as the browser, signs in at the portal's login page if it opens. */
	public static <T extends GameActivity> ActivityController<T> launch(Class<T> activityClass)
		throws Exception
	{
		return signIn(Robolectric.buildActivity(activityClass).setup());
	}

	/** Plays the browser's part of the sign-in, if the app opens the login page, until it is ready. */
	public static <T extends GameActivity> ActivityController<T> signIn(ActivityController<T> controller)
		throws Exception
	{
		waitFor(() -> (openedPage("apk-browser-login") != null) || controller.get().isReady(), "sign-in");
		String loginPage = openedPage("apk-browser-login");
		if (loginPage != null)
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browse(loginPage))));
		waitFor(() -> controller.get().isReady(), "the engine to start");
		idle();
		return controller;
	}

	/** The browser's part: follows a page on the stand-in server to the app's deep link. */
	public static String browse(String page) throws Exception
	{
		opened.remove(page);
		String link = StandInServer.browse(page);
		System.err.println("[browser] " + page + " -> " + link);
		return link;
	}

	/** The pages the app opened in the browser and the browser has not followed yet. */
	public static final List<String> opened = new ArrayList<>();

	/** The last page the app opened in the browser with this part in its address, if any. */
	public static String openedPage(String part)
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			if (intent.getData() != null)
				opened.add(intent.getData().toString());
		}
		for (int i = opened.size() - 1; i >= 0; i--)
		{
			if (opened.get(i).contains(part))
				return opened.get(i);
		}
		return null;
	}

	/** The user leaves the app: it finishes, and is destroyed once it has released the engine. */
	public static void close(ActivityController<? extends GameActivity> controller)
	{
		controller.get().finish();
		controller.pause().stop();
		waitFor(() -> AmtActivity.instance != controller.get(), "the activity to release");
		controller.destroy();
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
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out waiting for " + what);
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
				if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
					continue;
				field.setAccessible(true);
				Class<?> type = field.getType();
				field.set(null, type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null);
			}
		}
	}
}
