package gov.dravenix.soa.smc.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of an error reply: {"details": {"code": "ad40f828", "message": "..."}}, the code in hex as
 * ActivationManager.errorCodes holds it.
 */
public class StandardJsonErrorResponse {

	@JsonProperty("details")
	private Details details;

	public StandardJsonErrorResponse() {
	}

	public StandardJsonErrorResponse(String code, String message) {
		this.details = new Details();
		this.details.code = code;
		this.details.message = message;
	}

	public Details getDetails() {
		return details;
	}

	public static class Details {

		@JsonProperty("code")
		private String code;

		@JsonProperty("message")
		private String message;

		@JsonIgnore
		public long getDetailsCodeAsLong() {
			return Long.parseLong(code, 16);
		}
	}
}
