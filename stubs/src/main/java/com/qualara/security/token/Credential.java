// Stand-in for the platform's token Credential: the user name, password and provider that a
// UserNameToken carries.
package com.qualara.security.token;

import java.io.Serializable;

public class Credential implements Serializable {

	private String username;
	private String password;
	private String provider;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}
}
