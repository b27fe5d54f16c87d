/*
 * Base for results of GI requests, built either from an OkHttp Response or from an exception. The
 * response constructor reads the status and whole body as text, copies the body into the error
 * message for non-2xx codes, then calls the subclass's parseResponseBody; the exception
 * constructor records the message and stack trace instead and skips parsing.
 */
package com.selravan.sdk.gi;

import com.selravan.sdk.util.SelravanUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class SelravanResponse
{
   protected String _body = "";
   protected String _correlationId;
   protected String _errorMessage;
   protected int _responseCode;

   public SelravanResponse()
   {
   }

   public SelravanResponse(final Response response, final String correlationId)
   {
      _correlationId = correlationId;

      _responseCode = response.code();
      final ResponseBody responseBody = response.body();

      if (responseBody != null)
      {
         try
         {
            // string() consumes and closes the body, so it can be read only once; if it throws,
            // _body stays "".
            _body = responseBody.string();
            SelravanUtil.sdkLog("Response Code: " + _responseCode + ". Response Body: " + _body);
         }
         catch (Exception e)
         {
            SelravanUtil.sdkLog("SelravanResponse silencing Exception while parsing responseBody.string(): " + e.getMessage());
         }
      }
      else
      {
         SelravanUtil.sdkLog("Response Code: " + _responseCode + ". No Response Body");
      }


      // Example: a 404 keeps its body text as the error message, while a 204 leaves the message
      // null.
      if (!isSuccess())
      {
         _errorMessage = _body;
      }

      // Runs inside this constructor, before subclass field initializers, so values it assigns to
      // subclass fields that have initializers are overwritten afterwards.
      parseResponseBody();
   }

   public SelravanResponse(final Exception exception, final String correlationId)
   {
      _body = "";
      // -1 makes isSuccess false for every exception-built response.
      _responseCode = -1;

      try (StringWriter stringWriter = new StringWriter(); PrintWriter printWriter = new PrintWriter(stringWriter))
      {
         _errorMessage = exception.getMessage();
         exception.printStackTrace(printWriter);
         // The stack trace becomes the body while the plain message goes to _errorMessage;
         // try-with-resources closes both writers.
         _body = stringWriter.toString();
      }
      catch (Exception e)
      {
         _body = null;
      }

      SelravanUtil.sdkLog(correlationId + " Exception: " + _errorMessage + (_body != null ? ". Body/Details: " + _body : ""));
   }

   public final String getBody()
   {
      return _body;
   }

   public final String getErrorMessage()
   {
      return _errorMessage;
   }

   public final int getResponseCode()
   {
      return _responseCode;
   }

   public boolean isSuccess()
   {
      // Only 200 to 299 count, so any 3xx that reaches here is treated as a failure.
      return _responseCode >= 200 && _responseCode < 300;
   }

   public abstract void parseResponseBody();
}
