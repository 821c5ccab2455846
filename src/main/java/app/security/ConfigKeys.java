package app.security;

/**
 * The entries of the account server's settings file (raw resource server_config), read through
 * ServerConfig. The *_URL entries are paths on the settings file's base address.
 */
public enum ConfigKeys
{
	APPLICATION_UUID,
	KEYSTORE_FILE,
	KEYSTORE_PASSWD,
	REQ_SCOPES,
	ACTIVATION_START_URL,
	ACTIVATION_FINISH_URL,
	USER_LOGIN_URL,
	USER_INFO_URL,
	TOKEN_REFRESH_URL,
	RE_KEY_URL
}
