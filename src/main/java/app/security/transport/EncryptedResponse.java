package app.security.transport;

/**
 * A reply from the account server. For an encrypted reply, body() is the decrypted text and iv()
 * the IV it carried, which the next request uses; otherwise body() is the text as received and iv()
 * is null.
 */
public class EncryptedResponse
{
	private final int statusCode;
	private final String contentType;
	private final String body;
	private final byte[] iv;
	private final boolean encrypted;

	public EncryptedResponse(int statusCode, String contentType, String body, byte[] iv, boolean encrypted)
	{
		this.statusCode = statusCode;
		this.contentType = contentType;
		this.body = body;
		this.iv = iv;
		this.encrypted = encrypted;
	}

	public int statusCode()
	{
		return statusCode;
	}

	/** The reply's Content-Type, or "" when it has none. */
	public String contentType()
	{
		return contentType;
	}

	public String body()
	{
		return body;
	}

	public byte[] iv()
	{
		return iv;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}
}
