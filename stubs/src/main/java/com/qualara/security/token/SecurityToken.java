// Stand-in for the platform's SecurityToken: the caller's identity, which every service
// stand-in checks with isValid() against <qualara.data.dir>/users.properties (user=password).
// updateServiceSecurity puts the user and the token on an Axis Stub; of(stub) reads it back.
package com.qualara.security.token;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

public abstract class SecurityToken implements Serializable {

	public abstract String getUsername();

	public boolean isValid() {
		return getUsername() != null && users().getProperty(getUsername()) != null;
	}

	public void updateServiceSecurity(Object stub) {
		if (stub instanceof org.apache.axis.client.Stub) {
			org.apache.axis.client.Stub axisStub = (org.apache.axis.client.Stub) stub;
			axisStub.setUsername(getUsername());
			axisStub._setProperty(SecurityToken.class.getName(), this);
		}
	}

	public static SecurityToken of(Object stub) {
		if (!(stub instanceof org.apache.axis.client.Stub))
			return null;
		Object token = ((org.apache.axis.client.Stub) stub)._getProperty(SecurityToken.class.getName());
		return token instanceof SecurityToken ? (SecurityToken) token : null;
	}

	/** The users file, user=password. Empty when it cannot be read. */
	static Properties users() {
		Properties users = new Properties();
		File file = new File(System.getProperty("qualara.data.dir", "stubs/data"), "users.properties");
		try {
			InputStream in = new FileInputStream(file);
			try {
				users.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// no users: every token is invalid
		}
		return users;
	}
}
