/*
 * Declares the calls a billing service answers: setup and state queries, forwarding of the
 * activity's lifecycle, and billing requests. Each billing request takes an engine callback
 * address and returns a boolean; the purchase tests show it is false when a request is refused.
 * Results go to the BillingCallback given through setCallback.
 */
package services;

import android.content.Intent;

import app.selravan.BillingCallback;
import app.selravan.BillingMode;

import com.evriren.AmtActivity;

/** A billing service as the purchase centre and the engine use it. */
public interface BillingHelper
{
	void init(AmtActivity activity);

	boolean isAvailable();

	boolean isConnected();

	void setCallback(BillingCallback callback);

	BillingMode getMode();

	boolean hasPendingSession();

	void handleIntent(Intent intent);

	void onStop();

	void onResume();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Turns an error code passed to onError into display text, which UiManager puts in front of
	 * the message it logs.
	 */
	String getErrorText(int errorCode);

	boolean supportsRestore();

	boolean setDebug(boolean enable);

	boolean consumeAll(long callback);

	boolean requestProductInfo(String[] productIds, String[] itemIds, long callback);

	boolean queryPurchases(long callback);

	boolean purchaseProduct(String productId, String itemId, long callback);

	boolean subscribe(String productId, String itemId, long callback);

	boolean restorePurchase(String productId, String itemId, String orderId, long callback);

	void destroy();
}
