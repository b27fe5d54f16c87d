package com.evriren.game;

import android.app.Application;

import androidx.work.Configuration;

/** The app; it sets WorkManager up on first use, for the local notifications. */
public class GameApplication extends Application implements Configuration.Provider
{
	@Override
	public Configuration getWorkManagerConfiguration()
	{
		return new Configuration.Builder().build();
	}
}
