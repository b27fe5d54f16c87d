/*
 * Fetches the latest published APK version from the "apk-info/<title id>" endpoint, allowing at
 * most one network call per hour. The limit uses one static timestamp, so it holds across every
 * instance in the process. If the hour has not passed, execute returns a skipped response without
 * any HTTP. Otherwise it falls through to the inherited execute. Exceptions thrown on either path
 * become error responses.
 */
package com.selravan.sdk.gi.apkinfo;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanRequest;
import com.selravan.sdk.util.SelravanUtil;

import okhttp3.Response;

public final class SelravanApkInfoRequest extends SelravanRequest<SelravanApkInfoResponse>
{
    /**
     * Static, so the hourly limit holds across instances; starting at 0 means the first call in a
     * process always passes the check.
     */
    private static long _lastVersionCodeCheckEpoch = 0L;

    @Override
    public SelravanApkInfoResponse execute()
    {
        SelravanApkInfoResponse response;
        try
        {
            // Only query the latest published version once per hour
            if ((_lastVersionCodeCheckEpoch + 3600000L < System.currentTimeMillis()))
            {
                // The timestamp is set before the request, so a request that throws still blocks
                // further attempts for an hour.
                _lastVersionCodeCheckEpoch = System.currentTimeMillis();
                response = super.execute();
            }
            else
            {
                SelravanUtil.sdkLog("The API for checking for the latest published version was already called in the last hour. Skipping this time.");
                // A skipped response carries no data of its own; its results come from the static
                // fields filled by the last successful parse.
                response = new SelravanApkInfoResponse();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response = new SelravanApkInfoResponse(e);
        }

        return response;
    }

    @Override
    public SelravanApkInfoResponse getExceptionResponse(Exception e)
    {
        return new SelravanApkInfoResponse(e);
    }

    @Override
    public SelravanApkInfoResponse getSelravanResponse(Response httpResponse)
    {
        try
        {
            return new SelravanApkInfoResponse(httpResponse);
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
        uriBuilder.appendEncodedPath("apk-info");
        uriBuilder.appendEncodedPath(SelravanAndroidSdk.getTitleId());
    }
}
