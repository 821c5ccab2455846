/*
 * Holds the four token fields of a login reply, filled by Jackson or given to the four-argument
 * constructor. expiresIn is a boxed Long, so it stays null when the reply leaves out expires_in,
 * and callers must check it before unboxing.
 */
package gov.dravenix.soa.smc.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The tokens of a login; expires_in is the access token's lifetime in seconds.
 */
public class UserLoginResponse {

	@JsonProperty("access_token")
	private String accessToken;

	@JsonProperty("expires_in")
	private Long expiresIn;

	@JsonProperty("refresh_token")
	private String refreshToken;

	@JsonProperty("token_type")
	private String tokenType;

	public UserLoginResponse() {
	}

	public UserLoginResponse(String accessToken, Long expiresIn, String refreshToken, String tokenType) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
		this.refreshToken = refreshToken;
		this.tokenType = tokenType;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getTokenType() {
		return tokenType;
	}
}
