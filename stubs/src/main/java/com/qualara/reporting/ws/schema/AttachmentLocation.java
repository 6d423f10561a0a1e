/*
 * Stand-in for the reporting platform's schema type AttachmentLocation: a rendered output delivered as the attachment whose content id is the href path (href cid:N).
 * A plain bean holding what the callers set and read.
 */
package com.qualara.reporting.ws.schema;

public class AttachmentLocation extends LocationType {
	private org.apache.axis.types.URI href;
	private String mimeType;

	public org.apache.axis.types.URI getHref() {
		return href;
	}

	public void setHref(org.apache.axis.types.URI href) {
		this.href = href;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
