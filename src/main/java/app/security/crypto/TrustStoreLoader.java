package app.security.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The bundled trust store: a BKS key store (BouncyCastle's format, which Android reads, and which
 * Robolectric's BC provider reads on the JVM) holding the certificates the app trusts.
 */
public final class TrustStoreLoader
{
	private final KeyStore keyStore;

	private TrustStoreLoader(KeyStore keyStore)
	{
		this.keyStore = keyStore;
	}

	/**
	 * Loads the store; null when there is no stream or password, an exception when the store can't be
	 * read (a wrong password among them).
	 */
	public static TrustStoreLoader load(InputStream stream, String password) throws GeneralSecurityException, IOException
	{
		if (stream == null || password == null)
		{
			return null;
		}
		KeyStore store = KeyStore.getInstance("BKS");
		store.load(stream, password.toCharArray());
		return new TrustStoreLoader(store);
	}

	public KeyStore keyStore()
	{
		return keyStore;
	}
}
