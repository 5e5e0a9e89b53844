/*
 * Exposes a JAX-RS POST endpoint that exchanges an auth key from the Authorization header for the
 * Token stored under it. The header is split on commas into name=value pairs, and the value of an
 * AuthRequest pair is looked up in the shared TokenStorageManager singleton. A missing pair or an
 * unknown key ends in an unauthorized exception. init must run before getToken, because init sets
 * the manager.
 */
package com.vmware.vide.ws.sso;

import com.vmware.vide.ws.api.IWebServiceProvider;
import com.vmware.vide.ws.sso.model.Token;
import com.vmware.vide.ws.sso.model.UnauthorizedWebExceptionFactory;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/authentication/")
public class AuthenticationProvider implements IWebServiceProvider {

	private static final Logger logger = LoggerFactory
			.getLogger(AuthenticationProvider.class);

	private TokenStorageManager manager;

	public void init() throws Exception {

		manager = TokenStorageManager.getInstance();
	}

	public String getContextPath() {
		return null;
	}

	public String getWarBase() {
		return null;
	}

	@POST
	@Consumes({ "application/xml" })
	@Path("/authtoken/")
	public Token getToken(@HeaderParam("Authorization") String authField) {

		String[] headerFields = authField.split(",");
		String authToken = null;

		// If several AuthRequest pairs are present, the last one wins; a pair whose value itself
		// contains "=" splits into more than two parts and is skipped.
		for (String header : headerFields) {
			String[] headerValuePair = header.split("=");
			if (headerValuePair.length == 2
					&& headerValuePair[0].equals("AuthRequest")) {
				authToken = headerValuePair[1];
			}
		}

		if (authToken == null) {
			logger.error("Token generation failed");
			throw UnauthorizedWebExceptionFactory
					.getException("Token generation failed");
		}

		Token token = manager.get(authToken);
		if (token == null) {
			logger.error("Unable to find stored token");
			throw UnauthorizedWebExceptionFactory
					.getException("Unable to find stored token");
		}

		return token;
	}
}
