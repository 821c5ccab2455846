package app.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * What both ends of an activation know: the phone number, the activation uuid and datestamp
 * from activation start, and the one-time code that was texted. The activation
 * finish request is encrypted under keyBytes() with encode() as its IV, so the code itself is never
 * sent: the server derives the same two from its own record, and a wrong code fails to decrypt.
 */
public class ActivationPayload
{
	private final String values;

	public ActivationPayload(String phoneNumber, String activationUuid, String datestamp, String oneTimeCode)
	{
		values = phoneNumber + "\n" + activationUuid + "\n" + datestamp + "\n" + oneTimeCode;
	}

	/** The AES-256 key: SHA-256 of "key" and the four values. */
	public byte[] keyBytes() throws NoSuchAlgorithmException
	{
		return digest("key");
	}

	/** The IV: the first IV_LENGTH bytes of SHA-256 of "iv" and the four values. */
	public byte[] encode() throws NoSuchAlgorithmException
	{
		return Arrays.copyOf(digest("iv"), CryptoConstants.IV_LENGTH);
	}

	private byte[] digest(String label) throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("SHA-256").digest((label + "\n" + values).getBytes(StandardCharsets.UTF_8));
	}
}
