/*
 * Wraps the result of the payment PUT; callers read only its success state and error message.
 */
package com.selravan.sdk.gi.payment;

import com.selravan.sdk.gi.SelravanResponse;

import okhttp3.Response;

public final class SelravanPutPaymentResponse extends SelravanResponse
{
    public SelravanPutPaymentResponse(Response httpResponse)
    {
        super(httpResponse, null);
    }

    public SelravanPutPaymentResponse(Exception e)
    {
        // The exception form passes the class name as a label.
        super(e, SelravanPutPaymentResponse.class.getSimpleName());
    }

    /**
     * The body holds nothing the SDK reads.
     */
    @Override
    public void parseResponseBody()
    {
    }
}
