/*
 * Schedules local notifications through LocalNotification on a WorkManager that runs work
 * synchronously, then uses the test driver to end delays and check what is shown, cancelled or
 * skipped. A notification appears when the activity is stopped and not while it is in front. Its
 * tag is used as the notification id, tapping it reaches the engine, and dismissing it resets
 * NotificationHelper.shownTag.
 */
package com.evriren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppHost.engineTold;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evriren.notifications.impl.LocalNotification;

import notifications.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.UUID;

import stubs.AppHost;

public class NotificationTest extends Harness
{
	public Context app;
	public ShadowNotificationManager notifications;

	/**
	 * The synchronous executor runs work on the calling thread once its delay is met, so results
	 * can be asserted right after setInitialDelayMet.
	 */
	@Before
	public void testWorkManager()
	{
		app = RuntimeEnvironment.getApplication();
		WorkManagerTestInitHelper.initializeTestWorkManager(app,
			new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Passes 600 as the delay and returns the work id of the last entry in scheduledNotifications,
	 * so it relies on scheduling appending the new entry.
	 */
	public UUID schedule(String message, int tag, boolean sound, boolean vibrate, String icon)
	{
		LocalNotification.scheduleNotification(app, message, 600, tag, sound, vibrate, icon);
		return LocalNotification.scheduledNotifications.get(LocalNotification.scheduledNotifications.size() - 1).workId;
	}

	public WorkInfo.State state(UUID work) throws Exception
	{
		// Blocks on the WorkManager future to read the work's current state.
		return WorkManager.getInstance(app).getWorkInfoById(work).get().getState();
	}

	@Test
	public void aScheduledNotificationShowsOpensAndIsDismissed() throws Exception
	{
		launch();
		UUID energy = schedule("Your energy is full", 7, true, false, "ic_notification");
		UUID comeBack = schedule("Come back", 8, false, true, null);
		UUID later = schedule("Later", 12, false, false, null);
		// Cancelling by tag 8 cancels that work, while the work for tag 7 stays enqueued.
		LocalNotification.cancelNotification(8);
		assertEquals(WorkInfo.State.CANCELLED, state(comeBack));
		assertEquals(WorkInfo.State.ENQUEUED, state(energy));

		// The activity is stopped before the delay is met; the front-of-app test shows the work
		// otherwise succeeds without posting anything.
		controller.pause().stop();
		WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(energy);
		Notification shown = notifications.getNotification(7);
		assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Evriren", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
		// Sound on and vibration off give the lights and sound defaults, and the named drawable
		// becomes the small icon.
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, shown.defaults);
		assertEquals(7, NotificationHelper.shownTag);
		WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(later);

		controller.start().resume();
		// Sending the saved content intent to the activity tells the engine the tag; the delete
		// intent then resets shownTag to 0.
		controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
		engineTold("onLocalNotification tag=7");
		shown.deleteIntent.send();
		AppHost.idle();
		assertEquals(0, NotificationHelper.shownTag);
	}

	@Test
	public void noNotificationWhileTheAppIsInFront() throws Exception
	{
		launch();
		UUID work = schedule("Hello", 9, false, false, null);
		WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work);
		assertEquals(WorkInfo.State.SUCCEEDED, state(work));
		assertNull(notifications.getNotification(9));
	}

	@Test
	public void cancelAllLeavesNoWorkAndNoNotification() throws Exception
	{
		launch();
		UUID shownWork = schedule("Shown", 10, false, true, null);
		UUID waiting = schedule("Waiting", 11, false, false, null);
		controller.pause().stop();
		WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(shownWork);
		// Vibration on and sound off give the lights and vibrate defaults, and a null icon falls
		// back to the application icon.
		assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE,
			notifications.getNotification(10).defaults);
		assertEquals(app.getApplicationInfo().icon, notifications.getNotification(10).getSmallIcon().getResId());
		LocalNotification.cancelAllNotifications();
		assertEquals(WorkInfo.State.CANCELLED, state(waiting));
		assertEquals(0, notifications.size());
		assertEquals(0, LocalNotification.scheduledNotifications.size());
	}

	@Test
	public void theAppAsksToPostNotifications() throws Exception
	{
		GameActivity activity = launch();
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
			.contains(Manifest.permission.POST_NOTIFICATIONS));
	}
}
