/*
 * Carries the client's identity (client id, client version, OS and OS version) as a JSON request,
 * with each field written under the snake_case key on its annotation. The matching reply string is
 * parsed into an EncryptionKeyUpdateResponse through the shared JsonMapper.
 */
package gov.dravenix.soa.smc.api;

import app.security.json.JsonMapper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EncryptionKeyUpdateRequest implements RequestInterface {

	@JsonProperty("client_id")
    private String clientId;

    @JsonProperty("client_version")
    private String clientVersion;

    @JsonProperty("os")
    private String os;

    @JsonProperty("os_version")
    private String osVersion;
    
    /**
     * No-argument constructor, which Jackson needs to build the object from JSON; clientId starts
     * as an empty string while the other three fields stay null until set.
     */
    public EncryptionKeyUpdateRequest(){
    	this.clientId = "";
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getOS() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }
    
    public void setClientId(String clientId) {
    	this.clientId = clientId;
    }
    
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }
    
    public void setOS(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

	@Override
	@JsonIgnore
	public EncryptionKeyUpdateResponse UnmarshallResponse(String jsonResponse) {
		return JsonMapper.fromJson(jsonResponse, EncryptionKeyUpdateResponse.class);
	}
	
	/**
	 * Sets all four fields at once, with no null or empty checks.
	 */
	public EncryptionKeyUpdateRequest(String clientId, String clientVersion, String os, String osVersion) {
        this.clientId = clientId;
        this.clientVersion = clientVersion;
        this.os = os;
        this.osVersion = osVersion;
    }

}
