/*
 * Builds the POST that creates a payment on the portal. The payment is serialized with the SDK's
 * Gson as the body, and the path names the title and the current user. regulatedPromotion adds a
 * query flag. Responses and exceptions both become SelravanCreatePaymentResponse objects.
 */
package com.selravan.sdk.gi.payment;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.gi.SelravanRequest;
import com.selravan.sdk.gi.model.SelravanPayment;

import okhttp3.Response;

public final class SelravanCreatePaymentRequest extends SelravanRequest<SelravanCreatePaymentResponse>
{
    public SelravanCreatePaymentRequest(SelravanPayment payment, boolean regulatedPromotion)
    {
        setMethod("POST");
        _body = SelravanAndroidSdk.GSON.toJson(payment);
        // The flag is sent only when true; false leaves the query parameter out instead of sending
        // 0.
        if (regulatedPromotion)
        {
            _urlQueryParams.put("regulatedPromotion", "1");
        }
    }

    @Override
    public SelravanCreatePaymentResponse getExceptionResponse(Exception e)
    {
        return new SelravanCreatePaymentResponse(e);
    }

    @Override
    public SelravanCreatePaymentResponse getSelravanResponse(Response httpResponse)
    {
        // If building the response throws, an exception response is returned instead, so this
        // method always yields a response object.
        try
        {
            return new SelravanCreatePaymentResponse(httpResponse);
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
        // Path becomes payment/{titleId}/android_app/{userId}, sent as POST.
        uriBuilder.appendEncodedPath("payment");
        uriBuilder.appendEncodedPath(SelravanAndroidSdk.getTitleId());
        uriBuilder.appendEncodedPath("android_app");
        uriBuilder.appendEncodedPath(String.valueOf(SelravanCurrentUser.getUserId()));
    }
}
