package core;

import android.content.Intent;

import com.evriren.AmtActivity;

/**
 * Cross-promotion. No promotion service is part of this app, so it adds no start-up task and
 * only keeps what the activity hands it.
 */
public class PromoManager
{
	public AmtActivity activity = null;
	public String advertisingId = "";

	public void init(AmtActivity activity, TaskQueue taskQueue)
	{
		this.activity = activity;
	}

	public void setAdvertisingId(String advertisingId)
	{
		this.advertisingId = advertisingId;
	}

	public void release()
	{
		activity = null;
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
