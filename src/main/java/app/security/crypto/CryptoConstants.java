package app.security.crypto;

public final class CryptoConstants
{
	/** Bytes in an AES/CBC initialisation vector (one AES block). */
	public static final int IV_LENGTH = 16;

	private CryptoConstants()
	{
	}
}
