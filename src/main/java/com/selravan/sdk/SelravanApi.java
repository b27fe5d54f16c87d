/*
 * Exposes each backend call as one static method that builds a fresh request object and returns
 * the result of its execute call. Because every call gets a new request, no request state is
 * shared between calls. How each request reaches the network is left to the request classes.
 */
package com.selravan.sdk;

import com.selravan.sdk.gi.apkinfo.SelravanApkInfoRequest;
import com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse;
import com.selravan.sdk.gi.gamehandshake.SelravanGameHandshakeRequest;
import com.selravan.sdk.gi.gamehandshake.SelravanGameHandshakeResponse;
import com.selravan.sdk.gi.heartbeat.SelravanHeartbeatRequest;
import com.selravan.sdk.gi.model.SelravanPayment;
import com.selravan.sdk.gi.payment.SelravanCreatePaymentRequest;
import com.selravan.sdk.gi.payment.SelravanCreatePaymentResponse;
import com.selravan.sdk.gi.payment.SelravanPutPaymentRequest;
import com.selravan.sdk.gi.payment.SelravanPutPaymentResponse;
import com.selravan.sdk.gi.profile.SelravanProfileRequest;
import com.selravan.sdk.gi.profile.SelravanProfileResponse;

public final class SelravanApi {

    /**
     * Shortcut for a payment that is not a regulated promotion; it behaves the same as passing
     * false to the two-argument overload.
     */
    public static SelravanCreatePaymentResponse createPayment(SelravanPayment payment) {
        SelravanCreatePaymentRequest request = new SelravanCreatePaymentRequest(payment, false);
        return request.execute();
    }

    public static SelravanCreatePaymentResponse createPayment(SelravanPayment payment, boolean regulatedPromotion) {
        SelravanCreatePaymentRequest request = new SelravanCreatePaymentRequest(payment, regulatedPromotion);
        return request.execute();
    }

    public static SelravanApkInfoResponse checkForNewerPublishedApk() {
        SelravanApkInfoRequest request = new SelravanApkInfoRequest();
        return request.execute();
    }

    /**
     * Always builds the profile request with its flag set to true.
     */
    public static SelravanProfileResponse getProfileWithActiveSub() {
        SelravanProfileRequest request = new SelravanProfileRequest(true);
        return request.execute();
    }

    public static SelravanGameHandshakeResponse postGameHandshake() {
        SelravanGameHandshakeRequest request = new SelravanGameHandshakeRequest();
        return request.execute();
    }

    public static SelravanPutPaymentResponse putPayment(String paymentId) {
        SelravanPutPaymentRequest request = new SelravanPutPaymentRequest(paymentId);
        return request.execute();
    }

    /**
     * Returns nothing; the value of execute, if any, is discarded, so callers get no result from
     * the heartbeat.
     */
    public static void sendHeartbeat() {
        SelravanHeartbeatRequest request = new SelravanHeartbeatRequest();
        request.execute();
    }
}
