/*
 * Runs a device-activation and sign-in protocol against a remote service, keeping the resulting
 * keys and tokens both in static fields and in app preferences. requestOneTimeAccessCode starts
 * activation over plain JSON and records an activation UUID, expiry and datestamp.
 * requestActivation builds a temporary key and IV from that data and the user's code, and uses
 * them to obtain a long-term key. requestUserLogin, requestUserInfo, requestTokenRefresh and
 * requestKeyUpdate then encrypt with the long-term key and chain the IV, feeding each response's
 * IV into the next call. Each request method reports its outcome through lastStatusCode,
 * lastErrorCode and lastResponse, while the static has/is checks read only preferences.
 */
package app.security;

import android.os.Build;
import android.util.Log;

import app.security.crypto.ActivationPayload;
import app.security.crypto.CryptoConstants;
import app.security.crypto.KeyCodec;
import app.security.crypto.TrustStoreLoader;
import app.security.transport.EncryptedResponse;
import app.security.transport.SslTrustManager;
import app.security.json.JsonMapper;

import com.velrania.myusps_mobile_app_android.AppConstants;
import com.velrania.myusps_mobile_app_android.CPApplication;
import com.velrania.myusps_mobile_app_android.util.PrefsUtil;
import com.usps.myusps_mobile_app_android.R;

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
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is static, so all instances share one config, trust manager, key, IV and token set.
 * Constructing another instance reloads config and the trust store but leaves tokens, key and IV
 * as they were.
 */
public class ActivationManager
{
	/**
	 * Tag used for every Log call in this class.
	 */
	public static final String TAG = ActivationManager.class.getSimpleName();
	
	/**
	 * Holds either the HTTP status of the last request or a clientErrorCodes value when a local
	 * check rejected it. It starts at -1 and each request method resets it to 0, so an exception
	 * caught before any response arrives leaves it at 0.
	 */
	public static int lastStatusCode = -1;
	/**
	 * Detail code taken from a server error body, comparable with the values in errorCodes. It
	 * stays 0 after a success, and also when the error body could not be parsed.
	 */
	public static long lastErrorCode = -1;

