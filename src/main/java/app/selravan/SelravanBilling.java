/*
 * Runs one billing session at a time, either a product-info lookup or a purchase, against a game
 * server endpoint and a payment SDK. Results build up in parallel lists and are reported to the
 * callback, with the stored callback address, when closeSession runs. A purchase needs a positive
 * price from the server. It creates a payment on a worker thread and then completes it either by a
 * PUT or by opening the payment page in a browser. Payment SDK events and a delayed completion
 * after the user returns from the browser end the purchase on the UI thread. setCallback must run
 * before any session starts, because startSession reports errors through the callback, which
 * starts out null.
 */
package app.selravan;

import network.ApiClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evriren.AmtActivity;
import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanApi;
import com.selravan.sdk.SelravanPaymentEvents;
import com.selravan.sdk.gi.SelravanResponse;
import com.selravan.sdk.gi.model.SelravanPayment;
import com.selravan.sdk.gi.payment.SelravanCreatePaymentResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Serves both as the billing service and as the payment event listener. setCallback registers it
 * as the listener.
 */
public class SelravanBilling implements BillingService, SelravanPaymentEvents.SelravanPaymentEventListener {
    /**
     * Passed into the creation data of every payment.
     */
    public final String gameId;

    /**
     * None means idle. isBusy is true for any other value, so a second session is refused until
     * closeSession or destroy resets this.
     */
    public enum SessionMode {
        None, Purchase, GetProductInfo,
    }

    /**
     * price holds the server price as an int. priceText is its decimal string, which is the form
     * reported to the callback.
     */
    public static class ProductInfo {
        public String title;
        public int price;
        public String priceText;
    }

    public SessionMode mode = SessionMode.None;

    /**
     * 0 means there is no session, and startSession rejects it. -1 means no result callback is
     * wanted. Any other value is handed back with the results.
     */
    public long callbackAddress = 0;
    public String productId;
    public String itemId;
    /**
     * These four lists run in parallel and are filled by onAvailableItems: index i in each
     * describes the same product. closeSession empties them after reporting.
     */
    public final ArrayList productIds = new ArrayList();
    public final ArrayList productTitles = new ArrayList();
    public final ArrayList productPrices = new ArrayList();
    public final ArrayList availabilityFlags = new ArrayList();
    /**
     * These five lists run in parallel, with one entry per recordResult call.
     */
    public final ArrayList purchaseIds = new ArrayList();
    public final ArrayList purchaseItemIds = new ArrayList();
    public final ArrayList purchaseReceipts = new ArrayList();
    public final ArrayList purchaseStates = new ArrayList();
    public final ArrayList purchaseMessages = new ArrayList();
    public BillingCallback callback = null;

    /**
     * True only while the blocking putPayment call runs on the worker thread.
     * onGenericPaymentFailure uses it to choose the browser fallback over failing.
     */
    public boolean putInProgress = false;
    /**
     * Set when the payment page is opened. onResume schedules a completion only while this is set,
     * and cancelPendingCompletion clears it.
     */
    public boolean awaitingBrowserReturn = false;
    public SelravanPayment currentPayment = null;
    /**
     * Bound to the main looper, so the delayed completion runs on the same thread as the
     * runOnUiThread work.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that the scheduled runnable can be removed again.
     */
    public Runnable pendingCompletion = null;

    /**
     * Caches product id to ProductInfo. Both lookup handlers fill it and startPurchase reads it.
     * requestProductInfo clears it, while closeSession leaves it as it is.
     */
    public final HashMap products = new HashMap();

    public SelravanBilling(String gameId) {
        this.gameId = gameId;
    }

    @Override
    public void init(AmtActivity activity) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void setCallback(BillingCallback callback) {
        // Assigned before the listener is registered, so events that arrive later can report
        // through it.
        this.callback = callback;
        SelravanPaymentEvents.addEventListener(this);
        // Signals ready at once, because no connection step comes first.
        this.callback.onReady();
    }

    @Override
    public BillingMode getMode() {
        return BillingMode.DEFAULT;
    }

