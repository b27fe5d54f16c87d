package login;

import android.content.Intent;

import com.evriren.AmtActivity;
import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;

/**
 * The portal sign-in step: a login result in the launch intent, else the stored user by
 * auto-login, else the portal's login page in the browser, whose login deep link comes back
 * through onNewIntent.
 */
public class LoginHandler
{
	public final AmtActivity activity;
	public Runnable onDone = null;

	public LoginHandler(AmtActivity activity)
	{
		this.activity = activity;
	}

	public void login(Runnable onDone)
	{
		this.onDone = onDone;
		SelravanAndroidSdk.initialize(activity.getApplicationContext());
		if (SelravanAndroidSdk.tryGrabUserInfoFromIntent(activity.getIntent()))
		{
			done();
			return;
		}
		new Thread(() -> {
			SelravanAndroidSdk.callAutoLoginApiIfNeeded();
			activity.runOnUiThread(() -> {
				if (SelravanCurrentUser.isValidAndFresh())
					done();
				else if (this.onDone != null)
					SelravanAndroidSdk.openApkLoginPageInBrowser();
			});
		}, "LoginHandler").start();
	}

	public void onNewIntent(Intent intent)
	{
		if ((onDone != null) && SelravanAndroidSdk.tryGrabUserInfoFromIntent(intent))
			done();
	}

	public void onResume()
	{
	}

	public void release(AmtActivity activity)
	{
		onDone = null;
	}

	private void done()
	{
		Runnable callback = onDone;
		onDone = null;
		if (callback != null)
			callback.run();
	}
}
