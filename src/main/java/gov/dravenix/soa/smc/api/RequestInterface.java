package gov.dravenix.soa.smc.api;

/**
 * A request to the account server that reads the server's reply into its own response class
 * (the implementations narrow the return type).
 */
public interface RequestInterface {

	Object UnmarshallResponse(String jsonResponse);
}
