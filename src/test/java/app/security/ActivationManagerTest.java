package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.security.crypto.KeyCodec;
import app.security.transport.EncryptedResponse;
import app.security.transport.SslTrustManager;

import com.velrania.myusps_mobile_app_android.TestProcess;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The secure client's requests through ActivationManager, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {

	private static final String PHONE = "5551234567";

	private Context app;
	private ActivationManager manager;

	@Before
	public void setUp() throws Exception {
		TestProcess.freshStart();
		app = RuntimeEnvironment.getApplication();
		manager = new ActivationManager();
	}

	private String pref(String key) {
		return PrefsUtil.getString(app, key, null);
	}

	/**
	 * Unboxing the Long from errorCodes throws NullPointerException when the message has no entry,
	 * so a mistyped message fails the test instead of passing.
	 */
	private static long code(String message) {
		return ActivationManager.errorCodes.get(message);
	}

	private void assertRefused(int status, String message) {
		assertEquals(status, ActivationManager.lastStatusCode);
		assertEquals(code(message), ActivationManager.lastErrorCode);
	}

	private void activateAndLogIn() {
		assertTrue(manager.requestOneTimeAccessCode(PHONE));
		assertTrue(manager.requestActivation(PHONE, StandInServer.lastTextedCode(PHONE)));
		assertTrue(manager.requestUserLogin("jsmith", "Passw0rd!"));
	}

	@Test
	public void oneTimeCodeStoresTheActivationAndMalformedOrEmptyNumbersAreRefused() {
		// A dashed number gets status 400 with the malformed-isdn code and an empty one gets 400
		// with the empty-isdn code; neither counts as a started activation.
		assertFalse(manager.requestOneTimeAccessCode("555-1234"));
		assertRefused(400, "Malformed isdn parameter");
		assertFalse(manager.requestOneTimeAccessCode(""));
		assertRefused(400, "Empty isdn parameter");
		assertFalse(ActivationManager.hasActivationStartCompleted());

		// A successful start keeps the uuid in memory and also saves the same value under the
		// one-time-code uuid key.
		assertTrue(manager.requestOneTimeAccessCode(PHONE));
		assertEquals(ActivationManager.activationUuid, pref("_security_activation_one_time_code_uuid_"));
		assertTrue(ActivationManager.hasActivationStartCompleted());
	}

	@Test
	public void missingStateIsReportedWithClientCodes() {
		// After a fresh start a key update fails with 4097. Each following step sets just enough
		// static state to get past the previous check: a uuid gives 4099 for login, and random key
		// bytes then give 4100 for user info and 4102 for refresh.
		assertFalse(manager.requestKeyUpdate());
		assertEquals(4097, ActivationManager.lastStatusCode);
		ActivationManager.activationUuid = "not-activated";
		assertFalse(manager.requestUserLogin("jsmith", "Passw0rd!"));
		assertEquals(4099, ActivationManager.lastStatusCode);
		ActivationManager.longTermKeyBytes = KeyCodec.randomBytes(32);
		assertFalse(manager.requestUserInfo());
		assertEquals(4100, ActivationManager.lastStatusCode);
		assertFalse(manager.requestTokenRefresh());
		assertEquals(4102, ActivationManager.lastStatusCode);
	}

	@Test
	public void unencryptedOkAndNonJsonErrorBodiesAreRejected() throws Exception {
		activateAndLogIn();
		// a server path that doesn't exist: the HTTP server's own 404 page (text/html)
		String nowhere = "https://localhost:" + StandInServer.SECURE_PORT + "/nowhere";
		// Every URL now points at a missing path, so the reply is the HTTP server's HTML page and
		// the client rejects it with 4103 instead of parsing it.
		ActivationManager.config = new ServerConfig() {
			@Override
			public String getUrl(ConfigKeys key) {
				return nowhere;
			}
		};
		assertFalse(manager.requestUserInfo());
		assertEquals(4103, ActivationManager.lastStatusCode);

		// a reply that passed TLS with status 200 but without the protocol's encryption
		ActivationManager.trustManager = new SslTrustManager(ActivationManager.trustStore) {
			@Override
			public EncryptedResponse send(Object request, String url, String uuid, String token, SecretKeySpec key, byte[] iv) {
				return new EncryptedResponse(200, "application/json", "{\"access_token\":\"forged\"}", null, false);
			}
		};
		// The refresh must fail with 4101, and the token in the unencrypted body must not become
		// the saved access token.
		assertFalse(manager.requestTokenRefresh());
		assertEquals(4101, ActivationManager.lastStatusCode);
		assertNotEquals("forged", pref("_security_access_token_"));
	}
}
