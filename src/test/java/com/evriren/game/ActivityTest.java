/*
 * Drives the game activity through Robolectric to check launch failures, native library loading,
 * the engine's lifecycle calls, back handling, the rules for a second activity instance, touch
 * routing and the screen calls the engine makes. The engine's side is read through engineTold and
 * EngineStandIn reports, and dialogs through the shadow AlertDialog. Each test starts from the
 * fresh process that Harness sets up.
 */
package com.evriren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppHost.engineTold;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evriren.AmtActivity;

import core.EditControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.AppHost;
import stubs.EngineStandIn;
import stubs.StandInServer;

public class ActivityTest extends Harness
{
	/** The game with a second native library that can't be had. */
	public static class MissingLibraryActivity extends GameActivity
	{
		@Override
		public void initNativeCode() throws IOException
		{
			super.initNativeCode();
			loadNativeLibrary("missing");
		}
	}

	public static String text(GameActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static AlertDialog dialogShown()
	{
		// Blocks through AppHost.waitFor until the newest AlertDialog exists and is showing, then
		// returns it.
		AppHost.waitFor(() -> (ShadowAlertDialog.getLatestAlertDialog() != null)
			&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), "a dialog");
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void anUnreachableBackendShowsTheNetworkErrorUntilRetryPasses() throws Exception
	{
		// A 503 from the backend stops the launch at the network error dialog, and the dialog's
		// message carries that status code.
		StandInServer.backendStatus = 503;
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		AlertDialog dialog = dialogShown();
		assertEquals("Unable to connect. Please check your internet connection and try again.\n(Error code: 503)",
			shadowOf(dialog).getMessage().toString());
		assertEquals("Network error", shadowOf(dialog).getTitle().toString());
		GameActivity activity = controller.get();
		assertEquals("r41", text(activity, R.id.versionCode));
		assertEquals("v1.0.41", text(activity, R.id.versionName));
		// 4550 is shown as "Loading 45%".
		activity.showLoadingPercent(4550);
		AppHost.idle();
		assertEquals("Loading 45%", text(activity, R.id.loadingText));

		// A retry while the backend still fails shows the same dialog instance again; after the
		// backend answers 200, the next retry lets sign-in finish.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertSame(dialog, dialogShown());
		StandInServer.backendStatus = 200;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.signIn(controller);
		assertTrue(activity.isReady());
	}

	@Test
	public void aMissingNativeLibraryEndsInTheFatalError() throws Exception
	{
		// The missing second library ends the launch in the fatal dialog and sends an analytics
		// event to the engine. Confirming the dialog finishes an activity that never became ready.
		controller = Robolectric.buildActivity(MissingLibraryActivity.class).setup();
		AlertDialog dialog = dialogShown();
		assertEquals("Application is damaged, please reinstall!", shadowOf(dialog).getMessage().toString());
		engineTold("analyticsLogEvent 0 fail_to_load_native_code");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(controller.get().isFinishing());
		assertFalse(controller.get().isReady());
	}

	@Test
	public void nativeLibrariesAreExtractedFromTheApk() throws Exception
	{
		GameActivity activity = launch();
		// an empty library, so that no second copy of the engine's natives is loaded
		File library = new File(activity.getCacheDir(), "libempty.so");
		// Needs gcc on the machine running the tests. The compiled object is packed into a zip
		// laid out as lib/<ABI>/lib<name>.so.
		new ProcessBuilder("gcc", "-shared", "-x", "c", "/dev/null", "-o", library.getPath()).start().waitFor();
		File apk = new File(activity.getCacheDir(), "app.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/libamtcopy.so"));
			zip.write(Files.readAllBytes(library.toPath()));
		}
		// Pointing sourceDir at the zip makes loadNativeLibrary read it as the APK, extract
		// libamtcopy.so into filesDir and record the name in loadedLibraries.
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
		activity.loadNativeLibrary("amtcopy");
		assertTrue(new File(activity.getFilesDir(), "libamtcopy.so").exists());
		assertTrue(activity.loadedLibraries.contains("amtcopy"));

