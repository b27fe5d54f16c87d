/*
 * Probes whether a server is reachable and reports the outcome through one callback invocation.
 * checkConnectionAsync runs checkConnection on a new thread, so the callback fires on that thread;
 * checkConnection itself blocks its caller for up to the 3-second connect and read timeouts. The
 * callback gets 0 when the HTTP status is in the accepted list, the raw status otherwise, -1 when
 * the active network has no capabilities, and -2 when anything throws, together with the exception
 * message.
 */
package com.evriren;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public abstract class OnlineChecker {

	public interface ResultCallback {
		void onResult(int code, String errorText);
	}

	public static void checkConnectionAsync(Context context, String url, Integer[] correctResponseCodes, ResultCallback callback) {
		new Thread(() -> {
				checkConnection(context, url, correctResponseCodes, callback);
		}).start();
	}

	public static void checkConnection(Context context, String url, Integer[] correctResponseCodes, ResultCallback callback) {
		int result = 1;
		String error = null;
		try {
			ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkCapabilities nc = conManager.getNetworkCapabilities(conManager.getActiveNetwork());
			if (nc != null) {
				// The device is connected to network
				AmtActivity.logIfDebug("OnlineChecker", "Connection is ready. Try to ping server.");
				SSLContext sc = SSLContext.getInstance("TLSv1.3");
				sc.init(null, null, null);
				// The cast requires an https URL; a plain http connection fails the cast and ends
				// as result -2.
				HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
				connection.setSSLSocketFactory(sc.getSocketFactory());
				connection.setConnectTimeout(3000);
				connection.setReadTimeout(3000);
				try {
					connection.connect();
					result = connection.getResponseCode();
				} finally {
					connection.disconnect();
				}

				AmtActivity.logIfDebug("OnlineChecker", "Connection response received");

				// Example: with accepted codes {200, 204}, a 204 reply gives 0, while a 503 reply
				// is passed on as 503 with null error text.
				if (Arrays.asList(correctResponseCodes).contains(Integer.valueOf(result)))
					result = 0;
				else
					AmtActivity.logIfDebug("OnlineChecker", "Invalid response code: " + result);
			} else {
				// The device is offline
				AmtActivity.logIfDebug("OnlineChecker", "Device Offline");
				result = -1;
			}
		} catch (Exception e) {
			error = e.getMessage();
			AmtActivity.logIfDebug("OnlineChecker", "Fail to check internet connection: " + e.getLocalizedMessage());
			result = -2;
		}

		callback.onResult(result, error);
	}
}