    @Override
    public boolean hasPendingSession() {
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
        // The SDK may read a payment outcome from the intent and then call the listener methods
        // below.
        SelravanAndroidSdk.tryGrabSelravanPaymentOutcomeFromIntent(intent);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        // Applies only when a purchase session has opened the browser. Example: the user returns,
        // and 3000 ms later completeAfterBrowserReturn records PURCHASED, unless a payment event
        // calls cancelPendingCompletion first.
        if (awaitingBrowserReturn && mode == SessionMode.Purchase) {
            String paymentId = "";
            if (currentPayment != null) {
                paymentId = currentPayment.getPaymentId();
            }
            final String finalPaymentId = paymentId;
            AmtActivity.logIfDebug("amt_Bil", "Selravan: Returned from browser, scheduling payment completion, paymentId=" + finalPaymentId);
            // Treat the payment as completed after a delay unless a payment event cancels this first
            pendingCompletion = () -> completeAfterBrowserReturn(finalPaymentId);
            mainHandler.postDelayed(pendingCompletion, 3000L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public String getErrorText(int errorCode) {
        // Code 4 is the code startSession uses for every rejection. Any code other than 4 and 2
        // maps to the unknown text.
        if (errorCode == 4) {
            return "Selravan Error: Invalid Param";
        } else if (errorCode == 2) {
            return "Selravan Error: Network Error";
        }

        return "Selravan: Unknown Error";
    }

    @Override
    public boolean supportsRestore() {
        return false;
    }

    @Override
    public boolean setDebug(boolean enable) {
        return false;
    }

    @Override
    public boolean consumeAll(long callback) {
        return false;
    }

    @Override
    public boolean requestProductInfo(String[] productIds, String[] itemIds, long callback) {
        // Returns false only when the session is refused. In that case startSession has already
        // sent an empty result unless the address is -1.
        if (!startSession(SessionMode.GetProductInfo, callback, null, null)) {
            return false;
        }

        products.clear();
        // The parameter hides the field of the same name, so the field needs this.
        this.productIds.clear();
        productTitles.clear();
        productPrices.clear();
        availabilityFlags.clear();
        try {
            StringBuilder builder = new StringBuilder();
            // Builds the request body from the ids joined by commas. Example: {"a","b"} gives
            // "available_items|a,b", and an empty array gives "available_items|".
            builder.append("available_items|");
            for (int i = 0; i < productIds.length; i++) {
                if (i > 0) {
                    builder.append(",");
                }
                builder.append(productIds[i]);
            }
            // The response goes to onAvailableItems, which always closes the session.
            ApiClient.request("/proto_gs_api/selravan/available_items", builder.toString(), -1L, (isSuccess, body, statusCode, errorBody) -> onAvailableItems(isSuccess, body, statusCode, errorBody));
        } catch (Exception e) {
            AmtActivity.logIfDebug("amt_Bil", "Selravan: Exception in requestProductInfo: " + e.getLocalizedMessage());
            // If the request throws, the session closes and reports empty lists, so the method
            // still returns true.
            closeSession();
        }
        return true;
    }

    @Override
    public boolean queryPurchases(long callback) {
        return false;
    }

    @Override
    public boolean purchaseProduct(String productId, String itemId, long callback) {
        // The check requires a non-empty productId and a non-null itemId.
        if (!startSession(SessionMode.Purchase, callback, productId, itemId)) {
            return false;
        }
        // Always true once the session has started. Later failures are reported through the
        // callback.
        return startPurchase(productId, itemId, true);
    }

    @Override
    public boolean subscribe(String productId, String itemId, long callback) {
        return false;
    }

    @Override
    public boolean restorePurchase(String productId, String itemId, String orderId, long callback) {
        return false;
    }

    @Override
    public void onCompletePayment(String paymentId) {
        // Removes any browser-return timer first, so that the timer cannot record a second result
        // for the same purchase.
        cancelPendingCompletion();
        AmtActivity.logIfDebug("amt_Bil", "Selravan: Payment completed, paymentId=" + paymentId);
        Activity activity = AmtActivity.getActiveInstance();
        // With no active activity nothing is scheduled, and the session stays in Purchase mode.
        if (activity != null) {
            activity.runOnUiThread(() -> completePurchase(paymentId));
        }
    }

    @Override
    public void onCancelPayment(String paymentId) {
        cancelPendingCompletion();
        AmtActivity.logIfDebug("amt_Bil", "Selravan: Payment cancelled, paymentId=" + paymentId);
        Activity activity = AmtActivity.getActiveInstance();
        if (activity != null) {
            activity.runOnUiThread(() -> cancelPurchase(paymentId));
        }
    }

    @Override
    public void onErrorFromGamePaymentHandlerServer(String paymentId) {
        cancelPendingCompletion();
        AmtActivity.logIfDebug("amt_Bil", "Selravan: Payment handler server error, paymentId=" + paymentId);
        Activity activity = AmtActivity.getActiveInstance();
        if (activity != null) {
            activity.runOnUiThread(() -> failPurchase(paymentId));
        }
    }

    @Override
    public void onGenericPaymentFailure(String paymentId, String errorMessage) {
        cancelPendingCompletion();
        AmtActivity.logIfDebug("amt_Bil", "Selravan: Generic payment failure, paymentId=" + paymentId + ", message=" + errorMessage);
        // A failure that arrives while the PUT is still running, for a payment already created, is
        // retried in the browser instead of being reported.
        if (putInProgress && currentPayment != null) {
            // Cleared here so that a second failure during the fallback takes the normal failure
            // path.
            putInProgress = false;
            AmtActivity.logIfDebug("amt_Bil", "Selravan: PUT failed, falling back to browser payment");
            AmtActivity activity = AmtActivity.getActiveInstance();
            if (activity != null) {
                activity.runOnUiThread(() -> openBrowserFallback(activity, paymentId));
            }

            return;
        }

        Activity activity = AmtActivity.getActiveInstance();
        if (activity != null) {
            activity.runOnUiThread(() -> failPurchaseGeneric(paymentId));
        }
    }

    @Override
    public void destroy() {
        // Resets the session without reporting any result.
        AmtActivity.logIfDebug("amt_Bil", "Selravan: Destroying PurchaseCenter");
        mode = SessionMode.None;
        productId = null;
        itemId = null;
        callbackAddress = 0;
        currentPayment = null;
        putInProgress = false;
        cancelPendingCompletion();
        purchaseIds.clear();
        purchaseItemIds.clear();
        purchaseReceipts.clear();
        purchaseStates.clear();
        purchaseMessages.clear();
        // From here on, callback calls reach the EMPTY callback instead of the previous one.
        callback = BillingCallback.EMPTY;
    }

    public boolean startSession(SessionMode startingMode, long callbackAddress, String productId, String itemId) {
        // Each failed check below calls onError with code 4, so one call can produce several
        // errors.
        AmtActivity.logIfDebug("amt_Bil", "Selravan: Starting session for mode '" + startingMode + "'" + (productId != null ? " and product '" + productId + "'" : ""));
        boolean isValid = true;

        if (isBusy()) {
            // A refused session leaves the running session's fields untouched.
            callback.onError(4, "System is busy. Mode: " + mode);
            isValid = false;
        }
        if (callbackAddress == 0) {
            callback.onError(4, "Invalid callback address");
            isValid = false;
        }
        // Example: a purchase of "x" with a null itemId gives "Invalid product" followed by an
        // empty purchase result.
        if (startingMode == SessionMode.Purchase && (productId == null || productId.equals("") || itemId == null)) {
            callback.onError(4, "Invalid product");
            isValid = false;
        }

        if (!isValid) {
            // -1 means the caller expects no result callback
            if (callbackAddress != -1) {
                if (startingMode == SessionMode.Purchase) {
                    // When both ids are known, the refusal is reported as a CANCELED purchase of
                    // that product with an empty receipt. Example: ("x","y") while busy gives one
                    // CANCELED entry for x.
                    if (productId != null && itemId != null) {
                        callback.onPurchasesResult(new String[]{productId}, new PurchaseState[]{PurchaseState.CANCELED}, new String[]{itemId}, new byte[][]{new byte[0]}, new String[0], callbackAddress);
                    } else {
                        callback.onPurchasesResult(new String[0], new PurchaseState[0], new String[0], new byte[0][], new String[0], callbackAddress);
                    }
                } else if (startingMode == SessionMode.GetProductInfo) {
                    callback.onProductInfoResult(new String[0], new String[0], new String[0], new boolean[0], callbackAddress);
                }
            }

            return false;
        }
        // The session fields are set only after every check has passed.
        mode = startingMode;

        this.callbackAddress = callbackAddress;
        this.productId = productId;
        this.itemId = itemId;

        return true;
    }

    public boolean isBusy() {
        return mode != SessionMode.None;
    }

    public final void closeSession() {
        // Exceptions from the callback or the array casts are logged and swallowed, so the reset
        // below still runs.
        try {
            if (callbackAddress != -1) {
                if (mode == SessionMode.Purchase) {
                    callback.onPurchasesResult((String[]) purchaseIds.toArray(new String[0]), (PurchaseState[]) purchaseStates.toArray(new PurchaseState[0]), (String[]) purchaseItemIds.toArray(new String[0]), (byte[][]) purchaseReceipts.toArray(new byte[0][]), (String[]) purchaseMessages.toArray(new String[0]), callbackAddress);
                } else if (mode == SessionMode.GetProductInfo) {
                    // The callback takes a primitive array, so the Boolean list is unboxed one
                    // element at a time.
                    boolean[] availabilityArray = new boolean[availabilityFlags.size()];
                    for (int i = 0; i < availabilityFlags.size(); i++) {
                        availabilityArray[i] = (Boolean) availabilityFlags.get(i);
                    }
                    callback.onProductInfoResult((String[]) productIds.toArray(new String[0]), (String[]) productTitles.toArray(new String[0]), (String[]) productPrices.toArray(new String[0]), availabilityArray, callbackAddress);
                }
            }
        } catch (Exception e) {
            AmtActivity.logIfDebug("amt_Bil", "Selravan: Exception in closeSession: " + e.getLocalizedMessage());
        }

        // All result lists and session fields are cleared, whatever the mode was, which returns
        // the service to idle.
        productIds.clear();
        productTitles.clear();
        productPrices.clear();
        availabilityFlags.clear();
        purchaseIds.clear();
        purchaseStates.clear();
        purchaseItemIds.clear();
        purchaseReceipts.clear();
        purchaseMessages.clear();

        callbackAddress = 0;
        productId = null;
        itemId = null;
        currentPayment = null;
        putInProgress = false;
        mode = SessionMode.None;
    }

    /**
     * Proceeds only with a cached price above zero. Otherwise it asks the server once, and the
     * reply calls back here with canRequestInfo false. Example: a cached price of 0 leads to one
     * lookup, and if the price is still 0 the purchase is aborted as CANCELED.
     */
    public final boolean startPurchase(String productId, String itemId, boolean canRequestInfo) {
        ProductInfo info = (ProductInfo) products.get(productId);
        boolean priceInvalid = (info == null) || info.price <= 0;

        if (!priceInvalid) {
            AmtActivity.logIfDebug("amt_Bil", "Selravan: creating payment for product '" + productId + "' with server confirmed price '" + info.price + "'");
            // createPayment makes blocking SDK calls, so it runs off the main thread.
            new Thread(() -> createPayment(productId, info)).start();
            return true;
        }

        if (canRequestInfo) {
            try {
                ApiClient.request("/proto_gs_api/selravan/available_items", "available_items|" + productId, -1L, (isSuccess, body, statusCode, errorBody) -> onPurchaseProductInfo(productId, itemId, isSuccess, body, statusCode, errorBody));
                // The session stays open until the lookup reply arrives.
                return true;
            } catch (Exception e) {
                AmtActivity.logIfDebug("amt_Bil", "Selravan: Failed to request product info: " + e.getLocalizedMessage());
            }
        }

        AmtActivity.logIfDebug("amt_Bil", "Selravan: refuse to create payment for product '" + productId + "' (item '" + itemId + "'), because server didn't confirm its price!");
        abortPurchaseOnException();
        // Returns true even after aborting, because the abort has already reported the CANCELED
        // result.
        return true;
    }

    /**
     * Merges the lookup reply into the cache and then retries the purchase without another lookup.
     * A failed request or a parse error still leads to the retry, which then aborts if the price
     * is missing.
     */
    public final void onPurchaseProductInfo(String productId, String itemId, boolean isSuccess, Map body, int statusCode, String errorBody) {
        if (isSuccess) {
            try {
                for (Map.Entry entry : (Set<Map.Entry>) body.entrySet()) {
                    Map itemInfo = (Map) entry.getValue();
                    ProductInfo info = new ProductInfo();
                    Object productIdObj = itemInfo.get("product_id");
                    // When an entry has no product_id, its map key is used as the product id.
                    String itemProductId = productIdObj != null ? productIdObj.toString() : (String) entry.getKey();
                    info.title = itemInfo.get("title").toString();

                    Object priceValue = itemInfo.get("price");
                    // The price may be a number or a numeric string. intValue truncates, so 99.9
                    // becomes 99, and a non-numeric string throws, which ends the loop and keeps
                    // the entries cached so far.
                    info.price = priceValue instanceof Number ? ((Number) priceValue).intValue() : Integer.parseInt(priceValue.toString());
                    info.priceText = Integer.toString(info.price);

                    if (info.price <= 0) {
                        AmtActivity.logIfDebug("amt_Bil", "Selravan: server sent invalid price '" + info.price + "' for product '" + itemProductId + "'!");
                    }

                    products.put(itemProductId, info);
                }
            } catch (Exception e) {
                AmtActivity.logIfDebug("amt_Bil", "Selravan: Failed to parse product info: " + e.getLocalizedMessage());
            }
        }

        // The session may have ended while the request was in flight, for example through destroy,
        // and then the reply is only cached.
        if (mode == SessionMode.Purchase) {
            startPurchase(productId, itemId, false);
        } else {
            AmtActivity.logIfDebug("amt_Bil", "Selravan: price received, but purchase flow is not active anymore");
        }
    }

    /**
     * Runs on a worker thread. On the PUT path the session stays open until a listener event ends
     * it. The browser path and the failure paths move to the UI thread.
     */
    public final void createPayment(String productId, ProductInfo info) {
        try {
            SelravanPayment payment = new SelravanPayment();
            payment.setPaymentCreationData(productId, info.title, info.price, gameId, "", "");
            SelravanCreatePaymentResponse response = SelravanApi.createPayment(payment);
            if (response.isSuccess()) {
                SelravanPayment createdPayment = response.getPayment();
                // Stored so that onGenericPaymentFailure and openBrowserFallback can reopen this
                // payment.
                currentPayment = createdPayment;
                String paymentId = createdPayment.getPaymentId();
                AmtActivity.logIfDebug("amt_Bil", "Selravan: Payment created, paymentId=" + paymentId);
                // The PUT response is only logged. Completion or failure comes through the
                // listener methods.
                if (createdPayment.canBeCompletedWithoutBrowser()) {
                    putInProgress = true;
                    SelravanResponse putResponse = SelravanApi.putPayment(paymentId);
                    putInProgress = false;
                    AmtActivity.logIfDebug("amt_Bil", "Selravan: PUT payment response code: " + putResponse.getResponseCode());
                } else {

                    AmtActivity activity = AmtActivity.getActiveInstance();
                    if (activity != null) {
                        activity.runOnUiThread(() -> openPaymentInBrowser(createdPayment, activity));
                    }
                }
            } else {
                AmtActivity.logIfDebug("amt_Bil", "Selravan: Payment creation failed: " + response.getErrorMessage());
                Activity activity = AmtActivity.getActiveInstance();
                if (activity != null) {
                    // A rejected creation is recorded as CANCELED with an empty receipt.
                    activity.runOnUiThread(() -> abortPurchase());
                }
            }
        } catch (Exception e) {
            AmtActivity.logIfDebug("amt_Bil", "Selravan: Payment exception: " + e.getMessage());
            Activity activity = AmtActivity.getActiveInstance();
            if (activity != null) {
                activity.runOnUiThread(() -> abortPurchaseOnException());
            }
        }
    }

    /**
     * Appends one entry to each purchase list, using the session's productId and itemId. On
     * success the receipt is the UTF-8 bytes of paymentId: "p1" gives the two bytes of 'p' and
     * '1'. Failures and empty ids get an empty receipt, and the message is always "".
     */
    public final void recordResult(boolean success, String paymentId) {
        PurchaseState state;
        byte[] receipt = new byte[0];

        if (success) {
            state = PurchaseState.PURCHASED;
            if (paymentId != null && !paymentId.isEmpty()) {
                receipt = paymentId.getBytes(StandardCharsets.UTF_8);
            }
        } else {
            state = PurchaseState.CANCELED;
        }

        purchaseIds.add(productId);
        purchaseStates.add(state);
        purchaseItemIds.add(itemId);
        purchaseReceipts.add(receipt);
        purchaseMessages.add("");
    }

    public final void cancelPendingCompletion() {
        // The flag is cleared as well, so a completion that is already running stops at its check
        // in completeAfterBrowserReturn.
        awaitingBrowserReturn = false;
        if (pendingCompletion != null) {
            mainHandler.removeCallbacks(pendingCompletion);
            pendingCompletion = null;
        }
    }

    public final void openPaymentInBrowser(SelravanPayment payment, AmtActivity context) {
        try {
            // Set before opening, so that the onResume after the user's return finds it.
            awaitingBrowserReturn = true;
            payment.openTransactionUrlInBrowser(context.getApplicationContext());
            AmtActivity.logIfDebug("amt_Bil", "Selravan: Opened payment page in browser");
            return;
        } catch (Exception primaryError) {
            AmtActivity.logIfDebug("amt_Bil", "Selravan: Failed to open payment in browser: " + primaryError.getMessage());
        }

        // Reached only when opening fails. The flag stays set, but onResume ignores it once
        // closeSession has set the mode back to None.
        abortPurchase();
    }

    /**
     * Unlike cancelPurchase, this does not check the mode, so it records and reports whatever the
     * mode is.
     */
    public final void abortPurchase() {
        recordResult(false, "");
        closeSession();
    }

    public final void cancelPurchase(String paymentId) {
        // Events that arrive after the session has ended, for example after a delayed completion,
        // are ignored.
        if (mode != SessionMode.Purchase) {
            return;
        }

        recordResult(false, paymentId);
        closeSession();
    }

    public final void completePurchase(String paymentId) {
        if (mode != SessionMode.Purchase) {
            return;
        }

        recordResult(true, paymentId);
        closeSession();
    }

    public final void failPurchase(String paymentId) {
        if (mode != SessionMode.Purchase) {
            return;
        }

        recordResult(false, paymentId);
        closeSession();
    }

    /**
     * Reopens the created payment after a failed PUT. An exception here clears the flag again and
     * records CANCELED, and no mode check is made first.
     */
    public final void openBrowserFallback(AmtActivity context, String paymentId) {
        try {
            awaitingBrowserReturn = true;
            currentPayment.openTransactionUrlInBrowser(context.getApplicationContext());
        } catch (Exception e) {
            awaitingBrowserReturn = false;
            AmtActivity.logIfDebug("amt_Bil", "Selravan: Failed to open browser fallback: " + e.getMessage());
            recordResult(false, paymentId);
            closeSession();
        }
    }

    public final void failPurchaseGeneric(String paymentId) {
        if (mode != SessionMode.Purchase) {
            return;
        }

        recordResult(false, paymentId);
        closeSession();
    }

    public final void completeAfterBrowserReturn(String paymentId) {
        // Cleared first because the runnable has already left the handler queue.
        pendingCompletion = null;
        // Both checks are needed: the session may have closed, or a payment event may have cleared
        // the flag after this runnable was dequeued.
        if (mode != SessionMode.Purchase || !awaitingBrowserReturn) return;
        awaitingBrowserReturn = false;
        AmtActivity.logIfDebug("amt_Bil", "Selravan: Completing payment after delay, paymentId=" + paymentId);
        // The return from the browser is recorded as a success, with the payment id as the
        // receipt.
        recordResult(true, paymentId);
        closeSession();
    }

    /**
     * Same recording as abortPurchase: CANCELED with an empty receipt, then the report.
     */
    public final void abortPurchaseOnException() {
        recordResult(false, "");
        closeSession();
    }

    /**
     * Fills the cache and the four report lists from the reply, marking every product as
     * unavailable, and then always closes the session. If the request failed, the report has empty
     * lists.
     */
    public final void onAvailableItems(boolean isSuccess, Map body, int statusCode, String errorBody) {
        if (isSuccess) {
            try {
                for (Map.Entry entry : (Set<Map.Entry>) body.entrySet()) {
                    Map itemInfo = (Map) entry.getValue();

                    ProductInfo info = new ProductInfo();
                    Object productIdObj = itemInfo.get("product_id");
                    String itemProductId = productIdObj != null ? productIdObj.toString() : (String) entry.getKey();
                    info.title = itemInfo.get("title").toString();

                    Object priceValue = itemInfo.get("price");
                    info.price = priceValue instanceof Number ? ((Number) priceValue).intValue() : Integer.parseInt(priceValue.toString());
                    info.priceText = Integer.toString(info.price);

                    // The values are stored only after an entry has fully parsed, so an entry that
                    // throws adds nothing and the four lists keep the same length.
                    products.put(itemProductId, info);

                    productIds.add(itemProductId);
                    productTitles.add(info.title);
                    productPrices.add(info.priceText);
                    availabilityFlags.add(Boolean.FALSE);
                }
            } catch (Exception e) {
                AmtActivity.logIfDebug("amt_Bil", "Selravan: Failed to parse available items: " + e.getLocalizedMessage());
            }
        } else {
            AmtActivity.logIfDebug("amt_Bil", "Selravan: Failed to request available items, errorCode: " + statusCode);
        }

        // Reports whatever was parsed, up to the first bad entry, and ends the lookup session.
        closeSession();
    }
}
