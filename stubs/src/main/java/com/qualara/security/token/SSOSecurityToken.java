// Stand-in for the platform's SSOSecurityToken: the token bytes that single sign-on produced;
// here they are the user name in UTF-8, and the token is valid when that user exists.
package com.qualara.security.token;

import java.nio.charset.StandardCharsets;

public class SSOSecurityToken extends SecurityToken {

	private byte[] tokenElement;

	public void setTokenElement(byte[] tokenElement) {
		this.tokenElement = tokenElement;
	}

	public String getUsername() {
		return tokenElement == null ? null : new String(tokenElement, StandardCharsets.UTF_8);
	}
}
