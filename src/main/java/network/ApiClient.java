/*
 * Sends text POSTs to the game server on a new thread and posts the outcome to the main looper. A
 * successful response has its body parsed as a JSON object into a Gson Map, and any other status
 * passes the raw body as errorBody. Any exception, including a body that is not a JSON object,
 * reports failure with the exception's message. The status stays -1 unless a response arrived
 * first.
 */
package network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.evriren.AmtActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls to the game server, whose address is the manifest's game_server_url. A request runs off
 * the UI thread; its callback runs on the UI thread.
 */
public final class ApiClient
{
	public interface Callback
	{
		void onResult(boolean isSuccess, Map body, int statusCode, String errorBody);
	}

	private static final OkHttpClient client = new OkHttpClient();

	private ApiClient()
	{
	}

	/** POSTs body to the game server's path; a timeout of 0 or less keeps the default. */
	public static void request(String path, String body, long timeoutMs, Callback callback)
	{
		// The URL is resolved on the calling thread, from the active activity, before the worker
		// starts.
		String url = getServerUrl(AmtActivity.getActiveInstance()) + path;
		Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			boolean isSuccess = false;
			Map result = null;
			int statusCode = -1;
			String errorBody = null;
			try
			{
				// newBuilder shares the base client's connection pool and dispatcher, so a
				// per-call timeout does not create a new pool.
				OkHttpClient.Builder builder = client.newBuilder();
				if (timeoutMs > 0)
					builder.callTimeout(timeoutMs, TimeUnit.MILLISECONDS);
				Request request = new Request.Builder().url(url)
					.post(RequestBody.create(body, MediaType.get("text/plain; charset=utf-8")))
					.build();
				try (Response response = builder.build().newCall(request).execute())
				{
					statusCode = response.code();
					String text = response.body().string();
					isSuccess = response.isSuccessful();
					if (isSuccess)
					{
						JsonObject json = JsonParser.parseString(text).getAsJsonObject();
						// Gson maps JSON numbers to Double in a Map, so a field sent as 3 arrives
						// as 3.0.
						result = new Gson().fromJson(json, Map.class);
					}
					else
					{
						errorBody = text;
					}
				}
			}
			catch (Exception e)
			{
				isSuccess = false;
				// String.valueOf turns a null message into the text "null", so errorBody is never
				// null on this path.
				errorBody = String.valueOf(e.getMessage());
				AmtActivity.logIfDebug("ApiClient", "Request to " + url + " failed: " + e);
			}
			// These are copied to finals because the lambda may capture only effectively final
			// locals.
			final boolean success = isSuccess;
			final Map resultBody = result;
			final int code = statusCode;
			final String error = errorBody;
			mainHandler.post(() -> callback.onResult(success, resultBody, code, error));
		}, "ApiClient").start();
	}

	public static String getServerUrl(Context context)
	{
		try
		{
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("game_server_url");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
