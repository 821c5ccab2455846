/*
 * Sends the scope and refresh_token fields as JSON and reads the server's reply into a
 * TokenRefreshResponse.
 */
package gov.dravenix.soa.smc.api;

import app.security.json.JsonMapper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Asks for a new access token with the refresh token of the login.
 */
public class TokenRefreshRequest implements RequestInterface {

	/**
	 * The field is named scopes but goes out under the JSON name scope.
	 */
	@JsonProperty("scope")
	private String scopes;

	@JsonProperty("refresh_token")
	private String refreshToken;

	public TokenRefreshRequest() {
	}

	public TokenRefreshRequest(String scopes, String refreshToken) {
		this.scopes = scopes;
		this.refreshToken = refreshToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	@Override
	@JsonIgnore
	public TokenRefreshResponse UnmarshallResponse(String jsonResponse) {
		return JsonMapper.fromJson(jsonResponse, TokenRefreshResponse.class);
	}
}
