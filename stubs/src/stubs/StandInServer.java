package stubs;

import app.security.crypto.ActivationPayload;
import app.security.crypto.CryptoConstants;
import app.security.crypto.KeyCodec;
import app.security.json.JsonMapper;
import app.security.transport.SslTrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import gov.dravenix.soa.smc.api.ActivationFinishRequest;
import gov.dravenix.soa.smc.api.ActivationFinishResponse;
import gov.dravenix.soa.smc.api.ActivationStartRequest;
import gov.dravenix.soa.smc.api.ActivationStartResponse;
import gov.dravenix.soa.smc.api.EncryptionKeyUpdateRequest;
import gov.dravenix.soa.smc.api.EncryptionKeyUpdateResponse;
import gov.dravenix.soa.smc.api.StandardJsonErrorResponse;
import gov.dravenix.soa.smc.api.TokenRefreshRequest;
import gov.dravenix.soa.smc.api.TokenRefreshResponse;
import gov.dravenix.soa.smc.api.UserInfoRequest;
import gov.dravenix.soa.smc.api.UserLoginRequest;
import gov.dravenix.soa.smc.api.UserLoginResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the app's servers, on this machine only (localhost), so that the app's own code can
 * run and be tested here:
 * <ul>
 * <li>the secure account server (activation start and finish, login, user info, token refresh, key
 * update) over HTTPS on SECURE_PORT, with the localhost certificate that the app's trust store holds.
 * It follows the app's protocol (see app.security.transport.SslTrustManager) and reuses the app's
 * message classes, JsonMapper and crypto helpers. The one-time code is "texted" by printing it.</li>
 * <li>the redelivery (QRRS) and version-check APIs over plain HTTP on PLAIN_PORT.</li>
 * </ul>
 * Every answer is computed from the request and what the stand-in has recorded. Settings are in
 * stubs/stand-in.properties (each may be overridden by a system property stubs.NAME), users in
 * stubs/users.json. Alone: mvn -q test-compile exec:java; in a test: start() and reset().
 */
public final class StandInServer
{
	public static final int SECURE_PORT = 18443;
	public static final int PLAIN_PORT = 18080;

	/** System property holding the running listeners, so a copy of this class loaded by another class loader in this JVM (another Robolectric sandbox) can take the ports over. */
	private static final String RUNNING = "stubs.StandInServer.running";
	private static final SecureRandom RANDOM = new SecureRandom();

	private record Activation(String phone, String code, String datestamp, long expires) {}

	private record Token(String user, long expires) {}

	private static final class Device
	{
		byte[] key;
		long keyExpires;
	}

	/** A refusal: an error status with a StandardJsonErrorResponse whose code is ActivationManager.errorCodes' code for the message. */
	private static final class Refusal extends Exception
	{
		final int status;
		final String code;

