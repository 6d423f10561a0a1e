/*
 * Stand-in for the reporting platform's schema type Credential: a data source login (user name and password).
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class Credential {
	private String username;
	private String password;

	public Credential(String username, String password) {
		this.username = username;
		this.password = password;
	}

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
}
