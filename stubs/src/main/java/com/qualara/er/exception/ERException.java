// Stand-in for the platform's ERException: an exception carrying a message key and a cause.
// getMessage() gives the text of the key from the bundle resources.erMessages when it holds
// the key, else the key itself.
package com.qualara.er.exception;

import com.qualara.er.extension.util.ResourceManager;

public class ERException extends Exception {

	public static final String BUNDLE = "resources.erMessages";

	private final String key;

	public ERException(String key, Throwable cause) {
		super(key, cause);
		this.key = key;
	}

	public ERException(Throwable cause) {
		super(cause);
		this.key = null;
	}

	public String getMessage() {
		if (key == null)
			return super.getMessage();
		return ResourceManager.getInstance().getProperty(key, BUNDLE, null, new Object[0]);
	}
}
