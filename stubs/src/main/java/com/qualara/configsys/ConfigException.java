// Stand-in for the platform's ConfigException: raised when a configuration cannot be read.
package com.qualara.configsys;

public class ConfigException extends Exception {

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
