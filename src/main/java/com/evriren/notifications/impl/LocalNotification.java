/*
 * Schedules, cancels and dismisses delayed local notifications backed by WorkManager.
 * scheduleNotification packs the notification settings into input data, enqueues a one-time
 * NotificationWorker delayed by the given seconds, and records the work id with the tag in a
 * static list. cancelNotification uses that list to cancel by tag, while cancelAllNotifications
 * cancels by the shared work tag. The receiver side handles the dismiss action that
 * NotificationWorker attaches to shown notifications.
 */
package com.evriren.notifications.impl;

import notifications.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.evriren.AmtActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LocalNotification extends BroadcastReceiver {

	public static class ScheduledNotification {
		public ScheduledNotification(UUID workId, int notificationId) {
			this.workId = workId;
			this.notificationId = notificationId;
		}

		public UUID workId;
		public int notificationId;
	}

	/**
	 * Held in memory only, so it knows just the requests scheduled in this process; several
	 * entries may share one notification id.
	 */
	public static final ArrayList<ScheduledNotification> scheduledNotifications = new ArrayList<>();

	/**
	 * Does nothing when no AmtActivity is active. Every entry with the given id is cancelled and
	 * removed, so scheduling tag 5 twice and then cancelling 5 stops both; removal goes through
	 * the iterator to avoid a ConcurrentModificationException.
	 */
	public static void cancelNotification(int notificationId) {
		Context context = AmtActivity.getActiveInstance();
		if (context == null)
			return;

		WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
		Iterator<ScheduledNotification> it = scheduledNotifications.iterator();
		while (it.hasNext()) {
			ScheduledNotification item = it.next();
			if (item.notificationId == notificationId) {
				workManager.cancelWorkById(item.workId);
				it.remove();
			}
		}
	}

	public static void cancelAllNotifications() {
		Context context = AmtActivity.getActiveInstance();
		if (context == null)
			return;

		scheduledNotifications.clear();

        context = context.getApplicationContext();
        // Cancelling by work tag also reaches persisted work enqueued in an earlier process, which
        // the static list cannot know about.
        WorkManager.getInstance(context).cancelAllWorkByTag("AMT_LOCAL_NOTIFICATION");
        NotificationHelper.clearStoredState(context);
	}

	public static boolean scheduleNotification(final Context context, final String message, final int delay, final int tag, boolean withSound, boolean withVibrate, String iconRes) {
        Data data = new Data.Builder()
                .putInt("tag", tag)
                .putString("message", message)
                .putBoolean("withSound", withSound)
                .putBoolean("withVibrate", withVibrate)
                .putString("icon", iconRes)
                .build();

        final WorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .addTag("AMT_LOCAL_NOTIFICATION")
                .setInputData(data)
                .build();
        WorkManager.getInstance(context).enqueue(workRequest);
        // The tag doubles as the notification id that cancelNotification matches against.
        scheduledNotifications.add(new ScheduledNotification(workRequest.getId(), tag));
        return true;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action.equals(context.getPackageName() + ".DISMISS_LOCAL_NOTIFICATION")) {
                NotificationHelper.dismissNotification();
            }
        } catch (Exception e) {
            AmtActivity.logIfDebug("LocalNotificationReceiver", "Error was occured: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
