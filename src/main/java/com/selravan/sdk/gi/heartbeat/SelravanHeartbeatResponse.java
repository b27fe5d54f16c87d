/*
 * Wraps a heartbeat result. Skipped heartbeats count as success, and the response body is never
 * read.
 */
package com.selravan.sdk.gi.heartbeat;

import com.selravan.sdk.gi.SelravanResponse;

import okhttp3.Response;

public final class SelravanHeartbeatResponse extends SelravanResponse
{
    private boolean _wasHttpSkipped;

    public SelravanHeartbeatResponse(Response httpResponse)
    {
        super(httpResponse, null);
    }

    public SelravanHeartbeatResponse(Exception e)
    {
        super(e, SelravanHeartbeatResponse.class.getSimpleName());
    }

    public SelravanHeartbeatResponse()
    {
        // Keeps a skip caused by gating from being reported as a failure.
        _wasHttpSkipped = true;
    }

    @Override
    public boolean isSuccess()
    {
        return (_wasHttpSkipped || super.isSuccess());
    }

    /**
     * Nothing is parsed, so success rests only on the base HTTP result.
     */
    @Override
    public void parseResponseBody()
    {
    }
}
