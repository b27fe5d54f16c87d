/*
 * Holds the result of creating a payment. parseResponseBody decodes the body into a
 * SelravanPayment only when the base class reports success; otherwise getPayment stays null.
 */
package com.selravan.sdk.gi.payment;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanResponse;
import com.selravan.sdk.gi.model.SelravanPayment;

import okhttp3.Response;

public final class SelravanCreatePaymentResponse extends SelravanResponse
{
    private SelravanPayment _payment;

    public SelravanCreatePaymentResponse(Response httpResponse)
    {
        super(httpResponse, null);
    }

    public SelravanCreatePaymentResponse(Exception e)
    {
        // Exception responses pass the class name as a label, while HTTP responses pass null.
        super(e, SelravanCreatePaymentResponse.class.getSimpleName());
    }

    public SelravanPayment getPayment()
    {
        return _payment;
    }

    @Override
    public void parseResponseBody()
    {
        if (super.isSuccess())
        {
            _payment = SelravanAndroidSdk.GSON.fromJson(_body, SelravanPayment.class);
        }
    }
}
