/*
 * Stand-in for the platform's search schema type ExpirationControl: the expiration filter of an
 * initial search. It is only held: files of the stand-in repository never expire.
 */
package com.qualara.search.schema;

import java.util.Date;

public class ExpirationControl {

	private Date starting;
	private boolean includeIfOwner;

	public void setStarting(Date starting) {
		this.starting = starting;
	}

	public void setIncludeIfOwner(boolean includeIfOwner) {
		this.includeIfOwner = includeIfOwner;
	}
}
