/*
 * Posts local notifications on one channel named after the app label, records the last posted tag
 * in the static shownTag, and passes a tapped notification's tag extra to the engine. A new intent
 * is handed to the game thread when the activity is ready; otherwise it is stored as the
 * activity's intent. The POST_NOTIFICATIONS request happens at most once per instance, from
 * construction or onResume, on Android 13 and later.
 */
package notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evriren.AMTRoot;
import com.evriren.AmtActivity;

/**
 * Local notifications: posts them, keeps the tag of the one shown, and hands the tag of a tapped
 * one to the engine. It asks for the notification permission where the platform needs it.
 */
public class NotificationHelper
{
	public static final String CHANNEL_ID = "amt_local_notifications";
	public static final String TAG_EXTRA = "localNotificationTag";
	/**
	 * Zero means no notification is recorded; dismissNotification and clearStoredState both reset
	 * it to zero.
	 */
	public static int shownTag = 0;

	public boolean permissionAsked = false;

	public NotificationHelper()
	{
		// runOnUiThread runs askPermission at once on the UI thread or posts it there. With no
		// active activity nothing is asked now, and onResume asks later.
		AmtActivity activity = AmtActivity.getActiveInstance();
		if (activity != null)
			activity.runOnUiThread(this::askPermission);
	}

	public static void showNotification(Context context, PendingIntent contentIntent,
		PendingIntent deleteIntent, int flags, int tag, String message, String iconRes)
	{
		NotificationManager manager =
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		// Channels exist from Android 8 onward; creating one with an existing id updates that
		// channel rather than adding another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
				NotificationManager.IMPORTANCE_DEFAULT));
		}
		Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		// getIdentifier returns 0 for an unknown name, so the app's own icon is used instead. For
		// example, iconRes "missing" falls back to applicationInfo.icon.
		int icon = (iconRes == null) ? 0 : context.getResources().getIdentifier(iconRes,
			"drawable", context.getPackageName());
		if (icon == 0)
			icon = context.getApplicationInfo().icon;
		// The tag doubles as the notification id, so posting the same tag again replaces the
		// earlier notification.
		manager.notify(tag, builder
			.setSmallIcon(icon)
			.setContentTitle(title)
			.setContentText(message)
			.setDefaults(flags)
			.setContentIntent(contentIntent)
			.setDeleteIntent(deleteIntent)
			.setAutoCancel(true)
			.build());
		shownTag = tag;
	}

	public static void dismissNotification()
	{
		shownTag = 0;
	}

	public static void clearStoredState(Context context)
	{
		shownTag = 0;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/** Called on the game thread once the engine runs. */
	public void handleIntent(Intent intent)
	{
		if ((intent == null) || !intent.hasExtra(TAG_EXTRA))
			return;
		int tag = intent.getIntExtra(TAG_EXTRA, 0);
		// Removing the extra means that handling the same intent again does not send the tag to
		// the engine twice.
		intent.removeExtra(TAG_EXTRA);
		AMTRoot.onLocalNotification(tag);
	}

	public void onNewIntent(Intent intent)
	{
		AmtActivity activity = AmtActivity.getActiveInstance();
		if ((activity == null) || !intent.hasExtra(TAG_EXTRA))
			return;
		if (activity.isReady())
			activity.runOnGameThread(() -> handleIntent(intent));
		else
			activity.setIntent(intent);
	}

	public void onResume()
	{
		askPermission();
	}

	/** Asks once a run, where the platform needs it and it was not given. */
	public void askPermission()
	{
		AmtActivity activity = AmtActivity.getActiveInstance();
		// permissionAsked is set before the grant is checked, so a later onResume never asks
		// again, even after a denial.
		if (permissionAsked || (activity == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU))
			return;
		permissionAsked = true;
		if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
			!= PackageManager.PERMISSION_GRANTED)
		{
			activity.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
		}
	}

	public void onPermissionResult(Boolean isGranted)
	{
		AmtActivity.logIfDebug("NotificationHelper", "Notifications allowed: " + isGranted);
	}
}