		// A name with no entry in the APK fails with UnsatisfiedLinkError, and an APK path that
		// does not exist fails with IOException; neither failure is recorded as loaded.
		assertThrows(UnsatisfiedLinkError.class, () -> activity.loadNativeLibrary("absent"));
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath() + ".gone";
		assertThrows(IOException.class, () -> activity.loadNativeLibrary("absent"));
		assertFalse(activity.loadedLibraries.contains("absent"));
	}

	@Test
	public void theEngineFollowsTheActivityLifecycle() throws Exception
	{
		GameActivity activity = launch();
		// With background seconds at 1, "process" reports are expected within 300 ms of pause.
		// None are expected while the activity is resumed, and by 1.3 s after the next pause they
		// have stopped.
		EngineStandIn.setBackgroundSeconds(1);
		EngineStandIn.clearReports();
		controller.pause();
		engineTold("onDeactivate");
		Thread.sleep(300);
		assertTrue(EngineStandIn.reports().contains("process"));
		controller.resume();
		engineTold("onActivate");
		Thread.sleep(100);
		// split with limit -1 keeps trailing empty strings, so the length is the number of
		// "process" reports plus one; equal lengths taken 200 ms apart mean no report arrived in
		// between.
		int processed = EngineStandIn.reports().split("process", -1).length;
		Thread.sleep(200);
		assertEquals(processed, EngineStandIn.reports().split("process", -1).length);

		controller.pause();
		Thread.sleep(1300);
		processed = EngineStandIn.reports().split("process", -1).length;
		Thread.sleep(200);
		assertEquals(processed, EngineStandIn.reports().split("process", -1).length);
		controller.stop();
		engineTold("onEnterBackground");
		controller.start();
		engineTold("onResumeForeground");

		int[] backs = {0};
		// A pending back action takes the back press instead of the engine; with none set, the
		// press reaches the engine as onBackBtnPressed.
		activity.pendingBackAction = () -> backs[0]++;
		activity.onBackPressed();
		assertEquals(1, backs[0]);
		activity.pendingBackAction = null;
		activity.onBackPressed();
		engineTold("onBackBtnPressed");

		EngineStandIn.clearReports();
		AppHost.close(controller);
		activity.shutdown();
		// The regex removes every report line except those starting with shutdown or release, so
		// closing and then shutdown must tell the engine shutdown once, followed by release once.
		assertEquals("shutdown\nrelease\n", EngineStandIn.reports().replaceAll("(?m)^(?!shutdown|release).*\n", ""));
	}

	@Test
	public void backIsIgnoredUntilTheGameIsReady() throws Exception
	{
		// setup without AppHost.signIn leaves the game not ready, and a back press made then is
		// never forwarded, even after sign-in completes.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		EngineStandIn.clearReports();
		controller.get().onBackPressed();
		AppHost.signIn(controller);
		assertFalse(EngineStandIn.reports().contains("onBackBtnPressed"));
	}

	@Test
	public void aSecondActivityWaitsForTheFirstToRelease() throws Exception
	{
		GameActivity first = launch();
		// The second activity is set up while the first is live; after 300 ms and an idle main
		// looper, the first is still AmtActivity.instance.
		ActivityController<GameActivity> second = Robolectric.buildActivity(GameActivity.class).setup();
		Thread.sleep(300);
		AppHost.idle();
		assertSame(first, AmtActivity.instance);
		AppHost.close(controller);
		AppHost.signIn(second);
		assertSame(second.get(), AmtActivity.instance);
		controller = second;
	}

	@Test
	public void waitingForThePreviousInstanceEndsByItsRules() throws Exception
	{
		GameActivity first = launch();
		GameActivity next = Robolectric.buildActivity(GameActivity.class).get();
		// With the first instance neither shutting down nor scheduled for shutdown, waiting for it
		// fails with this message.
		assertEquals("Attempt to start another instance without shutdown prev instance!",
			assertThrows(RuntimeException.class, () -> waitWhileTimePasses(next)).getMessage());
		first.shuttingDown = true;
		assertEquals("Attempt to start another instance with failed shutdown prev instance!",
			assertThrows(RuntimeException.class, () -> waitWhileTimePasses(next)).getMessage());
		// shuttingDown on its own gives the failed-shutdown message. With shutdownScheduled also
		// set, the wait ends with the instance cleared and the engine told release after shutdown.
		first.shutdownScheduled = true;
		waitWhileTimePasses(next);
		assertEquals(null, AmtActivity.instance);
		assertTrue(engineTold("release").contains("shutdown"));

		// When the waiting activity is itself shutting down, waitForPreviousInstance returns
		// without the clock moving and leaves the live instance in place.
		AmtActivity.instance = first;
		next.shuttingDown = true;
		next.waitForPreviousInstance();
		assertSame(first, AmtActivity.instance);
		AmtActivity.instance = null;
	}

	private static void waitWhileTimePasses(GameActivity activity)
	{
		// A second thread moves Robolectric's clock forward in 500 ms steps until 10 s of uptime
		// have passed. That lets a wait on SystemClock inside waitForPreviousInstance run out
		// while this thread is blocked in it.
		long start = SystemClock.uptimeMillis();
		new Thread(() -> {
			while (SystemClock.uptimeMillis() - start < 10000)
				ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		}).start();
		activity.waitForPreviousInstance();
	}

	@Test
	public void touchesReachTheEngineAndEndEditingOutside() throws Exception
	{
		GameActivity activity = launch();
		activity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
		engineTold("onTouch action=0 x=12 y=34");

		EditControl edit = new EditControl(activity);
		// The edit control sits at the layout's top left in a 200 by 100 box, so (50, 50) falls
		// inside it and (300, 50) falls outside.
		activity.getMainLayout().addView(edit, new RelativeLayout.LayoutParams(200, 100));
		edit.setEditing(true);
		AppHost.idle();
		// Robolectric's activity reports as focused only what it is told
		shadowOf(activity).setCurrentFocus(edit);
		// A tap inside the editing control keeps the soft keyboard up; a tap outside ends editing
		// and hides the keyboard.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
		ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
		assertTrue(keyboard.isSoftInputVisible());
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 50, 0));
		assertFalse(keyboard.isSoftInputVisible());
	}

	@Test
	public void screenCallsFromTheEngine() throws Exception
	{
		GameActivity activity = launch();
		// Each engine call is checked against what the user sees: the wait dialog, the game view's
		// keep-screen-on flag, an analytics event, and a fatal dialog that finishes the activity
		// when confirmed.
		activity.setWaitDialogVisible(true);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		activity.setWaitDialogVisible(false);
		assertFalse(wait.isShowing());

		activity.setKeepScreenOn(true);
		assertTrue(activity.gameView.getKeepScreenOn());
		activity.setKeepScreenOn(false);
		assertFalse(activity.gameView.getKeepScreenOn());

		AmtActivity.trackEvent("level_up");
		engineTold("analyticsLogEvent 0 level_up");

		activity.showFatalError("Out of memory");
		AlertDialog fatal = dialogShown();
		assertEquals("Error", shadowOf(fatal).getTitle().toString());
		assertEquals("Out of memory", shadowOf(fatal).getMessage().toString());
		fatal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(activity.isFinishing());
	}
}
