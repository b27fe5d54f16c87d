/*
 * Sends a POST to "game-handshake/<title id>/android_app/<user id>" and wraps the reply in a
 * handshake response. A failure while building the response becomes an exception response. Unlike
 * the heartbeat and APK info requests, execute is not overridden, so no throttling or user check
 * is done here.
 */
package com.selravan.sdk.gi.gamehandshake;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.gi.SelravanRequest;

import okhttp3.Response;

public final class SelravanGameHandshakeRequest extends SelravanRequest<SelravanGameHandshakeResponse>
{
    @Override
    public SelravanGameHandshakeResponse getExceptionResponse(Exception e)
    {
        return new SelravanGameHandshakeResponse(e);
    }

    @Override
    public SelravanGameHandshakeResponse getSelravanResponse(Response httpResponse)
    {
        try
        {
            return new SelravanGameHandshakeResponse(httpResponse);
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
        // The HTTP method is set here together with the path.
        setMethod("POST");

        uriBuilder.appendEncodedPath("game-handshake");
        uriBuilder.appendEncodedPath(SelravanAndroidSdk.getTitleId());
        uriBuilder.appendEncodedPath("android_app");
        // No check on the user id is made, so an id of 0 still goes into the path.
        uriBuilder.appendEncodedPath(String.valueOf(SelravanCurrentUser.getUserId()));
    }
}
