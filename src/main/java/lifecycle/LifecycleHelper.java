package lifecycle;

import android.content.Intent;

/** Hooks for a social network's SDK; none is part of this app. */
public class LifecycleHelper
{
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
