/*
 * Holds the result of a profile fetch. On success, parseResponseBody decodes the body with the
 * SDK's Gson into a SelravanUserProfile, which getProfileObject returns; otherwise it stays null.
 */
package com.selravan.sdk.gi.profile;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanResponse;
import com.selravan.sdk.gi.model.SelravanUserProfile;

import okhttp3.Response;

public final class SelravanProfileResponse extends SelravanResponse
{
    private SelravanUserProfile _profile;

    public SelravanProfileResponse(Response httpResponse)
    {
        super(httpResponse, null);
    }

    public SelravanProfileResponse(Exception e)
    {
        // The class name labels exception responses, while HTTP responses pass null.
        super(e, SelravanProfileResponse.class.getSimpleName());
    }

    public SelravanUserProfile getProfileObject()
    {
        return _profile;
    }

    @Override
    public void parseResponseBody()
    {
        if (super.isSuccess())
        {
            _profile = SelravanAndroidSdk.GSON.fromJson(_body, SelravanUserProfile.class);
        }
    }
}
