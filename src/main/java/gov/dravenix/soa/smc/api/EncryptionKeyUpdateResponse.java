package gov.dravenix.soa.smc.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The device's new long-term key (base64) and its expiry (a date text), from a key update.
 */
public class EncryptionKeyUpdateResponse {

	@JsonProperty("key")
	private String key;

	@JsonProperty("expiry")
	private String expiry;

	public EncryptionKeyUpdateResponse() {
	}

	public EncryptionKeyUpdateResponse(String key, String expiry) {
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
