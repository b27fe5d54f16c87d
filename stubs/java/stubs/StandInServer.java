/*
 * Runs one HTTPS server with in-memory state and routes each request by its Host header to one of
 * three handlers: the portal API, the portal web pages or the game server. Any other host or
 * unmatched path gets 404, and any exception gets 500 with its text. start builds the TLS context
 * from the key store named by the trust-store system properties, and repeat calls do nothing.
 * Users exist only after the login page signs one up, with ids from 1001 upward, so markPaid on an
 * id that was never signed up throws NullPointerException.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game portal and the game server, which can't be had here: one HTTPS server on
 * 127.0.0.1:443 with its own state. The host names reach it through -Djdk.net.hosts.file and its
 * certificate is trusted through -Djavax.net.ssl.trustStore (both made by android-build.sh).
 * <ul>
 * <li>portal API (test-sbox-gi.selravan.com): login, profile, apk-info, game-handshake (relayed to
 * the game server), heartbeat, payments (create, PUT);</li>
 * <li>portal web (test-sbox-www.selravan.net): the browser login page, which signs up a new user
 * and redirects to the app's login deep link, and the payment page, which redirects to the app's
 * payment deep link;</li>
 * <li>game server (game.evriren.net): the backend check and the catalogue of stubs/data.</li>
 * </ul>
 * Users are unpaid: a PUT fails and the payment page says cancel, unless markPaid says otherwise.
 */
public final class StandInServer
{
	public static final String GI_HOST = "test-sbox-gi.selravan.com";
	public static final String WEB_HOST = "test-sbox-www.selravan.net";
	public static final String GAME_HOST = "game.evriren.net";

	public static class User
	{
		public int id;
		public String nugt;
		public String nickname;
		public boolean paid;
		public int heartbeats;
	}

	public static final Map<Integer, User> users = new ConcurrentHashMap<>();
	public static final Map<String, Integer> payments = new ConcurrentHashMap<>();
	public static volatile int backendStatus = 200;
	private static HttpsServer server;

	private StandInServer()
	{
	}

