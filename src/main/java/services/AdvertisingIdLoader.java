/*
 * Fetches the advertising ID on a named worker thread and posts it to the activity on the UI
 * thread. The posted value is null when the lookup throws. release only sets a flag, and the
 * UI-thread check of that flag drops any result that lands afterwards.
 */
package services;

import android.content.Intent;

import com.evriren.AmtActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** Loads the advertising ID off the UI thread and hands it, or null, to the activity. */
public class AdvertisingIdLoader
{
	public interface Listener
	{
		void onAdvertisingIdReceived(String advertisingId);
	}

	/**
	 * Volatile so that a write made on one thread is seen by the check that runs on the UI thread.
	 */
	public volatile boolean released = false;

	public void start(AmtActivity activity)
	{
		new Thread(() -> {
			String id = null;
			try
			{
				id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
			}
			catch (Exception e)
			{
				AmtActivity.logIfDebug("AdvertisingIdLoader", "No advertising ID: " + e);
			}
			final String advertisingId = id;
			activity.runOnUiThread(() -> {
				if (!released)
					activity.onAdvertisingIdReceived(advertisingId);
			});
		}, "AdvertisingIdLoader").start();
	}

	public void release(AmtActivity activity)
	{
		released = true;
	}

	public void onStart()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStop()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
