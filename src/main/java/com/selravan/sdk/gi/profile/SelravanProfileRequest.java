/*
 * Builds the request for the current user's portal profile under the title's path. No method is
 * set here, so the base class default applies. withActiveSub adds activeSub=1 to the query, and
 * results and exceptions both become SelravanProfileResponse objects.
 */
package com.selravan.sdk.gi.profile;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.gi.SelravanRequest;

import okhttp3.Response;

public final class SelravanProfileRequest extends SelravanRequest<SelravanProfileResponse>
{
    public SelravanProfileRequest(boolean withActiveSub)
    {
        if (withActiveSub)
        {
            _urlQueryParams.put("activeSub", "1");
        }
    }

    @Override
    public SelravanProfileResponse getExceptionResponse(Exception e)
    {
        return new SelravanProfileResponse(e);
    }

    @Override
    public SelravanProfileResponse getSelravanResponse(Response httpResponse)
    {
        // If building the response throws, an exception response is returned instead, so a caller
        // always receives a response object.
        try
        {
            return new SelravanProfileResponse(httpResponse);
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
        // Path becomes profile/{titleId}/android_app/{userId}.
        uriBuilder.appendEncodedPath("profile");
        uriBuilder.appendEncodedPath(SelravanAndroidSdk.getTitleId());
        uriBuilder.appendEncodedPath("android_app");
        uriBuilder.appendEncodedPath(String.valueOf(SelravanCurrentUser.getUserId()));
    }
}
