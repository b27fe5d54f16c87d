package analytics;

import com.evriren.AMTRoot;
import com.evriren.AmtActivity;

/**
 * The launch tracker. No analytics service is part of this app: events go to the engine's
 * analytics once the engine runs.
 */
public class AnalyticsManager
{
	public void init(Runnable onReady)
	{
		onReady.run();
	}

	public void logEvent(String name)
	{
		if (AmtActivity.isEngineActive())
			AMTRoot.analyticsLogEvent(AnalyticsBackend.Type.Firebase.ordinal(), name, "");
	}

	public void logLaunchStep(String step)
	{
		if (AmtActivity.isEngineActive())
			AMTRoot.analyticsLogEvent(AnalyticsBackend.Type.Firebase.ordinal(), "launch_step", step);
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	public void release()
	{
	}
}