 	/**
 	 * Parsed JSON of the last response body, whether success or error. It is null after an early
 	 * local rejection, an unencrypted 200 reply, or an error body that was not JSON.
 	 */
 	public static JSONObject lastResponse;
 	
	
	/**
	 * Supplies endpoint URLs and settings such as the application UUID, scopes and keystore
	 * password; replaced by each constructor call.
	 */
	public static ServerConfig config;
	/**
	 * Loaded by createTrustStore from the bundled raw resource; the trust manager is built from
	 * it.
	 */
	public static TrustStoreLoader trustStore;
	/**
	 * Performs every network send in this class, so createTrustStore must have succeeded before
	 * any request method runs.
	 */
	public static SslTrustManager trustManager;
	/**
	 * Assigned by requestOneTimeAccessCode. Login, user info and token refresh reload it from
	 * preferences when it is null, but requestActivation and requestKeyUpdate read only this
	 * field.
	 */
	public static String activationUuid;
	/**
	 * Expiry of the one-time activation code; requestActivation refuses to run while this is null.
	 */
	public static String activationExpiry;
	/**
	 * Datestamp returned with the activation UUID; it feeds into the ActivationPayload that yields
	 * the activation key and IV.
	 */
	public static String activationDatestamp;
	/**
	 * IV to use on the next encrypted request. Each such request replaces it with the IV returned
	 * in its response, so calls form a chain. When it is null, a random IV of
	 * CryptoConstants.IV_LENGTH bytes is generated first.
	 */
	public static byte[] lastIv;
	/**
	 * Raw long-term key from activation finish or rekey. It is cached here and persisted in base64
	 * under "_security_activation_longterm_key_bytes_base64_", from which the request methods
	 * reload it when this field is null.
	 */
	public static byte[] longTermKeyBytes;
	/**
	 * Bearer value from login or refresh; only requestUserInfo passes it to the send call.
	 */
	public static String accessToken;
	/**
	 * Lifetime count from the last login or refresh, treated as seconds; the absolute expiry in
	 * milliseconds goes to preferences instead.
	 */
	public static long accessTokenExpiresIn = -1;
	/**
	 * Set only by requestUserLogin; requestTokenRefresh reads it but never replaces it.
	 */
	public static String refreshToken;
	public static String tokenType;
	

	
	/**
	 * Local status codes keyed by name, each name ending in its own number, so
	 * "REFRESH_TOKEN_NULL_4102" maps to 4102. It is filled once per process, because the
	 * constructor builds it only while the field is null.
	 */
	public static Map<String, Integer> clientErrorCodes;
	/**
	 * Server detail codes keyed by message text; lastErrorCode values can be matched against
	 * these.
	 */
	public static Map<String, Long> errorCodes;
	
	
	public enum RequestKind {
		NULL_REQUEST,
		LOGIN_REQUEST,
		USER_INFO_REQUEST,
		REFRESH_TOKEN_REQUEST,
		WEB_COMPONENT_REQUEST,
		WEBVIEW_RESUME,
		QRRS_REQUEST
	};
	
	
	
	
	/**
	 * Reloads config and the trust store on every construction, but builds the two code tables
	 * only once. createTrustStore reports a load failure by returning false, and that result is
	 * ignored here. Any other exception is printed and swallowed, so the constructor never throws.
	 */
	public ActivationManager()
	{
		try 
		{
			Log.d(TAG, "constructor() : CLASS initiation");
			
			config = new ServerConfig();

			//> GET TRUST STORE LOADED
			createTrustStore();

			//> CLIENT ERROR CODES
			if (clientErrorCodes == null)
			{
				// The map is created before populateClientErrorCodes runs, because that method
				// writes straight into the static field.
				clientErrorCodes = new HashMap<String, Integer>();
				populateClientErrorCodes();
			}

			//> ERROR CODES
			if (errorCodes == null)
			{
				// Same order for errorCodes: create the map, then fill it.
				errorCodes = new HashMap<String, Long>();
				populateErrorCodes();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}

	
	//================================================================================
	// Error codes table
	//================================================================================

	static void populateErrorCodes() 
	{
		// Each code is parsed with Long.valueOf(text, 16), which accepts upper and lower case hex
		// digits. Because the result is a long, codes with the high bit of 32 set stay positive.
		// Call this only after errorCodes has been created.
		errorCodes.put("Invalid object syntax (malformed JSON payload)", Long.valueOf("0213000e", 16));
		errorCodes.put("Invalid value type 'string' (JSON schema validation failure, disallowed property found or missing required property)", Long.valueOf("00230001", 16));
		errorCodes.put("Rate Limit Exceeded", Long.valueOf("02430001", 16));
		
		errorCodes.put("Invalid UUID", Long.valueOf("511e1b3c", 16));
		errorCodes.put("Crypto Key lookup failed", Long.valueOf("9f401304", 16));
		errorCodes.put("Invalid payload", Long.valueOf("2a71066d", 16));
		errorCodes.put("Invalid key", Long.valueOf("81a071cf", 16));
		errorCodes.put("Invalid key expiry", Long.valueOf("496233ae", 16));
		errorCodes.put("Expired OTAC", Long.valueOf("b65dc342", 16));
		errorCodes.put("Expired key", Long.valueOf("8d4861bf", 16));
		errorCodes.put("Decryption failed", Long.valueOf("20592d87", 16));
		
		
		errorCodes.put("Access token failed signature check", Long.valueOf("ee70fd9b", 16));
		errorCodes.put("OAuth access token failed format verification", Long.valueOf("7936f5cb", 16));
		errorCodes.put("OAuth access token lacks user identity", Long.valueOf("06029718", 16));
		errorCodes.put("OAuth access token expired", Long.valueOf("9dced614", 16));
		errorCodes.put("OAuth access token failed Domain check", Long.valueOf("61677fcd", 16));
		errorCodes.put("Activation UUID not valid", Long.valueOf("b6d14e30", 16));
		errorCodes.put("Activation UUID not correct", Long.valueOf("c94dcfdc", 16));
		errorCodes.put("OAuth access token failed Client IP check", Long.valueOf("c456895d", 16));
		errorCodes.put("OAuth access token failed Client UA check", Long.valueOf("3ba0bbf9", 16));
		errorCodes.put("Mobile Secure Client protocol requires TLS", Long.valueOf("fc9030bd", 16));
		errorCodes.put("Mobile Secure Client protocol required", Long.valueOf("aa7b5e74", 16));
		errorCodes.put("Attempt to pass client credentials over un-encrypted connection", Long.valueOf("1a187b7b", 16));
		errorCodes.put("Invalid request", Long.valueOf("e21c9279", 16));
		errorCodes.put("Routing loop detected (bad gateway configuration)", Long.valueOf("ea590a13", 16));
		errorCodes.put("Request requires Client present SSL Certificate", Long.valueOf("3363a44f", 16));
		errorCodes.put("Unsupported request", Long.valueOf("880f0d0a", 16));
		
		errorCodes.put("(various Authentication and/or Authorization rejections)", Long.valueOf("00d30003", 16));
		errorCodes.put("Your account has been locked", Long.valueOf("3CCEC108", 16));
		errorCodes.put("Account disabled", Long.valueOf("4D34AE8E", 16));
		errorCodes.put("Max invalid passwords exceeded", Long.valueOf("D699B257", 16));
		errorCodes.put("Invalid username or password", Long.valueOf("ad40f828", 16));
		errorCodes.put("CustReg Login fail - User password reset needed", Long.valueOf("f7ed2404", 16));
		errorCodes.put("Empty isdn parameter", Long.valueOf("beae1343", 16));
		errorCodes.put("Invalid characters in isdn parameter", Long.valueOf("5a813e1b", 16));
		errorCodes.put("Malformed isdn parameter", Long.valueOf("1dd3e5e3", 16));
		errorCodes.put("Malformed application uuid", Long.valueOf("63fc2dce", 16));
		errorCodes.put("Unrecognized client id", Long.valueOf("e1297de9", 16));
		errorCodes.put("Client id is disabled", Long.valueOf("bf7d9015", 16));
		errorCodes.put("Malformed activation uuid requested", Long.valueOf("dcecf9e9", 16));
		errorCodes.put("Activation never initiated on requested id", Long.valueOf("92e08ae6", 16));
		errorCodes.put("Unable to request OTAC", Long.valueOf("3bf3407c", 16));
		errorCodes.put("Unable to assign Crypto Key", Long.valueOf("34d51c89", 16));
		errorCodes.put("Please wait 5 minutes before requesting an additional code", Long.valueOf("68228463", 16));
		errorCodes.put("Invalid client uuid parameter", Long.valueOf("B206C90D", 16));
		errorCodes.put("Invalid client version parameter", Long.valueOf("8B4A43D5", 16));
		errorCodes.put("Invalid os parameter", Long.valueOf("8D1E2073", 16));
		errorCodes.put("Invalid os-version parameter", Long.valueOf("53A42F61", 16));
		errorCodes.put("Invalid MCST header", Long.valueOf("96330EA6", 16));

		// HashMap.put with a text that is already a key replaces the earlier value, so a lookup by
		// such a text returns the code from its last put in this method.
		errorCodes.put("Unrecognized client id", Long.valueOf("CFA09336", 16));
		errorCodes.put("Unable to set Crypto Key", Long.valueOf("A2E73A37", 16));
		errorCodes.put("Malformed activation uuid", Long.valueOf("E5EFDC3B", 16));
		//> ACTIVATION REKEY FAULTS
		errorCodes.put("Malformed application uuid", Long.valueOf("547E9D93", 16));
		errorCodes.put("Invalid client version parameter", Long.valueOf("85C6A27E", 16));
		errorCodes.put("Invalid client os parameter", Long.valueOf("715DC470", 16));
		errorCodes.put("Invalid client os version parameter", Long.valueOf("A109A873", 16));
		errorCodes.put("Unrecognized client id", Long.valueOf("706996AF", 16));
		errorCodes.put("Unrecognized client app name", Long.valueOf("CFBD9B0B", 16));
		errorCodes.put("Crypto Key lookup failed", Long.valueOf("9CFABC7D", 16));
		errorCodes.put("Key still valid, reissue not allowed until DATESTAMP", Long.valueOf("0D8F59DC", 16));
		errorCodes.put("Key Expired too long ago, full Activation required", Long.valueOf("A18A25AB", 16));
		errorCodes.put("Unable to assign Crypto Key", Long.valueOf("1BB90A4D", 16));
		//> TOKEN REFRESH
		errorCodes.put("Refresh token failed signature check", Long.valueOf("84B972D0", 16));
		errorCodes.put("OAuth refresh token failed format verification", Long.valueOf("979B8551", 16));
		errorCodes.put("OAuth refresh token lacks user identity", Long.valueOf("D7027561", 16));
		errorCodes.put("OAuth refresh token expired", Long.valueOf("CD3F521C", 16));
		errorCodes.put("OAuth refresh token failed Domain check", Long.valueOf("A5A6D9C7", 16));
		errorCodes.put("Activation UUID not valid", Long.valueOf("B8CCABA6", 16));
		errorCodes.put("Activation UUID not correct", Long.valueOf("BD9E2792", 16));
		errorCodes.put("OAuth refresh token failed Client IP check", Long.valueOf("33324649", 16));
		errorCodes.put("OAuth refresh token failed Client UA check", Long.valueOf("B3494B48", 16));
		errorCodes.put("OAuth refresh token failed Context-Root check", Long.valueOf("297A1537", 16));
		errorCodes.put("OAuth refresh token failed scope check", Long.valueOf("89A21859", 16));
		errorCodes.put("OAuth refresh token failed grant check", Long.valueOf("70C94BDC", 16));
		errorCodes.put("OAuth restriction, user no longer authorized for scope", Long.valueOf("b767e805", 16));

		errorCodes.put("Customer Registration account has been disabled", Long.valueOf("5F174D1F", 16));
		errorCodes.put("Expired Key", Long.valueOf("8d4861bf", 16));

		errorCodes.put("Customer Registration account username and/or password has been modified", Long.valueOf("DDE66541", 16));
		errorCodes.put("Customer Registration account has been modified", Long.valueOf("8471B5F5", 16));
		errorCodes.put("Customer Registration account has been locked", Long.valueOf("9FF4B0FD", 16));
	}
	
	
	static void populateClientErrorCodes()
	{
		// The 4096–4103 entries sit above the HTTP status range, so a value in lastStatusCode can
		// be told apart from a real HTTP status. Request methods unbox these values into the int
		// lastStatusCode, so every name they look up must exist here; an absent name would unbox
		// null.
		clientErrorCodes.put("ACCESS_CODE_INVALID_CONTENT_4096", new Integer(4096));
		clientErrorCodes.put("ACCESS_CODE_UUID_NULL_4097", new Integer(4097));
		clientErrorCodes.put("ACCESS_CODE_EXPIRY_NULL_4098", new Integer(4098));
		clientErrorCodes.put("LONGTERM_KEY_BYTES_NULL_4099", new Integer(4099));
		clientErrorCodes.put("ACCESS_TOKEN_NULL_4100", new Integer(4100));
		clientErrorCodes.put("CONTENT_NOT_ENCRYPTED_4101", new Integer(4101));
		clientErrorCodes.put("REFRESH_TOKEN_NULL_4102", new Integer(4102));
		clientErrorCodes.put("ERROR_CONTENT_NOT_JSON_FORMAT_4103", new Integer(4103));
		
		
		// After the local codes, the table also names HTTP statuses, mapping each to its own
		// number, so "HTTP_OK_200" maps to 200.
		clientErrorCodes.put("UNKNOWN_ERROR_8192", new Integer(8192));
		clientErrorCodes.put("HTTP_OK_200", new Integer(200));
		clientErrorCodes.put("ACCESS_DENIED_DATA_ELEMENT_MISSING_400", new Integer(400));
		clientErrorCodes.put("ACTION_DENIED_401", new Integer(401));
		clientErrorCodes.put("INCORRECT_USERNAME_OR_PASSWORD_403", new Integer(403));
		clientErrorCodes.put("WAIT_TO_LOGIN_AGAIN_423", new Integer(423));
		clientErrorCodes.put("OTAC_TOO_MANY_ATTEMPTS_427", new Integer(427));
		clientErrorCodes.put("TOO_MANY_LOGIN_ATTEMPS_429", new Integer(429));
	}
	
	/**
	 * Opens the bundled raw resource R.raw.trust_store_bks; the KEYSTORE_FILE value appears only
	 * in the log. The store is opened with the KEYSTORE_PASSWD config value. Returns true only
	 * when a store loads and a trust manager is built from it. Any exception is logged and turns
	 * into false, and trustManager then keeps whatever value it had before. The stream is closed
	 * in finally, and an IOException from close escapes as the declared exception.
	 */
	public boolean createTrustStore() throws IOException
	{
		InputStream stream = null;
		
		try 
		{
			Log.d(TAG,  ">>>>createTrustStore() : Loading Trust Store from JKS : " + config.getValue(ConfigKeys.KEYSTORE_FILE));
			stream = CPApplication.getInstance().getResources().openRawResource(R.raw.trust_store_bks);
			
			// A null result from the loader is treated below as a failed load.
			trustStore = TrustStoreLoader.load(stream, config.getValue(ConfigKeys.KEYSTORE_PASSWD));
			
			if (trustStore != null)
			{
				trustManager = new SslTrustManager(trustStore);
			} 
			else
			{
				// the bundled store could not be loaded, so server certificates cannot be verified
				Log.d(TAG, ">>>>createTrustStore() : Trust Store JKS file failed to load");
				// This IOException is caught by the catch below, so callers see false rather than
				// an exception.
				throw new IOException("Trust store could not be loaded");
			}

			return true;
			
		} 
		catch (Exception e) 
		{
			Log.d(TAG,  ">>>>createTrustStore() : failed :" + e.getMessage());
		} 
		finally 
		{
			if (stream != null) 
			{
				stream.close();
			}
		}
		// Reached only through the catch block, since the success path has already returned true.
		return false;
	}
	
	
	
	/**
	 * Asks the rekey endpoint for a new long-term key, encrypting with the current key and lastIv
	 * and sending no access token. It needs the in-memory activationUuid and a key from memory or
	 * preferences. The request carries the application UUID, client version, "Android" and the OS
	 * release. On an encrypted 200 reply, the new key and expiry replace the old ones in memory
	 * and preferences, and only that path returns true.
	 */
	public boolean requestKeyUpdate()
	{
		Log.d(TAG, ">>>>>>>>initiateEncryptionKeyUpdateRequest() STARTED");
		
		boolean result = false;

		// Status fields are reset before the try block, so a later exception leaves them at 0 and
		// null.
		lastStatusCode = 0;
		lastErrorCode = 0;
		lastResponse = null;
		int httpStatus = 0;
		String contentType = null;
		String body = null;

		try 
		{
			// Only the field is checked; unlike the login path, there is no fallback to the saved
			// UUID, so this returns 4097 in a fresh process until a UUID is assigned.
			if (activationUuid == null) 
			{
				Log.d(TAG, ">>>> :=> Activation UUID not set, using testing default value.");

				lastStatusCode = clientErrorCodes.get("ACCESS_CODE_UUID_NULL_4097");
				lastResponse = null;

				Log.d(TAG, ">>>>>>>>initiateEncryptionKeyUpdateRequest() FINISHED");
				return false;
			}

			if (longTermKeyBytes == null)
			{
				// Reloads the key saved by activation or a previous rekey. If decoding leaves the
				// field null, the next check returns 4099.
				String longTermKeyBytesAsBase64 = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_bytes_base64_", null);
				longTermKeyBytes = KeyCodec.decodeBase64(longTermKeyBytesAsBase64);
			}
			if (longTermKeyBytes == null)  
			{
				Log.d(TAG, ">>>> :=> longTermKeyBytes not set.");
				lastStatusCode = clientErrorCodes.get("LONGTERM_KEY_BYTES_NULL_4099");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateEncryptionKeyUpdateRequest() FINISHED");
				return false;
			}
			if (lastIv == null)
			{
				Log.d(TAG, ">>>> :=> Last IV not set.");
				// The first encrypted call in a process starts the chain with a fresh random IV.
				lastIv = KeyCodec.randomBytes(CryptoConstants.IV_LENGTH);
			}

			EncryptionKeyUpdateRequest request = new EncryptionKeyUpdateRequest(config.getValue(ConfigKeys.APPLICATION_UUID), AppConstants.CLIENT_VERSION, "Android", Build.VERSION.RELEASE);
			
			SecretKeySpec cryptoKey = KeyCodec.toSecretKey(longTermKeyBytes);
			// Arguments are the request, endpoint URL, activation UUID, access token (null here),
			// AES key spec and the IV to send with.
			EncryptedResponse response = trustManager.send(request, config.getUrl(ConfigKeys.RE_KEY_URL), activationUuid, null, cryptoKey, lastIv);

			contentType = response.contentType();
			body = response.body();
			// The returned IV is stored before the status is checked, so error replies also
			// advance the chain. The next encrypted call then sends this IV.
			lastIv = response.iv();
			httpStatus = response.statusCode();
			lastStatusCode = httpStatus;

			// A 200 reply still counts as a failure unless the transport reports it encrypted; an
			// unencrypted body sets 4101 and is discarded.
			if (httpStatus == 200) 
			{

				if (!response.isEncrypted()) 
				{
					System.err.println(">>>> **> Un-encrypted response received");
					System.err.println(">>>> :=> http-status " + httpStatus);
					System.err.println(">>>> :=> content-type " + contentType);
					System.err.println(">>>> :=> " + body);

					lastStatusCode = clientErrorCodes.get("CONTENT_NOT_ENCRYPTED_4101");
					lastResponse = null;
				} 
				else 
				{
					Log.d(TAG, ">>>> **> Encrypted response received, decrypt result ...");
					Log.d(TAG, ">>>> :=> http-status " + httpStatus);
					Log.d(TAG, ">>>> :=> content-type " + contentType);
					
					// The body is parsed before unmarshalling. Invalid JSON throws a
					// JSONException, caught below, so the method returns false while
					// lastStatusCode stays 200.
					lastResponse = new JSONObject(body);

					EncryptionKeyUpdateResponse rekeyResponse = request.UnmarshallResponse(body);
					
					//> SAVE THE KEY
					String key = rekeyResponse.getKey();
					// The base64 text from the reply is decoded into memory and persisted
					// unchanged, so the cached bytes and the stored string match.
					longTermKeyBytes = KeyCodec.decodeBase64(key);
					
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_bytes_base64_", key);	
					
					//> SAVE THE EXPIRY
					String expiry = rekeyResponse.getExpiry();
					
					// The expiry is stored exactly as received; hasActivationFinishCompleted later
					// parses it with Date(String).
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_expiry_", expiry);
					
					Log.d(TAG, ">>>> :=> Long term key has expiry '" + expiry + "'");
					result = true;
				}
			}
			else 
			{
				// For a non-200 JSON reply with a body, the HTTP status stays in lastStatusCode
				// and the server detail code goes into lastErrorCode. For example, a 401 with a
				// JSON error body leaves 401 plus the parsed detail code.
				if (contentType.startsWith("application/json") && body.length() > 0) 
				{
					StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
					lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
					lastResponse = new JSONObject(body);

				} 
				else if (contentType.startsWith("application/octet-stream") && body.length() > 0) 
				{
					// An octet-stream error body may still hold JSON, so parsing is attempted. Any
					// failure is swallowed, leaving lastErrorCode 0 and lastResponse null.
					try 
					{ 
						StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
						lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
						lastResponse = new JSONObject(body);
					} 
					catch (Exception innerE) 
					{
						lastResponse = null;
						Log.d(TAG, ">>>>initiateEncryptionKeyUpdateRequest() :=> XML/HTML ERROR CONTENT");
					}
				}
				else 
				{
					// Any other content type, or an empty body, replaces the HTTP status with
					// 4103. A 500 with text/html therefore ends with lastStatusCode 4103, and the
					// 500 is not kept.
					lastStatusCode = clientErrorCodes.get("ERROR_CONTENT_NOT_JSON_FORMAT_4103");
					lastResponse = null;
					
					Log.d(TAG, ">>>>initiateEncryptionKeyUpdateRequest() :=> XML/HTML ERROR CONTENT");
				}
			}
		} 
		catch (NoSuchAlgorithmException e)
			{ e.printStackTrace(); } 
		catch (UnsupportedEncodingException e)
			{ e.printStackTrace(); }
		catch (IOException e) 
			{ e.printStackTrace(); }
		catch (InvalidKeyException e)
			{ e.printStackTrace(); }
		catch (InvalidAlgorithmParameterException e)
			{ e.printStackTrace(); }
		catch (NoSuchPaddingException e)
			{ e.printStackTrace(); }
		catch (BadPaddingException e)
			{ e.printStackTrace(); }
		catch (IllegalBlockSizeException e)
			{ e.printStackTrace(); } 
		catch (JSONException e)
			{ e.printStackTrace(); }

		// Reached after success, after a handled error status, or after a caught exception. In the
		// last case result is still false, and the status fields hold whatever was set before the
		// throw.
		Log.d(TAG, ">>>>>>>>initiateEncryptionKeyUpdateRequest() FINISHED");
		
		return result;
	}

	
	
	/**
	 * Fetches the user profile. The checks run in a fixed order: activation UUID (4097), long-term
	 * key (4099), then access token (4100), each reloaded from preferences when its field is null.
	 * It is the only request here that sends the access token. An encrypted 200 body is parsed
	 * into lastResponse and also saved verbatim under "_security_activation_user_info_json_data_".
	 */
	public boolean requestUserInfo()
	{
		Log.d(TAG, ">>>>>>>>initiateUserInformationRequest() STARTED");
		
		boolean result = false;

		int httpStatus = 0;
		String contentType = null;
		String body = null;

		try 
		{
			Log.d(TAG, "*** User Info Retrieval Processing ***\n");
			
			// Unlike requestKeyUpdate, the reset happens inside the try block; either way a caught
			// exception leaves 0 and null.
			lastStatusCode = 0;
			lastErrorCode = 0;
			lastResponse = null;

			if (activationUuid == null) 
			{
				// Falls back to the UUID persisted by requestOneTimeAccessCode.
				activationUuid = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_uuid_", null);
			}
			
			if (activationUuid == null) 
			{
				Log.d(TAG, " :=> Activation UUID not set.");
				lastStatusCode = clientErrorCodes.get("ACCESS_CODE_UUID_NULL_4097");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateUserInformationRequest() FINISHED");
				return false;
			}

			if (longTermKeyBytes == null)
			{
				//> GET PREVIOUSLY SAVED KEY
				String longTermKeyBytesAsBase64 = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_bytes_base64_", null);
				longTermKeyBytes = KeyCodec.decodeBase64(longTermKeyBytesAsBase64);
			}
			if (longTermKeyBytes == null)
			{
				Log.d(TAG, ">>>> :=> longTermKeyBytes not set.");
				lastStatusCode = clientErrorCodes.get("LONGTERM_KEY_BYTES_NULL_4099");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateUserInformationRequest() FINISHED");
				return false;
			}
			// Falls back to the token saved by the last login or refresh. The stored expiry is not
			// compared with the current time, so an expired token is still sent.
			if (accessToken == null) 
			{
				//> GET PREVIOUSLY SAVED TOKEN
				accessToken = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_access_token_", null);
			}
			if (accessToken == null)
			{
				Log.d(TAG, ">>>> :=> accessToken not set.");
				lastStatusCode = clientErrorCodes.get("ACCESS_TOKEN_NULL_4100");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateUserInformationRequest() FINISHED");
				return false;
			}

			if (lastIv == null) 
			{
				Log.d(TAG, ">>>> :=> Last IV not set.");
				// A random IV is created only when none is cached; otherwise the IV from the
				// previous response is reused as the chain requires.
				lastIv = KeyCodec.randomBytes(CryptoConstants.IV_LENGTH);
			}

			// The request body carries only the version string "1.0"; the user is identified by
			// the activation UUID and the access token given to send.
			UserInfoRequest request = new UserInfoRequest("1.0");

			SecretKeySpec cryptoKey = KeyCodec.toSecretKey(longTermKeyBytes);
			// This is the one send call in the class that passes the access token in the fourth
			// position.
			EncryptedResponse response = trustManager.send(request, config.getUrl(ConfigKeys.USER_INFO_URL), activationUuid, accessToken, cryptoKey, lastIv);

			contentType = response.contentType();
			body = response.body();
			lastIv = response.iv();
			httpStatus = response.statusCode();
			lastStatusCode = httpStatus;

			if (httpStatus == 200)
			{

				if (!response.isEncrypted()) 
				{
					System.err.println(">>>> **> Un-encrypted response received");
					System.err.println(">>>> :=> http-status " + httpStatus);
					System.err.println(">>>> :=> content-type " + contentType);
					System.err.println(">>>> :=> " + body);

					lastStatusCode = clientErrorCodes.get("CONTENT_NOT_ENCRYPTED_4101");
					lastResponse = null;
				}
				else 
				{
					Log.d(TAG, ">>>> **> Encrypted response received, decrypt result ...");
					Log.d(TAG, ">>>> :=> http-status " + httpStatus);
					Log.d(TAG, ">>>> :=> content-type " + contentType);
					Log.d(TAG, ">>>> :=> " + body);
					// The body is parsed into lastResponse and written to preferences. Both reset
					// methods remove that preference.
					lastResponse = new JSONObject(body);
					
					//> store in preferences
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_activation_user_info_json_data_", body);
					
					result = true;
				}
			}
			else 
			{
				// Error handling matches the other encrypted requests: JSON keeps the HTTP status
				// and adds the detail code, octet-stream is parsed if possible, and anything else
				// becomes 4103.
				if (contentType.startsWith("application/json") && body.length() > 0) 
				{
					StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
					lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
					lastResponse = new JSONObject(body);
				} 
				else if (contentType.startsWith("application/octet-stream") && body.length() > 0) 
				{
					try 
					{ 
						StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
						lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
						lastResponse = new JSONObject(body);
					} 
					catch (Exception innerE) 
					{
						lastResponse = null;
						Log.d(TAG, ">>>>initiateUserInformationRequest() :=> XML/HTML ERROR CONTENT");
					}
				}
				else 
				{
					lastStatusCode = clientErrorCodes.get("ERROR_CONTENT_NOT_JSON_FORMAT_4103");
					lastResponse = null;
					
					Log.d(TAG, ">>>>initiateUserInformationRequest() :=> XML/HTML ERROR CONTENT");
				}
			}
		} 
		catch (IOException e)
			{ e.printStackTrace(); } 
		catch (NoSuchPaddingException e)
			{ e.printStackTrace(); } 
		catch (NoSuchAlgorithmException e)
			{ e.printStackTrace(); } 
		catch (BadPaddingException e)
			{ e.printStackTrace(); } 
		catch (IllegalBlockSizeException e)
			{ e.printStackTrace(); } 
		catch (InvalidKeyException e)
			{ e.printStackTrace(); } 
		catch (InvalidAlgorithmParameterException e)
			{ e.printStackTrace(); } 
		catch (JSONException e)
			{ e.printStackTrace(); }

		// The result is true only on the encrypted 200 path; every other exit leaves it false.
		Log.d(TAG, ">>>>>>>>initiateUserInformationRequest() FINISHED");
		
		return result;
	}
	
	
	/**
	 * Exchanges the refresh token for a new access token. The checks run in order: activation UUID
	 * (4097), refresh token (4102), then long-term key (4099). The IV is generated before the
	 * refresh-token check, so an early return can still leave a fresh random IV in lastIv. On
	 * success only the access token and its expiry are replaced; the refresh token and token type
	 * stay unchanged.
	 */
	public boolean requestTokenRefresh()
	{
		Log.d(TAG, ">>>>>>>>initiateUserLoginTokenRefreshRequest() STARTED");
		
		boolean result = false;
		
		int httpStatus = 0;
		String contentType = null;
		String body = null;

		try 
		{
			Log.d(TAG, "*** Token Refresh Processing ***\n");
			
			lastStatusCode = 0;
			lastErrorCode = 0;
			lastResponse = null;

			if (activationUuid == null) 
			{
				activationUuid = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_uuid_", null);
			}
			
			
			if (activationUuid == null) 
			{
				Log.d(TAG, ">>>> :=> Activation UUID not set.");
				lastStatusCode = clientErrorCodes.get("ACCESS_CODE_UUID_NULL_4097");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateUserLoginTokenRefreshRequest() FINISHED");
				return false;
			}

			if (lastIv == null) 
			{
				Log.d(TAG, ">>>> :=> Last IV not set.");
				lastIv = KeyCodec.randomBytes(CryptoConstants.IV_LENGTH);
			}

			
			if (refreshToken == null) 
			{
				//> GET PREVIOUSLY SAVED TOKEN
				refreshToken = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_refresh_token_", null);
			}
			if (refreshToken == null)
			{
				Log.d(TAG, ">>>> :=> longTermKeyBytes not set.");
				lastStatusCode = clientErrorCodes.get("REFRESH_TOKEN_NULL_4102");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateUserLoginTokenRefreshRequest() FINISHED");
				return false;
			}
			
			
			if (longTermKeyBytes == null)
			{
				//> GET PREVIOUSLY SAVED KEY
				String longTermKeyBytesAsBase64 = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_bytes_base64_", null);
				longTermKeyBytes = KeyCodec.decodeBase64(longTermKeyBytesAsBase64);
			}
			if (longTermKeyBytes == null) 
			{
				Log.d(TAG, ">>>> :=> longTermKeyBytes not set.");
				lastStatusCode = clientErrorCodes.get("LONGTERM_KEY_BYTES_NULL_4099");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateUserLoginTokenRefreshRequest() FINISHED");
				return false;
			}

			// The request carries the configured scopes and the refresh token; no access token is
			// passed to send.
			TokenRefreshRequest request = new TokenRefreshRequest(config.getValue(ConfigKeys.REQ_SCOPES), refreshToken);

			SecretKeySpec cryptoKey = KeyCodec.toSecretKey(longTermKeyBytes);
			
			// The request is encrypted with the long-term key and the chained IV, like login and
			// rekey.
			EncryptedResponse response = trustManager.send(request, config.getUrl(ConfigKeys.TOKEN_REFRESH_URL), activationUuid, null, cryptoKey, lastIv);

			httpStatus = response.statusCode();
			lastStatusCode = httpStatus;
			contentType = response.contentType();
			body = response.body();
			// Here the status is read before the content fields, but all of them come from the
			// same response object, so the order does not change the outcome.
			lastIv = response.iv();

			if (httpStatus == 200) 
			{

				if (!response.isEncrypted()) 
				{
					System.err.println(">>>> **> Un-encrypted response received");
					System.err.println(">>>> :=> http-status " + httpStatus);
					System.err.println(">>>> :=> content-type " + contentType);
					System.err.println(">>>> :=> " + body);

					lastStatusCode = clientErrorCodes.get("CONTENT_NOT_ENCRYPTED_4101");
					lastResponse = null;
				}
				else 
				{
					Log.d(TAG, ">>>> **> Encrypted response received, decrypt result ...");
					Log.d(TAG, ">>>> :=> http-status " + httpStatus);
					Log.d(TAG, ">>>> :=> content-type " + contentType);
					lastResponse = new JSONObject(body);

					//> SAVE THE ACCESSTOKEN
					TokenRefreshResponse tokenResponse = request.UnmarshallResponse(body);					
					// The new access token overwrites both the field and the saved preference, so
					// later user-info calls use it.
					accessToken = tokenResponse.getAccessToken();
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_access_token_", accessToken);
					
					//> SAVE THE EXPIRY as an absolute time in milliseconds
					accessTokenExpiresIn = tokenResponse.getExpiresIn().intValue();
					long nowTime = Calendar.getInstance().getTimeInMillis();
					// The expiry is stored as an absolute epoch-millisecond time. If the response
					// gives 3600 at current time T, T + 3,600,000 is saved as a decimal string.
					// The multiplication is done in long, so an int-sized lifetime cannot overflow
					// it.
					long expiresWhenTime = nowTime + (accessTokenExpiresIn * 1000);					
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_access_token_expiry_", expiresWhenTime + "");
					
					// The raw lifetime from the reply is logged, not the computed absolute time.
					Log.d(TAG, ">>>> :=> Access Token has expiry '" + tokenResponse.getExpiresIn() + "'");

					result = true;
				}
			} 
			else 
			{
				// The non-200 branches are the same three-way content-type split as the other
				// request methods.
				if (contentType.startsWith("application/json") && body.length() > 0) 
				{
					StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
					lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
					lastResponse = new JSONObject(body);
				} 
				else if (contentType.startsWith("application/octet-stream") && body.length() > 0)
				{
					try 
					{ 
						StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
						lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
						lastResponse = new JSONObject(body);
					}
					catch (Exception innerE)
					{
						lastResponse = null;
						Log.d(TAG, ">>>>initiateUserLoginTokenRefreshRequest() :=> XML/HTML ERROR CONTENT");
					}
				}
				else
				{
					lastStatusCode = clientErrorCodes.get("ERROR_CONTENT_NOT_JSON_FORMAT_4103");
					lastResponse = null;
					Log.d(TAG, ">>>>initiateUserLoginTokenRefreshRequest() :=> XML/HTML ERROR CONTENT");
				}
			}
		} 
		catch (IOException e)
			{ e.printStackTrace(); } 
		catch (NoSuchPaddingException e)
			{ e.printStackTrace(); } 
		catch (NoSuchAlgorithmException e)
			{ e.printStackTrace(); } 
		catch (BadPaddingException e)
			{ e.printStackTrace(); } 
		catch (IllegalBlockSizeException e)
			{ e.printStackTrace(); } 
		catch (InvalidKeyException e)
			{ e.printStackTrace(); } 
		catch (InvalidAlgorithmParameterException e)
			{ e.printStackTrace(); } 
		catch (JSONException e)
			{ e.printStackTrace(); }

		// A false result with lastStatusCode 4102 means no refresh token was available, so a full
		// login is needed before refreshing again.
		Log.d(TAG, ">>>>>>>>initiateUserLoginTokenRefreshRequest() FINISHED");
		
		return result;
	}
		

	
	
	/**
	 * First activation step. It sends the application UUID and the given phone number unencrypted
	 * through the two-argument send, so no key is used and lastIv is neither read nor changed. On
	 * success it stores the activation UUID, expiry and datestamp in fields and preferences; those
	 * three preferences are what hasActivationStartCompleted checks.
	 */
	public boolean requestOneTimeAccessCode(String phoneNumber)
	{
		Log.d(TAG, ">>>>>>>>initiateOneTimeAccessCodeRequest() STARTED");
		
		boolean result = false;

		// The reset runs before the try block, so a caught exception leaves status 0 and a null
		// response.
		lastStatusCode = 0;
		lastErrorCode = 0;
		lastResponse = null;

		int httpStatus = 0;
		String contentType = null;
		String body = null;

		try 
		{
			
			Log.d(TAG, "initiateOneTimeAccessCodeRequest() : *** Activation Start Processing ***\n");

			ActivationStartRequest request = new ActivationStartRequest(config.getValue(ConfigKeys.APPLICATION_UUID), phoneNumber);

			// No activation UUID, key or IV is passed, because none exists before this step.
			EncryptedResponse response = trustManager.send(request, config.getUrl(ConfigKeys.ACTIVATION_START_URL));

			httpStatus = response.statusCode();
			lastStatusCode = httpStatus;
			contentType = response.contentType();
			body = response.body();

			Log.d(TAG, ">>>>initiateOneTimeAccessCodeRequest() :=> http-status " + httpStatus);
			Log.d(TAG, ">>>>initiateOneTimeAccessCodeRequest() :=> content-type " + contentType);
			// The whole reply body is logged at debug level.
			Log.d(TAG, ">>>>initiateOneTimeAccessCodeRequest() :=> " + body);

			if (httpStatus == 200) 
			{
				// A 200 reply must be JSON and at least two characters long; "{}" is the shortest
				// body that passes. Anything else sets 4096.
				if (!contentType.startsWith("application/json") || body.length() < 2) 
				{
					lastStatusCode = clientErrorCodes.get("ACCESS_CODE_INVALID_CONTENT_4096");
					lastResponse = null;
				} 
				else 
				{
					// Unmarshalling runs before the JSONObject parse; if either throws, the fields
					// below stay unset and the result stays false.
					ActivationStartResponse activationResponse = request.UnmarshallResponse(body);
					lastResponse = new JSONObject(body);

					Log.d(TAG, ">>>> :=> " + JsonMapper.toJson(activationResponse));

					// Each of the three values is set in memory and persisted right away, so the
					// later steps can find them whether they read fields or preferences.
					activationUuid = activationResponse.getUuid();
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_uuid_", activationUuid);
					
					activationExpiry = activationResponse.getExpiry();
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_expiry_", activationExpiry);
					
					activationDatestamp = activationResponse.getDateStamp();
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_datestamp_", activationDatestamp);
					
					result = true;
				}
			}
			else 
			{
				// A JSON error body has its detail code read into lastErrorCode while the HTTP
				// status is kept.
				if (contentType.startsWith("application/json") && body.length() > 0) 
				{
					lastResponse = new JSONObject(body);
					
					StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
					lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
					lastResponse = new JSONObject(body);
				} 
				else if (contentType.startsWith("application/octet-stream") && body.length() > 0) 
				{
					try 
					{ 
						StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
						lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
						lastResponse = new JSONObject(body);
					}
					catch (Exception innerE)
					{
						lastResponse = null;
						Log.d(TAG, ">>>>initiateOneTimeAccessCodeRequest() :=> XML/HTML ERROR CONTENT");
					}
				}
				else 
				{
					// Error replies that are neither JSON nor octet-stream, or that have an empty
					// body, replace the status with 4103.
					lastStatusCode = clientErrorCodes.get("ERROR_CONTENT_NOT_JSON_FORMAT_4103");
					lastResponse = null;

					Log.d(TAG, ">>>>initiateOneTimeAccessCodeRequest() :=> XML/HTML ERROR CONTENT");
				}
			}
		}
		
		catch (NoSuchAlgorithmException e)
			{ e.printStackTrace(); } 
		catch (IOException e)
			{ e.printStackTrace(); } 
		catch (InvalidKeyException e)
		{ e.printStackTrace(); } 
		catch (InvalidAlgorithmParameterException e)
			{ e.printStackTrace(); } 
		catch (NoSuchPaddingException e)
			{ e.printStackTrace(); } 
		catch (BadPaddingException e)
			{ e.printStackTrace(); } 
		catch (IllegalBlockSizeException e)
			{ e.printStackTrace(); }
		catch (JSONException e)
			{ e.printStackTrace(); }

		// The activation data is stored only when the result is true.
		Log.d(TAG, ">>>>>>>>initiateOneTimeAccessCodeRequest() FINISHED");
		
		return result;
	}
	
	
	
	/**
	 * Second activation step. It needs the in-memory activationUuid (4097) and activationExpiry
	 * (4098), without reading preferences, so it normally follows requestOneTimeAccessCode in the
	 * same process. activationDatestamp is not checked here. The key and the starting IV both come
	 * from an ActivationPayload built from the phone number, UUID, datestamp and one-time code. An
	 * encrypted 200 reply yields the long-term key and its expiry, which every later encrypted
	 * request depends on.
	 */
	public boolean requestActivation(String phoneNumber, String oneTimeCode)
	{
		Log.d(TAG, ">>>>>>>>initiateActivationRequest() STARTED");
		
		boolean result = false;

		int httpStatus = 0;
		String contentType = null;
		String body = null;

		try 
		{
			// Status fields are reset inside the try block, as in the login path.
			lastStatusCode = 0;
			lastErrorCode = 0;
			lastResponse = null;

			if (activationUuid == null) 
			{
				Log.d(TAG, ">>>> :=> Activation UUID not set.");
			
				lastStatusCode = clientErrorCodes.get("ACCESS_CODE_UUID_NULL_4097");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateActivationRequest() FINISHED");
				return false;
			}
			
			if (activationExpiry == null) 
			{
				Log.d(TAG, ">>>> :=> Activation Expiry not set.");
				
				lastStatusCode = clientErrorCodes.get("ACCESS_CODE_EXPIRY_NULL_4098");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateActivationRequest() FINISHED");
				return false;
			}

			// The same phone number sent to requestOneTimeAccessCode is expected here together
			// with the code the user received; the payload holds all four values.
			ActivationPayload payload = new ActivationPayload(phoneNumber, activationUuid, activationDatestamp, oneTimeCode);

			// The request body carries only client identity: the application UUID, client version,
			// "Android" and the OS release.
			ActivationFinishRequest request = new ActivationFinishRequest(config.getValue(ConfigKeys.APPLICATION_UUID), AppConstants.CLIENT_VERSION,
					"Android", Build.VERSION.RELEASE);

			// The IV for this call comes from payload.encode() and ignores lastIv. The key comes
			// from payload.keyBytes(), so the activation data itself supplies both.
			byte[] initialIv = payload.encode();
			byte[] keyBytes = payload.keyBytes();
			SecretKeySpec cryptoKey = KeyCodec.toSecretKey(keyBytes);
			
			EncryptedResponse response = trustManager.send(request, config.getUrl(ConfigKeys.ACTIVATION_FINISH_URL), activationUuid, null, cryptoKey, initialIv);
			
			contentType = response.contentType();
			body = response.body();
			// The IV from this first encrypted reply becomes lastIv and starts the chain that
			// login and the other requests continue.
			lastIv = response.iv();
			httpStatus = response.statusCode();
			lastStatusCode = httpStatus;

			if (httpStatus == 200) 
			{
				// An unencrypted 200 reply is rejected with 4101 and no key is saved.
				if (!response.isEncrypted()) 
				{
					System.err.println(">>>> **> Un-encrypted response received");
					System.err.println(">>>> :=> http-status " + httpStatus);
					System.err.println(">>>> :=> content-type " + contentType);
					System.err.println(">>>> :=> " + body);

					lastStatusCode = clientErrorCodes.get("CONTENT_NOT_ENCRYPTED_4101");
					lastResponse = null;
				} 
				else 
				{
					Log.d(TAG, ">>>> **> Encrypted response received, decrypt result ...");
					Log.d(TAG, ">>>> :=> http-status " + httpStatus);
					Log.d(TAG, ">>>> :=> content-type " + contentType);
					lastResponse = new JSONObject(body);

					ActivationFinishResponse activationFinishResponse = request.UnmarshallResponse(body);

					//> SAVE THE KEY
					String key = activationFinishResponse.getKey();
					// The long-term key is decoded into memory and its base64 text is persisted.
					// hasActivationFinishCompleted needs this key and the expiry below to be
					// non-empty.
					longTermKeyBytes = KeyCodec.decodeBase64(key);
					
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_bytes_base64_", key);
					
					//> SAVE THE EXPIRY
					String expiry = activationFinishResponse.getExpiry();
					
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_expiry_", expiry);
					
					Log.d(TAG, ">>>> :=> Long term key has expiry '" + expiry + "'");
					
					result = true;
				}
			} 
			else 
			{
				// The three-way error handling is the same as in the other encrypted requests.
				if (contentType.startsWith("application/json") && body.length() > 0) 
				{
					StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
					lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
					lastResponse = new JSONObject(body);
				}
				else if (contentType.startsWith("application/octet-stream") && body.length() > 0) 
				{
					try 
					{ 
						StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
						lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
						lastResponse = new JSONObject(body);
					}
					catch (Exception innerE)
					{
						lastResponse = null;
						Log.d(TAG, ">>>>initiateActivationRequest() :=> XML/HTML ERROR CONTENT");
					}
				} 
				else 
				{
					lastStatusCode = clientErrorCodes.get("ERROR_CONTENT_NOT_JSON_FORMAT_4103");
					lastResponse = null;
					Log.d(TAG, ">>>>initiateActivationRequest() :=> XML/HTML ERROR CONTENT");
				}
			}
		} 
		catch (NoSuchAlgorithmException e)
			{ e.printStackTrace(); } 
		catch (UnsupportedEncodingException e)
			{ e.printStackTrace(); }
		catch (IOException e)
			{ e.printStackTrace(); } 
		catch (InvalidKeyException e)
			{ e.printStackTrace(); } 
		catch (InvalidAlgorithmParameterException e)
			{ e.printStackTrace(); } 
		catch (NoSuchPaddingException e)
			{ e.printStackTrace(); } 
		catch (BadPaddingException e)
			{ e.printStackTrace(); } 
		catch (IllegalBlockSizeException e)
			{ e.printStackTrace(); } 
		catch (JSONException e)
			{ e.printStackTrace(); }

		// A false result means no new long-term key was saved; any earlier key in memory or
		// preferences is left as it was.
		Log.d(TAG, ">>>>>>>>initiateActivationRequest() FINISHED");
		
		return result;
	}
	
	
	/**
	 * Sends the username, password, application UUID and scopes, encrypted with the long-term key
	 * and the chained IV. The checks run in order: activation UUID (4097, with a preference
	 * fallback), IV creation, then long-term key (4099). On an encrypted 200 reply it stores the
	 * access token, absolute expiry, refresh token and token type; these are exactly the four
	 * preferences hasUserLoggedIn requires.
	 */
	public boolean requestUserLogin(String username, String password) 
	{
		Log.d(TAG, ">>>>>>>>initiateUserLoginRequest() STARTED");
		
		boolean result = false;

		int httpStatus = 0;
		String contentType = null;
		String body = null;

		try 
		{
			lastStatusCode = 0;
			lastErrorCode = 0;
			lastResponse = null;

			Log.d(TAG, "*** User Login Processing ***\n");

			if (activationUuid == null) 
			{
				activationUuid = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_uuid_", null);
			}

			if (activationUuid == null) 
			{
				Log.d(TAG, ">>>> :=> Activation UUID not set.");
				lastStatusCode = clientErrorCodes.get("ACCESS_CODE_UUID_NULL_4097");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateUserLoginRequest() FINISHED");
				return false;
			}

			if (lastIv == null) 
			{
				Log.d(TAG, ">>>> :=> Last IV not set.");
				lastIv = KeyCodec.randomBytes(CryptoConstants.IV_LENGTH);
			}

			
			if (longTermKeyBytes == null)
			{
				// The base64 key saved during activation or rekey is decoded here when nothing is
				// cached.
				longTermKeyBytes = KeyCodec.decodeBase64(PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_bytes_base64_", null));
			}
			
			
			if (longTermKeyBytes == null) 
			{
				Log.d(TAG, ">>>> :=> longTermKeyBytes not set.");
				lastStatusCode = clientErrorCodes.get("LONGTERM_KEY_BYTES_NULL_4099");
				lastResponse = null;
				Log.d(TAG, ">>>>>>>>initiateUserLoginRequest() FINISHED");
				return false;
			}
			
			// Credentials go into the request object, which send encrypts; the access-token
			// argument is null because none is needed to log in.
			UserLoginRequest request = new UserLoginRequest(config.getValue(ConfigKeys.APPLICATION_UUID), config.getValue(ConfigKeys.REQ_SCOPES),
					username, password);

			SecretKeySpec cryptoKey = KeyCodec.toSecretKey(longTermKeyBytes);
			EncryptedResponse response = trustManager.send(request, config.getUrl(ConfigKeys.USER_LOGIN_URL), activationUuid, null, cryptoKey, lastIv);

			contentType = response.contentType();
			body = response.body();
			// As elsewhere, the reply IV is taken before the status check, so a rejected login
			// still advances the chain.
			lastIv = response.iv();

			httpStatus = response.statusCode();

			lastStatusCode = httpStatus;

			if (httpStatus == 200) 
			{
				if (!response.isEncrypted())
				{
					System.err.println(">>>> **> Un-encrypted response received");
					System.err.println(">>>> :=> http-status " + httpStatus);
					System.err.println(">>>> :=> content-type " + contentType);
					System.err.println(">>>> :=> " + body);

					lastStatusCode = clientErrorCodes.get("CONTENT_NOT_ENCRYPTED_4101");
					lastResponse = null;
				}
				else 
				{
					Log.d(TAG, ">>>> **> Encrypted response received, decrypt result ...");
					Log.d(TAG, ">>>> :=> http-status " + httpStatus);
					Log.d(TAG, ">>>> :=> content-type " + contentType);
					lastResponse = new JSONObject(body);

					UserLoginResponse loginResponse = request.UnmarshallResponse(body);
					
					//> SAVE THE ACCESSTOKEN
					accessToken = loginResponse.getAccessToken();
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_access_token_", accessToken);
					
					
					//> SAVE THE EXPIRY as an absolute time in milliseconds
					accessTokenExpiresIn = loginResponse.getExpiresIn().intValue();
					
					long currentTimeInMilliseconds = Calendar.getInstance().getTimeInMillis();
					// Same absolute-expiry calculation as the refresh path. A lifetime of 1800 at
					// time T stores T + 1,800,000 ms.
					long expiresWhenTime = currentTimeInMilliseconds + (accessTokenExpiresIn * 1000);
					
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_access_token_expiry_", expiresWhenTime + "");

					//> SAVE THE REFRESHTOKEN
					refreshToken = loginResponse.getRefreshToken();
					// Only login writes the refresh token and token type; refresh later reuses
					// them.
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_refresh_token_", refreshToken);
					
					
					//> SAVE THE TOKEN TYPE
					tokenType = loginResponse.getTokenType();
					PrefsUtil.putString(CPApplication.getInstance().getApplicationContext(), "_security_token_type_", tokenType);
					
					
					Log.d(TAG, ">>>> :=> Access Token has expiry '" + loginResponse.getExpiresIn() + "'");
					Log.d(TAG, ">>>> :=> Refresh Token received");
					Log.d(TAG, ">>>> :=> Token type'" + tokenType + "'");
					
					
					result = true;
				}
			} 
			else 
			{
				// On a rejected login with a JSON body, lastStatusCode holds the HTTP status, such
				// as 403, and lastErrorCode holds the server detail code from the body.
				if (contentType.startsWith("application/json") && body.length() > 0) 
				{
					StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
					lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
					lastResponse = new JSONObject(body);
					
					Log.d(TAG, ">>>>initiateUserLoginRequest() :=> JSON ERROR CONTENT");
				} 
				else if (contentType.startsWith("application/octet-stream") && body.length() > 0) 
				{
					try 
					{ 
						StandardJsonErrorResponse sjer = JsonMapper.fromJson(body, StandardJsonErrorResponse.class);
						lastErrorCode = sjer.getDetails().getDetailsCodeAsLong();
						lastResponse = new JSONObject(body);
					}
					catch (Exception fferr)
					{
						lastResponse = null;
						Log.d(TAG, ">>>>initiateUserLoginRequest() :=> XML/HTML ERROR CONTENT");
					}
				}
				else 
				{
					// Error bodies that are neither JSON nor octet-stream, or that are empty,
					// replace the status with 4103.
					lastStatusCode = clientErrorCodes.get("ERROR_CONTENT_NOT_JSON_FORMAT_4103");
					lastResponse = null;
					
					Log.d(TAG, ">>>>initiateUserLoginRequest() :=> XML/HTML ERROR CONTENT");
				}
			}
		} 
		catch (IOException e) 
			{ e.printStackTrace(); } 
		catch (NoSuchPaddingException e)
			{ e.printStackTrace(); } 
		catch (NoSuchAlgorithmException e)
			{ e.printStackTrace(); } 
		catch (BadPaddingException e)
			{ e.printStackTrace(); } 
		catch (IllegalBlockSizeException e)
			{ e.printStackTrace(); } 
		catch (InvalidKeyException e)
			{ e.printStackTrace(); } 
		catch (InvalidAlgorithmParameterException e)
			{ e.printStackTrace(); } 
		catch (JSONException e) 
			{ e.printStackTrace(); }

		Log.d(TAG, ">>>>>>>>initiateUserLoginRequest() FINISHED");
		
		return result;
	}
	

	
	//================================================================================
	// Activation status methods
	//================================================================================
	
	public static boolean hasActivationFinishCompleted()
	{
		// Reads only preferences and ignores the static fields. It returns true when the saved
		// long-term key and its expiry are both non-empty and the expiry, parsed by the legacy
		// Date(String) constructor, is strictly later than now. An expiry text that Date cannot
		// parse makes that constructor throw IllegalArgumentException, which is not caught here.
		Log.d(TAG, ">>>>hasActivationFinishCompletedSuccessfully_NEW() : STARTED");
		
		boolean result = false;
		
		String longTermKey = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_bytes_base64_", null);
		String longTermKeyExpiry = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_expiry_", null);
		
		if ( (longTermKey != null) && (!longTermKey.isEmpty()) && (longTermKeyExpiry != null) && (!longTermKeyExpiry.isEmpty()) )
		{
			long nowTime = Calendar.getInstance().getTimeInMillis();
			Date expiresWhen = new Date(longTermKeyExpiry);
			long expiresWhenTime = expiresWhen.getTime();

			// An expiry equal to the current millisecond counts as expired.
			if (expiresWhenTime > nowTime) 
			{
				result = true;
			}
		}

		Log.d(TAG, ">>>>hasActivationFinishCompletedSuccessfully_NEW() : FINISHED");
		
		return result;
	}
	
	
	/**
	 * Returns true when the activation UUID, datestamp and expiry saved by
	 * requestOneTimeAccessCode are all non-empty. The expiry is not compared with the current
	 * time, so an expired code still counts as started.
	 */
	public static boolean hasActivationStartCompleted()
	{
		Log.d(TAG, ">>>>hasActivationStartCompletedSuccessfully_NEW() : STARTED");
		
		boolean result = false;
		
		// These locals shadow the static fields of the same name, so this check never reads or
		// changes the in-memory values.
		String activationUuid = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_uuid_", null);
		String activationDatestamp = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_datestamp_", null);
		String activationExpiry = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_expiry_", null);
		
		if ( (activationUuid != null) && (!activationUuid.isEmpty()) &&
			 (activationDatestamp != null) && (!activationDatestamp.isEmpty()) &&
			 (activationExpiry != null) && (!activationExpiry.isEmpty()) )
		{
			result = true;
		}

		Log.d(TAG, ">>>>hasActivationStartCompletedSuccessfully_NEW() : FINISHED");

		return result;
	}
	
	
	/**
	 * Checks activation start, then activation finish, then login, and finally requires the
	 * "___LOGIN_IS_PERSISTED___" preference to equal "YES" exactly, case included. Each check runs
	 * only if the one before it passed. Neither reset method in this class removes that
	 * preference.
	 */
	public static boolean isActivatedAndPersisted()
	{
		Log.d(TAG, ">>>>hasUserActivatedDeviceAndHasAccessTokenAndIsPersisted_NEW() : STARTED");

		boolean result = false;
		
		//> ACTIVATION STARTED
		if (hasActivationStartCompleted())
		{
			//> ACTIVATION FINISHED

			if (hasActivationFinishCompleted())
			{
				//> LOGGED IN
				
				if (hasUserLoggedIn())
				{
					String persisted = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "___LOGIN_IS_PERSISTED___", null);
					if (persisted != null)
					{
						if (persisted.equals("YES"))
						{
							result = true;
						}
					}
				}
			}
		}
		
		Log.d(TAG, ">>>>hasUserActivatedDeviceAndHasAccessTokenAndIsPersisted_NEW() : FINISHED");
		
		return result;
	}
	
	
	/**
	 * Returns true when the access token, its stored expiry, the refresh token and the token type
	 * are all non-empty in preferences. The expiry is only checked for presence and never compared
	 * with the clock, so an expired access token still counts as logged in.
	 */
	public static boolean hasUserLoggedIn()
	{
		Log.d(TAG, ">>>>hasUserLoggedInSuccessfully_NEW() : STARTED");

		boolean result = false;
		
		String accessToken = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_access_token_", null);
		
		String accessTokenExpiresIn = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_access_token_expiry_", null);

		String refreshToken = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_refresh_token_", null);
		String tokenType = PrefsUtil.getString(CPApplication.getInstance().getApplicationContext(), "_security_token_type_", null);	
		

		if ( (accessToken != null) && (!accessToken.isEmpty()) && (accessTokenExpiresIn != null) && (!accessTokenExpiresIn.isEmpty()) &&
			 (refreshToken != null) && (!refreshToken.isEmpty()) &&
			 (tokenType != null) && (!tokenType.isEmpty()) )
		{
			result = true;
		}
		
		Log.d(TAG, ">>>>hasUserLoggedInSuccessfully_NEW() : FINISHED");

		return result;
	}
	
	
	
	//================================================================================
	// Activation reset methods
	//================================================================================
	
	public static void removeAllSecurityPreferences()
	{
		// Clears the activation, long-term key, user-info and token preferences, after which the
		// start, finish and login checks all return false. The static fields are not reset, so
		// request methods keep using any key, UUID, token or IV already loaded in memory until
		// they are reassigned.
		Log.d(TAG, ">>>>removeAllSecurityPreferences() : STARTED");
		
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_phone_number_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_uuid_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_datestamp_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_expiry_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_activation_one_time_code_access_value_");
		//
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_bytes_base64_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_activation_longterm_key_expiry_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_activation_user_info_json_data_");
		//
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_access_token_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_access_token_expiry_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_refresh_token_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_token_type_");
					
		Log.d(TAG, ">>>>removeAllSecurityPreferences() : FINISHED");
	}
	
	
	
	public static void removeSecurityPreferencesBeyondDeviceActivated()
	{
		// Clears only the user info and the four token preferences. The activation UUID,
		// datestamp, expiry and long-term key stay, so the activation checks can still pass while
		// hasUserLoggedIn returns false. requestUserLogin can then run again without a new
		// activation. In-memory token fields are not cleared here either.
		Log.d(TAG, ">>>>removeSecurityPreferencesBeyondDeviceActivated() : STARTED");

		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_activation_user_info_json_data_");
		//
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_access_token_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_access_token_expiry_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_refresh_token_");
		PrefsUtil.remove(CPApplication.getInstance().getApplicationContext(), "_security_token_type_");
			

		Log.d(TAG, ">>>>removeSecurityPreferencesBeyondDeviceActivated() : FINISHED");
	}
	
}
