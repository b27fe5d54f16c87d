/*
 * Checks sign-in and the portal calls of the Selravan SDK against StandInServer. It covers a
 * browser login on first launch, auto-login from the stored id and token afterwards, and a refused
 * token forcing a new login. It also covers the apk, handshake, heartbeat and profile calls and
 * manifest reading at initialize. The remaining tests cover the rules inside heartbeats, apk info,
 * the stored user, handshake parsing and payment event dispatch, reaching private SDK statics
 * through AppHost.field.
 */
package com.evriren.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanApi;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.SelravanPaymentEvents;
import com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse;
import com.selravan.sdk.gi.gamehandshake.SelravanGameHandshakeResponse;
import com.selravan.sdk.gi.heartbeat.SelravanHeartbeatRequest;
import com.selravan.sdk.gi.profile.SelravanProfileResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import stubs.AppHost;
import stubs.StandInServer;

public class SignInTest extends Harness
{
	@Test
	public void firstLaunchSignsInInTheBrowserAndTheNextByAutoLogin() throws Exception
	{
		GameActivity activity = launch();
		int userId = SelravanCurrentUser.getUserId();
		StandInServer.User user = StandInServer.users.get(userId);
		// The user id and token are also written as the files sdk_user_id and sdk_nugt in the
		// app's files directory.
		assertEquals(user.nugt, SelravanCurrentUser.getNUGT());
		assertEquals(String.valueOf(userId), read(activity, "sdk_user_id"));
		assertEquals(user.nugt, read(activity, "sdk_nugt"));
		AppHost.close(controller);

		// In a new process the stored id and token are enough: no browser login page opens and
		// auto-login succeeds for the same user.
		AppHost.newProcess();
		launch();
		assertNull(AppHost.openedPage("apk-browser-login"));
		assertTrue(AppHost.logs("SelravanSdk").contains("callAutoLoginApiIfNeeded() API call successful"));
		assertEquals(userId, SelravanCurrentUser.getUserId());
	}

	@Test
	public void aTokenThePortalRefusesSendsTheUserToTheBrowserLogin() throws Exception
	{
		launch();
		int userId = SelravanCurrentUser.getUserId();
		AppHost.close(controller);
		// Changing the server's token for the user makes auto-login fail in the next process,
		// which then signs in a different user who is valid and fresh.
		StandInServer.users.get(userId).nugt = "revoked";

		AppHost.newProcess();
		launch();
		assertTrue(AppHost.logs("SelravanSdk").stream().anyMatch(m -> m.contains("API response not unsuccessful")));
		assertNotEquals(userId, SelravanCurrentUser.getUserId());
		assertTrue(SelravanCurrentUser.isValidAndFresh());
	}

	@Test
	public void portalCallsReachThePortal() throws Exception
	{
		GameActivity activity = launch();
		int userId = SelravanCurrentUser.getUserId();

		// The server publishes a newer apk, so the update page opened in the browser names that
		// apk.
		SelravanApkInfoResponse apk = SelravanApi.checkForNewerPublishedApk();
		assertTrue(apk.isSuccess());
		assertTrue(apk.isNewerApkVersionAvailable());
		SelravanAndroidSdk.openApkUpdatePageInBrowser();
		assertNotNull(AppHost.openedPage("evriren-amt-42.apk"));

		// The handshake reports the game destination's status and body, here a welcome text
		// carrying the user id.
		SelravanGameHandshakeResponse handshake = SelravanApi.postGameHandshake();
		assertTrue(handshake.isSuccess());
		assertEquals(200, handshake.getDestinationResponseCode());
		assertEquals("welcome " + userId, handshake.getDestinationResponseBody());

		SelravanApi.sendHeartbeat();
		assertEquals(1, StandInServer.users.get(userId).heartbeats);

		SelravanProfileResponse profile = SelravanApi.getProfileWithActiveSub();
		assertEquals(userId, profile.getProfileObject().getId());
		assertFalse(profile.getProfileObject().isActiveSubscriber());
		// Marking the user paid turns the next profile fetch into an active subscriber.
		StandInServer.markPaid(userId, true);
		assertTrue(SelravanApi.getProfileWithActiveSub().getProfileObject().isActiveSubscriber());
	}

	@Test
	public void initializeReadsTheManifestAndRefusesBadPackageNames() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// An underscore in the package name is refused with this message, and an upper-case letter
		// is refused as well.
		assertEquals("Android PackageName cannot contain underscores due to a limitation with Android OS and capturing intents from browsers",
			assertThrows(RuntimeException.class, () -> SelravanAndroidSdk.initialize(named(app, "com.evriren_game"))).getMessage());
		assertThrows(RuntimeException.class, () -> SelravanAndroidSdk.initialize(named(app, "com.Evriren.game")));

