package app.security.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key bytes as they are stored and sent (base64), made (random) and used (AES/CBC/PKCS5Padding).
 */
public final class KeyCodec
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private KeyCodec()
	{
	}

	/** The bytes of a base64 text; null for null, so callers can test a missing value. */
	public static byte[] decodeBase64(String text)
	{
		return text == null ? null : Base64.getDecoder().decode(text);
	}

	public static String encodeBase64(byte[] bytes)
	{
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] randomBytes(int length)
	{
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/** An AES key made of these bytes (16, 24 or 32 of them). */
	public static SecretKeySpec toSecretKey(byte[] keyBytes)
	{
		return new SecretKeySpec(keyBytes, "AES");
	}

	/** Encrypts (Cipher.ENCRYPT_MODE) or decrypts (Cipher.DECRYPT_MODE) with AES/CBC/PKCS5Padding. */
	public static byte[] aes(int mode, SecretKeySpec key, byte[] iv, byte[] data) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException,
			IllegalBlockSizeException
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
