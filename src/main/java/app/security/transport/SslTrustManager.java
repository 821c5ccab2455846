package app.security.transport;

import app.security.crypto.KeyCodec;
import app.security.crypto.TrustStoreLoader;
import app.security.json.JsonMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS client for the account server that trusts exactly the certificates of the given store.
 * <p>
 * Protocol: every request is a POST of the request object as JSON. A plain request sends it as
 * application/json. An encrypted request sends it AES/CBC/PKCS5Padding-encrypted as
 * application/octet-stream, with the headers X-Activation-Uuid (the activation uuid), X-IV (the IV,
 * base64) and, when there is one, "Authorization: Bearer" and the access token. An encrypted reply
 * is application/octet-stream with its own X-IV header, encrypted under the request's key; that IV
 * is the one for the next request. Error replies are plain JSON (StandardJsonErrorResponse).
 */
public class SslTrustManager
{
	public static final String UUID_HEADER = "X-Activation-Uuid";
	public static final String IV_HEADER = "X-IV";
	public static final String JSON = "application/json; charset=utf-8";
	public static final String ENCRYPTED = "application/octet-stream";

	private static final int TIMEOUT_MS = 30 * 1000;

	private final SSLSocketFactory socketFactory;

	public SslTrustManager(TrustStoreLoader trustStore) throws GeneralSecurityException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trustStore.keyStore());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		socketFactory = context.getSocketFactory();
	}

	/** Sends the request as plain JSON. */
	public EncryptedResponse send(Object request, String url) throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException,
			IllegalBlockSizeException
	{
		return exchange(request, url, null, null, null, null);
	}

	/** Sends the request encrypted under key and iv; accessToken may be null. */
	public EncryptedResponse send(Object request, String url, String activationUuid, String accessToken, SecretKeySpec key,
			byte[] iv) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		return exchange(request, url, activationUuid, accessToken, key, iv);
	}

	private EncryptedResponse exchange(Object request, String url, String activationUuid, String accessToken,
			SecretKeySpec key, byte[] iv) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		byte[] content = JsonMapper.toJson(request).getBytes(StandardCharsets.UTF_8);

		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		try
		{
			connection.setSSLSocketFactory(socketFactory);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			if (key == null)
			{
				connection.setRequestProperty("Content-Type", JSON);
			}
			else
			{
				content = KeyCodec.aes(Cipher.ENCRYPT_MODE, key, iv, content);
				connection.setRequestProperty("Content-Type", ENCRYPTED);
				connection.setRequestProperty(UUID_HEADER, activationUuid);
				connection.setRequestProperty(IV_HEADER, KeyCodec.encodeBase64(iv));
				if (accessToken != null)
				{
					connection.setRequestProperty("Authorization", "Bearer " + accessToken);
				}
			}
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(content);
			}

			int status = connection.getResponseCode();
			String contentType = connection.getContentType() == null ? "" : connection.getContentType();
			byte[] reply = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			byte[] replyIv = KeyCodec.decodeBase64(connection.getHeaderField(IV_HEADER));

			if (key != null && replyIv != null && contentType.startsWith(ENCRYPTED))
			{
				byte[] text = KeyCodec.aes(Cipher.DECRYPT_MODE, key, replyIv, reply);
				return new EncryptedResponse(status, contentType, new String(text, StandardCharsets.UTF_8), replyIv, true);
			}
			return new EncryptedResponse(status, contentType, new String(reply, StandardCharsets.UTF_8), replyIv, false);
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream stream) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (stream != null)
		{
			try (InputStream in = stream)
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					bytes.write(buffer, 0, n);
				}
			}
		}
		return bytes.toByteArray();
	}
}
