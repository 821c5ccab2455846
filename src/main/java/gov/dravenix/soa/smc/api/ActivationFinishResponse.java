package gov.dravenix.soa.smc.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The device's long-term key (base64) and its expiry (a date text), from activation finish.
 */
public class ActivationFinishResponse {

	@JsonProperty("key")
	private String key;

	@JsonProperty("expiry")
	private String expiry;

	public ActivationFinishResponse() {
	}

	public ActivationFinishResponse(String key, String expiry) {
		this.key = key;
		this.expiry = expiry;
	}

	public String getKey() {
		return key;
	}

	public String getExpiry() {
		return expiry;
	}
}
