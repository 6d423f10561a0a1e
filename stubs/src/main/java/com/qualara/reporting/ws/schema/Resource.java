/*
 * Stand-in for the reporting platform's schema type Resource: the repository resource of a report definition (its MIME type).
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class Resource {
	private String mimeType;

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
