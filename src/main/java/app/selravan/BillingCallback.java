/*
 * Declares what a billing service reports back: readiness, errors, product details and purchase
 * outcomes, where the last two carry the engine's callbackAddress.
 */
package app.selravan;

/** Where a billing service reports; callbackAddress is the engine's, handed back with results. */
public interface BillingCallback
{
	void onReady();

	void onError(int errorCode, String message);

	void onProductInfoResult(String[] productIds, String[] titles, String[] prices,
		boolean[] available, long callbackAddress);

	void onPurchasesResult(String[] productIds, PurchaseState[] states, String[] itemIds,
		byte[][] receipts, String[] messages, long callbackAddress);

	/**
	 * Implements every method as a no-op, so it can stand in wherever no listener is wanted.
	 */
	BillingCallback EMPTY = new BillingCallback()
	{
		@Override
		public void onReady()
		{
		}

		@Override
		public void onError(int errorCode, String message)
		{
		}

		@Override
		public void onProductInfoResult(String[] productIds, String[] titles, String[] prices,
			boolean[] available, long callbackAddress)
		{
		}

		@Override
		public void onPurchasesResult(String[] productIds, PurchaseState[] states,
			String[] itemIds, byte[][] receipts, String[] messages, long callbackAddress)
		{
		}
	};
}