	public static synchronized void start() throws Exception
	{
		if (server != null)
			return;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", StandInServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Marks a user as paid, or not: a test's own call. */
	public static void markPaid(int userId, boolean paid)
	{
		users.get(userId).paid = paid;
	}

	/**
	 * The browser's part: opens the page and gives the address it redirects to, the page itself
	 * when it does not.
	 */
	public static String browse(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return (location != null) ? location : url;
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		int status = 404;
		String body = "not found";
		try
		{
			String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
			String[] path = exchange.getRequestURI().getPath().replaceAll("^/|/$", "").split("/");
			Map<String, String> query = query(exchange.getRequestURI());
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Object[] reply = GI_HOST.equals(host) ? portalApi(exchange, path, query, request)
				: WEB_HOST.equals(host) ? portalWeb(exchange, path, query)
				: GAME_HOST.equals(host) ? gameServer(path, request) : null;
			if (reply != null)
			{
				status = (Integer) reply[0];
				body = (String) reply[1];
			}
		}
		catch (Exception e)
		{
			status = 500;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static Object[] reply(int status, Object body)
	{
		return new Object[] {status, (body instanceof String) ? body : new Gson().toJson(body)};
	}

	/** Paths are {call}/{titleId}/android_app/{userId}[/{paymentId}]; apk-info needs no user. */
	private static Object[] portalApi(HttpExchange exchange, String[] path,
		Map<String, String> query, String request) throws Exception
	{
		String method = exchange.getRequestMethod();
		if (path[0].equals("apk-info") && (path.length == 2))
		{
			Properties portal = load("portal.properties");
			Map<String, Object> info = new HashMap<>();
			info.put("version", Integer.parseInt(portal.getProperty("apk_version")));
			info.put("url", portal.getProperty("apk_url"));
			return reply(200, info);
		}
		if ((path.length < 4) || !path[2].equals("android_app"))
			return null;
		User user = users.get(Integer.parseInt(path[3]));
		String token = exchange.getRequestHeaders().getFirst("GI-NUGT");
		if ((user == null) || !user.nugt.equals(token))
			return reply(401, "unknown user or token");
		switch (path[0] + " " + method + " " + path.length)
		{
			case "login POST 4":
				return reply(200, profile(user, false));
			case "profile GET 4":
				return reply(200, profile(user, "1".equals(query.get("activeSub"))));
			case "heartbeat POST 4":
				user.heartbeats++;
				return reply(200, "{}");
			case "game-handshake POST 4":
				HttpsURLConnection game = (HttpsURLConnection) new URL("https://" + GAME_HOST
					+ "/proto_gs_api/selravan/handshake").openConnection();
				game.setRequestMethod("POST");
				game.setDoOutput(true);
				game.getOutputStream().write(String.valueOf(user.id).getBytes(StandardCharsets.UTF_8));
				Map<String, String> relayed = new HashMap<>();
				relayed.put("game_rc", String.valueOf(game.getResponseCode()));
				relayed.put("message", new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				return reply(200, relayed);
			case "payment POST 4":
				Map payment = new Gson().fromJson(request, Map.class);
				String paymentId = UUID.randomUUID().toString();
				payments.put(paymentId, user.id);
				payment.put("paymentId", paymentId);
				payment.put("next", "put");
				payment.put("transactionUrl", "https://" + WEB_HOST + "/payment/?paymentId=" + paymentId);
				return reply(200, payment);
			case "payment PUT 5":
				if (!Integer.valueOf(user.id).equals(payments.get(path[4])))
					return reply(404, "unknown payment");
				return user.paid ? reply(200, "{\"status\":\"purchase\"}") : reply(402, "payment required");
			default:
				return null;
		}
	}

	private static Object[] portalWeb(HttpExchange exchange, String[] path, Map<String, String> query)
	{
		String app = query.get("apn");
		if (path[0].equals("apk-browser-login"))
		{
			User user = new User();
			user.id = 1000 + users.size() + 1;
			user.nugt = UUID.randomUUID().toString();
			user.nickname = "player" + user.id;
			users.put(user.id, user);
			String result = Base64.getEncoder().encodeToString(
				new Gson().toJson(profile(user, false)).getBytes(StandardCharsets.UTF_8));
			return redirect(exchange, app + "://login?result=" + URLEncoder.encode(result, StandardCharsets.UTF_8));
		}
		if (path[0].equals("payment"))
		{
			String paymentId = query.get("paymentId");
			User user = users.get(payments.get(paymentId));
			return redirect(exchange, app + "://payment?paymentId=" + paymentId
				+ "&payment_tentative_status=" + (user.paid ? "purchase" : "cancel"));
		}
		return null;
	}

	private static Object[] gameServer(String[] path, String request) throws IOException
	{
		String call = String.join("/", path);
		if (call.equals("proto_gs_api/ping"))
			return reply(backendStatus, "");
		if (call.equals("proto_gs_api/selravan/handshake"))
			return reply(200, "welcome " + request);
		if (!call.equals("proto_gs_api/selravan/available_items") || !request.startsWith("available_items|"))
			return null;
		Properties catalogue = load("catalogue.properties");
		Map<String, Object> items = new LinkedHashMap<>();
		for (String id : request.substring("available_items|".length()).split(","))
		{
			String entry = catalogue.getProperty(id);
			if (entry == null)
				continue;
			Map<String, Object> item = new HashMap<>();
			item.put("title", entry.split("\\|")[0]);
			item.put("price", Integer.parseInt(entry.split("\\|")[1]));
			item.put("product_id", id);
			items.put(id, item);
		}
		return reply(200, items);
	}

	private static Map<String, Object> profile(User user, boolean withActiveSub)
	{
		Map<String, Object> profile = new LinkedHashMap<>();
		profile.put("nugt", user.nugt);
		profile.put("id", user.id);
		profile.put("nickname", user.nickname);
		profile.put("test", 1);
		profile.put("grade", 1);
		profile.put("language", "en");
		if (withActiveSub)
			profile.put("activeSub", user.paid ? "1" : "0");
		return profile;
	}

	private static Object[] redirect(HttpExchange exchange, String location)
	{
		exchange.getResponseHeaders().set("Location", location);
		return reply(302, "");
	}

	private static Map<String, String> query(URI uri)
	{
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null)
		{
			for (String pair : uri.getRawQuery().split("&"))
			{
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static Properties load(String name) throws IOException
	{
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("stubs.data", "stubs/data") + "/" + name))
		{
			properties.load(in);
		}
		return properties;
	}
}
