// Stand-in for the platform's ERLogger: a named logger that writes through log4j.
package com.qualara.er.util;

import org.apache.log4j.Logger;

public class ERLogger {

	private final Logger logger;

	public ERLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public void logDebug(String message) {
		logger.debug(message);
	}

	public void logInfo(String message) {
		logger.info(message);
	}

	public void logWarn(String message) {
		logger.warn(message);
	}

	public void logError(String message, Throwable t) {
		logger.error(message, t);
	}
}
