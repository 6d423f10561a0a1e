/*
 * Stand-in for the reporting platform's schema type UriLocation: a report location given by URI.
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class UriLocation extends LocationType {
	private org.apache.axis.types.URI uri;

	public org.apache.axis.types.URI getUri() {
		return uri;
	}

	public void setUri(org.apache.axis.types.URI uri) {
		this.uri = uri;
	}
}
