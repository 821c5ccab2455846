/*
 * Holds the uuid, expiry and date_stamp fields of the activation-start reply as strings. Jackson
 * fills them through the no-argument constructor, or all three are given to the other constructor.
 */
package gov.dravenix.soa.smc.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The activation's uuid, the one-time code's expiry and the activation's datestamp.
 */
public class ActivationStartResponse {

	@JsonProperty("uuid")
	private String uuid;

	@JsonProperty("expiry")
	private String expiry;

	@JsonProperty("date_stamp")
	private String dateStamp;

	public ActivationStartResponse() {
	}

	public ActivationStartResponse(String uuid, String expiry, String dateStamp) {
		this.uuid = uuid;
		this.expiry = expiry;
		this.dateStamp = dateStamp;
	}

	public String getUuid() {
		return uuid;
	}

	public String getExpiry() {
		return expiry;
	}

	public String getDateStamp() {
		return dateStamp;
	}
}
