/*
 * Carries client_id, scope, username and password as JSON fields. The server's reply is read into
 * a UserLoginResponse through the shared JsonMapper.
 */
package gov.dravenix.soa.smc.api;

import app.security.json.JsonMapper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * User login with username and password, sent encrypted under the device's long-term key.
 */
public class UserLoginRequest implements RequestInterface {

	@JsonProperty("client_id")
	private String clientId;

	/**
	 * Named scopes in Java but sent under the JSON name scope.
	 */
	@JsonProperty("scope")
	private String scopes;

	@JsonProperty("username")
	private String username;

	@JsonProperty("password")
	private String password;

	public UserLoginRequest() {
	}

	public UserLoginRequest(String clientId, String scopes, String username, String password) {
		this.clientId = clientId;
		this.scopes = scopes;
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	@JsonIgnore
	public UserLoginResponse UnmarshallResponse(String jsonResponse) {
		return JsonMapper.fromJson(jsonResponse, UserLoginResponse.class);
	}
}