		Refusal(int status, String code, String message)
		{
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private record Reply(int status, String type, byte[] body, String iv) {}

	private interface Handler
	{
		Reply handle(HttpExchange exchange) throws Exception;
	}

	private static List<HttpServer> running;
	private static final Properties settings = new Properties();
	private static Map<String, Map<String, String>> users;
	private static String oldestSupported;
	private static String latest;
	private static final Map<String, Activation> activations = new HashMap<>();
	private static final Map<String, Device> devices = new HashMap<>();
	private static final Map<String, Token> accessTokens = new HashMap<>();
	private static final Map<String, String> refreshTokens = new HashMap<>();
	private static final Map<String, String> texted = new HashMap<>();
	private static final Set<String> openSessions = new HashSet<>();

	static
	{
		reset();
	}

	private StandInServer()
	{
	}

	public static void main(String[] args) throws InterruptedException
	{
		start();
		System.out.println("[stand-in] serving https://localhost:" + SECURE_PORT + " and http://localhost:" + PLAIN_PORT
				+ " (test user jsmith / Passw0rd!); Ctrl-C stops it");
		Thread.currentThread().join();
	}

	/** Starts both listeners on localhost, unless this copy already serves them. */
	public static synchronized void start()
	{
		Object current = System.getProperties().get(RUNNING);
		if (running != null && running == current)
		{
			return;
		}
		if (current instanceof List)
		{
			for (Object server : (List<?>) current)
			{
				((HttpServer) server).stop(0);
			}
		}
		try
		{
			InetAddress loopback = InetAddress.getLoopbackAddress();
			HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, SECURE_PORT), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
			route(secure, "/activation/start", StandInServer::activationStart);
			route(secure, "/activation/finish", StandInServer::activationFinish);
			route(secure, "/activation/rekey", StandInServer::keyUpdate);
			route(secure, "/user/login", StandInServer::userLogin);
			route(secure, "/user/info", StandInServer::userInfo);
			route(secure, "/token/refresh", StandInServer::tokenRefresh);
			HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, PLAIN_PORT), 0);
			route(plain, "/qrrs", StandInServer::qrrs);
			route(plain, "/version", StandInServer::version);
			secure.start();
			plain.start();
			running = List.of(secure, plain);
			System.getProperties().put(RUNNING, running);
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new IllegalStateException("the stand-in server could not start", e);
		}
	}

	/** Closes both listeners (requests then fail as with a server that is down); start() opens them again. */
	public static void stop()
	{
		List<HttpServer> servers;
		synchronized (StandInServer.class)
		{
			servers = running;
			running = null;
			if (servers != null)
			{
				System.getProperties().remove(RUNNING, servers);
			}
		}
		if (servers != null)
		{
			for (HttpServer server : servers)
			{
				server.stop(0);
			}
		}
	}

	/** Default settings; forgets activations, devices, tokens, texted codes and web sessions. */
	public static synchronized void reset()
	{
		try (InputStream in = StandInServer.class.getResourceAsStream("stand-in.properties"))
		{
			settings.clear();
			settings.load(in);
			for (String name : settings.stringPropertyNames())
			{
				settings.setProperty(name, System.getProperty("stubs." + name, settings.getProperty(name)));
			}
			users = JsonMapper.fromJson(new String(resource("users.json"), StandardCharsets.UTF_8), Map.class);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("the stand-in's settings could not be read", e);
		}
		oldestSupported = settings.getProperty("oldest_supported");
		latest = settings.getProperty("latest");
		activations.clear();
		devices.clear();
		accessTokens.clear();
		refreshTokens.clear();
		texted.clear();
		openSessions.clear();
	}

	/** The one-time code last "texted" to that number, or null. */
	public static synchronized String lastTextedCode(String phoneNumber)
	{
		return texted.get(phoneNumber);
	}

	/** The versions the version check judges by; null (or any unreadable version) makes it answer an error. */
	public static synchronized void setVersions(String oldestSupportedVersion, String latestVersion)
	{
		oldestSupported = oldestSupportedVersion;
		latest = latestVersion;
	}

	/** Every device's long-term key counts as expired from now on: login is refused until a key update. */
	public static synchronized void expireKeys()
	{
		for (Device device : devices.values())
		{
			device.keyExpires = System.currentTimeMillis();
		}
	}

	/** Closes the web sessions; the next user-info request of a user opens that user's again. */
	public static synchronized void expireSessions()
	{
		openSessions.clear();
	}

	//> SECURE ENDPOINTS

	private static Reply activationStart(HttpExchange exchange) throws Exception
	{
		ActivationStartRequest request;
		try
		{
			request = JsonMapper.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					ActivationStartRequest.class);
		}
		catch (IllegalArgumentException e)
		{
			throw new Refusal(400, "0213000e", "Invalid object syntax (malformed JSON payload)");
		}
		String phone = request.getPhoneNumber();
		if (phone == null || phone.isEmpty())
		{
			throw new Refusal(400, "beae1343", "Empty isdn parameter");
		}
		if (!phone.matches("\\d{10}"))
		{
			throw new Refusal(400, "1dd3e5e3", "Malformed isdn parameter");
		}
		long now = System.currentTimeMillis();
		String uuid = UUID.randomUUID().toString();
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		long expires = now + number("otac_lifetime_seconds") * 1000;
		Activation activation = new Activation(phone, code, dateText(now), expires);
		activations.put(uuid, activation);
		texted.put(phone, code);
		System.out.println("[stand-in] text message to " + phone + ": your one-time code is " + code);
		return json(new ActivationStartResponse(uuid, dateText(expires), activation.datestamp()));
	}

	/** Decrypts with the key and IV derived from the activation's record and the code it texted. */
	private static Reply activationFinish(HttpExchange exchange) throws Exception
	{
		String uuid = exchange.getRequestHeaders().getFirst(SslTrustManager.UUID_HEADER);
		Activation activation = uuid == null ? null : activations.get(uuid);
		if (activation == null)
		{
			throw new Refusal(404, "92e08ae6", "Activation never initiated on requested id");
		}
		if (System.currentTimeMillis() > activation.expires())
		{
			throw new Refusal(400, "b65dc342", "Expired OTAC");
		}
		ActivationPayload payload = new ActivationPayload(activation.phone(), uuid, activation.datestamp(), activation.code());
		byte[] key = payload.keyBytes();
		decrypt(exchange, key, payload.encode(), ActivationFinishRequest.class);
		activations.remove(uuid);
		Device device = new Device();
		devices.put(uuid, device);
		renewKey(device);
		return encrypted(key, new ActivationFinishResponse(KeyCodec.encodeBase64(device.key), dateText(device.keyExpires)));
	}

	private static Reply userLogin(HttpExchange exchange) throws Exception
	{
		Device device = device(exchange, false);
		UserLoginRequest request = decrypt(exchange, device.key, null, UserLoginRequest.class);
		Map<String, String> user = users.get(request.getUsername());
		if (user == null || !user.get("password").equals(request.getPassword()))
		{
			throw new Refusal(403, "ad40f828", "Invalid username or password");
		}
		String refreshToken = randomText();
		refreshTokens.put(refreshToken, request.getUsername());
		return encrypted(device.key, new UserLoginResponse(newAccessToken(request.getUsername()), number("token_lifetime_seconds"),
				refreshToken, "Bearer"));
	}

	/** Answers the user's profile (users.json without the password) and opens the user's web session. */
	private static Reply userInfo(HttpExchange exchange) throws Exception
	{
		Device device = device(exchange, false);
		decrypt(exchange, device.key, null, UserInfoRequest.class);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Token token = authorization == null || !authorization.startsWith("Bearer ") ? null
				: accessTokens.get(authorization.substring("Bearer ".length()));
		if (token == null)
		{
			throw new Refusal(401, "7936f5cb", "OAuth access token failed format verification");
		}
		if (System.currentTimeMillis() >= token.expires())
		{
			throw new Refusal(401, "9dced614", "OAuth access token expired");
		}
		openSessions.add(token.user());
		Map<String, String> profile = new LinkedHashMap<>(users.get(token.user()));
		profile.remove("password");
		return encrypted(device.key, profile);
	}

	private static Reply tokenRefresh(HttpExchange exchange) throws Exception
	{
		Device device = device(exchange, false);
		TokenRefreshRequest request = decrypt(exchange, device.key, null, TokenRefreshRequest.class);
		String user = request.getRefreshToken() == null ? null : refreshTokens.get(request.getRefreshToken());
		if (user == null)
		{
			throw new Refusal(401, "979B8551", "OAuth refresh token failed format verification");
		}
		return encrypted(device.key, new TokenRefreshResponse(newAccessToken(user), number("token_lifetime_seconds")));
	}

	/** Accepts an expired key (that is what it renews); the reply is encrypted under the old key. */
	private static Reply keyUpdate(HttpExchange exchange) throws Exception
	{
		Device device = device(exchange, true);
		byte[] oldKey = device.key;
		decrypt(exchange, oldKey, null, EncryptionKeyUpdateRequest.class);
		renewKey(device);
		return encrypted(oldKey, new EncryptionKeyUpdateResponse(KeyCodec.encodeBase64(device.key), dateText(device.keyExpires)));
	}

	private static Device device(HttpExchange exchange, boolean expiredKeyAllowed) throws Refusal
	{
		String uuid = exchange.getRequestHeaders().getFirst(SslTrustManager.UUID_HEADER);
		Device device = uuid == null ? null : devices.get(uuid);
		if (device == null)
		{
			throw new Refusal(401, "9CFABC7D", "Crypto Key lookup failed");
		}
		if (!expiredKeyAllowed && System.currentTimeMillis() >= device.keyExpires)
		{
			throw new Refusal(401, "8d4861bf", "Expired key");
		}
		return device;
	}

	/** The request body decrypted and read; iv null means the IV from the request's header. */
	private static <T> T decrypt(HttpExchange exchange, byte[] key, byte[] iv, Class<T> type) throws Refusal, IOException
	{
		byte[] body = exchange.getRequestBody().readAllBytes();
		try
		{
			byte[] ivBytes = iv != null ? iv : KeyCodec.decodeBase64(exchange.getRequestHeaders().getFirst(SslTrustManager.IV_HEADER));
			byte[] json = KeyCodec.aes(Cipher.DECRYPT_MODE, KeyCodec.toSecretKey(key), ivBytes, body);
			return JsonMapper.fromJson(new String(json, StandardCharsets.UTF_8), type);
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			throw new Refusal(400, "20592d87", "Decryption failed");
		}
	}

	/** Gives the device a new random long-term key (AES-256) and expiry. */
	private static void renewKey(Device device)
	{
		device.key = KeyCodec.randomBytes(32);
		device.keyExpires = System.currentTimeMillis() + number("key_lifetime_days") * 24 * 3600 * 1000;
	}

	private static String newAccessToken(String user)
	{
		String token = randomText();
		accessTokens.put(token, new Token(user, System.currentTimeMillis() + number("token_lifetime_seconds") * 1000));
		return token;
	}

	//> PLAIN ENDPOINTS

	/** The session is the web view's JSESSIONID cookie, which names a user whose web session the user-info call opened. */
	private static Reply qrrs(HttpExchange exchange) throws Exception
	{
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String session = "";
		for (String pair : (cookie == null ? "" : cookie).split(";"))
		{
			if (pair.trim().startsWith("JSESSIONID="))
			{
				session = pair.trim().substring("JSESSIONID=".length());
			}
		}
		if (!openSessions.contains(session))
		{
			return json(Map.of("errCode", "0x10C801", "errMsg", "Session expired"));
		}
		if (!settings.getProperty("client_id").equals(form.get("client_id")))
		{
			return json(Map.of("errCode", "0x10C802", "errMsg", "Unknown client id"));
		}
		return json(Map.of("token", randomText(), "createDate", dateText(System.currentTimeMillis())));
	}

	private static Reply version(HttpExchange exchange)
	{
		int[] client = version(form(exchange.getRequestURI().getRawQuery()).get("client_version"));
		int[] oldest = version(oldestSupported);
		int[] newest = version(latest);
		if (client == null || oldest == null || newest == null)
		{
			return json(Map.of("error", "unreadable version"));
		}
		return json(Map.of("supported", compare(client, oldest) >= 0, "latest", compare(client, newest) >= 0));
	}

	private static int[] version(String text)
	{
		if (text == null || !text.matches("\\d+(\\.\\d+)*"))
		{
			return null;
		}
		String[] parts = text.split("\\.");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			numbers[i] = Integer.parseInt(parts[i]);
		}
		return numbers;
	}

	private static int compare(int[] a, int[] b)
	{
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			int difference = (i < a.length ? a[i] : 0) - (i < b.length ? b[i] : 0);
			if (difference != 0)
			{
				return difference;
			}
		}
		return 0;
	}

	private static Map<String, String> form(String text)
	{
		Map<String, String> fields = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&"))
		{
			int split = pair.indexOf('=');
			if (split > 0)
			{
				fields.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	//> PLUMBING

	private static void route(HttpServer server, String path, Handler handler)
	{
		server.createContext(path, exchange -> {
			try
			{
				Reply reply;
				try
				{
					synchronized (StandInServer.class)
					{
						reply = handler.handle(exchange);
					}
				}
				catch (Refusal refusal)
				{
					System.out.println("[stand-in] " + path + " refused: " + refusal.getMessage());
					byte[] error = JsonMapper.toJson(new StandardJsonErrorResponse(refusal.code, refusal.getMessage()))
							.getBytes(StandardCharsets.UTF_8);
					reply = new Reply(refusal.status, SslTrustManager.JSON, error, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
				}
				exchange.getResponseHeaders().set("Content-Type", reply.type());
				// one exchange a connection: no client keeps a connection that a restart or another sandbox's copy would leave hanging
				exchange.getResponseHeaders().set("Connection", "close");
				if (reply.iv() != null)
				{
					exchange.getResponseHeaders().set(SslTrustManager.IV_HEADER, reply.iv());
				}
				exchange.sendResponseHeaders(reply.status(), reply.body().length);
				exchange.getResponseBody().write(reply.body());
			}
			finally
			{
				exchange.close();
			}
		});
	}

	private static Reply json(Object value)
	{
		return new Reply(200, SslTrustManager.JSON, JsonMapper.toJson(value).getBytes(StandardCharsets.UTF_8), null);
	}

	/** The value as JSON, encrypted under the key with a fresh IV, which the reply carries for the next request. */
	private static Reply encrypted(byte[] key, Object value) throws GeneralSecurityException
	{
		byte[] iv = KeyCodec.randomBytes(CryptoConstants.IV_LENGTH);
		byte[] body = KeyCodec.aes(Cipher.ENCRYPT_MODE, KeyCodec.toSecretKey(key), iv,
				JsonMapper.toJson(value).getBytes(StandardCharsets.UTF_8));
		return new Reply(200, SslTrustManager.ENCRYPTED, body, KeyCodec.encodeBase64(iv));
	}

	private static SSLContext serverContext() throws IOException, GeneralSecurityException
	{
		char[] password = settings.getProperty("keystore_password").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = StandInServer.class.getResourceAsStream("stand-in.p12"))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static byte[] resource(String name) throws IOException
	{
		try (InputStream in = StandInServer.class.getResourceAsStream(name))
		{
			return in.readAllBytes();
		}
	}

	private static long number(String setting)
	{
		return Long.parseLong(settings.getProperty(setting));
	}

	private static String randomText()
	{
		return KeyCodec.encodeBase64(KeyCodec.randomBytes(24)).replace('+', '-').replace('/', '_');
	}

	/** A date text that java.util.Date(String) reads back, e.g. "Wed, 16 Dec 2026 17:15:36 GMT". */
	private static String dateText(long millis)
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
	}
}
