/*
 * Exercises SelravanBilling through the activity's UiManager. It covers product info from the game
 * server and purchases by a paid user that complete at once. It also covers purchases that pass
 * through a browser payment page and return by deep link or by coming back to the app, and the
 * rules that refuse a session. Results are read from the engine's onPurchasesResult reports,
 * matched by callback address.
 */
package com.evriren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.AppHost.engineTold;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.selravan.BillingCallback;
import app.selravan.SelravanBilling;

import com.selravan.sdk.SelravanCurrentUser;

import org.junit.Test;

import java.time.Duration;

import stubs.AppHost;
import stubs.EngineStandIn;
import stubs.StandInServer;

public class PurchaseTest extends Harness
{
	public SelravanBilling billing;

	public void start() throws Exception
	{
		// The cast expects the activity's billing helper to be SelravanBilling; launch reports are
		// cleared so each check sees only its own.
		billing = (SelravanBilling) launch().uiManager.billing;
		EngineStandIn.clearReports();
	}

	public void deepLink(String link)
	{
		// Sends a VIEW intent to the live activity, the way a browser hands control back to the
		// app.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	@Test
	public void productInfoComesFromTheGameServer() throws Exception
	{
		start();
		// "nope" is left out of the result, and the two known ids come back with their titles and
		// prices.
		assertTrue(billing.requestProductInfo(new String[] {"gems_small", "gems_large", "nope"},
			new String[] {"a", "b", "c"}, 5));
		assertTrue(engineTold("onProductInfoResult address=5").contains("onProductInfoResult address=5 "
			+ "ids=gems_small,gems_large titles=Small gem pack,Large gem pack prices=99,499"));
	}

	@Test
	public void aPaidUserPurchasesByPut() throws Exception
	{
		start();
		StandInServer.markPaid(SelravanCurrentUser.getUserId(), true);
		billing.purchaseProduct("gems_small", "item-1", 6);
		String engine = engineTold("onPurchasesResult address=6");
		// The regex pulls the receipt out of the report. For a paid user the receipt is a payment
		// id the server recorded, and no payment page is opened.
		String paymentId = engine.replaceAll("(?s).*address=6 ids=gems_small states=PURCHASED itemIds=item-1 receipts=(\\S+).*", "$1");
		assertTrue(engine, StandInServer.payments.containsKey(paymentId));
		assertEquals(null, AppHost.openedPage("/payment/"));
	}

	@Test
	public void anUnpaidPutFallsBackToTheBrowserAndItsOutcome() throws Exception
	{
		start();
		billing.purchaseProduct("gems_large", "item-2", 7);
		AppHost.waitFor(() -> AppHost.openedPage("/payment/") != null, "the payment page");
		String page = AppHost.openedPage("/payment/");
		// The page link ends with the app's package as apn; browsing it returns a deep link whose
		// tentative status is cancel.
		assertTrue(page, page.endsWith("&apn=com.evriren.game"));
		String link = AppHost.browse(page);
		assertTrue(link, link.endsWith("payment_tentative_status=cancel"));
		controller.pause().resume();
		deepLink(link);
		assertTrue(engineTold("onPurchasesResult address=7").contains("ids=gems_large states=CANCELED itemIds=item-2"));
		// Four more seconds of main-looper time must not add a PURCHASED result after the cancel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(EngineStandIn.reports().contains("PURCHASED"));
	}

	@Test
	public void returningFromTheBrowserCompletesAfterTheDelay() throws Exception
	{
		start();
		billing.purchaseProduct("gems_small", "item-3", 8);
		AppHost.waitFor(() -> AppHost.openedPage("/payment/") != null, "the payment page");
		// Coming back to the app without a deep link gives no result 2 s after resume and a
		// PURCHASED result by 3 s.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(EngineStandIn.reports().contains("address=8"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(engineTold("onPurchasesResult address=8").contains("states=PURCHASED itemIds=item-3"));
	}

	@Test
	public void sessionsAreRefusedByTheirRules() throws Exception
	{
		start();
		billing.purchaseProduct("gems_small", "item-4", 9);
		// While purchase 9 is open, a second purchase is refused, reported CANCELED to its own
		// address and logged as busy.
		assertFalse(billing.purchaseProduct("gems_large", "item-5", 10));
		assertTrue(engineTold("address=10").contains("address=10 ids=gems_large states=CANCELED itemIds=item-5"));
		assertTrue(AppHost.logs("UiManager").contains("Selravan Error: Invalid Param: System is busy. Mode: Purchase"));
		AppHost.waitFor(() -> AppHost.openedPage("/payment/") != null, "the payment page");
		deepLink(AppHost.browse(AppHost.openedPage("/payment/")));
		engineTold("address=9");

		// A callback address of 0 is refused with a log entry only. An empty product id is refused
		// and reported CANCELED. A null item id with address -1 is logged as an invalid product,
		// and nothing is reported to -1.
		assertFalse(billing.requestProductInfo(new String[] {"gems_small"}, new String[] {"a"}, 0));
		assertTrue(AppHost.logs("UiManager").contains("Selravan Error: Invalid Param: Invalid callback address"));
		assertFalse(billing.purchaseProduct("", "item-6", 11));
		assertTrue(engineTold("address=11").contains("address=11 ids= states=CANCELED itemIds=item-6"));
		assertFalse(billing.purchaseProduct("gems_small", null, -1));
		assertTrue(AppHost.logs("UiManager").contains("Selravan Error: Invalid Param: Invalid product"));

		// "unpriced" ends as CANCELED and leaves billing no longer busy.
		billing.purchaseProduct("unpriced", "item-7", 12);
		assertTrue(engineTold("address=12").contains("address=12 ids=unpriced states=CANCELED itemIds=item-7"));
		assertFalse(billing.isBusy());
		assertFalse(EngineStandIn.reports().contains("address=-1"));
	}

	@Test
	public void eachPaymentOutcomeEndsThePurchase() throws Exception
	{
		start();
		// Only the "purchase" status completes; every other status, and a link without one,
		// cancels. For i = 0 the address is 20, the link carries paymentId=p20, and the report
		// must show PURCHASED with receipts=p20.
		String[][] outcomes = {{"purchase", "PURCHASED itemIds=item receipts=p20"}, {"cancel", "CANCELED"},
			{"errorFromGPHS", "CANCELED"}, {"later", "CANCELED"}, {null, "CANCELED"}};
		for (int i = 0; i < outcomes.length; i++)
		{
			long address = 20 + i;
			assertTrue(billing.startSession(SelravanBilling.SessionMode.Purchase, address, "gems_small", "item"));
			deepLink("com.evriren.game://payment?paymentId=p" + address
				+ (outcomes[i][0] == null ? "" : "&payment_tentative_status=" + outcomes[i][0]));
			assertTrue(engineTold("address=" + address).contains("address=" + address
				+ " ids=gems_small states=" + outcomes[i][1]));
		}
	}

	@Test
	public void errorTextsAndDestroy() throws Exception
	{
		start();
		assertEquals("Selravan Error: Invalid Param", billing.getErrorText(4));
		assertEquals("Selravan Error: Network Error", billing.getErrorText(2));
		assertEquals("Selravan: Unknown Error", billing.getErrorText(1));
		billing.startSession(SelravanBilling.SessionMode.Purchase, 30, "gems_small", "item");
		// Releasing UiManager destroys the service, which detaches the callback, ends the open
		// session and sets its callback address to 0.
		controller.get().uiManager.release();
		assertSame(BillingCallback.EMPTY, billing.callback);
		assertFalse(billing.isBusy());
		assertEquals(0, billing.callbackAddress);
	}
}
