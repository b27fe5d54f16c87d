/*
 * Holds the result of the APK version lookup. The published version code and update URL are
 * static, so one successful parse is seen through every later instance. This includes the skipped
 * instances built by the no-argument constructor. A failed or skipped fetch leaves those values as
 * they were.
 */
package com.selravan.sdk.gi.apkinfo;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanResponse;
import com.selravan.sdk.util.SelravanUtil;

import okhttp3.Response;

import com.google.gson.annotations.SerializedName;

public final class SelravanApkInfoResponse extends SelravanResponse
{
    /**
     * Stays 0 until a body is parsed.
     */
    private static int _publishedVersionCode;
    private static String _apkUpdateUrl;
    private boolean _wasHttpSkipped;

    public SelravanApkInfoResponse(Response httpResponse)
    {
        super(httpResponse, null);
    }

    public SelravanApkInfoResponse(Exception e)
    {
        super(e, SelravanApkInfoResponse.class.getSimpleName());
    }

    public SelravanApkInfoResponse()
    {
        // Marks a response made without HTTP; isSuccess then depends only on a URL left by an
        // earlier parse.
        _wasHttpSkipped = true;
    }

    public static int getLatestPublishedVersionCode()
    {
        return _publishedVersionCode;
    }

    public boolean isNewerApkVersionAvailable()
    {
        // Example: current 12, published 15, URL set gives true. A current code of 0 (unreadable)
        // or a published code of 12 gives false.
        return (
            (SelravanAndroidSdk.getCurrentVersionCode() > 0)
            &&
            (SelravanAndroidSdk.getCurrentVersionCode() < _publishedVersionCode)
            &&
            !SelravanUtil.isEmpty(_apkUpdateUrl)
        );
    }

    public boolean isTheSdkUnableToReadCurrentBuildVersionCode()
    {
        return (SelravanAndroidSdk.getCurrentVersionCode() == 0);
    }

    public static String getUpdateUrl()
    {
        return _apkUpdateUrl;
    }

    @Override
    public boolean isSuccess()
    {
        // A skipped response reports failure if no earlier fetch has stored a URL, for example
        // when the first request failed.
        return ((_wasHttpSkipped || super.isSuccess()) && (!SelravanUtil.isEmpty(_apkUpdateUrl)));
    }

    @Override
    public void parseResponseBody()
    {
        // Parsing only happens on base success, so a failed HTTP call does not overwrite the
        // stored version and URL.
        if (super.isSuccess())
        {
            JsonResponse json = SelravanAndroidSdk.GSON.fromJson(_body, JsonResponse.class);
            _publishedVersionCode = json.version;
            _apkUpdateUrl = json.url;
        }
    }

    public static class JsonResponse
    {
        @SerializedName("version")
        public int version;
        @SerializedName("url")
        public String url;
    }
}
