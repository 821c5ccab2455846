/*
 * Sends the client id and phone number as the JSON fields client_id and phone_number. It reads the
 * reply into an ActivationStartResponse that holds the activation's uuid, the code's expiry and
 * the datestamp.
 */
package gov.dravenix.soa.smc.api;

import app.security.json.JsonMapper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Activation start: asks the server to text a one-time code to the phone number.
 */
public class ActivationStartRequest implements RequestInterface {

	@JsonProperty("client_id")
	private String clientId;

	@JsonProperty("phone_number")
	private String phoneNumber;

	public ActivationStartRequest() {
	}

	public ActivationStartRequest(String clientId, String phoneNumber) {
		this.clientId = clientId;
		this.phoneNumber = phoneNumber;
	}

	/**
	 * The test expects a dashed number such as 555-1234, or an empty one, to be refused with
	 * status 400.
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	@JsonIgnore
	public ActivationStartResponse UnmarshallResponse(String jsonResponse) {
		return JsonMapper.fromJson(jsonResponse, ActivationStartResponse.class);
	}
}
