/*
 * Template for one HTTPS call to the GI domain: a subclass adds the path in buildEndpoint, fills
 * _urlQueryParams and optionally _body and the method, then execute builds the URL, attaches the
 * session token header, runs the call through OkHttp wrapped by Firebase performance monitoring
 * and hands the result to getSelravanResponse. Any exception on the way, including one from the
 * subclass hooks, becomes the subclass's getExceptionResponse instead of being thrown.
 */
package com.selravan.sdk.gi;

import android.net.Uri;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.util.SelravanUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class SelravanRequest<T extends SelravanResponse>
{
   /**
    * Defaults to GET; setMethod ignores empty values.
    */
   private String _method = "GET";

   protected final Map<String, String> _urlQueryParams = new HashMap<>();

   protected String _body;

   public abstract void buildEndpoint(final Uri.Builder uriBuilder);

   public T execute()
   {
      try
      {
         final Uri.Builder builder = new Uri.Builder();
         builder.scheme("https");
         builder.authority(SelravanAndroidSdk.getGiDomain());

         buildEndpoint(builder);

         // Null values are skipped rather than sent as empty parameters; HashMap gives no fixed
         // parameter order.
         for (final Map.Entry<String, String> entry : _urlQueryParams.entrySet())
         {
            if (entry.getValue() != null)
            {
               builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
         }

         final String urlString = builder.build().toString();

         SelravanUtil.sdkLog(_method + ": " + urlString);

         if (_body != null)
         {
            SelravanUtil.sdkLog(_method + " body: " + _body);
         }
         else
         {
            // Replacing null with "" lets RequestBody.create build an empty JSON body for non-GET
            // methods; a second execute on the same object logs no body.
            _body = "";
         }

         Request.Builder requestBuilder = new Request.Builder();
         // OkHttp requires GET to have no body; the check ignores case, so "get" counts too, while
         // every other method gets a JSON body, empty if none was set.
         if ("get".equalsIgnoreCase(_method)) {
            requestBuilder = requestBuilder.method(_method, null);
         } else {
            requestBuilder = requestBuilder
                    .method(_method, RequestBody.create(_body, MediaType.get("application/json")));
         }
         // The token comes from SelravanCurrentUser, which may reload it from local files; a null
         // value makes OkHttp's addHeader throw, landing in the catch below.
         final Request request = requestBuilder
                 .url(urlString)
                 .addHeader("GI-NUGT", SelravanCurrentUser.getNUGT())
                 .build();

         for (int i = 0; i < request.headers().size(); i++)
         {
            final String headerName = request.headers().name(i);
            // The session token header is masked so it never reaches the log
            final String headerValue = "GI-NUGT".equalsIgnoreCase(headerName) ? "***" : request.headers().get(headerName);
            SelravanUtil.sdkLog("Header: " + headerName + " -> " + headerValue);
         }

         // A new client is built from the builder for each call, and the call blocks until the
         // response arrives; on Android's main thread the network call throws and ends in the
         // catch.
         Response response = FirebasePerfOkHttpClient.execute(SelravanAndroidSdk.getOkHttpClient().build().newCall(request));

         return getSelravanResponse(response);
      }

      catch (Exception e)
      {
         e.printStackTrace();
         SelravanUtil.sdkLog("SelravanRequest.execute() Exception: " + e.getMessage());

         return getExceptionResponse(e);
      }
   }

   public abstract T getExceptionResponse(final Exception e);

   public abstract T getSelravanResponse(final Response response);

   public final void setMethod(final String method)
   {
      if (!SelravanUtil.isEmpty(method))
      {
         _method = method;
      }
   }
}
