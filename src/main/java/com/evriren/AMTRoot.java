/*
 * Bridges Java to the engine's native library. The static natives carry lifecycle, input,
 * analytics, notification and billing results into the engine, while an instance only records
 * which activity owns it. onDestroy releases the engine only when the owning activity calls it, so
 * teardown from any other activity leaves the engine alone.
 */
package com.evriren;

import android.content.res.AssetManager;

/**
 * The game engine's JNI face. The engine library, loaded by the activity's initNativeCode,
 * implements these natives; the activity calls them on the game thread unless it says otherwise.
 */
public class AMTRoot
{
	public AmtActivity activity;

	public AMTRoot(AmtActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * The comparison is by reference. The field is cleared before release, so a second call with
	 * the same activity finds no match and the engine is released only once.
	 */
	public void onDestroy(AmtActivity activity)
	{
		if (this.activity == activity)
		{
			this.activity = null;
			release();
		}
	}

	public static native boolean init(AssetManager assets, String filesPath, String cachePath,
		String storagePath, String deviceId, String advertisingId, String androidId, String extra,
		float density, int width, int height);

	public static native void process();

	public static native void shutdown();

	public static native void release();

	public static native void onActivate();

	public static native void onDeactivate();

	public static native void onEnterBackground();

	public static native void onResumeForeground();

	public static native void onBackBtnPressed();

	public static native int multiplayerNeedRunInBg();

	public static native long getAvailableStorageSpace(String path);

	public static native void initFonts(AssetManager assets);

	public static native void analyticsLogEvent(int backend, String name, String params);

	public static native void analyticsSetCustomParam(int backend, String name, String value);

	/**
	 * action is a MotionEvent masked action, and x and y are view coordinates, as GameView queues
	 * them.
	 */
	public static native void onTouch(int action, float x, float y);

	public static native void onLocalNotification(int tag);

	public static native void onProductInfoResult(String[] productIds, String[] titles,
		String[] prices, boolean[] available, long callbackAddress);

	public static native void onPurchasesResult(String[] productIds, int[] states,
		String[] itemIds, byte[][] receipts, String[] messages, long callbackAddress);
}