		// The manifest meta-data is edited in place. Each sdk_env picks a host, and an empty value
		// means production.
		Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
			.applicationInfo.metaData;
		String[][] envs = {{"test", "test-sbox-gi.selravan.com"}, {"stage", "stage-gi.selravan.com"},
			{"sandbox", "sbox-gi.selravan.com"}, {"production", "gi.selravan.com"}, {"", "gi.selravan.com"}};
		for (String[] env : envs)
		{
			AppHost.newProcess();
			metaData.putString("sdk_env", env[0]);
			SelravanAndroidSdk.initialize(app);
			assertEquals(env[1], SelravanAndroidSdk.getGiDomain());
			assertEquals(env[0].isEmpty() ? "production" : env[0], SelravanAndroidSdk.getEnvironment());
		}
		AppHost.newProcess();
		// An unknown sdk_env and a missing sdk_tid each stop initialize with a RuntimeException.
		metaData.putString("sdk_env", "qa");
		assertEquals("invalid sdk_env in manifest",
			assertThrows(RuntimeException.class, () -> SelravanAndroidSdk.initialize(app)).getMessage());
		metaData.putString("sdk_env", "test");
		metaData.remove("sdk_tid");
		assertEquals("sdk_tid not found in Manifest",
			assertThrows(RuntimeException.class, () -> SelravanAndroidSdk.initialize(app)).getMessage());
	}

	@Test
	public void heartbeatsAreSkippedByTheirRules() throws Exception
	{
		assertTrue(new SelravanHeartbeatRequest().execute().isSuccess());
		launch();
		int userId = SelravanCurrentUser.getUserId();
		// With _environment set to production, a heartbeat right after launch is not counted.
		// Moving _lastHeartbeatEpoch back 7,200,001 ms lets the next one through.
		AppHost.field("com.selravan.sdk.SelravanAndroidSdk", "_environment").set(null, "production");
		SelravanApi.sendHeartbeat();
		assertEquals(0, StandInServer.users.get(userId).heartbeats);
		AppHost.field("com.selravan.sdk.gi.heartbeat.SelravanHeartbeatRequest", "_lastHeartbeatEpoch")
			.set(null, System.currentTimeMillis() - 7200001L);
		SelravanApi.sendHeartbeat();
		assertEquals(1, StandInServer.users.get(userId).heartbeats);
		// After clearUserData the request still reports success, but the server's count stays at
		// 1.
		SelravanCurrentUser.clearUserData();
		AppHost.field("com.selravan.sdk.SelravanAndroidSdk", "_environment").set(null, "test");
		assertTrue(new SelravanHeartbeatRequest().execute().isSuccess());
		assertEquals(1, StandInServer.users.get(userId).heartbeats);
	}

	@Test
	public void apkInfoIsAskedOnceAnHour() throws Exception
	{
		launch();
		assertTrue(SelravanApi.checkForNewerPublishedApk().isSuccess());
		// The second check follows right after the first and reports success with response code 0.
		// With _publishedVersionCode set to 41, it finds no newer apk.
		StandInServer.users.clear();
		AppHost.field("com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse", "_publishedVersionCode").set(null, 41);
		SelravanApkInfoResponse skipped = SelravanApi.checkForNewerPublishedApk();
		assertTrue(skipped.isSuccess());
		assertEquals(0, skipped.getResponseCode());
		assertFalse(skipped.isNewerApkVersionAvailable());
	}

	@Test
	public void storedUserIsRestoredOnlyWithIdAndToken() throws Exception
	{
		SelravanAndroidSdk.initialize(RuntimeEnvironment.getApplication());
		// Saved user data comes back in a new process with its token and nickname but not as
		// fresh. After clearUserData the id reads 0 and the token reads as the string "null".
		SelravanCurrentUser.saveUserInfo("token", 7, "nick", 1, 2, "de", false);
		AppHost.newProcess();
		SelravanAndroidSdk.initialize(RuntimeEnvironment.getApplication());
		assertEquals("token", SelravanCurrentUser.getNUGT());
		assertEquals("nick", SelravanCurrentUser.getUserNickname());
		assertFalse(SelravanCurrentUser.isFresh());
		assertFalse(SelravanCurrentUser.isValidAndFresh());

		SelravanCurrentUser.clearUserData();
		AppHost.newProcess();
		SelravanAndroidSdk.initialize(RuntimeEnvironment.getApplication());
		assertEquals(0, SelravanCurrentUser.getUserId());
		assertEquals("null", SelravanCurrentUser.getNUGT());
	}

	@Test
	public void handshakeNeedsAPositiveGameCode() throws Exception
	{
		// A game_rc of "0" fails with the body's message, and a body without game_rc fails. Status
		// 500 fails even with game_rc "200", and a non-numeric game_rc throws
		// NumberFormatException from the constructor.
		SelravanGameHandshakeResponse zero = new SelravanGameHandshakeResponse(response(200, "{\"game_rc\":\"0\",\"message\":\"closed\"}"));
		assertFalse(zero.isSuccess());
		assertEquals("closed", zero.getErrorMessage());
		assertFalse(new SelravanGameHandshakeResponse(response(200, "{\"message\":\"none\"}")).isSuccess());
		assertFalse(new SelravanGameHandshakeResponse(response(500, "{\"game_rc\":\"200\"}")).isSuccess());
		assertThrows(NumberFormatException.class, () -> new SelravanGameHandshakeResponse(response(200, "{\"game_rc\":\"x\"}")));
	}

	@Test
	public void paymentEventsReachEveryListenerInOrder()
	{
		List<String> heard = new ArrayList<>();
		SelravanPaymentEvents.SelravanPaymentEventListener first = listener("first", heard);
		// Adding "first" twice makes it hear the cancel twice. Removing it once takes out its
		// earlier entry, so the failure reaches "second" before "first". A listener that removes
		// itself during onCompletePayment does not stop "first" or "third" from hearing p3.
		SelravanPaymentEvents.addEventListener(first);
		SelravanPaymentEvents.addEventListener(listener("second", heard));
		SelravanPaymentEvents.addEventListener(first);
		SelravanPaymentEvents.getInstance().onCancelPayment("p1");
		SelravanPaymentEvents.removeEventListener(first);
		SelravanPaymentEvents.getInstance().onGenericPaymentFailure("p2", "why");
		SelravanPaymentEvents.addEventListener(new SelravanPaymentEvents.SelravanPaymentEventListener()
		{
			public void onCancelPayment(String id) {}
			public void onCompletePayment(String id)
			{
				SelravanPaymentEvents.removeEventListener(this);
			}
			public void onErrorFromGamePaymentHandlerServer(String json) {}
			public void onGenericPaymentFailure(String id, String message) {}
		});
		SelravanPaymentEvents.addEventListener(listener("third", heard));
		SelravanPaymentEvents.getInstance().onCompletePayment("p3");
		assertEquals(List.of("first cancel p1", "second cancel p1", "first cancel p1",
			"second failure p2 why", "first failure p2 why", "second complete p3", "first complete p3",
			"third complete p3"), heard);
	}

	/**
	 * Records each event as "<name> <kind> <id>" so the whole order can be compared as one list.
	 */
	private static SelravanPaymentEvents.SelravanPaymentEventListener listener(String name, List<String> heard)
	{
		return new SelravanPaymentEvents.SelravanPaymentEventListener()
		{
			public void onCancelPayment(String id)
			{
				heard.add(name + " cancel " + id);
			}

			public void onCompletePayment(String id)
			{
				heard.add(name + " complete " + id);
			}

			public void onErrorFromGamePaymentHandlerServer(String json)
			{
				heard.add(name + " error " + json);
			}

			public void onGenericPaymentFailure(String id, String message)
			{
				heard.add(name + " failure " + id + " " + message);
			}
		};
	}

	/**
	 * Builds an OkHttp response with the given status and JSON body, so handshake responses can be
	 * constructed directly.
	 */
	private static Response response(int code, String body)
	{
		return new Response.Builder().request(new Request.Builder().url("https://gi.test/").build())
			.protocol(Protocol.HTTP_1_1).code(code).message("").body(ResponseBody.create(body, null)).build();
	}

	/**
	 * Wraps the app context with another package name to test the package-name rules.
	 */
	private static Context named(Context base, String packageName)
	{
		return new ContextWrapper(base)
		{
			@Override
			public String getPackageName()
			{
				return packageName;
			}
		};
	}

	/**
	 * Reads a file from the app's files directory as a string in the platform's default charset.
	 */
	private static String read(Context context, String name) throws Exception
	{
		return new String(java.nio.file.Files.readAllBytes(new File(context.getFilesDir(), name).toPath()));
	}
}
