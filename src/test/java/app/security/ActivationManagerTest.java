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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The secure client's jobs through ActivationManager, against the stand-in server. */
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

	private static long code(String message) {
		return ActivationManager.errorCodes.get(message);
	}

	private void assertRefused(int status, String message) {
		assertEquals(status, ActivationManager.lastStatusCode);
		assertEquals(code(message), ActivationManager.lastErrorCode);
	}

	private void activate() {
		assertTrue(manager.requestOneTimeAccessCode(PHONE));
		assertTrue(manager.requestActivation(PHONE, StandInServer.lastTextedCode(PHONE)));
	}

	private void activateAndLogIn() {
		activate();
		assertTrue(manager.requestUserLogin("jsmith", "Passw0rd!"));
	}

	@Test
	public void oneTimeCodeStoresTheActivationAndMalformedOrEmptyNumbersAreRefused() {
		assertFalse(manager.requestOneTimeAccessCode("555-1234"));
		assertRefused(400, "Malformed isdn parameter");
		assertFalse(manager.requestOneTimeAccessCode(""));
		assertRefused(400, "Empty isdn parameter");
		assertFalse(ActivationManager.hasActivationStartCompleted());

		assertTrue(manager.requestOneTimeAccessCode(PHONE));
		assertEquals(ActivationManager.activationUuid, pref("_security_activation_one_time_code_uuid_"));
		assertTrue(ActivationManager.hasActivationStartCompleted());
	}

	@Test
	public void activationStoresTheLongTermKeyAndAWrongCodeIsRefused() {
		assertTrue(manager.requestOneTimeAccessCode(PHONE));
		String wrong = "000000".equals(StandInServer.lastTextedCode(PHONE)) ? "111111" : "000000";
		assertFalse(manager.requestActivation(PHONE, wrong));
		assertRefused(400, "Decryption failed");
		assertFalse(ActivationManager.hasActivationFinishCompleted());

		assertTrue(manager.requestActivation(PHONE, StandInServer.lastTextedCode(PHONE)));
		assertEquals(32, KeyCodec.decodeBase64(pref("_security_activation_longterm_key_bytes_base64_")).length);
		assertTrue(ActivationManager.hasActivationFinishCompleted());
	}

	@Test
	public void loginStoresTheTokensAndAWrongPasswordIsRefused() {
		activate();
		assertFalse(manager.requestUserLogin("jsmith", "wrong"));
		assertRefused(403, "Invalid username or password");
		assertFalse(ActivationManager.hasUserLoggedIn());

		long before = System.currentTimeMillis();
		assertTrue(manager.requestUserLogin("jsmith", "Passw0rd!"));
		assertTrue(ActivationManager.hasUserLoggedIn());
		assertEquals("Bearer", pref("_security_token_type_"));
		assertTrue(Long.parseLong(pref("_security_access_token_expiry_")) >= before + 1800 * 1000);
	}

	@Test
	public void userInfoStoresTheProfile() throws Exception {
		activateAndLogIn();
		assertTrue(manager.requestUserInfo());
		JSONObject info = new JSONObject(pref("_security_activation_user_info_json_data_"));
		assertEquals("John", info.getString("first_name"));
		assertEquals("62701", info.getString("zip"));
	}

	@Test
	public void tokenRefreshReplacesTheAccessToken() {
		activateAndLogIn();
		String token = pref("_security_access_token_");
		assertTrue(manager.requestTokenRefresh());
		assertNotEquals(token, pref("_security_access_token_"));
		assertEquals(ActivationManager.accessToken, pref("_security_access_token_"));
		assertTrue(manager.requestUserInfo());
	}

	@Test
	public void keyUpdateRenewsAnExpiredKeySoLoginWorksAgain() {
		activate();
		String key = pref("_security_activation_longterm_key_bytes_base64_");
		StandInServer.expireKeys();
		assertFalse(manager.requestUserLogin("jsmith", "Passw0rd!"));
		assertRefused(401, "Expired key");

		assertTrue(manager.requestKeyUpdate());
		assertNotEquals(key, pref("_security_activation_longterm_key_bytes_base64_"));
		assertTrue(ActivationManager.hasActivationFinishCompleted());
		assertTrue(manager.requestUserLogin("jsmith", "Passw0rd!"));
	}

	@Test
	public void missingStateIsReportedWithClientCodes() {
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
		assertFalse(manager.requestTokenRefresh());
		assertEquals(4101, ActivationManager.lastStatusCode);
		assertNotEquals("forged", pref("_security_access_token_"));
	}
}
