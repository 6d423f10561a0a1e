/*
 * Stand-in for the platform's search schema type InitialSearch: the first search of a request,
 * with its criteria choice and expiration control.
 */
package com.qualara.search.schema;

public class InitialSearch {

	private InitialSearchChoice initialSearchChoice;
	private ExpirationControl expirationControl;

	public InitialSearchChoice getInitialSearchChoice() {
		return initialSearchChoice;
	}

	public void setInitialSearchChoice(InitialSearchChoice initialSearchChoice) {
		this.initialSearchChoice = initialSearchChoice;
	}

	public void setExpirationControl(ExpirationControl expirationControl) {
		this.expirationControl = expirationControl;
	}
}
