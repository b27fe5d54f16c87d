/*
 * Reads the handshake reply as a flat JSON object of string values. It takes the game server code
 * from "game_rc" and its text from "message". Success needs both base HTTP success and a positive
 * game code. When no positive code arrives, the message becomes the error message.
 */
package com.selravan.sdk.gi.gamehandshake;

import com.google.gson.reflect.TypeToken;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanResponse;

import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Response;

public final class SelravanGameHandshakeResponse extends SelravanResponse
{
    /**
     * 0 means the key was absent or the body was never parsed.
     */
    private int _gameServerResponseCode;
    private String _gameServerResponseBody;

    public SelravanGameHandshakeResponse(Response httpResponse)
    {
        super(httpResponse, null);
    }

    public SelravanGameHandshakeResponse(Exception e)
    {
        super(e, SelravanGameHandshakeResponse.class.getSimpleName());
    }

    public int getDestinationResponseCode()
    {
        return _gameServerResponseCode;
    }

    public String getDestinationResponseBody()
    {
        return _gameServerResponseBody;
    }

    @Override
    public boolean isSuccess()
    {
        // Example: an HTTP success whose body has "game_rc" as "0", or no "game_rc" at all, still
        // reports failure.
        return super.isSuccess() && (_gameServerResponseCode > 0);
    }

    @SuppressWarnings("serial")
    @Override
    public void parseResponseBody()
    {
        if (super.isSuccess())
        {
            final Type gsonType = new TypeToken<HashMap<String, String>>(){}.getType();
            final HashMap<String, String> map = SelravanAndroidSdk.GSON.fromJson(_body, gsonType);
            // A non-numeric value here makes the parseInt below throw NumberFormatException.
            final String responseCode = map.get("game_rc");

            if (responseCode != null)
            {
                _gameServerResponseCode = Integer.parseInt(responseCode);
            }

            _gameServerResponseBody = map.get("message");

            // Copies the server's text into the error message so callers see why the handshake
            // failed.
            if (_gameServerResponseCode == 0)
            {
                _errorMessage = _gameServerResponseBody;
            }
        }
    }
}
