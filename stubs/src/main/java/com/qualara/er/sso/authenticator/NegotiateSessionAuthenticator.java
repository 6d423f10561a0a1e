/*
 * Stand-in for the platform's SSO adapter (a SessionAuthenticator named by SSO_ADAPTER_CLASS).
 * Without an "Authorization: Negotiate <base64>" header it answers 401 with
 * "WWW-Authenticate: Negotiate" and the state NEGOTIATING. With one, the decoded bytes are the
 * SSO token (the user name in UTF-8): a known user gets a session and the state COMPLETE with the
 * token bytes; an unknown user makes it throw.
 */
package com.qualara.er.sso.authenticator;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.qualara.security.token.SSOSecurityToken;

public class NegotiateSessionAuthenticator implements SessionAuthenticator {

	private static final String NEGOTIATE = "Negotiate";

	@SuppressWarnings({ "rawtypes", "unchecked" }) // the token is a byte[] in a map declared String to String
	public Map<String, String> authenticate(ServletRequest req, ServletResponse resp) throws Exception {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		Map result = new HashMap();

		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, NEGOTIATE + " ", 0, NEGOTIATE.length() + 1)) {
			response.setHeader("WWW-Authenticate", NEGOTIATE);
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			result.put("ssoAuthState", "NEGOTIATING");
			return result;
		}

		byte[] token = Base64.getDecoder().decode(header.substring(NEGOTIATE.length() + 1).trim());
		SSOSecurityToken securityToken = new SSOSecurityToken();
		securityToken.setTokenElement(token);
		if (!securityToken.isValid())
			throw new ServletException("SSO: unknown user " + securityToken.getUsername());

		request.getSession(true);
		result.put("ssoAuthState", "COMPLETE");
		result.put("SSO_TOKEN", token);
		return result;
	}
}
