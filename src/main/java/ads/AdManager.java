package ads;

/** Ads. No ad network is part of this app, so it reports itself ready at once. */
public class AdManager
{
	public AdManager(Runnable onReady)
	{
		onReady.run();
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void release()
	{
	}
}
