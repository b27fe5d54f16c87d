/*
 * Configures the shared activity for this game. It loads the "amt" engine library, signs in
 * through LoginHandler, bills through SelravanBilling using the manifest's game_portal_url, and
 * checks the backend at backend_check_url, accepting status 200. Most other factory hooks return
 * null, so those features are absent. Readiness and engine state both come from isReady.
 */
package com.evriren.game;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.selravan.SelravanBilling;

import com.evriren.AmtActivity;

import java.io.IOException;
import java.util.HashMap;

/** The launcher activity: the game's engine library, portal sign-in and purchases. */
public class GameActivity extends AmtActivity
{
	/**
	 * Reads a string from the application's manifest meta-data; an unknown package name returns
	 * null.
	 */
	public String getMetaData(String name)
	{
		try
		{
			return getPackageManager().getApplicationInfo(getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString(name);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	@Override
	public boolean isDebugBuild()
	{
		// The flag comes from the installed application's flags, so it follows whether the build
		// was marked debuggable.
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@Override
	public boolean isEngineRunning()
	{
		// Engine-running and initialized both report isReady, so nothing tells the two apart here.
		return isReady();
	}

	@Override
	public void initNativeCode() throws IOException
	{
		loadNativeLibrary("amt");
	}

	@Override
	public void onBackendAvailable()
	{
		logIfDebug("GameActivity", "Backend available");
	}

	@Override
	public void onBackendUnavailable(int errorCode, String errorUrl)
	{
		logIfDebug("GameActivity", "Backend unavailable: " + errorCode + " " + errorUrl);
	}

	@Override
	public natives.NativeLoader createNativeLoader()
	{
		return null;
	}

	@Override
	public ads.AdProvider createAdProvider()
	{
		return null;
	}

	@Override
	public game.GameLoop createGameLoop()
	{
		return null;
	}

	@Override
	public login.LoginHandler createLoginHandler()
	{
		return new login.LoginHandler(this);
	}

	@Override
	public platform.PlatformHelper createPlatformHelper()
	{
		return null;
	}

	@Override
	public services.BillingHelper createBillingHelper()
	{
		// The portal address is read each time a helper is made; a missing key hands null to
		// SelravanBilling.
		return new SelravanBilling(getMetaData("game_portal_url"));
	}

	@Override
	public lifecycle.ActivityHelper createActivityHelper()
	{
		return null;
	}

	@Override
	public ui.UiLayer createUiLayer(ui.UiLayer.Mode mode)
	{
		return null;
	}

	@Override
	public analytics.AnalyticsBackend[] getAnalyticsBackends()
	{
		return null;
	}

	@Override
	public analytics.SessionTracker createSessionTracker()
	{
		return null;
	}

	@Override
	public analytics.EventTracker createEventTracker()
	{
		return null;
	}

	@Override
	public String getGameName()
	{
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}

	@Override
	public HashMap getBackendParams()
	{
		// A raw map: "url" holds the check address and "response_codes" holds an Integer array of
		// accepted statuses, here only 200.
		HashMap params = new HashMap();
		params.put("url", getMetaData("backend_check_url"));
		params.put("response_codes", new Integer[] {200});
		return params;
	}

	@Override
	public boolean isInitialized()
	{
		return isReady();
	}

	@Override
	public boolean isFeatureEnabled()
	{
		return false;
	}
}
