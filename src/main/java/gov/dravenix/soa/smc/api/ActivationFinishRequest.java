/*
 * Carries the client id, client version, and operating system name and version as JSON fields. It
 * reads the server's reply into an ActivationFinishResponse through the shared JsonMapper.
 */
package gov.dravenix.soa.smc.api;

import app.security.json.JsonMapper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Activation finish: sent encrypted under the key derived from the one-time code (ActivationPayload).
 */
public class ActivationFinishRequest implements RequestInterface {

	@JsonProperty("client_id")
	private String clientId;

	@JsonProperty("client_version")
	private String clientVersion;

	@JsonProperty("os")
	private String os;

	@JsonProperty("os_version")
	private String osVersion;

	/**
	 * The no-argument constructor lets Jackson create the object when it reads JSON.
	 */
	public ActivationFinishRequest() {
	}

	public ActivationFinishRequest(String clientId, String clientVersion, String os, String osVersion) {
		this.clientId = clientId;
		this.clientVersion = clientVersion;
		this.os = os;
		this.osVersion = osVersion;
	}

	@Override
	@JsonIgnore
	public ActivationFinishResponse UnmarshallResponse(String jsonResponse) {
		return JsonMapper.fromJson(jsonResponse, ActivationFinishResponse.class);
	}
}
