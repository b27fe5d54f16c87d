/*
 * Sends a PUT for one payment id under the current user's path. execute reports the outcome to the
 * shared SelravanPaymentEvents instance before it returns: success fires onCompletePayment, and
 * anything else fires onGenericPaymentFailure with the response's error message.
 */
package com.selravan.sdk.gi.payment;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.SelravanPaymentEvents;
import com.selravan.sdk.gi.SelravanRequest;

import okhttp3.Response;

/**
 * Completes a payment without the browser; its outcome is fired as a payment event before
 * execute returns.
 */
public final class SelravanPutPaymentRequest extends SelravanRequest<SelravanPutPaymentResponse>
{
    private final String _paymentId;

    public SelravanPutPaymentRequest(String paymentId)
    {
        _paymentId = paymentId;
        setMethod("PUT");
    }

    @Override
    public SelravanPutPaymentResponse execute()
    {
        // The base request finishes first, so the event reflects the final response. Any
        // non-successful response fires the failure event with the same payment id.
        SelravanPutPaymentResponse response = super.execute();
        if (response.isSuccess())
        {
            SelravanPaymentEvents.getInstance().onCompletePayment(_paymentId);
        }
        else
        {
            SelravanPaymentEvents.getInstance().onGenericPaymentFailure(_paymentId, response.getErrorMessage());
        }
        return response;
    }

    @Override
    public SelravanPutPaymentResponse getExceptionResponse(Exception e)
    {
        return new SelravanPutPaymentResponse(e);
    }

    @Override
    public SelravanPutPaymentResponse getSelravanResponse(Response httpResponse)
    {
        try
        {
            return new SelravanPutPaymentResponse(httpResponse);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return getExceptionResponse(e);
        }
    }

    @Override
    public void buildEndpoint(Uri.Builder uriBuilder)
    {
        // Path becomes payment/{titleId}/android_app/{userId}/{paymentId}, sent as PUT.
        uriBuilder.appendEncodedPath("payment");
        uriBuilder.appendEncodedPath(SelravanAndroidSdk.getTitleId());
        uriBuilder.appendEncodedPath("android_app");
        uriBuilder.appendEncodedPath(String.valueOf(SelravanCurrentUser.getUserId()));
        // Unlike the fixed segments, the payment id goes through appendPath, which percent-encodes
        // it, so an id containing a slash or a space stays one segment.
        uriBuilder.appendPath(_paymentId);
    }
}
