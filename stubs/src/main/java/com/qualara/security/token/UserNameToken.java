// Stand-in for the platform's UserNameToken: a user name, password and provider; valid when
// users.properties holds the user with that password.
package com.qualara.security.token;

public class UserNameToken extends SecurityToken {

	private final Credential credential;

	public UserNameToken(Credential credential) {
		this.credential = credential;
	}

	public UserNameToken(String username, String password) {
		this(username, password, null);
	}

	public UserNameToken(String username, String password, String provider) {
		credential = new Credential();
		credential.setUsername(username);
		credential.setPassword(password);
		credential.setProvider(provider);
	}

	public Credential getCredential() {
		return credential;
	}

	public String getProvider() {
		return credential.getProvider();
	}

	public String getUsername() {
		return credential.getUsername();
	}

	public boolean isValid() {
		String password = getUsername() == null ? null : users().getProperty(getUsername());
		return password != null && password.equals(credential.getPassword());
	}
}
