/*
 * Builds the activity's billing service in its constructor and registers itself as that service's
 * callback. Product and purchase results are moved to the game thread through whichever activity
 * is active, with purchase states sent as enum ordinals. The activity's lifecycle and intent calls
 * are passed on to the service, and release destroys it.
 */
package ui;

import android.content.Intent;

import app.selravan.BillingCallback;
import app.selravan.PurchaseState;

import com.evriren.AMTRoot;
import com.evriren.AmtActivity;

import services.BillingHelper;

/**
 * The purchase centre: it runs the activity's billing service, reports ready once the service
 * is, and hands the service's results to the engine with their callback address. The engine
 * makes its billing calls on the billing field.
 */
public class UiManager implements BillingCallback
{
	public final BillingHelper billing;
	public Runnable onReady;

	/**
	 * Reads the active AmtActivity, so one must exist when this is built; the service is
	 * initialized before this object becomes its callback.
	 */
	public UiManager(Runnable onReady)
	{
		this.onReady = onReady;
		AmtActivity activity = AmtActivity.getActiveInstance();
		billing = activity.createBillingHelper();
		billing.init(activity);
		billing.setCallback(this);
	}

	@Override
	public void onReady()
	{
		// The field is cleared before the action runs, so the ready action fires once; any later
		// onReady finds null and does nothing.
		Runnable ready = onReady;
		onReady = null;
		if (ready != null)
			ready.run();
	}

	@Override
	public void onError(int errorCode, String message)
	{
		// Logs the service's text for the code and then the message, for example "Selravan Error:
		// Invalid Param: System is busy. Mode: Purchase".
		AmtActivity.logIfDebug("UiManager", billing.getErrorText(errorCode) + ": " + message);
	}

	@Override
	public void onProductInfoResult(String[] productIds, String[] titles, String[] prices,
		boolean[] available, long callbackAddress)
	{
		runOnEngine(() -> AMTRoot.onProductInfoResult(productIds, titles, prices, available,
			callbackAddress));
	}

	@Override
	public void onPurchasesResult(String[] productIds, PurchaseState[] states, String[] itemIds,
		byte[][] receipts, String[] messages, long callbackAddress)
	{
		// States reach the engine as ordinals, so reordering PurchaseState changes the codes the
		// engine reads.
		int[] stateCodes = new int[states.length];
		for (int i = 0; i < states.length; i++)
			stateCodes[i] = states[i].ordinal();
		runOnEngine(() -> AMTRoot.onPurchasesResult(productIds, stateCodes, itemIds, receipts,
			messages, callbackAddress));
	}

	private void runOnEngine(Runnable call)
	{
		// With no active activity the result is dropped rather than queued.
		AmtActivity activity = AmtActivity.getActiveInstance();
		if (activity != null)
			activity.runOnGameThread(call);
	}

	public void onNewIntent(Intent intent)
	{
		billing.handleIntent(intent);
	}

	public void onStart(AmtActivity activity)
	{
	}

	public void onResume()
	{
		billing.onResume();
	}

	public void onStop()
	{
		billing.onStop();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		billing.onActivityResult(requestCode, resultCode, data);
	}

	public boolean onBackPressed()
	{
		return false;
	}

	public void release()
	{
		billing.destroy();
	}
}
