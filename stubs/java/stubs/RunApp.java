package stubs;

import com.evriren.AmtActivity;
import com.evriren.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app the way its users do, under Robolectric against the stand-ins, twice on the same
 * data, and prints the app's log (the launch steps it shows on screen among it) and what the screen
 * shows once it is ready; the engine stand-in prints what it is told
 * (README: "Run the app").
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.err;
		for (int run = 1; run <= 2; run++)
		{
			System.err.println("== launch " + run);
			AppHost.newProcess();
			ActivityController<GameActivity> app = AppHost.launch(GameActivity.class);
			GameActivity activity = app.get();
			System.err.println("[screen] loading views removed: "
				+ (activity.findViewById(com.evriren.game.R.id.loadingText) == null)
				+ ", activity ready: " + activity.isReady() + ", device ID: " + activity.deviceInfo.deviceId);
			AppHost.close(app);
			AmtActivity.instance = null;
		}
	}
}
