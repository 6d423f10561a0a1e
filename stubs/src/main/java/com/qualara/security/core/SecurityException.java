// Stand-in for the platform's security SecurityException: raised when a service cannot be
// reached with the caller's security settings.
package com.qualara.security.core;

public class SecurityException extends Exception {

	public SecurityException(String message) {
		super(message);
	}
}
