/*
 * Sends a heartbeat POST to "heartbeat/<title id>/android_app/<user id>". execute gates it behind
 * three checks. Until initialize() is called, every execute returns a skipped response. It also
 * skips when no user id is set. In production, a beat goes out at most once every two hours. One
 * static timestamp holds both the initialized state and the time of the last beat.
 */
package com.selravan.sdk.gi.heartbeat;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.gi.SelravanRequest;
import com.selravan.sdk.util.SelravanUtil;

import okhttp3.Response;

public final class SelravanHeartbeatRequest extends SelravanRequest<SelravanHeartbeatResponse>
{
    /**
     * 0 means not initialized; after that it holds the time initialize ran or the last send
     * started.
     */
    private static long _lastHeartbeatEpoch = 0L;

    @Override
    public SelravanHeartbeatResponse execute()
    {
        SelravanHeartbeatResponse response;
        try
        {
            // The checks run in order: initialization, then user, then interval. Only when all
            // pass is the timestamp updated.
            if (_lastHeartbeatEpoch <= 0)
            {
                SelravanUtil.sdkLog("Heartbeat skipped");
                response = new SelravanHeartbeatResponse();
            }
            else if (SelravanCurrentUser.getUserId() <= 0)
            {
                SelravanUtil.sdkLog("Heartbeat skipped");
                response = new SelravanHeartbeatResponse();
            }
            else if (SelravanAndroidSdk.getEnvironment().equals("production") && (_lastHeartbeatEpoch + 7200000L) >= System.currentTimeMillis())
            {
                // In production the heartbeat is sent at most once every two hours
                SelravanUtil.sdkLog("Heartbeat skipped");
                response = new SelravanHeartbeatResponse();
            }
            else
            {
                // Stamped before sending, so a failed send still starts a new two-hour wait.
                _lastHeartbeatEpoch = System.currentTimeMillis();
                response = super.execute();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response = new SelravanHeartbeatResponse(e);
        }

        return response;
    }

    public static void initialize()
    {
        // Starts the clock, so in production the first beat goes out at least two hours later.
        _lastHeartbeatEpoch = System.currentTimeMillis();
    }

    @Override
    public SelravanHeartbeatResponse getExceptionResponse(Exception e)
    {
        return new SelravanHeartbeatResponse(e);
    }

    @Override
    public SelravanHeartbeatResponse getSelravanResponse(Response httpResponse)
    {
        try
        {
            return new SelravanHeartbeatResponse(httpResponse);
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
        setMethod("POST");

        uriBuilder.appendEncodedPath("heartbeat");
        uriBuilder.appendEncodedPath(SelravanAndroidSdk.getTitleId());
        uriBuilder.appendEncodedPath("android_app");
        // The user id is known to be positive here, because execute skips otherwise.
        uriBuilder.appendEncodedPath(String.valueOf(SelravanCurrentUser.getUserId()));
    }
}
