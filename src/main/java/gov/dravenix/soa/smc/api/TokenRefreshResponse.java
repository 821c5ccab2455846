/*
 * Holds the access_token and expires_in fields of a refresh reply. expiresIn is a boxed Long, so
 * it stays null when the reply leaves it out.
 */
package gov.dravenix.soa.smc.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A new access token and its lifetime in seconds.
 */
public class TokenRefreshResponse {

	@JsonProperty("access_token")
	private String accessToken;

	@JsonProperty("expires_in")
	private Long expiresIn;

	public TokenRefreshResponse() {
	}

	public TokenRefreshResponse(String accessToken, Long expiresIn) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}
}
