package gov.dravenix.soa.smc.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Asks for the signed-in user's profile; the reply is the profile's JSON, which the app stores as is.
 */
public class UserInfoRequest {

	@JsonProperty("version")
	private String version;

	public UserInfoRequest() {
	}

	public UserInfoRequest(String version) {
		this.version = version;
	}
}
