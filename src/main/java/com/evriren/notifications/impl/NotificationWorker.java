/*
 * Runs when a delayed notification request from LocalNotification comes due, and shows it only
 * while the app is not in the foreground. It reads the input keys written by scheduleNotification,
 * builds a launch PendingIntent carrying the tag and a dismiss broadcast aimed at
 * LocalNotification, and hands both to NotificationHelper.
 */
package com.evriren.notifications.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evriren.AmtActivity;

import notifications.NotificationHelper;

public class NotificationWorker extends Worker {
    public NotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();

            // Missing keys fall back to tag 0 and to no sound or vibration.
            int tag = getInputData().getInt("tag", 0);
            String message = getInputData().getString("message");
            boolean withSound = getInputData().getBoolean("withSound", false);
            boolean withVibrate = getInputData().getBoolean("withVibrate", false);
            String iconRes = getInputData().getString("icon");

            AmtActivity activity = AmtActivity.getActiveInstance();
            // When an active activity is in the foreground nothing is shown, yet the work still
            // reports success.
            if (activity == null || !activity.isInForeground()) {

                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                launchIntent.setAction(Intent.ACTION_MAIN);
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIntent.putExtra("localNotificationTag", tag);

                // Using the tag as request code keeps one PendingIntent per tag;
                // FLAG_UPDATE_CURRENT refreshes its extras when the same tag fires again.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, tag, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent dissmissIntentReceiver = new Intent(context, LocalNotification.class);
                dissmissIntentReceiver.setAction(context.getPackageName() + ".DISMISS_LOCAL_NOTIFICATION");
                PendingIntent pendingDissmissIntent = PendingIntent.getBroadcast(context, 0, dissmissIntentReceiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Lights are always on; for example, withSound true and withVibrate false yield
                // DEFAULT_LIGHTS | DEFAULT_SOUND.
                int flags = Notification.DEFAULT_LIGHTS;
                if (withSound)
                    flags |= Notification.DEFAULT_SOUND;
                if (withVibrate)
                    flags |= Notification.DEFAULT_VIBRATE;

                NotificationHelper.showNotification(context, pendingIntent, pendingDissmissIntent, flags, tag, message, iconRes);
            }

        } catch (Exception e) {
            AmtActivity.logIfDebug("NotificationWorker", "Exception while processing notification: " + e.getLocalizedMessage());
        }

        // Success is returned even after an exception, so WorkManager does not retry the
        // notification.
        return Result.success();
    }
}
