/*
 * Abstract base activity that starts a native game engine through an ordered startup queue, then
 * passes Android lifecycle, touch, back and result events to the engine and its helper objects.
 * onCreate claims the static instance slot, or marks that it must wait for an earlier instance to
 * be released, then turns on immersive mode and starts taskQueue. The queued steps build the view,
 * load native libraries, collect device identifiers and storage paths and create helpers. They end
 * by requesting the advertising ID, whose callback marks the game view ready to start. Each step
 * queued with addAsync reaches taskQueue.completeTask, either directly or through a callback it
 * hands to a helper, and a failed native load cancels the queue. Engine work is posted to the game
 * view's thread through runOnGameThread; when the activity finishes, shutdown cancels the queue
 * and timers, releases the helpers and clears the static instance.
 */
package com.evriren;

import core.EditControl;
import core.GameView;
import core.PromoManager;
import core.TaskQueue;
import core.ZipExtractor;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class AmtActivity extends androidx.activity.ComponentActivity implements View.OnTouchListener, services.AdvertisingIdLoader.Listener
{
	/**
	 * Static handle to the live activity. It is set by registerInstance and cleared only at the
	 * end of releaseResources, so an activity created before the previous one is released has to
	 * wait in waitForPreviousInstance.
	 */
	public static AmtActivity instance = null;
	public GameView gameView;
	public AMTRoot engine;
	public ui.UiManager uiManager;
	public ads.AdManager adManager;
	public notifications.NotificationHelper notificationHelper;
	/**
	 * Set by markLoaded. Until then the lifecycle and back-button handlers forward nothing to the
	 * engine.
	 */
	public boolean ready = false;
	/**
	 * bgUpdateTimer ticks the engine while the activity is paused, and bgUpdateCancelTimer stops
	 * both timers when the allowed background window ends; each is null whenever it is not
	 * scheduled.
	 */
	public Timer bgUpdateTimer = null;
	public Timer bgUpdateCancelTimer = null;
	/**
	 * inForeground is true between onStart and onStop, and resumed is true between onResume and
	 * onPause. The background tick skips processing while resumed is true.
	 */
	public boolean inForeground = false;
	public boolean resumed = false;
	/**
	 * shuttingDown is set once by shutdown. shutdownScheduled stays true while the game view's
	 * shutdown callback is pending, and waitForPreviousInstance reads it to decide whether a stuck
	 * instance may be forced down.
	 */
	public boolean shuttingDown = false;
	public boolean shutdownScheduled = false;
	public AppInfo deviceInfo = new AppInfo();
	public PromoManager promoManager = null;
	public lifecycle.LifecycleHelper lifecycleHelper = null;
	public services.AdvertisingIdLoader advertisingIdLoader = null;
	public login.LoginHandler loginHandler = null;
	/**
	 * When set, onBackPressed runs this instead of passing the press on.
	 */
	public Runnable pendingBackAction = null;
	public ProgressDialog waitDialog = null;
	public String advertisingId = null;
	public analytics.AnalyticsManager launchTracker = null;
	public natives.NativeLoader nativeLoader = null;
	public TaskQueue taskQueue = new TaskQueue();
	/**
	 * Set by onCreate when another instance is still registered; it makes scheduleInitTasks put
	 * the wait step at the front of the queue.
	 */
	public boolean waitingForPrevious = false;
	/**
	 * Names of libraries that loaded successfully, so loadNativeLibrary loads each name only once.
	 */
	public ArrayList loadedLibraries = new ArrayList();
	/**
	 * Registered during construction, because AndroidX requires result launchers to be registered
	 * before the activity is started; each grant or denial goes to notificationHelper.
	 */
	public final androidx.activity.result.ActivityResultLauncher<String> permissionLauncher =
		registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), granted -> onPermissionResult(granted));

	/**
	 * With a registered instance, logging follows the subclass's isDebugBuild. With no instance,
	 * isEngineActive is false as well, so this returns false.
	 */
	public static boolean isLoggingEnabled()
	{
		if (instance != null)
		{
			return instance.isDebugBuild();
		}
		return isEngineActive();
	}

	public static boolean isEngineActive()
	{
		return ((instance != null) && instance.isEngineRunning());
	}

	/**
	 * Events are dropped while shutting down, because getActiveInstance then returns null.
	 */
	public static void trackEvent(String action)
	{
		AmtActivity act = getActiveInstance();
		if ((act != null) && (act.getLaunchTracker() != null))
			act.getLaunchTracker().logEvent(action);
	}

	abstract public boolean isDebugBuild();

	abstract public boolean isEngineRunning();

	/**
	 * This is also true as soon as finish has been called, even before shutdown runs.
	 */
	public boolean isShuttingDown()
	{
		return (shuttingDown || isFinishing());
	}

	public static boolean logIfDebug(String caption, String text)
	{
		if (isLoggingEnabled())
		{
			Log.i(caption, text);
			return true;
		}
		return false;
	}

	/**
	 * The dialog cannot be cancelled, and its only button finishes the activity, so a fatal error
	 * always ends the session.
	 */
	public static void showErrorDialog(AmtActivity currentActivity, final String message)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity);
		dialogBuilder.setTitle("Error");
		dialogBuilder.setMessage(message);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("OK", (dialog, which) -> {
			currentActivity.finish();
		});
		dialogBuilder.show();
	}

	public static AmtActivity getActiveInstance()
	{
		return ((instance != null) && !instance.isShuttingDown()) ? instance : null;
	}

	/**
	 * The text view and string are looked up by resource name. The percent shown is progress
	 * divided by 100 in integer arithmetic, so 4567 displays as "Loading 45%" when the string
	 * resource says "Loading".
	 */
	public final void updateLoadingText(int progress)
	{
		final TextView loadingText = findViewById(
			getResources().getIdentifier("loadingText", "id", getPackageName()));
		if (loadingText != null)
		{
			int progressPercent = progress / 100;
			String loadingString = getString(
				getResources().getIdentifier("loading_text", "string", getPackageName()));
			if (loadingString == null)
				loadingString = "Loading";

			loadingText.setText(loadingString + " " + progressPercent + "%");
		}
	}

	/**
	 * Called on the UI thread by reportLaunchStep. The step text view starts hidden (GONE) and is
	 * shown the first time a step arrives.
	 */
	public final void showLaunchStep(String step)
	{
		AmtActivity act = getActiveInstance();
		if (act != null)
		{
			if (!act.isShuttingDown() && (gameView != null))
			{
				final TextView launchStepText = findViewById(
					getResources().getIdentifier("launchStep", "id", getPackageName()));
				if (launchStepText != null)
				{
					if (launchStepText.getVisibility() == View.GONE)
						launchStepText.setVisibility(View.VISIBLE);
					launchStepText.setText(step);
				}
			}
		}
	}

	/**
	 * The step is always sent to the launch tracker when one exists; it is shown on screen only
	 * when logging is enabled.
	 */
	public void reportLaunchStep(String step)
	{
		logIfDebug("AMTActivity", "App launch step: " + step);
		if (launchTracker != null)
			launchTracker.logLaunchStep(step);
		if (isLoggingEnabled())
			runOnUiThread(() -> showLaunchStep(step));
	}

	/**
	 * Returns false and drops the task when no game view exists yet.
	 */
	public final boolean queueOnGameThread(Runnable task)
	{
		if (gameView != null)
		{
			gameView.queueEvent(task);
			return true;
		}
		return false;
	}

	/**
	 * Tasks are also dropped once the engine is gone or shutdown has begun. Callers do not retry,
	 * so engine callbacks made during teardown are silently lost.
	 */
	public boolean runOnGameThread(Runnable task)
	{
		if ((engine != null) && !isShuttingDown())
			return queueOnGameThread(task);
		return false;
	}

	/**
	 * Both timers are cancelled first, so both null checks pass and fresh timers are created each
	 * time. For example, deactivateEngine passing 30000 and 50 ticks the engine every 50 ms and
	 * stops ticking 30000 ms later.
	 */
	public void rescheduleBackgroundTimers(long maxDurationMs, long cycleMs)
	{
		cancelBackgroundTimers();
		if (bgUpdateCancelTimer == null)
		{
			try
			{
				bgUpdateCancelTimer = new Timer();
				bgUpdateCancelTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						cancelBackgroundTimers();
					}
				}, maxDurationMs);
			}
			catch (Exception e)
			{
				logIfDebug("AMTActivity", "Exception while scheduling mBGUpdateCancelTimer: " +
					e.getLocalizedMessage());
			}
		}
		if (bgUpdateTimer == null)
		{
			try
			{
				bgUpdateTimer = new Timer();
				bgUpdateTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						// The timer thread only posts work; the engine is processed on the game
						// thread. bgUpdateTimer is checked again there because a tick may still be
						// queued after the timers were cancelled, and processing is skipped once
						// the activity has resumed.
						runOnGameThread(() -> {
							if (bgUpdateTimer != null)
							{
								if ((engine != null) && !resumed)
									AMTRoot.process();
							}
						});
					}
				}, cycleMs, cycleMs);
			}
			catch (Exception e)
			{
				logIfDebug("AMTActivity", "Exception while scheduling mBGUpdateTimer: " +
					e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Also runs on the cancel timer's own thread when the background window expires. Both fields
	 * are set to null even if cancel or purge throws, so a later reschedule always starts from a
	 * clean state.
	 */
	public void cancelBackgroundTimers()
	{
		if (bgUpdateTimer != null)
		{
			try
			{
				bgUpdateTimer.cancel();
				bgUpdateTimer.purge();
			}
			catch (Exception e)
			{
				logIfDebug("AMTActivity", "Exception while cancelling mBGUpdateTimer: " +
					e.getLocalizedMessage());
			}
			bgUpdateTimer = null;
		}
		if (bgUpdateCancelTimer != null)
		{
			try
			{
				bgUpdateCancelTimer.cancel();
				bgUpdateCancelTimer.purge();
			}
			catch (Exception e)
			{
				logIfDebug("AMTActivity", "Exception while cancelling mBGUpdateCancelTimer: " +
					e.getLocalizedMessage());
			}
			bgUpdateCancelTimer = null;
		}
	}

	/**
	 * Returns at once when no instance is registered, so a second call does nothing. Helpers are
	 * released first and the engine gets onDestroy; instance is cleared last, which is the signal
	 * a waiting successor polls for.
	 */
	public void releaseResources()
	{
		if (instance == null)
			return;
		if (gameView != null)
			gameView.release();
		if (uiManager != null)
			uiManager.release();
		uiManager = null;
		if (promoManager != null)
			promoManager.release();
		promoManager = null;
		if (launchTracker != null)
			launchTracker.release();
		launchTracker = null;
		lifecycleHelper = null;
		if (advertisingIdLoader != null)
			advertisingIdLoader.release(this);
		advertisingIdLoader = null;
		if (loginHandler != null)
			loginHandler.release(this);
		loginHandler = null;
		if (engine != null)
			engine.onDestroy(this);
		engine = null;
		if (adManager != null)
			adManager.release();
		adManager = null;
		if (nativeLoader != null)
			nativeLoader.release();
		nativeLoader = null;
		instance = null;
		if (shutdownScheduled)
			shutdownScheduled = false;
		logIfDebug("AMTActivity", "Activity destroyed");
	}

	/**
	 * Passed to the game view as its shutdown callback. The engine shuts down on the calling
	 * thread, and the release step then moves to the UI thread.
	 */
	public final void shutdownGame(AmtActivity currentActivity)
	{
		logIfDebug("AMTActivity", "Game shutdown call");
		if (engine != null)
			AMTRoot.shutdown();
		currentActivity.runOnUiThread(this::releaseResources);
	}

	/**
	 * This is a queued async step. It completes immediately when there are no params or a required
	 * key is missing; otherwise it stays open until onBackendCheckResult. The "url" value must be
	 * a String and "response_codes" an Integer[], or the casts throw.
	 */
	public void checkBackendAvailability()
	{
		HashMap backendParams = getBackendParams();
		if (backendParams == null)
		{
			taskQueue.completeTask();
			return;
		}
		if (!backendParams.containsKey("url") || !backendParams.containsKey("response_codes"))
		{
			logIfDebug("AMTActivity",
				"Invalid check backend availablity params! Should be 'url' and 'response_codes'");
			taskQueue.completeTask();
			return;
		}
		OnlineChecker.checkConnectionAsync(this,
			(String) backendParams.get("url"),
			(Integer[]) backendParams.get("response_codes"),
			(errorCode, errorUrl) -> onBackendCheckResult(errorCode, errorUrl));
	}

	/**
	 * Retry runs the check again without completing the task, so startup stays on this step until
	 * the backend answers successfully. If building the dialog throws, the task is completed so
	 * that startup can continue.
	 */
	public final void showNoInternetDialog(int errorCode)
	{
		try
		{
			int noInternetTitleTextId = getResources().getIdentifier(
				"no_internet_title_text", "string", getPackageName());
			int noInternetDescTextId = getResources().getIdentifier(
				"no_internet_desc_text", "string", getPackageName());
			int noInternetRetryTextId = getResources().getIdentifier(
				"no_internet_retry_text", "string", getPackageName());

			// getIdentifier returns 0 for a missing resource, and in that case built-in English
			// text is used.
			String title;
			if (noInternetTitleTextId != 0)
				title = getString(noInternetTitleTextId);
			else
				title = "Network error";

			String desc;
			if (noInternetDescTextId != 0)
				desc = getString(noInternetDescTextId);
			else
				desc = "Unable to connect. Please check your internet connection and try again.";

			String retryText;
			if (noInternetRetryTextId != 0)
				retryText = getString(noInternetRetryTextId);
			else
				retryText = "Retry";

			String message = desc + "\n(Error code: " + errorCode + ")";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(retryText,
				(dialog, which) -> checkBackendAvailability());
			builder.show();
		}
		catch (Exception e)
		{
			logIfDebug("AMTActivity", "Fail to validate connection: " + e.getLocalizedMessage());
			taskQueue.completeTask();
		}
	}

	public void showLoadingPercent(int percent)
	{
		runOnUiThread(() -> updateLoadingText(percent));
	}

	/**
	 * Returns 0 on failure, and setupMainView then leaves the "r" label unset.
	 */
	public int getVersionCode()
	{
		try
		{
			Context context = getApplicationContext();
			String packageName = getApplicationContext().getPackageName();
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logIfDebug("AMTActivity", "Fail to obtain Version Code, exception is " +
				e.toString());
			return 0;
		}
	}

	/**
	 * Returns an empty string on failure, which setupMainView treats as "no version label".
	 */
	public String getVersionName()
	{
		try
		{
			Context context = getApplicationContext();
			String packageName = getApplicationContext().getPackageName();
			return context.getPackageManager().getPackageInfo(
				packageName, 0).versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logIfDebug("AMTActivity", "Fail to obtain Version Name, exception is " +
				e.toString());
			return "";
		}
	}

	public void fetchPackageName()
	{
		try
		{
			Context context = getApplicationContext();
			deviceInfo.packageName = context.getPackageName();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logIfDebug("AMTActivity", "Fail to obtain App Bundle ID, exception is " +
				e.toString());
		}
	}

	/**
	 * A random UUID is created on the first run and stored under amt_device_udid_new in AMT_PREFS.
	 * Later launches reuse the stored value until the app's data is cleared.
	 */
	public void fetchDeviceUdid()
	{
		try
		{
			SharedPreferences prefs = getPrefs(null);
			String deviceId = prefs.getString("amt_device_udid_new", "");
			if (deviceId.isEmpty())
			{
				deviceId = UUID.randomUUID().toString();
				SharedPreferences.Editor prefsEdit = prefs.edit();
				prefsEdit.putString("amt_device_udid_new", deviceId);
				prefsEdit.apply();
				if (isEngineActive())
				{
					logIfDebug("AMTActivity", "--- --- --- create Device Id: " +
						deviceId);
				}
			}
			else
			{
				if (isEngineActive())
				{
					logIfDebug("AMTActivity", "--- --- --- load Device Id: " +
						deviceId);
				}
			}
			deviceInfo.deviceId = deviceId;
		}
		catch (Exception e)
		{
			logIfDebug("AMTActivity", "Fail to obtain Device Id, exception is " +
				e.getLocalizedMessage());
		}
	}

	public void fetchAndroidId()
	{
		try
		{
			// The platform's per-app Android ID; on failure the field keeps its empty default.
			deviceInfo.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
			logIfDebug("AMTActivity", "Fail to obtain Android Device Id, exception is " +
				e.getLocalizedMessage());
		}
	}

	/**
	 * The native loader is created lazily and reused. Only UnsatisfiedLinkError and IOException
	 * are caught; anything else propagates to the queue. A false result from canStartGame returns
	 * false even in silent mode, and both callers then cancel the queue.
	 */
	public boolean loadNativeCode(boolean silent)
	{
		if (!canStartGame())
			return false;
		boolean success = false;
		try
		{
			if (nativeLoader == null)
				nativeLoader = createNativeLoader();
			if (nativeLoader != null)
				nativeLoader.load();
			initNativeCode();
			success = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			if (!silent)
				showFatalError("Application is damaged, please reinstall!");
		}
		catch (IOException e)
		{
			if (!silent)
				showFatalError("Application could not write to file, check free space.");
		}
		// a silent attempt never reports failure
		if (silent && !success)
			return true;
		if (!success)
		{
			AMTRoot.analyticsLogEvent(analytics.AnalyticsBackend.Type.Firebase.ordinal(),
				"fail_to_load_native_code", "");
		}
		return success;
	}

	public boolean canStartGame()
	{
		return true;
	}

	/**
	 * Loads a library by short name, for example "game" resolves to libgame.so. If the system
	 * loader cannot find it, the file is copied out of the installed APK and loaded by absolute
	 * path. The name is recorded only after a load succeeds.
	 */
	public void loadNativeLibrary(String libraryName) throws IOException
	{
		if (loadedLibraries.contains(libraryName))
			return;
		try
		{
			System.loadLibrary(libraryName);
		}
		catch (UnsatisfiedLinkError error)
		{
			// extract the library from the APK and load it from the files or cache folder
			Context context = getApplicationContext();
			ApplicationInfo appInfo = context.getApplicationInfo();
			// Any stale copy is deleted first. The entry lib/<Build.CPU_ABI>/lib<name>.so is
			// extracted into the internal files folder, with the external cache folder as a
			// fallback if that copy throws IOException. An IOException from the fallback
			// propagates to loadNativeCode.
			String libraryFileName = "lib" + libraryName + ".so";
			String filesDir = context.getFilesDir().toString();
			try
			{
				String destFolder = filesDir;
				String destFilePath = destFolder + File.separator + libraryFileName;
				File destFile = new File(destFilePath);
				destFile.delete();
				ZipExtractor.extractFile(appInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" +
					libraryFileName, destFolder);
				System.load(destFilePath);
			}
			catch (IOException e)
			{
				String destFolder = context.getExternalCacheDir().toString();
				String destFilePath = destFolder + File.separator + libraryFileName;
				File destFile = new File(destFilePath);
				destFile.delete();
				ZipExtractor.extractFile(appInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" +
					libraryFileName, destFolder);
				System.load(destFilePath);
			}
		}
		loadedLibraries.add(libraryName);
	}

	/**
	 * The package name must be fetched first, because initStoragePaths later reads it to query
	 * ApplicationInfo.
	 */
	public void initDeviceInfo()
	{
		AmtActivity act = getActiveInstance();
		if (act != null)
		{
			act.fetchPackageName();
			act.fetchDeviceUdid();
			act.fetchAndroidId();
		}
	}

	/**
	 * Views are collected first and removed afterwards, so removal never disturbs the lookups.
	 * Afterwards touches on the game view go to onTouch, so gameView must already exist.
	 */
	public void removeLoadingViews()
	{
		final String[] viewNames = {
			"background",
			"logo_amt",
			"logo_fmod",
			"loadingBar",
			"loadingText",
			"versionCode",
			"versionName",
			"launchStep"
		};
		RelativeLayout mainLayout = getMainLayout();
		final ArrayList<View> extraViews = new ArrayList<View>();
		for (int i = 0; i < viewNames.length; i++)
		{
			View view = findViewById(
				getResources().getIdentifier(viewNames[i], "id", getPackageName()));
			if (view != null)
				extraViews.add(view);
		}
		for (View extraView : extraViews)
			mainLayout.removeView(extraView);
		gameView.setOnTouchListener(this);
	}

	/**
	 * storagePath defaults to the internal files path. It switches to the external "storage"
	 * folder only when the app is installed on external storage, that media is mounted, the folder
	 * exists and it reports more than 0 bytes free. Any failed lookup leaves the field at its ""
	 * default.
	 */
	public void initStoragePaths()
	{
		if (getActiveInstance() == null)
			return;
		Context context = getApplicationContext();
		boolean allowExternalAsMain = false;
		int applicationFlags = 0;
		try
		{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
				getDeviceInfo().packageName, 0);
			applicationFlags = appInfo.flags;
			// application is installed on external storage
			if ((applicationFlags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
				allowExternalAsMain = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		if (allowExternalAsMain &&
			!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			allowExternalAsMain = false;
		}
		try
		{
			deviceInfo.filesPath = context.getFilesDir().getAbsolutePath();
		}
		catch (Exception ex)
		{
		}
		try
		{
			deviceInfo.cachePath = context.getCacheDir().getAbsolutePath();
		}
		catch (Exception ex)
		{
		}
		deviceInfo.storagePath = deviceInfo.filesPath;
		if (allowExternalAsMain)
		{
			File storageFolder = context.getExternalFilesDir("storage");
			if (storageFolder != null)
			{
				String storagePath = storageFolder.getAbsolutePath();
				if (AMTRoot.getAvailableStorageSpace(storagePath) > 0L)
					deviceInfo.storagePath = storagePath;
			}
		}
		AMTRoot.initFonts(getAssets());
	}

	/**
	 * Every value passed to AMTRoot.init comes from earlier queued steps: storage paths, device
	 * IDs and advertisingId. notificationHelper must already exist when init succeeds.
	 */
	public void startNativeEngine()
	{
		reportLaunchStep("Start native");
		if (isEngineActive())
		{
			logIfDebug("AMTActivity", "Device Id is " + deviceInfo.deviceId);
			logIfDebug("AMTActivity", "Android device Id is " + deviceInfo.androidId);
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Point displaySize = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(displaySize);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
			displaySize.x = Math.max(displaySize.x, windowMetrics.getBounds().width());
			displaySize.y = Math.max(displaySize.y, windowMetrics.getBounds().height());
		}
		engine = new AMTRoot(this);
		// Display size takes the larger of the real display size and, on API 30+, the window
		// bounds in each dimension. If init fails, the remaining startup tasks are cancelled and
		// the activity finishes, so notificationHelper and onActivate are never reached.
		boolean initialized = AMTRoot.init(
			getAssets(), deviceInfo.filesPath,
			deviceInfo.cachePath, deviceInfo.storagePath,
			deviceInfo.deviceId, advertisingId, deviceInfo.androidId, "",
			metrics.density, displaySize.x, displaySize.y);
		if (!initialized)
		{
			taskQueue.cancel();
			finish();
			return;
		}
		notificationHelper.handleIntent(getIntent());
		AMTRoot.onActivate();
	}

	/**
	 * True only while not shutting down and once the game view reports ready.
	 */
	public boolean isViewReady()
	{
		return (!isShuttingDown() && (gameView != null) && gameView.isReady());
	}

	/**
	 * The layout is found by resource name. The game view is inserted at index 0 so the loading
	 * views stay drawn above it until removeLoadingViews, and assigning gameView releases the
	 * splash screen's keep-on-screen condition.
	 */
	public void setupMainView()
	{
		setContentView(getResources().getIdentifier("main_view",
			"layout", getPackageName()));
		RelativeLayout mainLayout = getMainLayout();
		gameView = new GameView(this);
		mainLayout.addView(gameView, 0, mainLayout.getLayoutParams());
		int gameVersionCode = getVersionCode();
		if (gameVersionCode > 0)
		{
			TextView versionCodeView = findViewById(
				getResources().getIdentifier("versionCode", "id", getPackageName()));
			if (versionCodeView != null)
				versionCodeView.setText("r" + gameVersionCode);
		}
		String gameVersionName = getVersionName();
		if ((gameVersionName != null) && !gameVersionName.isEmpty())
		{
			TextView versionNameView = findViewById(
				getResources().getIdentifier("versionName", "id", getPackageName()));
			if (versionNameView != null)
				versionNameView.setText("v" + gameVersionName);
		}
	}

	public final void onPermissionResult(Boolean isGranted)
	{
		if (notificationHelper != null)
			notificationHelper.onPermissionResult(isGranted);
	}

	/**
	 * Raw screen coordinates are mapped into the parent's coordinate space. For example, a view at
	 * screen x 100 with left 20 turns raw x 90 into 10, which is left of 20 and therefore outside,
	 * so editing stops. The event is still dispatched normally afterwards.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		View focusedView = getCurrentFocus();
		if (focusedView instanceof EditControl)
		{
			EditControl editControl = (EditControl) focusedView;
			int[] scrCoords = new int[2];
			focusedView.getLocationOnScreen(scrCoords);
			float x = ev.getRawX() + focusedView.getLeft() - scrCoords[0];
			float y = ev.getRawY() + focusedView.getTop() - scrCoords[1];
			// a touch released outside the edit control ends editing
			if ((ev.getAction() == MotionEvent.ACTION_UP) && ((x < focusedView.getLeft()) ||
				(x >= focusedView.getRight()) || (y < focusedView.getTop()) || (y > focusedView.getBottom())))
			{
				editControl.setEditing(false);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Touches reach this handler only after removeLoadingViews registers it, and none are handled
	 * once shutdown has begun.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (isShuttingDown())
			return false;
		return (gameView != null) && gameView.handleTouch(event);
	}

	public boolean isViewTouchable()
	{
		return (!isShuttingDown() && (gameView != null) && gameView.isTouchable());
	}

	/**
	 * A null or empty name falls back to the shared AMT_PREFS file.
	 */
	public SharedPreferences getPrefs(String prefsName)
	{
		if ((prefsName == null) || prefsName.isEmpty())
			prefsName = "AMT_PREFS";
		return getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public void runNow(Runnable runnable)
	{
		runnable.run();
	}

	/**
	 * Runs synchronously, so this async step completes as soon as it starts.
	 */
	public final void runNativeLoadStep()
	{
		runNow(this::onNativeLoadDone);
	}

	public final void createAdManager()
	{
		adManager = new ads.AdManager(this::onAdsDone);
	}

	/**
	 * This first pass shows no dialog. The pass in initNativeCodeOrFail that follows it reports
	 * failures to the user and to analytics, and either pass returning false cancels the rest of
	 * startup.
	 */
	public final void loadNativeCodeQuietly()
	{
		boolean success = loadNativeCode(true);
		if (!success)
			taskQueue.cancel();
	}

	public final void initNativeCodeOrFail()
	{
		boolean success = loadNativeCode(false);
		if (!success)
			taskQueue.cancel();
	}

	public final void createAnalyticsTracker()
	{
		launchTracker = new analytics.AnalyticsManager();
		launchTracker.init(this::onAnalyticsReady);
	}

	public final void onNativeLoadDone()
	{
		taskQueue.completeTask();
	}

	public final void onAdsDone()
	{
		taskQueue.completeTask();
	}

	public final void onAnalyticsReady()
	{
		taskQueue.completeTask();
	}

	public void setKeepScreenOn(boolean on)
	{
		if (gameView != null)
			gameView.setKeepScreenOn(on);
	}

	/**
	 * Exceptions from reportFullyDrawn are ignored so that startup is never interrupted by it.
	 */
	public void reportDrawn()
	{
		try
		{
			reportFullyDrawn();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The queue step completes when the manager calls onPurchasesReady.
	 */
	public final void createUiManager()
	{
		uiManager = new ui.UiManager(this::onPurchasesReady);
	}

	public final void onPurchasesReady()
	{
		taskQueue.completeTask();
	}

	public final void createAdvertisingIdLoader()
	{
		advertisingIdLoader = new services.AdvertisingIdLoader();
	}

	public final void createNotificationHelper()
	{
		notificationHelper = new notifications.NotificationHelper();
	}

	public final void createLifecycleHelperInstance()
	{
		lifecycleHelper = new lifecycle.LifecycleHelper();
	}

	public void startInitTasks()
	{
		scheduleInitTasks();
		taskQueue.start(50L);
	}

	public void scheduleInitTasks()
	{
		// When an earlier instance still holds the static slot, the queue first polls until that
		// instance is released, then claims the slot.
		if (waitingForPrevious)
		{
			taskQueue.addWaiting(this::waitForPreviousInstance, 100L);
			taskQueue.add(this::registerInstance);
		}

		// Tasks run in the order they are added. setupMainView must come before anything that
		// touches gameView, and initStoragePaths needs the package name set by initDeviceInfo. The
		// final loadAdvertisingId step leads, through onAdvertisingIdReceived, to
		// gameView.setReadyToStart.
		taskQueue.add(this::registerInstance);
		taskQueue.addAsync(this::runNativeLoadStep, 1L, false);
		taskQueue.addAsync(this::createAdManager, 30L, false);
		taskQueue.add(this::setupMainView);
		taskQueue.addAsync(this::createAnalyticsTracker, 0L, false);
		taskQueue.addAsync(this::checkBackendAvailability, 0L, false);
		taskQueue.add(this::reportLoadNativeLibs);
		taskQueue.addBackground(this::loadNativeCodeQuietly);
		taskQueue.add(this::initNativeCodeOrFail);
		taskQueue.add(this::reportCollectAppInfo);
		taskQueue.addBackground(this::initDeviceInfo);
		taskQueue.add(this::reportInitNotifications);
		taskQueue.addBackground(this::createNotificationHelper);
		taskQueue.addAsync(this::startSelravanLogin, 60L, false);
		taskQueue.addAsync(this::completeInitAds, 60L, false);
		taskQueue.add(this::reportInitPurchases);
		taskQueue.addAsync(this::createUiManager, 30L, false);
		taskQueue.add(this::reportInitAds);

		// PromoManager.init receives the queue, so any steps it adds run between the Init Ads and
		// Init FB steps.
		promoManager = new PromoManager();
		promoManager.init(this, taskQueue);
		taskQueue.add(this::reportInitFb);
		taskQueue.add(this::createLifecycleHelperInstance);
		taskQueue.add(this::reportInitGooglePlay);
		taskQueue.add(this::createAdvertisingIdLoader);
		taskQueue.add(this::reportPrepareGameInit);
		taskQueue.addBackground(this::initStoragePaths);
		taskQueue.add(this::reportLoadAdId);

		taskQueue.add(this::loadAdvertisingId);
	}

	/**
	 * Requires createAdvertisingIdLoader to have run earlier. The result arrives through
	 * onAdvertisingIdReceived.
	 */
	public void loadAdvertisingId()
	{
		advertisingIdLoader.start(this);
	}

	public final void registerInstance()
	{
		instance = this;
	}

	/**
	 * Polls every 50 ms. After 10000 ms it throws unless the old instance is shutting down and
	 * still has a shutdown scheduled; in that case it forces an engine shutdown and releases the
	 * old instance. The loop also ends if this activity itself starts shutting down.
	 */
	public void waitForPreviousInstance()
	{
		long time = SystemClock.uptimeMillis();
		while (instance != null)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (Exception e)
			{
				logIfDebug("AMTActivity", "Thread sleep exception: " +
					e.getLocalizedMessage());
			}
			if ((SystemClock.uptimeMillis() - time) >= (10 * 1000))
			{
				// previous instance is still alive after the timeout
				if (instance != null)
				{
					if (!instance.isShuttingDown())
					{
						throw new RuntimeException(
							"Attempt to start another instance without shutdown prev instance!");
					}
					if (!instance.shutdownScheduled)
					{
						throw new RuntimeException(
							"Attempt to start another instance with failed shutdown prev instance!");
					}
					logIfDebug("AMTActivity",
						"Wait for destroying previous activity is too long, force to destroy it...");
					AMTRoot.shutdown();
					instance.releaseResources();
					break;
				}
			}
			if (isShuttingDown())
				break;
		}
		waitingForPrevious = false;
	}

	/**
	 * With no login handler the step completes at once; otherwise onLoginDone completes it.
	 */
	public final void startSelravanLogin()
	{
		loginHandler = createLoginHandler();
		if (loginHandler != null)
		{
			reportLaunchStep("Selravan Login");
			loginHandler.login(this::onLoginDone);
		}
		else
		{
			taskQueue.completeTask();
		}
	}

	public final void onLoginDone()
	{
		taskQueue.completeTask();
	}

	/**
	 * Completes immediately after createExtraHelper, which returns null unless a subclass
	 * overrides it.
	 */
	public final void completeInitAds()
	{
		createExtraHelper();
		taskQueue.completeTask();
	}

	public void markLoaded()
	{
		ready = true;
	}

	public boolean isReady()
	{
		return ready;
	}

	public void scheduleRemoveLoadingViews()
	{
		runOnUiThread(this::removeLoadingViews);
	}

	public boolean isInForeground()
	{
		return inForeground;
	}

	public boolean isActivityResumed()
	{
		return resumed;
	}

	public void showFatalError(String message)
	{
		runOnUiThread(() -> showErrorDialog(AmtActivity.this, message));
	}

	/**
	 * On API 30 and later the system bars are hidden through the insets controller and reappear on
	 * a swipe; the method returns early if no controller is available. Older versions use window
	 * flags and sticky immersive visibility flags.
	 */
	public void setImmersiveMode()
	{
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
			if (windowInsetsController == null)
				return;
			windowInsetsController.setSystemBarsBehavior(
				WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
		}
		else
		{
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View decorView = window.getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Runs on the game thread; stops any background ticking before the engine resumes.
	 */
	public final void activateEngine()
	{
		cancelBackgroundTimers();
		AMTRoot.onActivate();
	}

	/**
	 * The engine reports how many seconds it still needs to run. For example, 20 keeps it
	 * processing every 50 ms for 20000 ms, while 0 or a negative value schedules nothing.
	 */
	public final void deactivateEngine()
	{
		int toRun = AMTRoot.multiplayerNeedRunInBg();
		if (toRun > 0)
			rescheduleBackgroundTimers(toRun * 1000, 50);
		AMTRoot.onDeactivate();
	}

	public RelativeLayout getMainLayout()
	{
		return findViewById(
			getResources().getIdentifier("mainLayout", "id", getPackageName()));
	}

	public final AppInfo getDeviceInfo()
	{
		return deviceInfo;
	}

	/**
	 * Ignored during shutdown. A null ID becomes "", which is then passed to PromoManager and
	 * analytics and later to AMTRoot.init.
	 */
	@Override
	public void onAdvertisingIdReceived(String advId)
	{
		if (isShuttingDown())
			return;
		advertisingId = (advId != null) ? advId : "";
		logIfDebug("AMTActivity", "AdvertisingID: " + advertisingId);
		if (promoManager != null)
			promoManager.setAdvertisingId(advertisingId);
		AMTRoot.analyticsSetCustomParam(
			analytics.AnalyticsBackend.Type.Firebase.ordinal(),
			"advertising_id", advertisingId);
		if (gameView != null)
			gameView.setReadyToStart();
		reportLaunchStep("Ready to start");
	}

	public notifications.NotificationHelper getNotificationHelper()
	{
		return notificationHelper;
	}

	public ui.UiManager getUiManager()
	{
		return uiManager;
	}

	public PromoManager getPromoManager()
	{
		return promoManager;
	}

	public lifecycle.LifecycleHelper getLifecycleHelper()
	{
		return lifecycleHelper;
	}

	public AMTRoot getEngine()
	{
		return engine;
	}

	/**
	 * At most one dialog exists at a time: repeated show calls reuse it and repeated hide calls do
	 * nothing.
	 */
	public void setWaitDialogVisible(boolean visible)
	{
		try
		{
			if (visible)
			{
				if (waitDialog == null)
					waitDialog = ProgressDialog.show(this,
						"", "Please wait...", true);
			}
			else
			{
				if (waitDialog != null)
				{
					waitDialog.dismiss();
					waitDialog = null;
				}
			}
		}
		catch (Exception ex)
		{
			logIfDebug("AMTActivity", "Fail to setWaitDialogVisible: " + ex);
		}
	}

	/**
	 * An error code of 0 means success and completes the queued step. Any other code leaves the
	 * step open and shows the retry dialog on the UI thread.
	 */
	public final void onBackendCheckResult(int errorCode, String errorUrl)
	{
		if (errorCode == 0)
		{
			onBackendAvailable();
			taskQueue.completeTask();
		}
		else
		{
			onBackendUnavailable(errorCode, errorUrl);
			runOnUiThread(() -> showNoInternetDialog(errorCode));
		}
	}

	public boolean hasAdSupport()
	{
		return true;
	}

	public login.LoginHandler getLoginHandler()
	{
		return loginHandler;
	}

	public services.AdvertisingIdLoader getAdvertisingIdLoader()
	{
		return advertisingIdLoader;
	}

	public analytics.AnalyticsManager getLaunchTracker()
	{
		return launchTracker;
	}

	public final void reportCollectAppInfo()
	{
		reportLaunchStep("Collect app info");
	}

	public final void reportLoadAdId()
	{
		reportLaunchStep("Load advertising ID");
	}

	public final void reportLoadNativeLibs()
	{
		reportLaunchStep("Load native libs");
	}

	public final void reportInitPurchases()
	{
		reportLaunchStep("Init purchases");
	}

	public final void reportInitGooglePlay()
	{
		reportLaunchStep("Init Google Play");
	}

	public final void reportInitFb()
	{
		reportLaunchStep("Init FB");
	}

	public final void reportInitAds()
	{
		reportLaunchStep("Init Ads");
	}

	public final void reportInitNotifications()
	{
		reportLaunchStep("Init notifications");
	}

	public final void reportPrepareGameInit()
	{
		reportLaunchStep("Prepare for Game init");
	}

	/**
	 * Hooks each subclass provides. initNativeCode runs inside loadNativeCode after the native
	 * loader, and may throw IOException to report a failed native load.
	 */
	abstract public void initNativeCode() throws IOException;

	abstract public void onBackendAvailable();

	abstract public void onBackendUnavailable(int errorCode, String errorUrl);

	abstract public natives.NativeLoader createNativeLoader();

	abstract public ads.AdProvider createAdProvider();

	abstract public game.GameLoop createGameLoop();

	abstract public login.LoginHandler createLoginHandler();

	abstract public platform.PlatformHelper createPlatformHelper();

	abstract public services.BillingHelper createBillingHelper();

	public extras.ExtraHelper createOptionalHelper()
	{
		return null;
	}

	public extras.ExtraHelper createExtraHelper()
	{
		return null;
	}

	abstract public lifecycle.ActivityHelper createActivityHelper();

	abstract public ui.UiLayer createUiLayer(ui.UiLayer.Mode mode);

	abstract public analytics.AnalyticsBackend[] getAnalyticsBackends();

	abstract public analytics.SessionTracker createSessionTracker();

	abstract public analytics.EventTracker createEventTracker();

	abstract public String getGameName();

	abstract public HashMap getBackendParams();

	abstract public boolean isInitialized();

	abstract public boolean isFeatureEnabled();

	/**
	 * StrictMode is enabled only when logging is enabled. On the first creation no instance is
	 * registered yet, so that check returns false. The splash screen stays up until setupMainView
	 * creates the game view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("AMTActivity", "Activity created");
		if (isLoggingEnabled())
		{
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.build()
			);
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectAll()
				.build()
			);
		}
		androidx.core.splashscreen.SplashScreen.installSplashScreen(this)
			 .setKeepOnScreenCondition(this::isViewMissing);
		reportDrawn();
		super.onCreate(savedInstanceState);
		// Takes the static slot directly, or defers to the wait step queued by scheduleInitTasks.
		if (instance == null)
			registerInstance();
		else
			waitingForPrevious = true;
		setImmersiveMode();
		startInitTasks();
	}

	public final boolean isViewMissing()
	{
		return (gameView == null);
	}

	/**
	 * Each helper that already exists receives the new intent; helpers not yet created by the
	 * queue miss it.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (loginHandler != null)
			loginHandler.onNewIntent(intent);
		if (uiManager != null)
			uiManager.onNewIntent(intent);
		if (notificationHelper != null)
			notificationHelper.onNewIntent(intent);
	}

	/**
	 * resumed is set before super.onResume. Immersive mode is reapplied on one manufacturer's
	 * devices, and the engine is reactivated on the game thread only after markLoaded.
	 */
	@Override
	public void onResume()
	{
		logIfDebug("AMTActivity", "OnResume");
		resumed = true;
		super.onResume();
		if (Build.MANUFACTURER.toLowerCase().equals("huawei"))
		{
			setImmersiveMode();
		}
		if (launchTracker != null)
			launchTracker.onResume();
		if (uiManager != null)
			uiManager.onResume();
		if (lifecycleHelper != null)
			lifecycleHelper.onResume();
		if (advertisingIdLoader != null)
			advertisingIdLoader.onResume();
		if (loginHandler != null)
			loginHandler.onResume();
		if (promoManager != null)
			promoManager.onResume();
		if (notificationHelper != null)
			notificationHelper.onResume();
		if (isReady())
		{
			runOnGameThread(() -> activateEngine());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (lifecycleHelper != null)
			lifecycleHelper.onActivityResult(requestCode, resultCode, data);
		if (advertisingIdLoader != null)
			advertisingIdLoader.onActivityResult(requestCode, resultCode, data);
		if (uiManager != null)
			uiManager.onActivityResult(requestCode, resultCode, data);
		if (promoManager != null)
			promoManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * inForeground is set before super.onStart, and the engine is told about the return to the
	 * foreground only once ready.
	 */
	@Override
	public void onStart()
	{
		logIfDebug("AMTActivity", "OnStart");
		inForeground = true;
		if (adManager != null)
			adManager.onStart();
		super.onStart();
		if (isReady())
			runOnGameThread(AMTRoot::onResumeForeground);
		if (uiManager != null)
			uiManager.onStart(this);
		if (promoManager != null)
			promoManager.onStart();
		if (lifecycleHelper != null)
			lifecycleHelper.onStart();
		if (advertisingIdLoader != null)
			advertisingIdLoader.onStart();
	}

	/**
	 * A finishing activity shuts down here instead of waiting for onDestroy. Otherwise a ready
	 * engine is deactivated and may keep ticking in the background.
	 */
	@Override
	public void onPause()
	{
		logIfDebug("AMTActivity", "OnPause");
		resumed = false;
		super.onPause();
		if (launchTracker != null)
			launchTracker.onPause();
		if (advertisingIdLoader != null)
			advertisingIdLoader.onPause();
		if (promoManager != null)
			promoManager.onPause();
		if (lifecycleHelper != null)
			lifecycleHelper.onPause();
		if (isFinishing())
			shutdown();
		else if (isReady())
			runOnGameThread(() -> deactivateEngine());
	}

	/**
	 * super.onBackPressed is never called, so the back button never closes the activity from here.
	 * Before the activity is ready the press is consumed; after that the UI manager gets the first
	 * chance to handle it, then the engine.
	 */
	@Override
	public void onBackPressed()
	{
		if (pendingBackAction != null)
		{
			pendingBackAction.run();
			return;
		}
		if (isReady())
		{
			if ((uiManager == null) || !uiManager.onBackPressed())
				runOnGameThread(AMTRoot::onBackBtnPressed);
		}
	}

	/**
	 * The engine is told it entered the background before super.onStop, and the remaining helpers
	 * are stopped after it.
	 */
	@Override
	public void onStop()
	{
		logIfDebug("AMTActivity", "OnStop");
		inForeground = false;
		if (uiManager != null)
			uiManager.onStop();
		if (adManager != null)
			adManager.onStop();
		if (isReady())
			runOnGameThread(AMTRoot::onEnterBackground);
		super.onStop();
		if (advertisingIdLoader != null)
			advertisingIdLoader.onStop();
		if (lifecycleHelper != null)
			lifecycleHelper.onStop();
		if (promoManager != null)
			promoManager.onStop();
	}

	@Override
	public void finish()
	{
		logIfDebug("AMTActivity", "finish");
		super.finish();
	}

	/**
	 * Runs only once per activity. With a game view, release waits for the view's shutdown
	 * callback and shutdownScheduled marks that wait; without one, resources are released
	 * immediately.
	 */
	public void shutdown()
	{
		if ((instance != null) && !shuttingDown)
		{
			shuttingDown = true;
			taskQueue.cancel();
			cancelBackgroundTimers();
			if (gameView != null)
			{
				shutdownScheduled = true;
				logIfDebug("AMTActivity", "Game shutdown scheduled");
				gameView.shutdown(() -> shutdownGame(this));
			}
			else
			{
				releaseResources();
			}
		}
	}

	/**
	 * The queue is cancelled before shutdown. If shutdown already ran in onPause, the call here
	 * does nothing.
	 */
	@Override
	public void onDestroy()
	{
		logIfDebug("AMTActivity", "OnDestroy");
		if (launchTracker != null)
			launchTracker.logEvent("onDestroy");
		taskQueue.cancel();
		shutdown();
		super.onDestroy();
	}

	/**
	 * Every field starts as "", so a fetch that fails still passes empty strings, never null, to
	 * AMTRoot.init.
	 */
	public static class AppInfo
	{
		public String packageName = "";
		public String deviceId = "";
		public String androidId = "";
		public String filesPath = "";
		public String cachePath = "";
		public String storagePath = "";
	}
}
